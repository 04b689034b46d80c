/*
 * Holds one server reply, with its code, msg and data string. The ok flag is set only by the
 * three-argument constructor, so a default instance marks a request that produced no reply.
 */
package com.evvolor.market.components;

public class AHResp {
    private int code;
    private String msg;
    private String data;
    private boolean ok;

    public AHResp() {
        ok = false;
    }

    public AHResp(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.ok = true;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public boolean isOk() {
        return ok;
    }
}
