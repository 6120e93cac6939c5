package com.ralvalor.sslvpn.api;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses which VpnApi implementation to hand out, based on the installed client package.
 */
public class VpnManager {

    private static VpnApi vpnApi = null;

    private static Context context = null;

    private static final String VPN_PACKAGE_NAME = "com.ralvalor.safeclient";
    private static final String SHENZHEN_VPN_PACKAGE_NAME = "com.ralvalor.sjj1320client";

    private static final String VIDEO_PACAKGE_NAME = "com.ralvalor.safeclient.tun";
    private static final String UAAC_PACAKGE_NAME = "com.ralvalor.uaac";

    private static final ArrayList<String> PACKAGE_LIST = new ArrayList<String>();

    private static final String THIS_FILE = "VpnManager";
    
    
    private static final String VPN_4_1_0 = "4.1.0";
    
    private static final String VPN_4_1_1 = "4.1.1";

    static {
        PACKAGE_LIST.add(VPN_PACKAGE_NAME);
        PACKAGE_LIST.add(SHENZHEN_VPN_PACKAGE_NAME);
        PACKAGE_LIST.add(VIDEO_PACAKGE_NAME);
        PACKAGE_LIST.add(UAAC_PACAKGE_NAME);
    }

    @SuppressWarnings("deprecation")
    public static VpnApi getVPNInstance(Context c) {
        context = c.getApplicationContext();
        vpnApi = new VpnStandard(context);
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        // Only VPN_PACKAGE_NAME with versionCode above 50000000 yields VpnApi50Impl. Otherwise the
        // result is VpnStandard, so callers must check instanceof before using VpnApi50 methods.
        for (PackageInfo info : packageInfos) {
            if (info.packageName.equals(VPN_PACKAGE_NAME)) {
            	if(info.versionCode>50000000) { vpnApi =new VpnApi50Impl(context);}
            }
        }
        return vpnApi;

    }

}
