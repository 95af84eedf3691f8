package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miterio.gateway.GatewayServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/** AsyncRequest over HTTPS against the gateway stand-in: code 0 to the callback, anything else to the error listener. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AsyncRequestTest {
    private static final String SN = "0A1B2C3D4E";
    private GatewayServer gw;
    private final List<JSONObject> replies = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        gw = new GatewayServer(0, 0);
        gw.start();
        gw.addAccount("alice", null);
        // Each test starts with SN registered to alice, which the push calls below address.
        ServerApi.registerToken(gw.baseUrl() + "/RegisterGateway/GatewayServlet", "alice", "pw", SN, "MC1", "");
    }

    @After
    public void tearDown() {
        gw.stop();
    }

    @Test
    public void codeZeroGoesToTheCallback() throws Exception {
        gw.queuePush(SN, "P1", "G1", "Sign in", "{\"amount\":\"10\"}");
        // P1 was queued for SN, so the server answers code 0 and the reply JSON reaches the
        // callback. This call goes over HTTPS, while registration used plain HTTP.
        post(gw.secureBaseUrl() + "/PushGateway/PS", "operation=get_unverified_push&sn=" + SN + "&pushId=P1");
        assertEquals("Sign in", replies.get(0).getString("pushTitle"));
        assertEquals("{\"amount\":\"10\"}", replies.get(0).getString("pushContent"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void otherCodesAndNoReplyGoToTheErrorListener() throws Exception {
        // P9 was never queued. The error listener gets the code and message joined by one space.
        post(gw.secureBaseUrl() + "/PushGateway/PS", "operation=get_unverified_push&sn=" + SN + "&pushId=P9");
        assertEquals("66003 argument illegal", errors.get(0));
        String dead;
        // Binding and then closing a socket gives a port nothing listens on. The failed connection
        // arrives as code -1 with an empty message, hence "-1 ".
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = "https://127.0.0.1:" + s.getLocalPort() + "/PushGateway/PS";
        }
        post(dead, "operation=time_out_msg&pg_id=G1");
        assertEquals("-1 ", errors.get(1));
        assertTrue(replies.isEmpty());
    }

    private void post(String url, String body) throws InterruptedException {
        // Counting replies and errors together lets post wait for whichever path answers.
        final int before = replies.size() + errors.size();
        AsyncRequest req = new AsyncRequest(url, body, replies::add);
        req.setErrorListener((code, msg) -> errors.add(code + " " + msg));
        req.execute();
        await(() -> replies.size() + errors.size() > before);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, the 10 s in the message. Callbacks that go through the main
        // looper run only when it is idled.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("no callback within 10 s", done.getAsBoolean());
    }
}
