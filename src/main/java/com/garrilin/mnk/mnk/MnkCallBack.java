/*
 * Declares one callback method that takes two int values and an Object.
 */
package com.garrilin.mnk.mnk;

public interface MnkCallBack {
    void onLogcat(int type,int code,Object o);
}
