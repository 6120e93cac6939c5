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

    int APP_NOT_INSTALLED = -2;

    int APP_NOT_STARTED = -1;

    int CONNECTED = 1001;

    int CONNECTING = 1002;


    int FAILED = 1003;

    int startTunClient();

    int stopTunClient();

    int start();

    int start(VpnStartCallback timeoutCallback, long timeOutDuration);

    int stop();

    VpnState getStatus();

    String getCardID();

    String getDefaultCertSN();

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
