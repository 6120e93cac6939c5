/*
 * Robolectric tests of the 5.0 API against SafeClientStandIn at version code 50000100, holding a
 * reachable office gateway (id 1) and an unreachable branch gateway (id 2). Each test calls the
 * API and checks what the provider's state gives back. Gateway states are 1 for a marked gateway
 * that cannot be reached, 2 when connected, 4 when stopped, and 0 for an unreachable gateway
 * started without marks. setUp runs before every test, so each test starts from a fresh install
 * with no gateway started.
 */
package com.ralvalor.sslvpn.api;

import static com.ralvalor.sslvpn.api.Fixtures.BRANCH;
import static com.ralvalor.sslvpn.api.Fixtures.OFFICE;
import static com.ralvalor.sslvpn.api.Fixtures.answerEveryCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.ralvalor.safeclient.SafeClientStandIn;
import com.ralvalor.sslvpn.bean.ErrorInfo;
import com.ralvalor.sslvpn.bean.GateWay;
import com.ralvalor.sslvpn.bean.GatewayState;
import com.ralvalor.sslvpn.bean.MonitorAddress;
import com.ralvalor.sslvpn.bean.VerifyTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnApi50ImplTest {

    private SafeClientStandIn client;
    private VpnApi50 vpn;

    @Before
    public void setUp() {
        client = SafeClientStandIn.install(50000100, "5.0.1");
        client.addGateway("office", 1, OFFICE, true);
        client.addGateway("branch", 2, BRANCH, false);
        // The cast relies on version code 50000100 selecting the 5.0 implementation, as
        // VpnManagerTest checks.
        vpn = (VpnApi50) VpnManager.getVPNInstance(RuntimeEnvironment.getApplication());
    }

    /** Each gateway's mark and state, as queryGatewayState gives them. */
    private String states(List<String> marks) {
        StringBuilder text = new StringBuilder();
        for (GatewayState state : vpn.queryGatewayState(marks)) {
            text.append(state.getMark()).append('=').append(state.getGateWayState()).append(' ');
        }
        // trim drops the trailing space, giving e.g. "office=0 branch=1", in the order the
        // gateways were configured; an empty reply gives an empty string.
        return text.toString().trim();
    }

    @Test
    public void getGateWayListGivesTheConfiguredGateways() {
        List<GateWay> list = vpn.getGateWayList();
        assertEquals(2, list.size());
        assertEquals("office", list.get(0).getMark());
        assertEquals(2, list.get(1).getGateWayId());
    }

    @Test
    public void startSafeClientStartsTheMarkedGatewaysOrAll() {
        // An unknown mark makes the provider refuse the whole start with 1, leaving every gateway
        // untouched.
        assertNotEquals(0, vpn.startSafeClient(Collections.singletonList("nowhere")));
        assertEquals(0, vpn.startSafeClient(Collections.singletonList("branch")));
        // Only branch was marked: as a marked but unreachable gateway it stays connecting (1),
        // while office was never started (0).
        assertEquals("office=0 branch=1", states(null));
        // An empty list is expected to start every gateway: office connects (2), and branch, now
        // started without marks, falls back to 0.
        assertEquals(0, vpn.startSafeClient(new ArrayList<>()));
        assertEquals("office=2 branch=0", states(null));
    }

    @Test
    public void startSafeClientWithCallbackReportsExactlyOneOutcome() throws Exception {
        Outcomes unknown = new Outcomes();
        // The call itself returns 0 even for an unknown mark; the failure is expected through the
        // callback as code 1003.
        assertEquals(0, vpn.startSafeClientWithCallback(Collections.singletonList("nowhere"), unknown, 300));
        assertEquals("failed 1003 启动失败", unknown.only());

        Outcomes unreachable = new Outcomes();
        // office is reachable but branch stays connecting, so the expected outcome is a timeout
        // rather than success.
        vpn.startSafeClientWithCallback(Arrays.asList("office", "branch"), unreachable, 300);
        assertEquals("timeout", unreachable.only());

        Outcomes reachable = new Outcomes();
        vpn.startSafeClientWithCallback(Collections.singletonList("office"), reachable, 300);
        assertEquals("success", reachable.only());

        Outcomes all = new Outcomes();
        // After this start office is in state 2 and branch in 0 with a negative error code; for
        // this mix the test expects a timeout, not success or failure.
        vpn.startSafeClientWithCallback(Collections.emptyList(), all, 300);
        assertEquals("timeout", all.only());
    }

    @Test
    public void queryGatewayStateWithoutMarksCoversEveryGateway() {
        vpn.startSafeClient(Collections.singletonList("office"));
        // Only the marked gateway is reported; office, though connected, is left out.
        assertEquals("branch=0", states(Collections.singletonList("branch")));
        List<String> empty = new ArrayList<>();
        assertEquals("office=2 branch=0", states(empty));
        // The empty list means every gateway, and this check shows the call did not fill the
        // caller's list in place.
        assertTrue(empty.isEmpty());
        // Collections.emptyList() is immutable, so any attempt to add to it would throw here.
        assertEquals("office=2 branch=0", states(Collections.emptyList()));
        assertEquals("office=2 branch=0", states(null));
    }

    @Test
    public void stopSafeClientStopsTheMarkedGatewaysOrAll() {
        vpn.startSafeClient(Arrays.asList("office", "branch"));
        // Stopping by mark takes effect at once: office goes to 4, and branch stays connecting.
        vpn.stopSafeClient(Collections.singletonList("office"));
        assertEquals("office=4 branch=1", states(null));
        vpn.stopSafeClient(null);
        // The stop of all gateways only shows after the main looper runs and the STOP_SERVICE
        // receiver sets every gateway to 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("office=4 branch=4", states(null));
        // Once stopAll has cleared running, the provider answers GETSTATUS with ret 1, which the
        // test expects to map to APP_NOT_STARTED.
        assertEquals(VpnApi.APP_NOT_STARTED, vpn.getStatus().getCode());
    }

    @Test
    public void getLastVerifyTimeGivesEachGatewaysTime() {
        // Taken before the start, so office's verify time, set when it connects, must be at or
        // after it.
        long before = System.currentTimeMillis();
        vpn.startSafeClient(Arrays.asList("office", "branch"));
        List<VerifyTime> times = vpn.getLastVerifyTime(null);
        assertEquals(2, times.size());
        assertTrue(times.get(0).getVerifyTime() >= before);
        assertEquals("branch", times.get(1).getMark());
        // branch never connected, so its verify time keeps the initial 0.
        assertEquals(0, times.get(1).getVerifyTime());
    }

    @Test
    public void getVPNTunnelStateIsUpOnceAGatewayConnects() {
        // The provider reports true only when some gateway is in state 2, and before any start
        // none is.
        assertFalse(vpn.getVPNTunnelState());
        vpn.startSafeClient(Collections.singletonList("office"));
        assertTrue(vpn.getVPNTunnelState());
    }

    @Test
    public void getErrorInfoGivesEachGatewaysError() {
        vpn.startSafeClient(Arrays.asList("office", "branch"));
        // A new empty list asks for every gateway, like null.
        List<ErrorInfo> errors = vpn.getErrorInfo(new ArrayList<>());
        assertEquals(2, errors.size());
        assertEquals(0, errors.get(0).getErrorCode());
        // office connected, so its code was reset to 0; branch holds UNREACHABLE_CODE with "cannot
        // reach " plus its address.
        assertEquals(SafeClientStandIn.UNREACHABLE_CODE, errors.get(1).getErrorCode());
        assertEquals("cannot reach " + BRANCH, errors.get(1).getErrorMsg());
    }

    @Test
    public void getMonitorServerAddressGivesTheConnectedGatewaysAddresses() {
        // With nothing connected the provider sends an empty string, which listFromJson turns into
        // an empty list.
        assertTrue(vpn.getMonitorServerAddress(null).isEmpty());
        vpn.startSafeClient(Arrays.asList("office", "branch"));
        List<MonitorAddress> addresses = vpn.getMonitorServerAddress(null);
        // Only gateways in state 2 have their address listed, so branch is left out.
        assertEquals(1, addresses.size());
        assertEquals("office", addresses.get(0).getMark());
        assertEquals(OFFICE, addresses.get(0).getAddress());
    }

    @Test
    public void startVpnByJsonConfiguresAndStartsTheGateways() {
        // lab is new and is appended after the existing two. branch already exists, keeps its
        // place and has its id and address overwritten. Started by mark, branch stays connecting
        // (1), while lab uses office's reachable address and connects (2).
        assertTrue(vpn.startVpnByJson("[{\"mark\":\"lab\",\"gateWayId\":3,\"address\":\"" + OFFICE + "\"},"
                + "{\"mark\":\"branch\",\"gateWayId\":2,\"address\":\"" + BRANCH + "\"}]"));
        assertEquals("office=0 branch=1 lab=2", states(null));
        // Truncated JSON makes the provider's parse fail, which it reports as 1; the test expects
        // false.
        assertFalse(vpn.startVpnByJson("[{\"mark\":"));
    }

    @Test
    public void getSafeClientPidGivesTheClientsPid() {
        // The provider answers with its own process id, which under Robolectric is the test's own.
        assertEquals(Process.myPid(), ((VpnApi50Impl) vpn).getSafeClientPid());
    }

    @Test
    public void vpnApiCallsReachTheClient() {
        client.cardId = "CARD-0042";
        byte[] fid = {0, 0x10};
        // Files are keyed by Arrays.toString of the fid, so the test stores under the same key the
        // provider computes.
        client.files.put(SafeClientStandIn.fid(fid), new byte[] {1, 2, 3, 4});
        vpn.startSafeClient(Collections.singletonList("branch"));

        assertEquals("CARD-0042", vpn.getCardID());
        // branch is unreachable and was started by mark, so it stays in state 1 and GETSTATUS
        // gives "OK 50 0 connecting".
        assertEquals(VpnApi.CONNECTING, vpn.getStatus().getCode());
        byte[] out = new byte[2];
        // Reading 2 bytes from position 1 of {1, 2, 3, 4} gives {2, 3}.
        assertEquals(0, vpn.readFile(fid, 1, 2, out));
        assertArrayEquals(new byte[] {2, 3}, out);
    }

    @Test
    public void aMissingReplyGivesEmptyListsAndFailures() throws Exception {
        // Every call now gets a null Bundle, which the test expects to become empty lists,
        // non-zero codes, false and pid 0.
        answerEveryCall(null);
        List<String> marks = Collections.singletonList("office");
        assertTrue(vpn.queryGatewayState(marks).isEmpty());
        assertTrue(vpn.getLastVerifyTime(marks).isEmpty());
        assertTrue(vpn.getGateWayList().isEmpty());
        assertTrue(vpn.getErrorInfo(marks).isEmpty());
        assertTrue(vpn.getMonitorServerAddress(marks).isEmpty());
        assertNotEquals(0, vpn.startSafeClient(marks));
        assertFalse(vpn.startVpnByJson("[]"));
        assertEquals(0, ((VpnApi50Impl) vpn).getSafeClientPid());

        Outcomes outcome = new Outcomes();
        // With no reply from the provider the callback is expected to time out rather than report
        // a failure.
        vpn.startSafeClientWithCallback(null, outcome, 300);
        assertEquals("timeout", outcome.only());
    }
}
