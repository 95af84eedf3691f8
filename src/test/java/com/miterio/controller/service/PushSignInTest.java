package com.miterio.controller.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.miterio.controller.AppTestCase;
import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PushODActivity;
import com.miterio.controller.PushSIActivity;
import com.miterio.gateway.GatewayServer;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import app.core.AppSession;
import app.core.Base64Codec;
import app.core.ServerApi;
import app.crypto.CipherManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushSignInTest extends AppTestCase {
    static final String IK = "12345674", ACCT = "alice";
    static final byte[] PUSH_KEY = "0123456789abcdef".getBytes();
    public GatewayServer gw;
    public Application app;
    public String sn, token, queueUnder;
    MotpGenerator motp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        gw = new GatewayServer(0, 0);
        gw.start();
        GatewayServer.installDefaultTrust();
        MOTPActivity.currentPin = null;
        MOTPActivity.isVisible = false;
        AppSession.getInstance().clear();
        ShadowSettings.setCanDrawOverlays(true);
        queueUnder = token = FirebaseMessaging.getInstance().getToken().getResult();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_PUSH_ID", token)
                .putString("PREF_PUSH_ID_FCM", token).commit();
        // An account as UrlRegisterActivity stores it, registered for push at the gateway.
        motp = new MotpGenerator(app);
        motp.activate(IK);
        sn = motp.getDeviceSerial();
        Account a = new Account(IK, "Portal", sn, (byte) 18);
        a.regUrl = gw.baseUrl() + "/RegisterGateway/GatewayServlet";
        a.pushUrl = pushUrl();
        a.encKey = CipherManager.deriveKeyBlock(PUSH_KEY, token);
        a.recordPushId(token);
        AccountStorage.saveRecords(app, new Vector<>(List.of(a)));
        new CipherManager(app).setChoiceTarget(0);
        gw.addAccount(ACCT, null);
        ServerApi.registerPush(ACCT, a.regUrl, sn, token, "M1", "ps1");
    }

    @After
    public void tearDown() {
        gw.stop();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    String pushUrl() {
        return gw.secureBaseUrl() + "/PushGateway/PS";
    }

    /** A push's "msg" (VT 1 = 60 s), queued at the gateway under queueUnder. */
    public String msg(String pgId, String type, String text, int fg, long pst, boolean withUrl) throws Exception {
        JSONObject cont = new JSONObject().put(type, text).put("enableChangeDevice", 1);
        if (!withUrl) {
            cont.put("TRNO", "tr-" + pgId); // the transaction the OTP answers
        }
        JSONObject m = new JSONObject().put("SN", sn).put("PG_ID", pgId).put("VT", 1).put("FG", fg)
                .put("PST", pst).put("pushid", token).put("CONT", (fg & 1) == 0 ? cont.toString() : encrypt(cont));
        String msg = (withUrl ? m.put("Url", pushUrl()) : m.put("ACCT", ACCT)).toString();
        gw.queuePush(sn, queueUnder, pgId, "Sign-in", msg);
        return msg;
    }

    String encrypt(JSONObject cont) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CipherManager.deriveKeyBlock(PUSH_KEY, token), "AES"),
                new IvParameterSpec(new byte[16]));
        return Base64.encodeToString(c.doFinal(cont.toString().getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /** Returns the activity the messaging service opened at once, or null. */
    public Intent deliver(String title, String msg) {
        Intent data = new Intent().putExtra("title", title).putExtra("msg", msg);
        Robolectric.buildService(PushIntentService.class, data).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    public Activity open(Intent notify) {
        Activity n = Robolectric.buildActivity(PushNotifyActivity.class, notify).setup().get();
        Intent next = shadowOf(n).getNextStartedActivity();
        Class<? extends Activity> screen = next.getComponent().getClassName().equals(PushSIActivity.class.getName())
                ? PushSIActivity.class : PushODActivity.class;
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    public static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    public PushRecord record(String pgId) {
        return new RecordStore(app).getAllRecords().stream().filter(r -> pgId.equals(r.getPgId())).findFirst().get();
    }

    String ocra(String question) {
        return motp.ocraResponse("OCRA-1:HOTP-SHA1-6:QA64-T1M", question);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    long timeOuts(String pgId) {
        return gw.requests().stream().filter(r -> "time_out_msg".equals(r.get("operation")))
                .filter(r -> pgId.equals(r.get("pg_id"))).count();
    }

    @Test
    public void signInPushConfirmedWithOcraResponse() throws Exception {
        // Not visible, no overlay: only the notification (channel MOTP_Notification) carries the push.
        ShadowSettings.setCanDrawOverlays(false);
        String m = msg("pg1", "SI", "Sign in to <b>Portal</b>?", 6, now(), true);
        assertNull(deliver("Sign-in", m));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("MOTP_Notification", n.getChannelId());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(PushNotifyActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Allowed to draw over others: PushNotifyActivity opens at once, then the sign-in screen.
        ShadowSettings.setCanDrawOverlays(true);
        Activity si = open(deliver("Sign-in", m));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enableChangeDevice", false));
        assertEquals("Sign in to Portal?", text(si, R.id.tvMsg));
        String otp = ocra("Sign in to <b>Portal</b>?");
        assertEquals("OTP:" + otp, text(si, R.id.tvOTP));

        si.findViewById(R.id.btnYes).performClick();
        waitFor(() -> record("pg1").getStatus() == 1);
        assertEquals(GatewayServer.CONFIRMED, gw.pgState("pg1"));
        assertEquals(otp, gw.answer("pg1").get("otp"));
        assertEquals("Sign in to <b>Portal</b>?", gw.answer("pg1").get("sig"));
        idle(Duration.ofMillis(1500));
        assertTrue(si.isFinishing());
    }

    @Test
    public void noCancelsCountdownEndTimesOutAndErrorsShowMapped() throws Exception {
        Activity si = open(deliver("Sign-in", msg("pg1", "SI", "Pay 10?", 4, now(), true)));
        assertEquals(View.GONE, si.findViewById(R.id.tvOTP).getVisibility());
        si.findViewById(R.id.btnNo).performClick();
        waitFor(() -> record("pg1").getStatus() == 2);
        assertEquals(GatewayServer.CANCELLED, gw.pgState("pg1"));

        // Sent 55 s ago with VT 1 (60 s): some 5 s are left, then time_out_msg goes out.
        si = open(deliver("Sign-in", msg("pg2", "SI", "Pay 20?", 4, now() - 55000, true)));
        String prefix = si.getString(R.string.valid_time);
        int left = Integer.parseInt(text(si, R.id.tvValidTime).substring(prefix.length()));
        assertTrue(left >= 3 && left <= 5);
        idle(Duration.ofMillis(left * 1000 - 500));
        assertEquals(prefix + "1", text(si, R.id.tvValidTime));
        assertEquals(0, timeOuts("pg2"));
        idle(Duration.ofSeconds(1));
        assertEquals(si.getString(R.string.push_confirm_timeout), alert());
        assertEquals(3, record("pg2").getStatus());
        waitFor(() -> GatewayServer.TIMED_OUT.equals(gw.pgState("pg2")));

        // Answered on another device meanwhile: the gateway's 66003 is shown in words.
        si = open(deliver("Sign-in", msg("pg3", "SI", "Pay 30?", 4, now(), true)));
        ServerApi.cancelConfirmMsg(pushUrl(), "pg3");
        si.findViewById(R.id.btnYes).performClick();
        waitFor(() -> alert().startsWith("66003:"));
        assertEquals("66003:" + si.getString(R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE), alert());
        assertEquals(3, record("pg3").getStatus());
    }

    @Test
    public void yesNearTheEndIsNotTimedOutWhileTheConfirmationRuns() throws Exception {
        Activity si = open(deliver("Sign-in", msg("pg1", "SI", "Pay 10?", 4, now() - 57000, true)));
        synchronized (gw) { // the gateway answers only after the window has passed
            si.findViewById(R.id.btnYes).performClick();
            idle(Duration.ofSeconds(5));
            assertNotEquals(si.getString(R.string.push_confirm_timeout), alert());
        }
        waitFor(() -> record("pg1").getStatus() == 1);
        assertEquals(GatewayServer.CONFIRMED, gw.pgState("pg1"));
        assertEquals(0, timeOuts("pg1"));
    }

    @Test
    public void answeredRecordedAndTimedOutPushes() throws Exception {
        String old = msg("pg1", "SI", "Sign in?", 6, now() - 120000, true);
        // Not recorded yet and past its time: PushNotifyActivity reports time_out_msg itself,
        Activity notify = Robolectric.buildActivity(PushNotifyActivity.class, deliver("Sign-in", old)).setup().get();
        waitFor(() -> GatewayServer.TIMED_OUT.equals(gw.pgState("pg1")));
        assertEquals(1, timeOuts("pg1"));
        // and the sign-in screen, finding no time left, times out and reports again.
        Activity si = Robolectric.buildActivity(PushSIActivity.class, shadowOf(notify).getNextStartedActivity())
                .setup().get();
        assertEquals(3, record("pg1").getStatus());
        waitFor(() -> timeOuts("pg1") == 2);

        // Recorded: delivered again, it is not reported; once answered, it is refused.
        new RecordStore(app).setRecordStatus(record("pg1"), 1);
        si = open(deliver("Sign-in", old));
        idle(Duration.ZERO);
        assertEquals(2, timeOuts("pg1"));
        assertEquals(si.getString(R.string.this_push_has_been_manually_verified), alert());
        assertEquals(View.INVISIBLE, si.findViewById(R.id.btnYes).getVisibility());
    }

    @Test
    public void pinIsAskedBeforeThePushOpens() throws Exception {
        new CipherManager(app).setPin("2468");
        Intent notify = deliver("Sign-in", msg("pg1", "SI", "Sign in?", 6, now(), true));
        Intent ask = shadowOf(Robolectric.buildActivity(PushNotifyActivity.class, notify).setup().get())
                .getNextStartedActivity();
        assertEquals(InputPINActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("PAGE_PUSH", ask.getStringExtra("PAGE"));

        Activity pin = Robolectric.buildActivity(InputPINActivity.class, ask).setup().get();
        ((EditText) pin.findViewById(R.id.etPIN)).setText("2468");
        pin.findViewById(R.id.btnOK).performClick();
        Activity si = open(shadowOf(pin).getNextStartedActivity());
        assertEquals("OTP:" + ocra("Sign in?"), text(si, R.id.tvOTP));
    }

    @Test
    public void encryptedAndLongMessagesAreReadAndHashed() throws Exception {
        StringBuilder text = new StringBuilder("Approve transfer:");
        while (text.length() <= 128) {
            text.append(" 1000 EUR to account 0042-7781;");
        }
        Activity si = open(deliver("Transfer", msg("pg1", "SI", text.toString(), 7, now(), true)));
        assertEquals(text.toString(), text(si, R.id.tvMsg));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes());
        String otp = ocra(Base64Codec.encode(sha1).toLowerCase());
        assertEquals("OTP:" + otp, text(si, R.id.tvOTP));
        si.findViewById(R.id.btnYes).performClick();
        waitFor(() -> GatewayServer.CONFIRMED.equals(gw.pgState("pg1")));
        assertEquals(otp, gw.answer("pg1").get("otp"));
    }

    @Test
    public void withoutUrlTheOtpGoesToTheAccountPushUrl() throws Exception {
        // With ACCT: operation validateotp (acct, sn, tr_no, otp).
        gw.openTransaction(sn, "tr-pg1");
        Activity si = open(deliver("Sign-in", msg("pg1", "SI", "Log in?", 6, now(), false)));
        String otp = ocra("Log in?");
        si.findViewById(R.id.btnYes).performClick();
        waitFor(() -> record("pg1").getStatus() == 1);
        assertEquals(otp, gw.answer(sn + ":tr-pg1").get("otp"));
        assertEquals("validateotp", gw.answer(sn + ":tr-pg1").get("operation"));

        // Without ACCT: the plain post of sn, tr_no and otp.
        gw.openTransaction(sn, "tr-pg2");
        JSONObject m = new JSONObject(msg("pg2", "SI", "Log in now?", 6, now(), false));
        m.remove("ACCT");
        si = open(deliver("Sign-in", m.toString()));
        assertEquals("OTP:" + ocra("Log in now?"), text(si, R.id.tvOTP));
        si.findViewById(R.id.btnYes).performClick();
        waitFor(() -> record("pg2").getStatus() == 1);
        assertEquals(text(si, R.id.tvOTP), "OTP:" + gw.answer(sn + ":tr-pg2").get("otp"));
        assertNull(gw.answer(sn + ":tr-pg2").get("operation"));
    }
}
