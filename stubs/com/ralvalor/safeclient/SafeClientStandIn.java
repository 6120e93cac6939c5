package com.ralvalor.safeclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.crypto.Cipher;

/**
 * Stand-in of the secure-access client app (com.ralvalor.safeclient) for Robolectric: not that
 * app, but a plain content provider and STOP_SERVICE receiver written from the library's calls.
 * It holds what its caller gives it (card, PINs, files, certificates, keys, person, gateways)
 * and answers every call from that state and the call's input.
 */
public class SafeClientStandIn extends ContentProvider {

    public static final String PACKAGE = "com.ralvalor.safeclient";
    public static final String AUTHORITY = "com.ralvalor.providers.safetfprovider";
    public static final String STOP_SERVICE = "com.ralvalor.safeclient.action.STOP_SERVICE";

    /** Error code and text that a started gateway reports when its address cannot be reached. */
    public static final int UNREACHABLE_CODE = -110;

    /** A configured gateway, as gateWayList gives it, with the state the client keeps for it. */
    static class Gateway {
        String mark;
        int gateWayId;
        String address;
        transient int gateWayState;
        transient long verifyTime;
        transient int errorCode;
        transient String errorMsg = "";
    }

    public String cardId;
    public byte[] defaultCert;
    public String personName;
    public String personId;
    public String monitorAddress;
    /** PIN per role. */
    public final Map<Integer, String> pins = new HashMap<>();
    /** Container files, certificates, RSA and SM2 key pairs, by fid (see {@link #fid}). */
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, byte[]> certs = new HashMap<>();
    public final Map<String, KeyPair> rsaKeys = new HashMap<>();
    public final Map<String, KeyPair> sm2Keys = new HashMap<>();

    private final Map<String, Gateway> gateways = new LinkedHashMap<>();
    private final Set<String> reachable = new HashSet<>();
    private boolean running;
    private long lastVerifyTime;
    private long lastDisconnectTime;
    private final Gson gson = new Gson();

    /**
     * Installs the client package with versionCode and versionName in Robolectric's package
     * manager, this provider under its authority and the STOP_SERVICE receiver; returns the
     * provider, for the caller to give it its state.
     */
    public static SafeClientStandIn install(int versionCode, String versionName) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packages.installPackage(info);

