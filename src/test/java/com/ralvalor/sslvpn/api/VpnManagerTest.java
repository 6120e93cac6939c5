/*
 * Checks that getVPNInstance gives null when the client package is absent. It also checks that the
 * implementation is picked from the installed version code on every call, so a later install with
 * a higher code changes the answer.
 */
package com.ralvalor.sslvpn.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvalor.safeclient.SafeClientStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    @Test
    public void getVPNInstanceChoosesByTheInstalledClientOnEachCall() {
        Context app = RuntimeEnvironment.getApplication();
        // No install yet, so the package manager knows no client and null is expected.
        assertNull(VpnManager.getVPNInstance(app));

        SafeClientStandIn.install(40100000, "4.1.1");
        VpnApi older = VpnManager.getVPNInstance(app);
        assertTrue(older instanceof VpnStandard);
        assertFalse(older instanceof VpnApi50);

        SafeClientStandIn.install(50000100, "5.0.1");
        assertTrue(VpnManager.getVPNInstance(app) instanceof VpnApi50Impl);
    }
}
