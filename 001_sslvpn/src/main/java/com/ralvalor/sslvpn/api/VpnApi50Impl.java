package com.ralvalor.sslvpn.api;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ralvalor.sslvpn.bean.ErrorInfo;
import com.ralvalor.sslvpn.bean.GateWay;
import com.ralvalor.sslvpn.bean.GatewayState;
import com.ralvalor.sslvpn.bean.MonitorAddress;
import com.ralvalor.sslvpn.bean.PersonInfo;
import com.ralvalor.sslvpn.bean.VerifyTime;
import com.ralvalor.sslvpn.util.GsonUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * VpnApi50 over ContentResolver.call on URI. Each call sends its mark list as JSON under PARAM_KEY
 * and reads JSON back under RESULT_KEY. Methods outside VpnApi50 delegate to VpnStandard.
 */
public class VpnApi50Impl implements VpnApi50 {

    private final String RESULT_KEY = "ret";
    private final String PARAM_KEY = "param";
    private final String GET_GATE_WAY_LIST_METHOD = "gateWayList";
    private final String START_VPN = "startSafeClient";
    private final String STOP_VPN = "stopSafeClient";
    private final String VERIFY_TIME = "getLastVerifyTime";
    private final String GET_TUN_STATE = "getVPNTunnelState";
    private final String ERROR_INFO = "getErrorCode";
    private final String MONITOR_SERVER_ADDRESS = "getMonitorServerAddress";
    private final String START_VPN_BY_JSON = "startVpnByJson";
    private final String GET_GATEWAY_STATE = "getGateWayState";


    private VpnStandard apiStandard;
    ContentResolver contentResolver;

    private final String THIS_FILE = "VpnApi50Impl";

    public VpnApi50Impl(Context context) {
        context.getPackageManager().getInstalledPackages(0);
        apiStandard = new VpnStandard(context);
        contentResolver = context.getContentResolver();
    }

    @Override
    public List<GateWay> getGateWayList() {
        Log.i(THIS_FILE, "获取配置网关列表");
        Bundle  result = contentResolver.call(URI, GET_GATE_WAY_LIST_METHOD, null, null);
        String jsonValue = result.getString(RESULT_KEY);
        return  GsonUtils.listFromJson(jsonValue, GateWay.class);
    }

    @Override
    public int startSafeClient(List<String> marklist) {

        // Only a non-empty list goes through the provider. Null or empty falls back to
        // VpnStandard.start(), so no per-gateway start is made.
        if (marklist != null && !marklist.isEmpty()) {
            Bundle extras = new Bundle();
            String jsonParam = new Gson().toJson(marklist);
            Log.i(THIS_FILE, "启动安全接入 参数-----------------" + jsonParam);
            extras.putString(PARAM_KEY, jsonParam);
            Bundle bundle = contentResolver.call(URI, START_VPN, null, extras);
            int result = bundle.getInt(RESULT_KEY);
            return result;
        } else {
            int result = apiStandard.start();
            return result;
        }
    }

    @Override
    public int startSafeClientWithCallback(List<String> marklist, VpnStartCallback callback) {
        // Default connect timeout is 30 * 1000 = 30000 ms.
        return startSafeClientWithCallback(marklist, callback, 30 * 1000);
    }

