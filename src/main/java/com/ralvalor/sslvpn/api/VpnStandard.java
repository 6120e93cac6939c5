/*
 * Wraps a content provider and two companion apps into one client API. Most methods call the
 * provider at URI through ContentResolver.call with a method name and a Bundle of inputs, read
 * "ret" and "result" from the reply, and turn any exception into a fixed fallback such as -1, -2,
 * null, 0 or an empty string. start() asks the provider to start the client, falls back to
 * launching one of two activities, and then probes the provider until it answers; start(callback,
 * time) adds a thread that polls getStatus(). stop() and stopTunClient() work through broadcasts
 * instead of the provider. getStatus() parses a space-separated status line, and readPoliceManID()
 * chains two readFile() calls.
 */
package com.ralvalor.sslvpn.api;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralvalor.sslvpn.bean.PersonInfo;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VpnStandard implements VpnApi40 {

    /**
     * 应用没有权限获取提供者
     */
    static final int PERMISSION_DENIED = -999;

    /**
     * Authority of the provider reached through URI; each METHOD_ constant is passed as the method
     * argument of ContentResolver.call.
     */
    public static final String AUTOHORITY = "com.ralvalor.providers.safetfprovider";

    /**使用VPN功能时的常量*/
    /**启动VPN client*/
    public static final String METHOD_STARTSAFECLIENT = "startSafeClient";

    /**验证PIN码*/
    public static final String METHOD_VERIFYPIN = "verifyPIN";

    /**读取安全容器文件*/
    public static final String METHOD_READFILE = "readFile";

    /**读取证书*/
    public static final String METHOD_READCERT = "readCert";

    /**私钥文件运算*/
    public static final String METHOD_RSAPRIKEYCALC = "rsaPriKeyCalc";

    /**SM2签名*/
    public static final String METHOD_SM2SIGN = "sm2Sign";

    /**获取安全容器卡Id*/
    public static final String METHOD_GETSAFECARDID = "getSafeCardID";

    /**读取默认证书的SN号*/
    public static final String METHOD_GET_DEFAULT_CERT_SN = "getDefaultCertSN";

    /**读取最后校验的时间*/
    public static final String METHOD_GET_LAST_VERIFY_TIME = "getLastVerifyTime";

    /**读取最后一次断开客户端的时间*/
    public static final String METHOD_GET_LAST_DISCONNECT_TIME = "getLastDisconnectTime";

    /**获取PAMS中的人的信息*/
    public static final String METHOD_GET_PAMS_PERSON_INFO = "getPAMSPersonInfo";

    /**获取SafeClient 的监听地址*/
    public static final String METHOD_GET_MONITOR_SERVER_ADDRESS = "getMonitorServerAddress";

    /**退出SafeClient */
    public static final String METHOD_KILL_SAFECLIENT = "killSafeClient";

    /**
     * 获取默认的证书 byte数组
     */
    public static final String METHOD_READ_DEFAULT_CERT = "readDefaultCert";

    /**
     * Used twice: start() sends it with no extras only to test whether the provider answers, and
     * getStatus() sends it with cmd set to GETSTATUS.
     */
    public static final String METHOD_EXCUTE_CMD = "excuteCmd";

    private static final Uri URI = Uri.parse("content://" + AUTOHORITY);

    private ContentResolver contentResolver = null;

    private Context mContext = null;

    /**
     * 构造方法<br>
     * @param context 上下文信息，可以是service、activity等支持getContentResolver()的对象实例
     */
    public VpnStandard(Context context) {
        // Only the application context is kept, so every startActivity call here must add
        // FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
        contentResolver = context.getContentResolver();
    }

    /**
     * 启动TunClient服务
     */
    @Override
    public int startTunClient() {
        // Launches the tun client's activity explicitly; returns -2 if the start throws, for
        // example when that package is not installed, and otherwise 0 without waiting for the
        // tunnel to come up.
        ComponentName componetName = new ComponentName("com.ralvalor.safeclient.tun",
                "com.ralvalor.safeclient.tun.StartVpnActivity");
        try {
            Intent intent = new Intent();
            // Required because mContext is an application context, not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componetName);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    /**
     * 关闭TunClient服务
     */
    @Override
    public int stopTunClient() {
        // Sends an implicit broadcast and reports 0 whether or not any receiver exists.
        Intent intent = new Intent();
        intent.setAction("com.ralvalor.safeclient.tun.action.STOP_SERVICE");
        mContext.sendBroadcast(intent);
        return 0;
    }

    @Override
    public int start() {
        int ret;
        try {
            // First asks the provider itself to start the client; a null reply makes getInt throw
            // and counts as -2, which leads on to the activity fallbacks.
            Bundle result = contentResolver.call(URI, METHOD_STARTSAFECLIENT,
                    null, null);
            ret = result.getInt("ret");
        } catch (Exception e) {
            e.printStackTrace();
            ret = -2;
        }

        // 如果应用没有权限就返回权限不足
        if (ret == PERMISSION_DENIED) {
            return PERMISSION_DENIED;
        }

        // The provider failed or is missing, so the client's start activity is opened directly; a
        // successful startActivity alone sets ret to 0.
        if (ret != 0) {
            ComponentName componetName;
            componetName = new ComponentName("com.ralvalor.safeclient",
                    "com.ralvalor.safeclient.activity.StartVpnActivity");
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setAction("com.ralvalor.safeclient.activity.StartVpnActivity");
                intent.setComponent(componetName);
                mContext.startActivity(intent);
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                ret = -2;
            }

        }

        // 尝试另一个启动入口
        if (ret != 0) {
            // Reached only if the first activity could not be started; uses the alternate class
            // name in the same package.
            ComponentName componetName = new ComponentName("com.ralvalor.safeclient",
                    "com.ralvalor.safeclient.StartVpnActivity");
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setComponent(componetName);
                intent.setAction("com.ralvalor.safeclient.StartVpnActivity");
                mContext.startActivity(intent);
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
                ret = -2;
            }
        }

        // After a successful launch, waits for the provider to come up with up to 30 probe calls
        // 50 ms apart, about 1.5 s plus call time. ret stays 0 even if every probe fails, so later
        // calls may still find the provider unreachable.
        if (ret == 0) {
            int timeCount = 30;
            while (timeCount-- > 0) {
                try {
                    contentResolver.call(URI, METHOD_EXCUTE_CMD, null, null);
                    Log.d("VpnStandard", "Find provider success!");
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("VpnStandard", "Find provider failed");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public int start(final VpnStartCallback vpnStartCallback, final long connectTime) {
        int ret = start();
        // A null callback or a failed start, -2 or PERMISSION_DENIED, skips the watcher thread.
        if(vpnStartCallback == null || ret != 0) {
            return ret;
        }

        // The watcher thread polls getStatus() every 200 ms. A code of 1001 ends with onSuccess
        // and 1003 with onFailed; any other code, such as 1002, -1 or -2, keeps polling until more
        // than connectTime ms have passed, then ends with onTimeout. For example, a connectTime of
        // 5000 allows about 25 polls. Callbacks run on this background thread, and the method
        // returns 0 before any of them fires.
        new Thread() {
            @Override
            public void run() {
                long curTime = System.currentTimeMillis();
                while (true) {
                    VpnState result = getStatus();

                    if (result.getCode() == 1001) {
                        vpnStartCallback.onSuccess();
                        return ;
                    }

                    if (result.getCode() == 1003) {
                        vpnStartCallback.onFailed(1003,
                                result.getComment());
                        return ;
                    }

                    long now = System.currentTimeMillis();
                    if (now - curTime > connectTime) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                vpnStartCallback.onTimeout();
            }
        }.start();
        return 0;
    }

    @Override
    public int stop() {
        Intent intent = new Intent();
        intent.setAction("com.ralvalor.safeclient.action.STOP_SERVICE");
        PackageManager manager = mContext.getPackageManager();
        // Resolves every receiver registered for the stop action and sends each one an explicit
        // copy, which also reaches manifest-declared receivers where implicit broadcasts are not
        // delivered to them; returns 0 even if none are found.
        List<ResolveInfo> result = manager.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo resolveInfo : result) {
            Intent explicit = new Intent(intent);

            ComponentName cn = new ComponentName(
                    resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name);
            explicit.setComponent(cn);

            mContext.sendBroadcast(explicit);
        }
        return 0;
    }
    @Override
    public VpnState getStatus() {
        VpnState state = new VpnState();
        Bundle inBundle = new Bundle();
        inBundle.putString("cmd", "GETSTATUS");
        try {
            // The reply's result is expected to hold a result word, a stage, an error code and
            // then free text, separated by single spaces.
            Bundle outBundle = contentResolver.call(URI, METHOD_EXCUTE_CMD,
                    null, inBundle);
            int ret = outBundle.getInt("ret");
            if (ret == 0) {
                String comment = outBundle.getString("result");

                // 按空格分割，取出结果并解析
                String[] commentArray = comment.split(" ");

                // 结果、阶段和错误码固定在前面三个
                String resultStr = commentArray[0];
                String stageStr = commentArray[1];
                String errCodeStr = commentArray[2];
                int errCode = Integer.valueOf(errCodeStr);

                // 获取第三个空格的下标，其后为原因描述
                int commentStartIndex = VpnStandard.getCharacterPosition(comment, " ", 3);

                // For "OK 100 0 tunnel up" the third space is at index 8, so the comment becomes
                // "tunnel up" and the code 1001. A line with fewer than three spaces makes
                // getCharacterPosition throw, and a non-numeric error code makes Integer.valueOf
                // throw; both end in the catch with code -2.
                String reasonStr = comment.substring(commentStartIndex + 1);
                state.setComment(reasonStr);

                // OK at stage 100 gives 1001. A non-OK result with a negative error code gives
                // 1003 only when the word is FAILED, and any other such word sets no code.
                // Everything else, such as OK at another stage or a non-negative error code, gives
                // 1002.
                if (resultStr.equals("OK") && stageStr.equals("100")) {
                    state.setCode(1001);
                } else if (!resultStr.equals("OK") && errCode < 0) {
                    if (resultStr.equals("FAILED")) {
                        state.setCode(1003);
                    }
                } else {
                    state.setCode(1002);
                }

            } else {
                // The provider answered, but with a nonzero ret.
                state.setCode(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state.setCode(-2);
        }
        return state;
    }

    @Override
    public String getCardID() {
        // Stays empty on any exception; a reply without result yields null from getString.
        String cardID = "";
        try {
            Bundle result = contentResolver.call(URI, METHOD_GETSAFECARDID, null, null);
            cardID = result.getString("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardID;
    }

    @Override
    public String getDefaultCertSN() {
        String certSN = null;
       try {
            Bundle outBundle = contentResolver.call(URI, METHOD_READ_DEFAULT_CERT,
                    null, null);
            byte[] certBuf = outBundle.getByteArray("result");

            try{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                ByteArrayInputStream bin = new ByteArrayInputStream(certBuf);
                CertificateFactory cf = null;
                // Parses the bytes as an X.509 certificate with the BC provider; a missing
                // provider or bad data is caught, and certSN stays null.
                cf = CertificateFactory.getInstance("X.509", "BC");
                X509Certificate cert = (X509Certificate)cf.generateCertificate(bin);
                // The serial number is rendered as lowercase hex without leading zeros, so 255
                // becomes ff.
                certSN = cert.getSerialNumber().toString(16);
            }catch (CertificateException e){
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certSN;
    }

    @Override
    public byte[] getDefaultCert(){
        byte[] certBuf = null;
        try {
            Bundle result = contentResolver.call(URI, METHOD_READ_DEFAULT_CERT, null, null);
            // Returns the raw bytes unparsed; null on exception or when the reply has no result.
            certBuf = result.getByteArray("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certBuf;
    }

    @Override
    public long getLastVerifyTime() {
        long time = 0;
        try {
            Bundle result = contentResolver.call(URI, METHOD_GET_LAST_VERIFY_TIME, null, null);
            // 0 when the call fails or the key is absent.
            time = result.getLong("lastVerifyTime");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public long getLastDisconnectTime() {
        long time = 0;
        try {
            Bundle result = contentResolver.call(URI, METHOD_GET_LAST_DISCONNECT_TIME, null, null);
            // Same fallback of 0 as getLastVerifyTime().
            time = result.getLong("lastDisconnectTime");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    @Override
    public PersonInfo getPAMSPersonInfo() {
        try {
            Bundle result = contentResolver.call(URI, METHOD_GET_PAMS_PERSON_INFO, null, null);
            // A null reply is returned as null directly; either PersonInfo field may be null if
            // the reply lacks it.
            if (result == null) {
                return null;
            }
            return new PersonInfo(result.getString("name", null),
                    result.getString("personId", null));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int verifyPIN(String pin, int role) {
        Bundle inBundle = new Bundle();
        int ret = -1;
        try {
            inBundle.putInt("pinrole", role);
            // The PIN is sent as bytes in the platform default charset, and pinlen counts bytes,
            // not characters; a null pin or null reply leaves ret at -1.
            inBundle.putByteArray("pin", pin.getBytes());
            inBundle.putInt("pinlen", pin.getBytes().length);
            Bundle result = contentResolver.call(URI, METHOD_VERIFYPIN, null,
                    inBundle);
            ret = result.getInt("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int RSAPrikeyCalc(byte[] prifid, byte[] datain, int inlen, byte[] out, int[] outlen) {
        Bundle inBundle = new Bundle();
        int ret = -1;
        try {
            inBundle.putByteArray("fid", prifid);
            inBundle.putByteArray("datain", datain);
            inBundle.putInt("inlen", inlen);
            Bundle result = contentResolver.call(URI, METHOD_RSAPRIKEYCALC, null,
                    inBundle);
            // -1 only if the call throws; otherwise the provider's own code is returned.
            ret = result.getInt("ret");
            if (ret == 0) {
                byte[] outData = result.getByteArray("result");
                // Copies inlen bytes, so out and the returned data must each hold at least inlen
                // bytes; outlen[0] receives that length.
                System.arraycopy(outData, 0, out, 0, inlen);
                outlen[0] = inlen;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int SM2Sign(byte[] pubfid, byte[] prifid, int datatype, byte[] datain, int inlen,
            byte[] sign, int[] signlen) {
        Bundle inBundle = new Bundle();
        int ret = -1;
        try {
            inBundle.putByteArray("pubfid", pubfid);
            inBundle.putByteArray("prifid", prifid);
            inBundle.putInt("datatype", datatype);
            inBundle.putByteArray("datain", datain);
            inBundle.putInt("inlen", inlen);
            Bundle result = contentResolver.call(URI, METHOD_SM2SIGN, null,
                    inBundle);
            ret = result.getInt("ret");
            if (ret == 0) {
                byte[] outData = result.getByteArray("result");
                // Copies the whole signature, so sign must be at least as long as the provider's
                // result; signlen[0] receives that length.
                System.arraycopy(outData, 0, sign, 0, outData.length);
                signlen[0] = outData.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int readFile(byte[] fid, int pos, int len, byte[] out) {
        Bundle inBundle = new Bundle();
        int ret = -1;
        try {
            inBundle.putByteArray("fid", fid);
            inBundle.putInt("readpos", pos);
            inBundle.putInt("readlen", len);
            Bundle result = contentResolver.call(URI, METHOD_READFILE, null,
                    inBundle);
            ret = result.getInt("ret");
            if (ret == 0) {
                byte[] outData = result.getByteArray("result");
                // Copies exactly len bytes, so out and the returned data must each hold at least
                // len bytes.
                System.arraycopy(outData, 0, out, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int readCert(byte[] fid, byte[] cert, int[] len) {
        Bundle inBundle = new Bundle();
        inBundle.putByteArray("fid", fid);
        int ret = -1;
        try {
            Bundle result = contentResolver.call(URI, METHOD_READCERT, null,
                    inBundle);
            ret = result.getInt("ret");
            if (ret == 0) {
                byte[] certBuf = result.getByteArray("result");
                // cert must be large enough for the whole returned certificate; len[0] receives
                // its length.
                System.arraycopy(certBuf, 0, cert, 0, certBuf.length);
                len[0] = certBuf.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String getMonitorAddress(){
        try {
            Bundle result = contentResolver.call(URI, METHOD_GET_MONITOR_SERVER_ADDRESS, null, null);
            return result.getString("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback text returned when the call throws, including when the reply is null.
        return "SafeClient not installed";
    }
    @Override
    public void killSafeClient() {
        try {
            // Fire-and-forget: failures are only printed.
            contentResolver.call(URI, METHOD_KILL_SAFECLIENT, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取字符串中指定字符的下标
     *
     * @param string 原字符串
     * @param pattern 需要被搜索的字符
     * @param index 现在得到的是第几个字符
     * @return 第index次匹配的起始下标
     */
    private static int getCharacterPosition(String string,String pattern,int index){
        // pattern is compiled as a regular expression, so callers must escape characters that have
        // regex meaning.
        Matcher slashMatcher = Pattern.compile(pattern).matcher(string);
        int mIdx = 0;
        while(slashMatcher.find()) {
            mIdx++;
            // 找到第index次出现的位置
            if(mIdx == index){
                break;
            }
        }
        // Returns the start of the index-th match, counting from 1; for "a b c d" and index 3 it
        // returns 5. With fewer matches, find() has already failed and start() throws
        // IllegalStateException.
        return slashMatcher.start();
    }

    @Override
    public String readPoliceManID() throws UnsupportedEncodingException {
        // The file is read as a 2-byte big-endian length at offset 0, followed by that many bytes
        // of GBK text from offset 2.
        byte[] fid = {0, (byte)0x9A};
        int readPos = 0;
        int readLen = 2;
        int dataLen = 0;
        byte[] pDataLen = new byte[2];
        int result = readFile(fid, readPos, readLen, pDataLen);
        String policemanID = "";
        if (result == 0) {
            readPos += 2;
            // Turns the two length bytes into an int; bytes 00 12 give 18.
            dataLen = byteToInt(pDataLen, 2);
            byte[] pData = new byte[dataLen];
            result = readFile(fid, readPos, dataLen, pData);
            if (result == 0) {
                policemanID = new String(pData, 0, dataLen, "gbk");
            }
        }

        // Empty string if either read fails.
        return policemanID;
    }

    /**
     * 自定义的一个转换函数。有两个参数，第一个参数为输入 byte数组，第二个参数为该字节数据的字节数
     *
     * @return int 型数字
     */
    int byteToInt(byte[] b, int len) {
        int i;
        int mask = 0x000000FF;
        int temp = 0;
        int n = 0;

        // Big-endian: each step shifts the total left 8 bits and ORs in the next byte masked to
        // 0..255, so {0x01, 0x2C} gives 300. Four bytes whose first is 0x80 or above give a
        // negative value, and with more than four bytes the highest ones are dropped.
        for (i = 0; i < len; i++) {
            n <<= 8;
            temp = b[i] & mask;
            n |= temp;
        }
        return n;
    }

}
