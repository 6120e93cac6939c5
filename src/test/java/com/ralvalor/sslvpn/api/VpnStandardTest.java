/*
 * Robolectric tests of the 4.x API against SafeClientStandIn at version code 40100000, with no
 * gateway configured until a test adds one. They cover starting through the provider or, when it
 * refuses, launching the client's activity. They also cover callback outcomes, status parsing, the
 * tun client's launch and stop broadcast, and card calls that read files, certificates and keys
 * held by fid. Each test gives the provider only the state it needs before calling the API.
 */
package com.ralvalor.sslvpn.api;

import static com.ralvalor.sslvpn.api.Fixtures.BRANCH;
import static com.ralvalor.sslvpn.api.Fixtures.OFFICE;
import static com.ralvalor.sslvpn.api.Fixtures.answerEveryCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralvalor.safeclient.SafeClientStandIn;
import com.ralvalor.sslvpn.bean.PersonInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class VpnStandardTest {

    /** A self-signed X.509 certificate with serial number 0x00ABCDEF. */
    private static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBXjCCAQOgAwIBAgIEAKvN7zAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAF0MB4XDTI2MTIxNjAwNTg1NFoXDTM2"
            + "MTIxMzAwNTg1NFowDDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABB+xV+wDP+j1CPYgKJlX"
            + "aK01oggdEZS5KGcX9oZMfViCUILHMPPrkWP8Bi2W2n52Wo7ah/PF7PX7rofAf5SKAVWjUzBRMB0GA1UdDgQWBBTA"
            + "ZV2wgQeZ2qN8S/Dq+rWhUJMIuDAfBgNVHSMEGDAWgBTAZV2wgQeZ2qN8S/Dq+rWhUJMIuDAPBgNVHRMBAf8EBTAD"
            + "AQH/MAoGCCqGSM49BAMCA0kAMEYCIQCcT0d7s8GvMFyOuJ8K9Ub4lltdmzOpa3bWghmJVxyMAgIhAJ7FIxOYksw6"
            + "ITECdw6tPwNs8iLl6rSHJnpXcLc4UoJ8");

    private Application app;
    private SafeClientStandIn client;
    private VpnApi vpn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        client = SafeClientStandIn.install(40100000, "4.1.1");
        // At code 40100000 getVPNInstance gives a VpnStandard, as VpnManagerTest checks.
        vpn = VpnManager.getVPNInstance(app);
    }

    @Test
    public void startAsksTheProviderThenLaunchesStartVpnActivity() {
        // No gateway configured: the provider does not start, so the client's activity is launched.
        assertEquals(0, vpn.start());
        // getNextStartedActivity removes the intent from Robolectric's record, so the later null
        // check sees only what the second start launches.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.ralvalor.safeclient",
                "com.ralvalor.safeclient.activity.StartVpnActivity"), launched.getComponent());

        client.addGateway("office", 1, OFFICE, true);
        // With a reachable gateway the provider's startAll returns 0 and connects it, so no
        // activity launch is expected and the status reads CONNECTED.
        assertEquals(0, vpn.start());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(VpnApi.CONNECTED, vpn.getStatus().getCode());
    }

    @Test
    public void startWithCallbackReportsExactlyOneOutcome() throws Exception {
        Outcomes never = new Outcomes();
        // With no gateway the provider refuses to start; the test expects the call to return 0 and
        // the callback to time out, not fail.
        assertEquals(0, vpn.start(never, 300));
        assertEquals("timeout", never.only());

        client.addGateway("branch", 2, BRANCH, false);
        Outcomes failed = new Outcomes();
        vpn.start(failed, 300);
        // branch is unreachable and, started without marks, ends in state 0 with error -110.
        // GETSTATUS then gives "FAILED 20 -110 cannot reach branch.gw.test:443", and the test
        // expects code 1003 with that reason text.
        assertEquals("failed 1003 cannot reach " + BRANCH, failed.only());

        client.addGateway("office", 1, OFFICE, true);
        Outcomes connected = new Outcomes();
        vpn.start(connected, 300);
        // office connects, so a state-2 gateway exists and the status reads "OK 100 0 connected",
        // even though branch still fails.
        assertEquals("success", connected.only());

        Bundle denied = new Bundle();
        denied.putInt("ret", VpnStandard.PERMISSION_DENIED);
        answerEveryCall(denied);
        // With every call answering this ret, the start is expected to return PERMISSION_DENIED
        // instead of 0.
        assertEquals(VpnStandard.PERMISSION_DENIED, vpn.start(new Outcomes(), 300));
    }

    @Test
    public void stopReachesTheClientsReceiver() {
        client.addGateway("office", 1, OFFICE, true);
        vpn.start();
        assertEquals(0, vpn.stop());
        // Idling delivers the STOP_SERVICE broadcast to the provider's receiver, which clears
        // running; before that the status would still read connected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnApi.APP_NOT_STARTED, vpn.getStatus().getCode());
    }

    @Test
    public void getStatusFollowsTheClient() {
        // Before any start the provider is not running and answers GETSTATUS with ret 1, which the
        // test expects as APP_NOT_STARTED.
        assertEquals(VpnApi.APP_NOT_STARTED, vpn.getStatus().getCode());
        client.addGateway("branch", 2, BRANCH, false);
        vpn.start();
        VpnState failed = vpn.getStatus();
        assertEquals(VpnApi.FAILED, failed.getCode());
        // The reason is the text after result, stage and error code: "FAILED 20 -110 cannot reach
        // branch.gw.test:443" gives "cannot reach branch.gw.test:443".
        assertEquals("cannot reach " + BRANCH, failed.getComment());
        client.addGateway("office", 1, OFFICE, true);
        vpn.start();
        VpnState connected = vpn.getStatus();
        assertEquals(VpnApi.CONNECTED, connected.getCode());
        // "OK 100 0 connected" gives code CONNECTED and reason "connected".
        assertEquals("connected", connected.getComment());
    }

    @Test
    public void getStatusParsesTheStatusText() {
        // "OK 50 0 connecting" has all four fields and maps to CONNECTING; "OK 100" lacks the
        // error code and reason, and the test expects -2, the code for text that cannot be parsed.
        assertEquals(VpnApi.CONNECTING, statusOf("OK 50 0 connecting"));
        assertEquals(-2, statusOf("OK 100"));
    }

    private int statusOf(String text) {
        Bundle reply = new Bundle();
        reply.putString("result", text);
        // Replaces the provider, so the status comes only from this text.
        answerEveryCall(reply);
        return vpn.getStatus().getCode();
    }

    @Test
    public void tunClientIsLaunchedAndStopped() {
        assertEquals(0, vpn.startTunClient());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.ralvalor.safeclient.tun",
                "com.ralvalor.safeclient.tun.StartVpnActivity"), launched.getComponent());
        assertEquals(0, vpn.stopTunClient());
        // get(0) is the first broadcast sent in this test, which the tun stop is expected to be.
        Intent stop = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.ralvalor.safeclient.tun.action.STOP_SERVICE", stop.getAction());
    }

    @Test
    public void getCardIDGivesTheCardsID() {
        client.cardId = "CARD-0042";
        assertEquals("CARD-0042", vpn.getCardID());
    }

    @Test
    public void getDefaultCertGivesTheCertificateAndItsSerial() {
        client.defaultCert = CERT;
        assertArrayEquals(CERT, vpn.getDefaultCert());
        // The serial is expected as lower-case hex without leading zeros: the 0x00ABCDEF named for
        // CERT becomes "abcdef".
        assertEquals("abcdef", vpn.getDefaultCertSN());
    }

    @Test
    public void lastVerifyAndDisconnectTimesFollowTheClient() {
        client.pins.put(1, "123456");
        long before = System.currentTimeMillis();
        // A correct PIN makes the provider record the verify time, and the kill then records the
        // disconnect time, so both must fall between before and after.
        vpn.verifyPIN("123456", 1);
        vpn.killSafeClient();
        long after = System.currentTimeMillis();
        assertTrue(vpn.getLastVerifyTime() >= before && vpn.getLastVerifyTime() <= after);
        assertTrue(vpn.getLastDisconnectTime() >= before && vpn.getLastDisconnectTime() <= after);
    }

    @Test
    public void getPAMSPersonInfoGivesNullForAMissingField() {
        client.personName = "张三";
        // personId is left null, so the provider omits it and the test expects a null field rather
        // than an empty string.
        assertEquals(new PersonInfo("张三", null), vpn.getPAMSPersonInfo());
    }

    @Test
    public void verifyPINChecksThePINOfTheRole() {
        client.pins.put(1, "123456");
        client.pins.put(2, "654321");
        assertEquals(0, vpn.verifyPIN("123456", 1));
        // Role 1's PIN is 123456; 654321 belongs to role 2, so checking it as role 1 must fail.
        assertNotEquals(0, vpn.verifyPIN("654321", 1));
    }

    @Test
    public void rsaPrikeyCalcUsesThePrivateKeyOfTheFid() throws Exception {
        byte[] fid = {0, 0x21};
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        client.rsaKeys.put(SafeClientStandIn.fid(fid), pair);
        BigInteger modulus = ((RSAPrivateKey) pair.getPrivate()).getModulus();
        byte[] data = new byte[128];
        // Byte 0 stays 0, so the 128-byte value is below the 1024-bit modulus, as raw RSA with no
        // padding requires.
        Arrays.fill(data, 1, 128, (byte) 0x5A);
        byte[] out = new byte[128];
        int[] outlen = new int[1];

        assertEquals(0, vpn.RSAPrikeyCalc(fid, data, data.length, out, outlen));
        assertEquals(128, outlen[0]);
        // Raising the output to the public exponent undoes the private operation, so getting data
        // back proves the private key of that fid was used.
        BigInteger back = new BigInteger(1, out)
                .modPow(((RSAPublicKey) pair.getPublic()).getPublicExponent(), modulus);
        assertEquals(new BigInteger(1, data), back);
    }

    @Test
    public void sm2SignSignsWithTheKeyOfTheFid() throws Exception {
        byte[] pubfid = {0, 0x31};
        byte[] prifid = {0, 0x32};
        // Asking for provider "BC" throws NoSuchProviderException unless Bouncy Castle is
        // registered, and SM2 key generation needs it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        client.sm2Keys.put(SafeClientStandIn.fid(prifid), pair);
        byte[] data = "to be signed".getBytes();
        byte[] sign = new byte[128];
        int[] signlen = new int[1];

        // The provider picks the key by prifid alone; nothing is stored under pubfid.
        assertEquals(0, vpn.SM2Sign(pubfid, prifid, 0, data, data.length, sign, signlen));
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        // Only the first signlen bytes of the 128-byte buffer hold the signature.
        assertTrue(verifier.verify(Arrays.copyOf(sign, signlen[0])));
    }

    @Test
    public void readFileReadsTheAskedBytes() {
        byte[] fid = {0, 0x10};
        client.files.put(SafeClientStandIn.fid(fid), new byte[] {1, 2, 3, 4, 5, 6});
        byte[] out = new byte[3];
        // From position 2, three bytes of {1, 2, 3, 4, 5, 6} are {3, 4, 5}.
        assertEquals(0, vpn.readFile(fid, 2, 3, out));
        assertArrayEquals(new byte[] {3, 4, 5}, out);
        // fid {0, 0x11} has no file, so the provider answers ret 1.
        assertNotEquals(0, vpn.readFile(new byte[] {0, 0x11}, 0, 3, out));
    }

    @Test
    public void readCertGivesTheCertificateOfTheFid() {
        byte[] fid = {0, 0x20};
        client.certs.put(SafeClientStandIn.fid(fid), CERT);
        byte[] cert = new byte[1024];
        int[] len = new int[1];
        assertEquals(0, vpn.readCert(fid, cert, len));
        // len reports how much of the 1024-byte buffer the certificate fills.
        assertArrayEquals(CERT, Arrays.copyOf(cert, len[0]));
    }

    @Test
    public void getMonitorAddressGivesTheClientsAddress() {
        client.monitorAddress = "127.0.0.1:8443";
        assertEquals("127.0.0.1:8443", vpn.getMonitorAddress());
    }

    @Test
    public void killSafeClientStopsTheClient() {
        client.addGateway("office", 1, OFFICE, true);
        vpn.start();
        // The kill stops every gateway and clears running within the call, so no looper idle is
        // needed here, unlike stop.
        vpn.killSafeClient();
        assertEquals(VpnApi.APP_NOT_STARTED, vpn.getStatus().getCode());
    }

    @Test
    public void readPoliceManIDReadsTheLengthThenTheGbkText() throws Exception {
        // With no file at fid {0, 0x9A} the expected result is an empty string.
        assertEquals("", vpn.readPoliceManID());
        // In GBK each of the two Chinese characters takes two bytes, so the text is 4 + 300 = 304
        // bytes. That is more than one byte can count, so the length's high byte is 1 and its low
        // byte 48.
        String id = "张三" + "1".repeat(300);
        byte[] text = id.getBytes(Charset.forName("GBK"));
        // Layout: a two-byte big-endian length, the GBK text, then 4 trailing bytes that must not
        // be read as text.
        byte[] file = new byte[2 + text.length + 4];
        file[0] = (byte) (text.length >> 8);
        file[1] = (byte) text.length;
        System.arraycopy(text, 0, file, 2, text.length);
        client.files.put(SafeClientStandIn.fid(new byte[] {0, (byte) 0x9A}), file);
        assertEquals(id, vpn.readPoliceManID());
    }
}