    @Override
    public int startSafeClientWithCallback(final List<String> marklist, final VpnStartCallback callback, final long connectTime) {
        // A non-zero start result reports onFailed synchronously on the caller's thread. The
        // method still returns 0 in that case, so callers must rely on the callback.
        int ret = startSafeClient(marklist);
        if (ret != 0) {
            callback.onFailed(FAILED, "启动失败");
            return 0;
        }
        // Polls on a new thread, so onSuccess and onTimeout arrive off the caller's thread.
        // Exactly one of them is called per successful start.
        new Thread() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                boolean connected = false;
                while (true) {
                    connected = getVPNTunnelState();
                    if (connected) {
                        // Success needs the tunnel up and every listed gateway in state 2. An
                        // empty state list counts as not yet connected, and polling continues.
                        List<GatewayState> stateList = queryGatewayState(marklist);
                        if (!stateList.isEmpty()) {
                            boolean someFailed = false;
                            for (GatewayState state : stateList) {
                                if (state.getGateWayState() != 2) {
                                    someFailed = true;
                                    break;
                                }
                            }
                            if (!someFailed) {
                                callback.onSuccess();
                                return;
                            }
                        }
                    }
                    // The timeout counts from thread start in milliseconds. With 30000 ms and 200
                    // ms sleeps, that is roughly 150 polls, fewer if the provider calls are slow.
                    if (System.currentTimeMillis() - curTime > connectTime) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                callback.onTimeout();
            }
        }.start();
        return 0;
    }

    @Override
    public List<GatewayState> queryGatewayState(List<String> markList) {
        List<GatewayState> stateList = new ArrayList<GatewayState>();
        // A null or empty list is filled with the mark of every configured gateway. A caller's
        // empty, non-null list gets those marks added to it.
        if (markList == null) {
            markList = new ArrayList<>();
        }
        if (markList.isEmpty()) {
            List<GateWay> gateWayList = getGateWayList();
            if (!gateWayList.isEmpty()) {
                for (GateWay gateWay : gateWayList) {
                    markList.add(gateWay.getMark());
                }
            }
        }
        Bundle extras = new Bundle();
        String jsonParam = new Gson().toJson(markList);
        Log.i(THIS_FILE, "查询网关状态 参数-----------" + jsonParam);
        extras.putString(PARAM_KEY, jsonParam);
        Bundle retBundle = contentResolver.call(URI, GET_GATEWAY_STATE, null, extras);
        // A null provider reply yields an empty list, not null.
        if (retBundle != null) {
            String stateStr = retBundle.getString(RESULT_KEY);
            Log.d(THIS_FILE, "查询网关状态 结果---------" + stateStr);
            stateList = GsonUtils.listFromJson(stateStr, GatewayState.class);
        }
        return stateList;
    }

    @Override
    public void stopSafeClient(List<String> marklist) {
        // Null or empty stops through VpnStandard; otherwise only the listed gateways are stopped
        // via the provider.
        if (marklist == null || marklist.isEmpty()) {
            apiStandard.stop();
        } else {
            Bundle extras = new Bundle();
            String jsonParam = new Gson().toJson(marklist);
            Log.i(THIS_FILE, "停止安全接入 参数 -----------------" + jsonParam);
            extras.putString(PARAM_KEY, jsonParam);
            contentResolver.call(URI, STOP_VPN, null, extras);
        }
    }

    @Override
    public List<VerifyTime> getLastVerifyTime(List<String> marklist) {
        // Same mark-list rules as queryGatewayState: empty means all configured gateways, and a
        // null reply gives an empty list.
        List<VerifyTime> timeList = new ArrayList<VerifyTime>();
        if (marklist == null) {
            marklist = new ArrayList<>();
        }
        if (marklist.isEmpty()) {
            List<GateWay> gateWayList = getGateWayList();
            if (!gateWayList.isEmpty()) {
                for (GateWay gateWay : gateWayList) {
                    marklist.add(gateWay.getMark());
                }
            }
        }
        String jsonParam = new Gson().toJson(marklist);
        Log.i(THIS_FILE, "获取认证时间输入-----------------" + jsonParam);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_KEY, jsonParam);
        Bundle retBundle = contentResolver.call(URI, VERIFY_TIME, null, bundle);
        if (retBundle != null) {
            String timeStr = retBundle.getString(RESULT_KEY);
            Log.i(THIS_FILE, "获取认证时间返回------" + timeStr);
            timeList = GsonUtils.listFromJson(timeStr, VerifyTime.class);
        }
        return timeList;
    }

    @Override
    public boolean getVPNTunnelState() {
        Log.i(THIS_FILE, "获取通道连接状态");

        // This reply is read under the key "result", not RESULT_KEY like the other calls.
        Bundle bundle = contentResolver.call(URI, GET_TUN_STATE, null, null);
        boolean connected = bundle.getBoolean("result");
        Log.i(THIS_FILE, "通道连接成功？" + connected);
        return connected;
    }

    @Override
    public List<ErrorInfo> getErrorInfo(List<String> marklist) {
        // Same mark-list defaulting as queryGatewayState. The reply is parsed without a null check
        // on the bundle.
        List<ErrorInfo> errorInfoList = new ArrayList<ErrorInfo>();
        if (marklist == null) {
            marklist = new ArrayList<>();
        }
        if (marklist.isEmpty()) {
            List<GateWay> gateWayList = getGateWayList();
            if (!gateWayList.isEmpty()) {
                for (GateWay gateWay : gateWayList) {
                    marklist.add(gateWay.getMark());
                }
            }
        }
        String jsonParam = new Gson().toJson(marklist);
        Log.i(THIS_FILE, "获取错误信息 参数-----------------" + jsonParam);
        Bundle param = new Bundle();
        param.putString(PARAM_KEY, jsonParam);
        Bundle bundle = contentResolver.call(URI, ERROR_INFO, null, param);
        String errStr = bundle.getString(RESULT_KEY);
        Log.d(THIS_FILE, "获取错误信息 返回------------------" + errStr);

        return GsonUtils.listFromJson(errStr, ErrorInfo.class);
    }

    @Override
    public List<MonitorAddress> getMonitorServerAddress(List<String> marklist) {
        List<MonitorAddress> addressList = new ArrayList<MonitorAddress>();
        if (marklist == null) {
            marklist = new ArrayList<String>();
        }
        if (marklist.isEmpty()) {
            List<GateWay> gateWayList = getGateWayList();
            if (!gateWayList.isEmpty()) {
                for (GateWay gateWay : gateWayList) {
                    marklist.add(gateWay.getMark());
                }
            }
        }
        String jsonParam = new Gson().toJson(marklist);
        Log.i(THIS_FILE, "获取服务监听地址 参数-----------------" + jsonParam);
        Bundle param = new Bundle();
        param.putString(PARAM_KEY, jsonParam);
        Bundle bundle = contentResolver.call(URI, MONITOR_SERVER_ADDRESS, null, param);
        String serverStr = bundle.getString(RESULT_KEY);

        // An empty or null reply string leaves the empty list rather than parsing it.
        if (!TextUtils.isEmpty(serverStr)) {

            Log.i(THIS_FILE, "获取服务监听地址 返回-----------------" + serverStr);

            addressList = GsonUtils.listFromJson(serverStr, MonitorAddress.class);
        }

        return addressList;
    }
    @Override
    public boolean startVpnByJson(String jsonParam) {
        // jsonParam is forwarded unchanged; only a ret of 0 counts as success.
        Bundle param = new Bundle();
        param.putString(PARAM_KEY, jsonParam);
        Bundle bundle = contentResolver.call(URI, START_VPN_BY_JSON, null, param);
        int result = bundle.getInt(RESULT_KEY);

        return result == 0;
    }


    /**
     * From here on, the VpnApi methods delegate to VpnStandard unchanged.
     */
    @Override
    public int startTunClient() {
        return apiStandard.startTunClient();
    }

    @Override
    public int stopTunClient() {
        return apiStandard.stopTunClient();
    }

    @Override
    public int start() {
        return apiStandard.start();
    }

    @Override
    public int start(VpnStartCallback vpnStartCallback, long connectTime) {
        return apiStandard.start(vpnStartCallback, connectTime);
    }

    @Override
    public int stop() {
        return apiStandard.stop();
    }

    @Override
    public VpnState getStatus() {
        return apiStandard.getStatus();
    }

    @Override
    public String getCardID() {
        return apiStandard.getCardID();
    }

    @Override
    public String getDefaultCertSN() {
        return apiStandard.getDefaultCertSN();
    }

    @Override
    public byte[] getDefaultCert() {
        return apiStandard.getDefaultCert();
    }

    @Override
    public long getLastVerifyTime() {
        return apiStandard.getLastVerifyTime();
    }

    @Override
    public long getLastDisconnectTime() {
        return apiStandard.getLastDisconnectTime();
    }

    @Override
    public PersonInfo getPAMSPersonInfo() {
        return apiStandard.getPAMSPersonInfo();
    }

    @Override
    public int verifyPIN(String pin, int role) {
        return apiStandard.verifyPIN(pin, role);
    }

    @Override
    public int RSAPrikeyCalc(byte[] prifid, byte[] datain, int inlen, byte[] out, int[] outlen) {
        return apiStandard.RSAPrikeyCalc(prifid, datain, inlen, out, outlen);
    }

    @Override
    public int SM2Sign(byte[] pubfid, byte[] prifid, int datatype, byte[] datain, int inlen, byte[] sign, int[] signlen) {
        return apiStandard.SM2Sign(pubfid, prifid, datatype, datain, inlen, sign, signlen);
    }

    @Override
    public int readFile(byte[] fid, int pos, int len, byte[] out) {
        return apiStandard.readFile(fid, pos, len, out);
    }

    @Override
    public int readCert(byte[] fid, byte[] cert, int[] len) {
        return apiStandard.readCert(fid, cert, len);
    }

    @Override
    public String getMonitorAddress() {
        return apiStandard.getMonitorAddress();
    }

    @Override
    public void killSafeClient() {
        apiStandard.killSafeClient();
    }

    @Override
    public String readPoliceManID() throws Exception {
        return apiStandard.readPoliceManID();
    }
}
