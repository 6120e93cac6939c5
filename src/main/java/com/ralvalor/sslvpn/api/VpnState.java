/*
 * Mutable holder of the code and reason text that getStatus returns; both stay 0 and null until
 * set.
 */
package com.ralvalor.sslvpn.api;

/**
 * Status of the client as getStatus reports it: a code (CONNECTED, CONNECTING, FAILED, or -1 and
 * -2 when the provider errs or its text cannot be parsed) and the reason text.
 */
public class VpnState {
    private int code;
    private String comment;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
