package com.garrilin.step.model.bean;

/**
 * Reply of the server's ec/defaultDecrypt: code 200 on success, data the decrypted text.
 */
public class DecryBean {
    private int code;
    private String message;
    private String data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
