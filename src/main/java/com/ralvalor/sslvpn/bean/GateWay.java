/*
 * Serializable bean for one configured gateway, holding its mark and numeric id, filled from the
 * JSON list of configured gateways.
 */
package com.ralvalor.sslvpn.bean;

import java.io.Serializable;

/**
 * Title: 配置的网关
 */
public class GateWay implements Serializable {
    private String mark;
    private int gateWayId;

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public int getGateWayId() {
        return gateWayId;
    }

    public void setGateWayId(int gateWayId) {
        this.gateWayId = gateWayId;
    }
}
