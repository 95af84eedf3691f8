package com.miterio.controller;

import static com.miterio.controller.fragments.RegisterFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.miterio.controller.fragments.OtpFragment;
import com.miterio.gateway.GatewayServer;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import app.crypto.CipherManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class UrlRegisterTest extends AppTestCase {
    private static final String PUSH_KEY = "AAECAwQFBgcICQoLDA0ODw==";
    private final GatewayServer gw = new GatewayServer(0, 0);
    private String regUrl, logoUrl;

    @Before
    public void startGateway() throws Exception {
        gw.start();
        // The URLs are built here, after start(), because baseUrl() is only known once the server
        // is running.
        regUrl = gw.baseUrl() + "/RegisterGateway/GatewayServlet";
        logoUrl = gw.baseUrl() + "/logo.png";
    }

    @After
    public void stopGateway() {
        // gw is an instance field, so every test method gets its own server, and it is stopped
        // after each one.
        gw.stop();
    }

    private Intent link(String account, String ik, boolean pushKey) throws Exception {
        // The flag "3" put here is what the first test expects back as saved.flag == 3.
        JSONObject data = new JSONObject().put("regUrl", regUrl).put("logoUrl", logoUrl).put("account", account)
                .put("ik", ik).put("serverName", "Bank " + account).put("flag", "3");
        if (pushKey) {
            // Without pushKey the link carries none of these three fields, and registration then
            // needs no push id.
            data.put("pushKey", PUSH_KEY).put("pushUrl", gw.secureBaseUrl() + "/PS").put("psAccountID", "PS-9");
        }
        return link(data.toString());
    }

    private static Intent link(String text) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("cgmotp://" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "#"));
    }

    private static UrlRegisterActivity open(Intent intent) {
        // Clears the dialogs recorded so far, so an alert left by an earlier screen in the same
        // test is not taken for this one's.
        ShadowDialog.reset();
        UrlRegisterActivity screen = Robolectric.buildActivity(UrlRegisterActivity.class, intent).setup().get();
        // Runs work posted during creation, so alerts shown on open can be read straight away.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Clicks and waits (bounded) for an alert. */
    private static AlertDialog click(View button) throws InterruptedException {
        // After the reset, only an alert raised by this click can end the wait.
        ShadowDialog.reset();
        button.performClick();
        // Waits at most 200 rounds of 50 ms, about 10 s, and returns null if no alert appears. The
        // looper is idled each round so results posted back to the main thread are delivered.
        for (int i = 0; i < 200 && firstAlert() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return firstAlert();
    }

    private static String yes(UrlRegisterActivity screen) throws InterruptedException {
        return message(click(screen.findViewById(R.id.btnYes)));
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the button's effects, such as finishing or starting the next screen, can be
        // seen.
        ShadowLooper.idleMainLooper();
    }

    private static String text(UrlRegisterActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void linkAsksPinThenRegistersWithPushKeyAndOpensMain() throws Exception {
        gw.addAccount("gina", null);
        MOTPActivity first = startMain();
        new CipherManager(first).setPin("2468");
        MOTPActivity.currentPin = null;

        // a PIN is set and none entered: the PIN screen first, which leads back to the link
        UrlRegisterActivity screen = open(link("gina", "5555555555", true));
        // The link screen finishes at once. Its next started intent opens the PIN screen, and the
        // PIN screen's next intent reopens the link.
        assertTrue(screen.isFinishing());
        InputPINActivity pin = Robolectric.buildActivity(InputPINActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((TextView) pin.findViewById(R.id.etPIN)).setText("2468");
        pin.findViewById(R.id.btnOK).performClick();
        screen = open(shadowOf(pin).getNextStartedActivity());
        String serial = serialOf("5555555555");
        assertEquals("gina " + serial + " Bank gina",
                text(screen, R.id.tvAccount) + " " + text(screen, R.id.tvSN) + " " + text(screen, R.id.tvServerName));

        // a push key without a stored push id: fcm_failed, and "try again" fetches it and registers
        PreferenceManager.getDefaultSharedPreferences(first).edit().remove("PREF_PUSH_ID").commit();
        AlertDialog failed = click(screen.findViewById(R.id.btnYes));
        assertEquals(screen.getString(R.string.fcm_failed), message(failed));
        View tryAgain = failed.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.try_again), ((TextView) tryAgain).getText().toString());
        // Nothing reaches the gateway when the push id is missing; it is only contacted by "try
        // again".
        assertNull(gw.registered(serial));
        assertEquals(screen.getString(R.string.Register_successfully), message(click(tryAgain)));

        // The push id fetched by "try again" must match both the gateway's push_id and the id used
        // to derive encKey.
        String pushId = PreferenceManager.getDefaultSharedPreferences(first).getString("PREF_PUSH_ID", null);
        assertEquals(pushId, gw.registered(serial).get("push_id"));
        assertTrue(new File(screen.getFilesDir(), serial).length() > 0);
        Account saved = accounts().get(0);
        assertEquals("Bank gina", saved.ikName);
        assertEquals(3, saved.flag);
        assertEquals(gw.secureBaseUrl() + "/PS", saved.pushUrl);
        // encKey depends on the push id as well as the push key, so it only matches for the id
        // that was actually fetched.
        assertArrayEquals(CipherManager.deriveKeyBlock(Base64.decode(PUSH_KEY, Base64.DEFAULT), pushId), saved.encKey);
        assertTrue(saved.getPushIdHistory().containsKey(pushId));

        ok(firstAlert());
        assertTrue(screen.isFinishing());
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof OtpFragment);
    }

    @Test
    public void recordLinkNoUnreadableBadKeySameSerialAndGatewayError() throws Exception {
        gw.addAccount("ivan", null);
        startMain();
        // The |-record form is regUrl|account|logoUrl|ik and carries no server name.
        Intent record = link(regUrl + "|ivan|" + logoUrl + "|4444444444");

        UrlRegisterActivity screen = open(record);
        // "No" closes the screen without registering.
        screen.findViewById(R.id.btnNo).performClick();
        assertTrue(screen.isFinishing());
        assertNull(gw.registered(serialOf("4444444444")));

        // the |-record form registers with register_token
        screen = open(record);
        assertEquals(screen.getString(R.string.Register_successfully), yes(screen));
        assertEquals("token", gw.registered(serialOf("4444444444")).get("kind"));

        // The JSON form with the same ik yields the same serial as the record registered above, so
        // it is refused as sn_is_the_same.
        screen = open(link("ivan", "4444444444", false));
        assertEquals(serialOf("4444444444") + screen.getString(R.string.sn_is_the_same), firstMessage());
        ok(firstAlert());
        assertTrue(screen.isFinishing());
        // "hello" is neither JSON nor a |-record.
        screen = open(link("hello"));
        assertEquals(screen.getString(R.string.urlParseError), firstMessage());
        ok(firstAlert());
        assertTrue(screen.isFinishing());
        screen = open(link("ivan", "1234567890", false));
        assertEquals(screen.getString(R.string.error_ik), firstMessage());

        // a gateway error: Register_failed with the mapped text, then the screen closes
        screen = open(link("nobody", "2222222222", false));
        // "nobody" was never added to the gateway. The message is the gateway's code, a colon and
        // the mapped text.
        assertEquals("66203:" + screen.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST), yes(screen));
        assertEquals(screen.getString(R.string.Register_failed) + ":", shadowOf(firstAlert()).getTitle().toString());
        ok(firstAlert());
        assertTrue(screen.isFinishing());
        // Only the first ivan registration is stored; the refusals and the gateway error add
        // nothing.
        assertEquals(1, accounts().size());
    }

    @Test
    public void typedKeyAfterNamelessRecordLinkIsNamedServer0() throws Exception {
        gw.addAccount("ivan", null);
        startMain();
        UrlRegisterActivity screen = open(link(regUrl + "|ivan|" + logoUrl + "|4444444444"));
        assertEquals(screen.getString(R.string.Register_successfully), yes(screen));
        ok(firstAlert());
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnAdd).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) main.findViewById(R.id.etIk)).setText(KEY10);
        main.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        // The record-link account keeps a null name, yet the typed key still gets Server_0.
        assertNull(accounts().get(0).ikName);
        assertEquals("Server_0 " + KEY10, accounts().get(1).ikName + " " + accounts().get(1).ik);
    }

    @Test
    public void linkBeforeAnyAccountIsStoredRegisters() throws Exception {
        gw.addAccount("ivan", null);
        // No startMain() here, so the link arrives before any account has ever been stored.
        UrlRegisterActivity screen = open(link("ivan", "4444444444", false));
        assertEquals(screen.getString(R.string.Register_successfully), yes(screen));
        assertEquals(1, accounts().size());
    }
}
