package com.ralvalor.sslvpn.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Vpn Api Manager, get vpn api instance by the class.
 *
 */
public class VpnManager {
    private static VpnApi vpnApi = null;

    private static Context context = null;

    private static final String VPN_PACKAGE_NAME = "com.ralvalor.safeclient";
    private static final String THIS_FILE = "VpnManager";
    /** 4.1.0版本 */
    private static final String VPN_4_1_0 = "4.1.0";
    /** 4.1.1版本 */
    private static final String VPN_4_1_1 = "4.1.1";

    /**
     * Get the safeclient api instance, and sync return the instance
     * 
     * @param c An application context, not null.
     * @return the api instance, or null if the safeclient app is not
     *         installed.
     */
    public static VpnApi getVPNInstance(Context c) {
        // Cached for the process after the first success. A null result is never cached, so a
        // later call checks the install again.
        if (vpnApi == null) {
            // Only the application context is kept in the static field, so no Activity is held
            // past its life.
            context = c.getApplicationContext();           
            String version = getCurrentVersion(context);
            Log.d(THIS_FILE, "Current safeclient version "+version);
            // A null version means the package lookup failed; an empty one is refused too.
            if(TextUtils.isEmpty(version)) {
                Log.d(THIS_FILE, "Safeclient not installed.");
                return null;
            }
            vpnApi = new VpnStandard(context);
        }
        return vpnApi;
    }

    /**
     * Returns the safeclient versionName, or null when the package is missing or the lookup
     * throws.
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
