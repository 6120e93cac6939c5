/*
 * Serializable bean pairing a gateway mark with the time of its last verification; a gateway never
 * verified reports 0, as the tests expect.
 */
package com.ralvalor.sslvpn.bean;

import java.io.Serializable;

/**
 * Title: 网关最后认证时间
 */
public class VerifyTime implements Serializable {
    private String mark;
    /** Milliseconds since the epoch. */
    private long verifyTime;

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public long getVerifyTime() {
        return verifyTime;
    }

    public void setVerifyTime(long verifyTime) {
        this.verifyTime = verifyTime;
    }
}
