/*
 * Installs a SafeClientStandIn client at version code 50000100 with a reachable office gateway, an
 * unreachable branch gateway, a card ID and a PIN for role 1. It then gets the VPN instance and
 * casts it to VpnApi50. It starts both gateways with a callback and blocks until one outcome
 * arrives. It prints each gateway's state, the card ID and the PIN check, stops every gateway and
 * prints the states again.
 */
package com.ralvalor.sslvpn.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvalor.safeclient.SafeClientStandIn;
import com.ralvalor.sslvpn.api.VpnApi50;
import com.ralvalor.sslvpn.api.VpnManager;
import com.ralvalor.sslvpn.api.VpnStartCallback;
import com.ralvalor.sslvpn.bean.GatewayState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * An app's use of the library, run under Robolectric against the client stand-in in stubs/:
 * {@code mvn -B -q test -Dtest=VpnExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {

    @Test
    public void run() throws Exception {
        SafeClientStandIn client = SafeClientStandIn.install(50000100, "5.0.1");
        client.addGateway("office", 1, "office.gw.test:443", true);
        client.addGateway("branch", 2, "branch.gw.test:443", false);
        client.cardId = "CARD-0042";
        client.pins.put(1, "123456");

        VpnApi50 vpn = (VpnApi50) VpnManager.getVPNInstance(RuntimeEnvironment.getApplication());
        // Capacity one: the first outcome fills the queue, so a second add from a later callback
        // would throw IllegalStateException inside that callback.
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
        vpn.startSafeClientWithCallback(Arrays.asList("office", "branch"), new VpnStartCallback() {
            public void onSuccess() { outcome.add("success"); }
            public void onFailed(int code, String comment) { outcome.add("failed " + code + " " + comment); }
            public void onTimeout() { outcome.add("timeout"); }
        }, 1000);
        // take waits without a limit of its own, so the example hangs if no callback ever fires.
        System.out.println("start with callback: " + outcome.take());
        // A null mark list asks for every configured gateway, as VpnApi50ImplTest expects.
        for (GatewayState state : vpn.queryGatewayState(null)) {
            System.out.println("gateway " + state.getMark() + ": state " + state.getGateWayState());
        }
        System.out.println("card ID: " + vpn.getCardID());
        System.out.println("verifyPIN 123456: " + vpn.verifyPIN("123456", 1));
        vpn.stopSafeClient(null);
        // Robolectric delivers broadcasts on the main looper, so idling it lets the STOP_SERVICE
        // broadcast reach the provider's receiver before the states are printed. That receiver
        // sets every gateway to state 4.
        shadowOf(Looper.getMainLooper()).idle();
        for (GatewayState state : vpn.queryGatewayState(null)) {
            System.out.println("after stop, gateway " + state.getMark() + ": state " + state.getGateWayState());
        }
    }
}
