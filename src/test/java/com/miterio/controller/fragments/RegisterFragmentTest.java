package com.miterio.controller.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.miterio.controller.AppTestCase;
import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.StartActivity;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

/**
 * Register page: accepted keys, rejected keys and unreadable stored accounts.
 */
public class RegisterFragmentTest extends AppTestCase {

    /** Keys that pass MotpGenerator's check (decimal Luhn over the hex digits). */
    public static final String KEY10 = "1234567897", KEY8 = "12345674";

    /** A first start as a user makes it: consent on the start screen, then the main screen (page 5). */
    public static MOTPActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_start_confirm).performClick();
        ShadowLooper.idleMainLooper();
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The serial MotpGenerator gives for a key. */
    public static String serialOf(String key) throws Exception {
        MotpGenerator g = new MotpGenerator(RuntimeEnvironment.getApplication());
        g.activate(key);
        return g.getDeviceSerial();
    }

    public static Vector<Account> accounts() throws Exception {
        return AccountStorage.loadRecords(RuntimeEnvironment.getApplication());
    }

    /** The first alert (not a progress dialog) shown since ShadowDialog.reset(). */
    public static AlertDialog firstAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it has to be skipped explicitly.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    public static String message(AlertDialog d) {
        // Null when no alert was shown, which the tests use to assert that no message appeared.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    public static String firstMessage() {
        return message(firstAlert());
    }

    private static String type(MOTPActivity main, String key) {
        // Cleared so firstMessage reports only the dialog caused by this key.
        ShadowDialog.reset();
        ((EditText) main.findViewById(R.id.etIk)).setText(key);
        main.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        return firstMessage();
    }

    private static Object page(MOTPActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_frame);
    }

    private static void registerPage(MOTPActivity main) {
        main.showFragment(5);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void validKeyCreatesSelectedAccountAndShowsInfoPage() throws Exception {
        MOTPActivity main = startMain();
        assertEquals(main.getString(R.string.notify_input_back_reg_info), type(main, KEY10));
        assertTrue(page(main) instanceof DeviceInfoFragment);
        Account saved = accounts().get(0);
        assertEquals("Server_0 " + KEY10 + " " + serialOf(KEY10), saved.ikName + " " + saved.ik + " " + saved.serialNumber);
        assertEquals(0, main.selectionStore.getChoiceTarget());

        // an 8-character key: the next server number, and it is selected
        registerPage(main);
        assertEquals(main.getString(R.string.notify_input_back_reg_info), type(main, KEY8));
        assertEquals("Server_1 " + serialOf(KEY8), accounts().get(1).ikName + " " + accounts().get(1).serialNumber);
        assertEquals(1, main.selectionStore.getChoiceTarget());
    }

    @Test
    public void badKeySameSerialAndOtherLengths() throws Exception {
        MOTPActivity main = startMain();
        EditText ik = main.findViewById(R.id.etIk);
        assertEquals(main.getString(R.string.error_ik), type(main, "1234567890"));
        // A rejected key is cut to its first nine characters in the field.
        assertEquals("123456789", ik.getText().toString());
        // Keys of 7 or 9 characters show no message and stay on the register page.
        assertNull(type(main, "1234567"));
        assertNull(type(main, "123456789"));
        assertEquals("123456789", ik.getText().toString());
        assertTrue(page(main) instanceof RegisterFragment);
        assertEquals(0, accounts().size());

        type(main, KEY10);
        registerPage(main);
        ik = main.findViewById(R.id.etIk);
        // Registering the same key again names its serial as a duplicate, adds nothing and trims
        // the field in the same way.
        assertEquals(serialOf(KEY10) + main.getString(R.string.sn_is_the_same), type(main, KEY10));
        assertEquals(KEY10.substring(0, 9), ik.getText().toString());
        assertEquals(1, accounts().size());
    }

    @Test
    public void unreadableAccountsAreReportedNotOverwrittenOrCrashing() throws Exception {
        MOTPActivity main = startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putString("IKRECORD_MOTP", "AAAA") // does not decrypt
                .putString(ChallengePageFragment.CHALLENGE_OTP_KEY, "123456:654321").commit();
        String cannotRead = main.getString(R.string.cannot_read_motp_info);
        assertEquals(cannotRead, type(main, KEY10));
        // The unreadable value is left in place.
        assertEquals("AAAA", prefs.getString("IKRECORD_MOTP", null));
        // Each of these pages reports the same message; page 0 then closes the activity.
        for (int page : new int[] {2, 11, 14, 15}) {
            ShadowDialog.reset();
            main.showFragment(page);
            ShadowLooper.idleMainLooper();
            assertEquals("page " + page, cannotRead, firstMessage());
        }
        main.showFragment(0);
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());

        // with a PIN set, the key is not added but the PIN is asked for
        prefs.edit().putString("PREF_PIN", "set").commit();
        registerPage(main);
        type(main, KEY10);
        assertEquals(InputPINActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
