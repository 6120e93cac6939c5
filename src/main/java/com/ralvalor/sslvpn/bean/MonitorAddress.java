/*
 * Serializable bean pairing a gateway mark with its address, as getMonitorServerAddress lists them
 * for connected gateways only.
 */
package com.ralvalor.sslvpn.bean;

import java.io.Serializable;

/**
 * Title: 网关的监听地址
 */
public class MonitorAddress implements Serializable {
    private String mark;
    private String address;

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
