package com.garrilin.mnk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's code/msg reply, sent instead of a parameter package when there is none. Unknown
 * keys are not ignored on purpose: a package (a map of hex addresses) must fail to bind here, which
 * is how ImportPackageLoader and ReadPackageLoader tell the two replies apart.
 */
public class NetResponse {
    private int code;
    private String message;

    @JsonProperty("code")
    public int getCode() { return code; }
    @JsonProperty("code")
    public void setCode(int value) { this.code = value; }

    @JsonProperty("msg")
    public String getMessage() { return message; }
    @JsonProperty("msg")
    public void setMessage(String value) { this.message = value; }
}
