/*
 * Serializable bean holding a gateway's id, a free-text mark and its connection state code, with
 * plain getters and setters.
 */
package com.ralvalor.sslvpn.bean;

import java.io.Serializable;

/**
 * Title: 网关状态
 */
public class GatewayState implements Serializable {
	/**
	 * State codes for gateWayState; a new instance reads as STATE_NULL because an int field
	 * defaults to 0.
	 */
	public static final int STATE_NULL = 0;
	public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 4;
    
    private String mark;
    private int gateWayId;
    private int gateWayState;
    
    public GatewayState() {
	super();
    }
    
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
    public int getGateWayState() {
	return gateWayState;
    }
    /**
     * Stores any int as given; nothing checks it against the STATE_ constants.
     */
    public void setGateWayState(int gateWayState) {
        this.gateWayState = gateWayState;
    }
}
