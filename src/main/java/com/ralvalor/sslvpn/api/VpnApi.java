package com.ralvalor.sslvpn.api;

import android.net.Uri;

import com.ralvalor.sslvpn.bean.PersonInfo;

/**
 * Contract for talking to the secure-access client through the content provider at URI. Calls
 * return int status codes; APP_NOT_INSTALLED and APP_NOT_STARTED are negative, while CONNECTED,
 * CONNECTING and FAILED fall in the 1000s.
 */
public interface VpnApi {

    Uri URI = Uri.parse("content://com.ralvalor.providers.safetfprovider");

    /**
     * Version codes are separate from the status codes below. Negative statuses mean the app is
     * missing or not started; zero and up are connection states.
     */
    int VERSION_4_1_0 = 1;
    int VERSION_4_1_1 = 2;

    /** The VPN app is not installed. */
    int APP_NOT_INSTALLED = -2;

    /** The VPN app is not started. */
    int APP_NOT_STARTED = -1;

    /** The VPN is connected. */
    int CONNECTED = 1001;

    /** The VPN is connecting. */
    int CONNECTING = 1002;


    /** The VPN connection failed. */
    int FAILED = 1003;

    int startTunClient();

    int stopTunClient();

    /**
     * Start vpn service.
     *
     * @return Zero on success, negative error number on failure.
     */
    int start();

    int start(VpnStartCallback timeoutCallback, long timeOutDuration);

    /**
     * stop vpn service.
     *
     * @return Zero on success, negative error number on failure.
     */
    int stop();

    /**
     * get vpn service status by the API.
     *
     * @return VpnState MUST NOT be NULL object.
     */
    VpnState getStatus();

    /**
     * get vpn service cardID by the API.
     *
     * @return cardID String object.
     */
    String getCardID();

    /**
     * get vpn service certSN by the API.
     *
     * @return certSN String object.
     */
    String getDefaultCertSN();

    /**
     * get vpn default alg certificate.
     *
     * @return the certificate bytes.
     */
    byte[] getDefaultCert();

    long getLastVerifyTime();

    long getLastDisconnectTime();

    PersonInfo getPAMSPersonInfo();

    int verifyPIN(String pin, int role);

    int RSAPrikeyCalc(byte[] prifid, byte[] datain, int inlen, byte[] out, int[] outlen);

    int SM2Sign(byte[] pubfid, byte[] prifid, int datatype, byte[] datain, int inlen, byte[] sign, int[] signlen);

    int readFile(byte[] fid, int pos, int len, byte[] out);

    int readCert(byte[] fid, byte[] cert, int[] len);

    String getMonitorAddress();

    void killSafeClient();

    String readPoliceManID() throws Exception;

}
