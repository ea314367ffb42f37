package com.garrilin.step.model.bean;

/**
 * Envelope of the STEP server's JSON replies: code 0 means success, message the server's text and
 * data the payload.
 */
public class ResultYd<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
