/*
 * Implements the multi-gateway API by calling methods of the content provider at VpnApi.URI
 * through ContentResolver.call. Each mark list is turned into a JSON array with Gson and sent
 * under the "param" key, and the reply's "ret" string is parsed back into bean lists with
 * GsonUtils. A null or empty mark list has one of two meanings. For start and stop it falls back
 * to the single-tunnel VpnStandard. For queries it is expanded to every mark that getGateWayList
 * returns. startSafeClientWithCallback starts the gateways and then polls getVPNTunnelState and
 * queryGatewayState on a background thread until they connect or time runs out. The inherited
 * VpnApi methods all forward to one VpnStandard that the constructor creates.
 */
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
 * VpnApi5.0 实现类
 */
public class VpnApi50Impl implements VpnApi50 {
    /**
     * Made from the constructor's context and used for every provider call in this class.
     */
    ContentResolver contentResolver;
    /**
     * Handles the single-tunnel path: the inherited VpnApi calls, and start or stop when no
     * gateway marks are given.
     */
    private VpnStandard apiStandard;
    /**
     * Reply bundle key read by most provider calls; getVPNTunnelState reads "result" instead.
     */
    private final String RESULT_KEY = "ret";
    private final String PARAM_KEY = "param";
    /**
     * Method names passed to ContentResolver.call; each must match a method name the provider
     * handles, or the call does nothing useful for that feature.
     */
    private final String GET_GATE_WAY_LIST_METHOD = "gateWayList";
    private final String START_VPN = "startSafeClient";
    private final String STOP_VPN = "stopSafeClient";
    private final String VERIFY_TIME = "getLastVerifyTime";
    private final String GET_TUN_STATE = "getVPNTunnelState";
    private final String ERROR_INFO = "getErrorCode";
    private final String MONITOR_SERVER_ADDRESS = "getMonitorServerAddress";
    private final String START_VPN_BY_JSON = "startVpnByJson";
    private final String GET_GATEWAY_STATE = "getGateWayState";
    private final String GET_SAFECLIENT_PID = "getCurrentPid";

    private final String THIS_FILE = "VpnApi50Impl";



    /**
     * The context must be non-null; it supplies both the VpnStandard delegate and the
     * ContentResolver.
     */
    public VpnApi50Impl(Context context){
        context.getPackageManager().getInstalledPackages(0);
        apiStandard = new VpnStandard(context);
        contentResolver = context.getContentResolver();
    }

    /**
     * 获取配置网关列表
     */
    @Override
    public List<GateWay> getGateWayList() {
        Log.i(THIS_FILE, "获取配置网关列表");
        Bundle result = contentResolver.call(URI, GET_GATE_WAY_LIST_METHOD, null, null);
        // No reply from the provider passes null text to GsonUtils.listFromJson.
        String jsonValue = result == null ? null : result.getString(RESULT_KEY);
        return GsonUtils.listFromJson(jsonValue, GateWay.class);
    }

    /**
     * 启动信任链接 （启动指定网关的通道）
     * @param marklist 网关list
     */
    @Override
    public int startSafeClient(List<String> marklist) {
        // With no marks, this starts the single-tunnel client through apiStandard.start() instead
        // of naming gateways.
        if (marklist == null || marklist.isEmpty()){
            return apiStandard.start();
        }
        // For example, marks gw1 and gw2 become the JSON text ["gw1","gw2"] under PARAM_KEY.
        String jsonParam = new Gson().toJson(marklist);
        Log.i(THIS_FILE, "启动安全接入 参数-----------------" + jsonParam);
        Bundle param = new Bundle();
        param.putString(PARAM_KEY, jsonParam);
        Bundle bundle = contentResolver.call(URI, START_VPN, null, param);
        // No reply bundle is a failed call, -2, as in apiStandard.start().
        return bundle == null ? -2 : bundle.getInt(RESULT_KEY);
    }

