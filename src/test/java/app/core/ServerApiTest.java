package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.miterio.gateway.GatewayServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ServerApi's six calls against the gateway stand-in: the reply formats each call parses. */
public class ServerApiTest {
    private static final String SN = "0A1B2C3D4E";
    private GatewayServer gw;
    private String url;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so registrations, transactions and pushes never carry over
        // between tests.
        gw = new GatewayServer(0, 0);
        gw.start();
        url = gw.baseUrl() + "/RegisterGateway/GatewayServlet";
        // Only alice and carol exist. Calls for bob get 66203.
        gw.addAccount("alice", null);
        gw.addAccount("carol", null);
    }

    @After
    public void tearDown() {
        gw.stop();
    }

    @Test
    public void registerTokenAndPushReturnZeroOrThrowTheCode() throws Exception {
        assertEquals("0", ServerApi.registerToken(url, "alice", "pw", SN, "MC1", ""));
        assertEquals("token", gw.registered(SN).get("kind"));
        assertEquals("MC1", gw.registered(SN).get("m_code"));
        // registerToken returns "0" on success but throws with the server code as the message. A
        // second serial for alice is refused with 66211.
        assertThrows("66211", () -> ServerApi.registerToken(url, "alice", "pw", "0A1B2C3D4F", "MC1", ""));
        assertThrows("66203", () -> ServerApi.registerToken(url, "bob", "pw", "0A1B2C3D50", "MC1", ""));

        assertEquals("0", ServerApi.registerPush("carol", url, "0A1B2C3D51", "FCM-1", "MC2", "PS01"));
        assertEquals("push", gw.registered("0A1B2C3D51").get("kind"));
        assertEquals("FCM-1", gw.registered("0A1B2C3D51").get("push_id"));
        assertEquals("PS01", gw.registered("0A1B2C3D51").get("ps_account_id"));
        // An empty m_code is refused with 66002.
        assertThrows("66002", () -> ServerApi.registerPush("carol", url, "0A1B2C3D52", "FCM-1", "", "PS01"));
    }

    @Test
    public void transactionAnswersReturnTheServerCode() throws Exception {
        ServerApi.registerToken(url, "alice", "pw", SN, "MC1", "");
        // Transactions are keyed as serial:id, which is why pgState and answer are read with SN +
        // ":T1".
        gw.openTransaction(SN, "T1");
        gw.openTransaction(SN, "T2");

        assertEquals("0", ServerApi.validateOtp(url, "alice", SN, "T1", "123456"));
        assertEquals(GatewayServer.CONFIRMED, gw.pgState(SN + ":T1"));
        assertEquals("123456", gw.answer(SN + ":T1").get("otp"));
        // Unlike registerToken, validateOtp returns a failure code rather than throwing. A
        // transaction already confirmed gets 66003.
        assertEquals("66003", ServerApi.validateOtp(url, "alice", SN, "T1", "123456"));
        assertEquals("66203", ServerApi.validateOtp(url, "carol", SN, "T2", "123456"));

        // A non-digit OTP is refused with 66003 and leaves T2 open, so the next call can still
        // confirm it.
        assertEquals("66003", ServerApi.confirmOtp(url, SN, "T2", "12ab"));
        assertEquals("0", ServerApi.confirmOtp(url, SN, "T2", "654321"));
        assertEquals(GatewayServer.CONFIRMED, gw.pgState(SN + ":T2"));
    }

    @Test
    public void pushConfirmAndCancelReturnTheJsonCode() throws Exception {
        ServerApi.registerToken(url, "alice", "pw", SN, "MC1", "");
        gw.queuePush(SN, "P1", "G1", "t", "{}");
        gw.queuePush(SN, "P2", "G2", "t", "{}");
        gw.queuePush(SN, "P3", "G3", "t", "{}");

        // The last argument decides whether latestPushId is sent. With false, the key is absent,
        // as checked for G2.
        assertEquals("0", ServerApi.receiveConfirmMsg(url, "sig", "654321", "G1", "P1", true));
        assertEquals(GatewayServer.CONFIRMED, gw.pgState("G1"));
        assertEquals("P1", gw.answer("G1").get("latestPushId"));
        assertEquals("0", ServerApi.receiveConfirmMsg(url, "sig", "654321", "G2", "P2", false));
        assertFalse(gw.answer("G2").containsKey("latestPushId"));
        // Confirming G1 a second time gets 66003, as does cancelling G3 twice below.
        assertEquals("66003", ServerApi.receiveConfirmMsg(url, "sig", "654321", "G1", "P1", true));

        assertEquals("0", ServerApi.cancelConfirmMsg(url, "G3"));
        assertEquals(GatewayServer.CANCELLED, gw.pgState("G3"));
        assertEquals("66003", ServerApi.cancelConfirmMsg(url, "G3"));
    }

    @Test
    public void deadServerGivesNull() throws Exception {
        String dead;
        // A port with nothing behind it: every call, registerToken included, returns null instead
        // of throwing.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = "http://127.0.0.1:" + s.getLocalPort() + "/RegisterGateway/GatewayServlet";
        }
        assertNull(ServerApi.registerToken(dead, "alice", "pw", SN, "MC1", ""));
        assertNull(ServerApi.registerPush("alice", dead, SN, "FCM-1", "MC1", "PS01"));
        assertNull(ServerApi.validateOtp(dead, "alice", SN, "T1", "123456"));
        assertNull(ServerApi.confirmOtp(dead, SN, "T1", "123456"));
        assertNull(ServerApi.receiveConfirmMsg(dead, "sig", "123456", "G1", "P1", true));
        assertNull(ServerApi.cancelConfirmMsg(dead, "G1"));
    }

    /**
     * fail() throws an AssertionError, which is not an Exception. It escapes the catch, so a call
     * that does not throw fails the test.
     */
    private static void assertThrows(String message, Callable<String> call) {
        try {
            call.call();
            fail("no exception, expected " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