        SafeClientStandIn client = Robolectric.setupContentProvider(SafeClientStandIn.class, AUTHORITY);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                client.stopAll();
            }
        };
        ActivityInfo receiverInfo = new ActivityInfo();
        receiverInfo.packageName = PACKAGE;
        receiverInfo.name = receiver.getClass().getName();
        receiverInfo.applicationInfo = info.applicationInfo;
        packages.addOrUpdateReceiver(receiverInfo);
        packages.addIntentFilterForReceiver(new ComponentName(PACKAGE, receiverInfo.name),
                new IntentFilter(STOP_SERVICE));
        app.registerReceiver(receiver, new IntentFilter(STOP_SERVICE), Context.RECEIVER_EXPORTED);
        return client;
    }

    /** The key under which a fid's file, certificate or key pair is held. */
    public static String fid(byte[] fid) {
        return Arrays.toString(fid);
    }

    /** Configures a gateway; canReach tells whether its address answers. */
    public void addGateway(String mark, int gateWayId, String address, boolean canReach) {
        Gateway gateway = new Gateway();
        gateway.mark = mark;
        gateway.gateWayId = gateWayId;
        gateway.address = address;
        gateways.put(mark, gateway);
        if (canReach) {
            reachable.add(address);
        }
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        String param = extras == null ? null : extras.getString("param");
        switch (method) {
            case "startSafeClient":
                out.putInt("ret", param == null ? startAll() : start(marks(param)));
                break;
            case "excuteCmd":
                boolean getStatus = extras != null && "GETSTATUS".equals(extras.getString("cmd"));
                out.putInt("ret", getStatus && !running ? 1 : 0);
                if (getStatus && running) {
                    out.putString("result", status());
                }
                break;
            case "stopSafeClient":
                for (Gateway gateway : known(marks(param))) {
                    disconnect(gateway);
                }
                break;
            case "killSafeClient":
                stopAll();
                break;
            case "gateWayList":
                out.putString("ret", gson.toJson(gateways.values()));
                break;
            case "getGateWayState":
                out.putString("ret", reply(marks(param), g -> Map.of("mark", g.mark,
                        "gateWayId", g.gateWayId, "gateWayState", g.gateWayState)));
                break;
            case "getVPNTunnelState":
                out.putBoolean("result", gateways.values().stream().anyMatch(g -> g.gateWayState == 2));
                break;
            case "getLastVerifyTime":
                if (param == null) {
                    out.putLong("lastVerifyTime", lastVerifyTime);
                } else {
                    out.putString("ret", reply(marks(param),
                            g -> Map.of("mark", g.mark, "verifyTime", g.verifyTime)));
                }
                break;
            case "getLastDisconnectTime":
                out.putLong("lastDisconnectTime", lastDisconnectTime);
                break;
            case "getErrorCode":
                out.putString("ret", reply(marks(param), g -> Map.of("mark", g.mark,
                        "errorCode", g.errorCode, "errorMsg", g.errorMsg)));
                break;
            case "getMonitorServerAddress":
                if (param == null) {
                    out.putString("result", monitorAddress);
                } else {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Gateway gateway : known(marks(param))) {
                        if (gateway.gateWayState == 2) {
                            list.add(Map.of("mark", gateway.mark, "address", gateway.address));
                        }
                    }
                    out.putString("ret", list.isEmpty() ? "" : gson.toJson(list));
                }
                break;
            case "startVpnByJson":
                out.putInt("ret", startByJson(param));
                break;
            case "getCurrentPid":
                out.putInt("ret", Process.myPid());
                break;
            case "verifyPIN":
                out.putInt("ret", verifyPin(extras));
                break;
            case "readFile":
                readFile(extras, out);
                break;
            case "readCert":
                putBytes(out, certs.get(fid(extras.getByteArray("fid"))));
                break;
            case "readDefaultCert":
                out.putByteArray("result", defaultCert);
                break;
            case "getSafeCardID":
                out.putString("result", cardId);
                break;
            case "getPAMSPersonInfo":
                if (personName != null) {
                    out.putString("name", personName);
                }
                if (personId != null) {
                    out.putString("personId", personId);
                }
                break;
            case "rsaPriKeyCalc":
                rsaPrivate(extras, out);
                break;
            case "sm2Sign":
                sm2Sign(extras, out);
                break;
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        return out;
    }

    /** Start without marks: every reachable gateway connects; non-zero when none is configured. */
    private int startAll() {
        if (gateways.isEmpty()) {
            return 1;
        }
        running = true;
        for (Gateway gateway : gateways.values()) {
            connect(gateway, false);
        }
        return 0;
    }

    /** Start of the marked gateways: an unreachable one stays connecting. */
    private int start(List<String> marks) {
        if (marks == null || !gateways.keySet().containsAll(marks)) {
            return 1;
        }
        running = true;
        for (String mark : marks) {
            connect(gateways.get(mark), true);
        }
        return 0;
    }

    private int startByJson(String json) {
        List<Gateway> list;
        try {
            list = gson.fromJson(json, new TypeToken<List<Gateway>>() { }.getType());
        } catch (JsonParseException e) {
            return 1;
        }
        if (list == null || list.isEmpty()) {
            return 1;
        }
        List<String> marks = new ArrayList<>();
        for (Gateway gateway : list) {
            Gateway configured = gateways.computeIfAbsent(gateway.mark, m -> gateway);
            configured.gateWayId = gateway.gateWayId;
            configured.address = gateway.address;
            marks.add(gateway.mark);
        }
        return start(marks);
    }

    private void connect(Gateway gateway, boolean keepTrying) {
        if (reachable.contains(gateway.address)) {
            gateway.gateWayState = 2;
            gateway.verifyTime = System.currentTimeMillis();
            gateway.errorCode = 0;
            gateway.errorMsg = "";
        } else {
            gateway.gateWayState = keepTrying ? 1 : 0;
            gateway.errorCode = UNREACHABLE_CODE;
            gateway.errorMsg = "cannot reach " + gateway.address;
        }
    }

    private void disconnect(Gateway gateway) {
        gateway.gateWayState = 4;
        lastDisconnectTime = System.currentTimeMillis();
    }

    private synchronized void stopAll() {
        running = false;
        for (Gateway gateway : gateways.values()) {
            disconnect(gateway);
        }
        lastDisconnectTime = System.currentTimeMillis();
    }

    /** The status text that GETSTATUS answers: result, stage, error code, reason. */
    private String status() {
        if (gateways.values().stream().anyMatch(g -> g.gateWayState == 1)) {
            return "OK 50 0 connecting";
        }
        if (gateways.values().stream().anyMatch(g -> g.gateWayState == 2)) {
            return "OK 100 0 connected";
        }
        for (Gateway gateway : gateways.values()) {
            if (gateway.errorCode < 0) {
                return "FAILED 20 " + gateway.errorCode + " " + gateway.errorMsg;
            }
        }
        return "FAILED 20 -1 no gateway connected";
    }

    private List<String> marks(String json) {
        try {
            return gson.fromJson(json, new TypeToken<List<String>>() { }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    private List<Gateway> known(List<String> marks) {
        List<Gateway> list = new ArrayList<>();
        if (marks != null) {
            for (String mark : marks) {
                if (gateways.containsKey(mark)) {
                    list.add(gateways.get(mark));
                }
            }
        }
        return list;
    }

    private String reply(List<String> marks, Function<Gateway, Object> row) {
        List<Object> list = new ArrayList<>();
        for (Gateway gateway : known(marks)) {
            list.add(row.apply(gateway));
        }
        return gson.toJson(list);
    }

    private int verifyPin(Bundle in) {
        String pin = pins.get(in.getInt("pinrole"));
        byte[] given = Arrays.copyOf(in.getByteArray("pin"), in.getInt("pinlen"));
        if (pin == null || !Arrays.equals(pin.getBytes(), given)) {
            return 1;
        }
        lastVerifyTime = System.currentTimeMillis();
        return 0;
    }

    private void readFile(Bundle in, Bundle out) {
        byte[] file = files.get(fid(in.getByteArray("fid")));
        int pos = in.getInt("readpos");
        int len = in.getInt("readlen");
        putBytes(out, file == null || pos < 0 || len < 0 || pos + len > file.length
                ? null : Arrays.copyOfRange(file, pos, pos + len));
    }

    /** Raw RSA (no padding) with the private key of fid. */
    private void rsaPrivate(Bundle in, Bundle out) {
        KeyPair pair = rsaKeys.get(fid(in.getByteArray("fid")));
        byte[] result = null;
        if (pair != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
                result = cipher.doFinal(in.getByteArray("datain"), 0, in.getInt("inlen"));
            } catch (Exception e) {
                result = null;
            }
        }
        putBytes(out, result);
    }

    /** SM3withSM2 signature with the key pair of prifid. */
    private void sm2Sign(Bundle in, Bundle out) {
        KeyPair pair = sm2Keys.get(fid(in.getByteArray("prifid")));
        byte[] result = null;
        if (pair != null) {
            try {
                Signature signer = Signature.getInstance("SM3withSM2", "BC");
                signer.initSign(pair.getPrivate());
                signer.update(in.getByteArray("datain"), 0, in.getInt("inlen"));
                result = signer.sign();
            } catch (Exception e) {
                result = null;
            }
        }
        putBytes(out, result);
    }

    /** ret 0 with the bytes under "result", or ret 1 when there are none. */
    private static void putBytes(Bundle out, byte[] bytes) {
        out.putInt("ret", bytes == null ? 1 : 0);
        out.putByteArray("result", bytes);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
