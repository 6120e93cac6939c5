/*
 * Serializable bean pairing a gateway mark with its error code and message, as getErrorInfo lists
 * them; a connected gateway reports code 0 and an empty message.
 */
package com.ralvalor.sslvpn.bean;

import java.io.Serializable;

/**
 * Title: 网关错误信息
 */
public class ErrorInfo implements Serializable {
    private String mark;
    private int errorCode;
    private String errorMsg;

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
