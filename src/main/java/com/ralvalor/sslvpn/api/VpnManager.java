/*
 * Picks which VPN API object to hand out, based on the installed secure client package.
 * getVPNInstance reads that package's versionName through getCurrentVersion and returns null when
 * it cannot be read. Otherwise it returns a VpnApi50Impl when the package's versionCode is above
 * 50000000, and a VpnStandard when it is not. The chosen instance and the application context are
 * kept in static fields that each call overwrites.
 */
package com.ralvalor.sslvpn.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VpnManager {

    private static VpnApi vpnApi = null;

    private static Context context = null;

    private static final String VPN_PACKAGE_NAME = "com.ralvalor.safeclient";
    private static final String SHENZHEN_VPN_PACKAGE_NAME = "com.ralvalor.sjj1320client";

    private static final String VIDEO_PACAKGE_NAME = "com.ralvalor.safeclient.tun";
    private static final String UAAC_PACAKGE_NAME = "com.ralvalor.uaac";

    private static final ArrayList<String> PACKAGE_LIST = new ArrayList<String>();

    private static final String THIS_FILE = "VpnManager";
    
    /** 4.1.0版本 */
    private static final String VPN_4_1_0 = "4.1.0";
    /** 4.1.1版本 */
    private static final String VPN_4_1_1 = "4.1.1";

    static {
        PACKAGE_LIST.add(VPN_PACKAGE_NAME);
        PACKAGE_LIST.add(SHENZHEN_VPN_PACKAGE_NAME);
        PACKAGE_LIST.add(VIDEO_PACAKGE_NAME);
        PACKAGE_LIST.add(UAAC_PACAKGE_NAME);
    }

    /**
     * Get the safeclient api instance, and sync return the instance
     * 
     * @param c An application context, not null.
     * @return the api instance, or null if the safeclient app is not
     *         installed.
     */
    @SuppressWarnings("deprecation")
    public static VpnApi getVPNInstance(Context c) {
        // The application context is stored in place of the caller's context, and each call
        // replaces the static value.
        context = c.getApplicationContext();
        String version = getCurrentVersion(context);
        Log.d(THIS_FILE, "Current safeclient version "+version);
        // A null versionName, or no package, makes this return null even when an API object was
        // made earlier.
        if(TextUtils.isEmpty(version)) {
            Log.d(THIS_FILE, "Safeclient not installed.");
            return null;
        }
        // VpnStandard is the default. It stays in place unless the package scan below finds a
        // newer client.
        vpnApi = new VpnStandard(context);
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            if (info.packageName.equals(VPN_PACKAGE_NAME)) {
            	// For example, a versionCode of 50100000 selects VpnApi50Impl, while a versionCode
            	// of 50000000 keeps VpnStandard.
            	if(info.versionCode>50000000) { vpnApi =new VpnApi50Impl(context);}
            }
        }
        return vpnApi;

    }

    /**
     * Any failure, such as PackageManager.NameNotFoundException when the client is not installed,
     * is logged and gives null.
     */
    private static String getCurrentVersion(Context c) {
        try {
            PackageManager manager = c.getPackageManager();
            // 安全客户端包名
            PackageInfo info = manager.getPackageInfo(
                    VPN_PACKAGE_NAME, 0);
            String version = info.versionName;
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
