/*
 * Wraps a dataBody string given to the constructor, which no setter replaces, beside signR, signS
 * and sign fields exposed only through getters.
 */
package com.garrilin.step.model.bean;

public class RSBody {
    private String dataBody;
    private String signR;
    private String signS;
    private String sign;


    public RSBody(String body) {
        this.dataBody = body;
    }

    public String getDataBody() {
        return dataBody;
    }

    public String getSignR() {
        return signR;
    }

    public String getSignS() {
        return signS;
    }

    public String getSign() {
        return sign;
    }
}
