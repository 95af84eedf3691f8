package com.miterio.motp.pro.g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.miterio.motp.pro.RawRegistrationRecord;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RegistrationDataTest {
    private static final String BASE = "https://gw.example:8443/RegisterGateway/GatewayServlet|alice|http://gw.example/logo.png|IK01";
    private static final String PUSH = BASE + "|nonce|" + b64("pushkey") + "|https://gw.example/PushGateway/PS|Bank|PS01";

    @Test
    public void rawRecordShapes() {
        RawRegistrationRecord r = parsed(BASE, 0);
        assertEquals("https://gw.example:8443/RegisterGateway/GatewayServlet", r.getRegUrl());
        assertEquals("alice", r.getAccount());
        assertEquals("http://gw.example/logo.png", r.getLogoUrl());
        assertEquals("IK01", r.getIk());
        assertNull(r.getServerNonceBytes());

        assertArrayEquals("n0nce".getBytes(), parsed(BASE + "|" + b64("n0nce"), 0).getServerNonceBytes());
        r = parsed(BASE + "|Z", 0);                          // a bad nonce is ignored
        assertNull(r.getServerNonceBytes());

        r = parsed(PUSH, 1);
        assertArrayEquals("pushkey".getBytes(), r.getPushKeyBytes());
        assertEquals("https://gw.example/PushGateway/PS", r.getPushUrl());
        assertEquals("Bank", r.getServerName());
        assertEquals("PS01", r.getPsAccountId());
        assertEquals(-1, r.getSequence());
        assertEquals(7, parsed(PUSH + "|x|7", 1).getSequence());

        for (String bad : new String[]{"just-one-field", BASE + "|a|b", BASE + "|a|b|c|d",
                BASE + "|nonce|Z|https://gw.example/PS|Bank|PS01"}) {
            RawRegistrationRecord b = new RawRegistrationRecord(bad);
            assertEquals(bad, -1, b.parse());
            assertEquals(-1, b.getStatus());
        }
    }

    @Test
    public void parseUrlOfPipeRecords() throws Exception {
        RegistrationData d = RegistrationData.parse("cgmotp://" + b64(PUSH) + "#");
        assertEquals("alice", d.account);
        assertEquals("IK01", d.ik);
        assertEquals("http://gw.example/logo.png", d.logoUrl);
        assertEquals("pushkey", d.pushKey);
        assertEquals("https://gw.example/PushGateway/PS", d.pushUrl);
        assertEquals("Bank", d.serverName);
        assertEquals("PS01", d.psAccountId);
        assertEquals("1", d.flag);
        assertEquals("gw.example", d.getRegUrlHost());

        assertEquals("n0nce", RegistrationData.parse("cgmotp://" + b64(BASE + "|" + b64("n0nce")) + "#").serverNonce);
        assertNull(RegistrationData.parse("cgmotp://" + b64("a|b|c") + "#"));
    }

    @Test
    public void parseUrlOfJson() throws Exception {
        JSONObject j = new JSONObject().put("regUrl", "http://10.0.0.5:8080/RegisterGateway/GatewayServlet")
                .put("logoUrl", "http://10.0.0.5/logo.png").put("account", "bob").put("ik", "IK02")
                .put("serverName", "Shop").put("flag", "0").put("registerId", "R-9").put("psAccountID", "PS02")
                .put("pushKey", "k2").put("pushUrl", "https://10.0.0.5/PushGateway/PS").put("serverNonce", "sn2");
        RegistrationData d = RegistrationData.parse("cgmotp://" + b64(j.toString()) + "#");
        assertEquals("bob", d.account);
        assertEquals("IK02", d.ik);
        assertEquals("Shop", d.serverName);
        assertEquals("0", d.flag);
        assertEquals("R-9", d.registerId);
        assertEquals("PS02", d.psAccountId);
        assertEquals("k2", d.pushKey);
        assertEquals("https://10.0.0.5/PushGateway/PS", d.pushUrl);
        assertEquals("sn2", d.serverNonce);
        assertEquals("10.0.0.5", d.getRegUrlHost());

        j.remove("registerId");
        j.remove("pushKey");
        d = RegistrationData.parse("cgmotp://" + b64(j.toString()) + "#");
        assertNull(d.registerId);
        assertNull(d.pushKey);
        j.remove("flag");                                    // a required field missing: neither format parses
        assertNull(RegistrationData.parse("cgmotp://" + b64(j.toString()) + "#"));
    }

    private static RawRegistrationRecord parsed(String raw, int status) {
        RawRegistrationRecord r = new RawRegistrationRecord(raw);
        assertEquals(raw, 0, r.parse());
        assertEquals(status, r.getStatus());
        return r;
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }
}
