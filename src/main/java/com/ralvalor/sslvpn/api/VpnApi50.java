/*
 * Extends the base VPN API with calls that take lists of gateway marks, so each configured gateway
 * can be started, stopped and queried on its own. It also adds reads for last verify times, error
 * info and monitor addresses per gateway, a check for whether any tunnel is up, and a start driven
 * by JSON text.
 */
package com.ralvalor.sslvpn.api;

import com.ralvalor.sslvpn.bean.ErrorInfo;
import com.ralvalor.sslvpn.bean.GateWay;
import com.ralvalor.sslvpn.bean.GatewayState;
import com.ralvalor.sslvpn.bean.MonitorAddress;
import com.ralvalor.sslvpn.bean.VerifyTime;

import java.util.List;


public interface VpnApi50 extends VpnApi {
    List<GateWay> getGateWayList();

    int startSafeClient(List<String> marklist);

    int startSafeClientWithCallback(List<String> marklist, VpnStartCallback callback);

    int startSafeClientWithCallback(List<String> marklist, VpnStartCallback callback, long connectTime);

    List<GatewayState> queryGatewayState(List<String> markList);

    void stopSafeClient(List<String> marklist);

    List<VerifyTime> getLastVerifyTime(List<String> marklist);

    boolean getVPNTunnelState();

    List<ErrorInfo> getErrorInfo(List<String> marklist);

    List<MonitorAddress> getMonitorServerAddress(List<String> marklist);

    boolean startVpnByJson(String jsonParam);


}