    /**
     * 50 接口： 启动信任链接 （回调函数版本）
     * @param marklist  要连接的网关
     * @param callback  连接回调
     * @return 启动成功
     */
    @Override
    public int startSafeClientWithCallback(final List<String> marklist, final VpnStartCallback callback) {
        Log.e(THIS_FILE, "调用startSafeClientWithCallback, markList: " + marklist);
        // Uses a default timeout of 30000 ms.
        return startSafeClientWithCallback(marklist, callback, 30000); // 30s
    }

    /**
     * 50 接口： 启动信任链接 （回调函数版本）
     * @param marklist  要连接的网关
     * @param callback  连接回调
     * @return 启动成功
     */
    @Override
    public int startSafeClientWithCallback(final List<String> marklist, final VpnStartCallback callback, final long connectTime) {
    
        Log.e(THIS_FILE, "调用startSafeClientWithCallback， markList: " + marklist + " 超时时间： " + connectTime + " 毫秒");
        // Starting is synchronous; the poll thread is only created when this returns 0.
        int ret = startSafeClient(marklist);
        if (ret != 0){
            // On a start failure, onFailed runs on the caller's thread with FAILED (1003), and no
            // poll thread is created.
            callback.onFailed(FAILED, "启动失败");
            return 0;
        }
        // onSuccess and onTimeout are called on this new thread, not on the caller's thread, so
        // callbacks must handle their own thread switching.
        Thread thread = new Thread(){
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                boolean tunState = false;
                while (true){
                    // Gateway states are only queried while at least one tunnel is reported up,
                    // which saves a provider call on each poll before that.
                    tunState = getVPNTunnelState();
                    if (tunState){
                        // A null or empty marklist queries every configured gateway on each poll.
                        List<GatewayState> stateList = queryGatewayState(marklist);
                        // An empty state list is not treated as success; polling goes on.
                        if (!stateList.isEmpty()){
                            boolean success = true;
                            for(GatewayState state : stateList){
                                // Every returned gateway must report STATE_CONNECTED; the first
                                // one that does not ends the scan for this poll.
                                if (state.getGateWayState() != GatewayState.STATE_CONNECTED){
                                    success = false;
                                    Log.e(THIS_FILE, "网关" + state.getMark() + "： 还没有连接成功！继续等待");
                                    break;
                                }
                            }
                            if (success){
                                Log.e(THIS_FILE, "所有网关都连接成功！通知应用");
                                callback.onSuccess();
                                return;
                            }
                        }
                    }
                    // Elapsed time is checked after each poll. With 30000 ms and 200 ms sleeps,
                    // that gives about 150 polls, fewer when provider calls are slow, and the last
                    // poll can run a little past the limit.
                    if (System.currentTimeMillis() - curTime > connectTime){
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; polling continues until success or
                        // timeout.
                        e.printStackTrace();
                    }
                }
                // Reached only when the time limit passes, so each run ends with exactly one of
                // onSuccess or onTimeout.
                callback.onTimeout();
            }
        };
        thread.start();
        // Returns 0 as soon as the poll thread starts, before the connection result is known.
        return 0;
    }
    

    /**
     * 50接口： 批量查询网关状态
     * @param markList 要查询的网关列表，如果不传值或者为空， 则要查询所有网关
     * @return 网关状态列表
     */
    @Override
    public List<GatewayState> queryGatewayState(List<String> markList) {
        List<GatewayState> stateList = new ArrayList<>();
        // A new list is used, so adding the configured marks never changes the caller's list and a
        // null argument is handled.
        if (markList == null || markList.isEmpty()){
            markList = new ArrayList<>();
        }
        // 如果为空， 则查询所有网关
        if (markList.isEmpty()){
            Log.e(THIS_FILE, "传入参数为空，查询所有网关！");
            List<GateWay> gatewayList = getGateWayList();
            // With no gateways configured, the query is sent with the JSON text [].
            if (!gatewayList.isEmpty()){
                for (GateWay gateWay : gatewayList){
                    Log.e(THIS_FILE, "添加网关------" + gateWay.getMark());
                    markList.add(gateWay.getMark());
                }
            }
        }
        Bundle param = new Bundle();
        String jsonParam = new Gson().toJson(markList);
        Log.e(THIS_FILE, "查询网关状态 参数-----------" + jsonParam);
        param.putString(PARAM_KEY, jsonParam);
        Bundle retBundle = contentResolver.call(URI, GET_GATEWAY_STATE, null, param);
        // No reply leaves the empty list, so the caller always gets a list object on that path.
        if (retBundle != null){
            String stateStr = retBundle.getString(RESULT_KEY);
            Log.e(THIS_FILE, "查询网关状态 结果---------" + stateStr);
            stateList = GsonUtils.listFromJson(stateStr, GatewayState.class);
        }
        return stateList;
    }


    /**
     * 停止信任通道
     * @param marklist 需要停止的网关 标识列表
     */
    @Override
    public void stopSafeClient(List<String> marklist) {
        Log.e(THIS_FILE, "调用停止接口， 网关列表：" + marklist);
        // No marks stops the single-tunnel client through apiStandard.stop(); otherwise only the
        // listed gateways are stopped. The provider's reply is ignored, so no status comes back to
        // the caller.
        if (marklist == null || marklist.isEmpty()){
            apiStandard.stop();
        }else {
            Bundle param = new Bundle();
            String jsonParam = new Gson().toJson(marklist);
            Log.i(THIS_FILE, "停止安全接入 参数 -----------------" + jsonParam);
            param.putString(PARAM_KEY, jsonParam);
            contentResolver.call(URI,STOP_VPN, null, param);
        }
    }

    /**
     * 获取通道认证时间
     * @param marklist 指定网关； 如果为空，则所有网关
     * @return 网关认证时间列表
     */
    @Override
    public List<VerifyTime> getLastVerifyTime(List<String> marklist) {
        List<VerifyTime> timeList = new ArrayList<>();
        if (marklist == null || marklist.isEmpty()){
            marklist = new ArrayList<>();
        }
        
        // An empty list is replaced, as in queryGatewayState, so the caller's list is left as given.
        if (marklist.isEmpty()){
            // 如果还没有赋值的话， 则去配置所有网关
            List<GateWay> gatewayList = getGateWayList();
            if (!gatewayList.isEmpty()){
                for (GateWay gateWay : gatewayList){
                    marklist.add(gateWay.getMark());
                }
            }
        }

        String jsonParam = new Gson().toJson(marklist);
        Log.i(THIS_FILE, "获取认证时间输入-----------------" + jsonParam);

        Bundle paramInput = new Bundle();
        paramInput.putString(PARAM_KEY, jsonParam);
        Bundle result = contentResolver.call(URI, VERIFY_TIME, null, paramInput);
        // With no reply, an empty list is returned and the verify times are not parsed.
        if (result != null){
            String timeStr = result.getString(RESULT_KEY);
            Log.i(THIS_FILE, "获取认证时间返回------" + timeStr);
            timeList = GsonUtils.listFromJson(timeStr, VerifyTime.class);
        }

        return timeList;
    }

    /**
     * 获取隧道连接状态， 如果一个连接成功就返回true
     * @return  隧道连接状态 true 有一个连接成功   false  所有的都连接失败
     */
    @Override
    public boolean getVPNTunnelState() {
        Log.e(THIS_FILE, "获取通道连接状态");
        Bundle result =  contentResolver.call(URI, GET_TUN_STATE, null, null);
        // Unlike the other provider calls, this reads the key "result" rather than RESULT_KEY.
        // Bundle.getBoolean gives false for an absent key, so a reply without it, or no reply,
        // counts as no tunnel up.
        boolean tunState = result != null && result.getBoolean("result");
        Log.e(THIS_FILE, "通道连接成功？" + tunState);
        return tunState;
    }

    /**
     * 获取错误日志， 以网关分组
     */
    @Override
    public List<ErrorInfo> getErrorInfo(List<String> markList) {
        List<ErrorInfo> infoList = new ArrayList<>();
        if (markList == null || markList.isEmpty()){
            markList = new ArrayList<>();
        }
        if (markList.isEmpty()){
            List<GateWay> gatewayList = getGateWayList();
            if (!gatewayList.isEmpty()){
                for (GateWay gateWay : gatewayList){
                    markList.add(gateWay.getMark());
                }
            }
        }
        String jsonParam = new Gson().toJson(markList);
        Log.i(THIS_FILE, "获取错误信息 参数-----------------" + jsonParam);

        Bundle parma = new Bundle();
        parma.putString(PARAM_KEY, jsonParam);
        Bundle bundle = contentResolver.call(URI, ERROR_INFO, null, parma);
        // Unlike getLastVerifyTime, no reply passes null text straight to GsonUtils.listFromJson
        // instead of returning an empty list.
        String errInfo = bundle == null ? null : bundle.getString(RESULT_KEY);
        Log.d(THIS_FILE, "获取错误信息 返回------------------" + errInfo);
        return GsonUtils.listFromJson(errInfo, ErrorInfo.class);
    }

    /**
     * 获取监控地址
     */
    @Override
    public List<MonitorAddress> getMonitorServerAddress(List<String> markList) {
        List<MonitorAddress> addressList = new ArrayList<>();
        if (markList == null || markList.isEmpty()){
            markList = new ArrayList<>();
        }
        if (markList.isEmpty()){
            List<GateWay> gatewayList = getGateWayList();
            if (!gatewayList.isEmpty()){
                for (GateWay gateWay : gatewayList){
                    markList.add(gateWay.getMark());
                }
            }
        }
        String jsonParam = new Gson().toJson(markList);
        Log.i(THIS_FILE, "获取服务监听地址 参数-----------------" + jsonParam);

        Bundle param = new Bundle();
        param.putString(PARAM_KEY, jsonParam);
        Bundle bundle = contentResolver.call(URI, MONITOR_SERVER_ADDRESS, null, param);
        String addressStr = bundle == null ? null : bundle.getString(RESULT_KEY);
        // No reply, or null or empty reply text, leaves the empty list in place.
        if (!TextUtils.isEmpty(addressStr)){
            Log.i(THIS_FILE, "获取服务监听地址 返回-----------------" + addressStr);
            addressList = GsonUtils.listFromJson(addressStr, MonitorAddress.class);
        }
        return addressList;
    }

    /**
     * 启动安全接入. 以 json字符串去配置网关参数
     */
    @Override
    public boolean startVpnByJson(String param) {
        Bundle bundle = new Bundle();
        // The JSON text is passed to the provider unchanged and is not checked here.
        bundle.putString(PARAM_KEY, param);
        Bundle retBundle = contentResolver.call(URI, START_VPN_BY_JSON, null, bundle);
        int result =  retBundle == null ? -2 : retBundle.getInt(RESULT_KEY);
        // Only 0 counts as success, and an absent "ret" also reads as 0; no reply is a failure.
        return (result == 0);
    }

    /**
     * 获取客户单 pid
     */
    public int getSafeClientPid(){
        // Not part of VpnApi50, so it can only be called through a VpnApi50Impl reference.
        Bundle pidBundle = contentResolver.call(URI, GET_SAFECLIENT_PID, null, null);
        // No reply gives 0, as a reply without "ret" does.
        return pidBundle == null ? 0 : pidBundle.getInt(RESULT_KEY);
    }

    /**
     * This method and each VpnApi method after it forward unchanged to apiStandard.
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

    /**
     * This no-argument overload gives the single-tunnel time through apiStandard; the list
     * overload above asks the provider per gateway.
     */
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
    public int RSAPrikeyCalc(byte[] fid, byte[] data, int datalen, byte[] result, int[] reslen) {
        // The parameter names differ from VpnApi but the arguments are passed in the same order.
        return apiStandard.RSAPrikeyCalc(fid, data, datalen, result, reslen);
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
    public int readCert(byte[] file, byte[] content, int[] len) {
        return apiStandard.readCert(file, content, len);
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
        // Any exception from the delegate reaches the caller unchanged.
        return apiStandard.readPoliceManID();
    }
}
