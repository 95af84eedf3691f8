package com.miterio.controller.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.miterio.controller.AppTestCase;
import com.miterio.controller.MOTPActivity;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import app.crypto.CipherManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

/**
 * The settings page: PIN box, fingerprint row, other rows and back button.
 */
public class SettingsFragmentTest extends AppTestCase {

    private Application app;
    private MOTPActivity main;

    @After
    public void tearDown() {
        // currentPin is static, so it is cleared after each test to keep it out of the next one.
        MOTPActivity.currentPin = null;
    }

    /** Main screen with one account, on the settings page (page 3). */
    private void openSettings() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MotpGenerator generator = new MotpGenerator(app);
        generator.activate("12345674");
        Vector<Account> accounts = new Vector<>();
        accounts.add(new Account("12345674", "Server_0", generator.getDeviceSerial(), (byte) 0));
        AccountStorage.saveRecords(app, accounts);
        main = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        reopenSettings();
    }

    /**
     * Going through the OTP page rebuilds the settings page, so it reads the current state.
     */
    private void reopenSettings() {
        main.findViewById(R.id.layoutBtnOTP).performClick();
        main.findViewById(R.id.layoutBtnSetting).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof SettingsFragment);
    }

    private static AlertDialog latestDialog() {
        // Idles first so the dialog shown by the last click exists.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the PIN box, fills the two-field dialog and returns the message shown. */
    private String setPin(String first, String second) {
        main.findViewById(R.id.cbPIN).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_pin1)).setText(first);
        ((EditText) dialog.findViewById(R.id.edit_text_pin2)).setText(second);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The message of the result dialog shown after OK.
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) main.findViewById(id)).isChecked();
    }

    private int fingerprintRow() {
        return main.findViewById(R.id.layoutFingerprint).getVisibility();
    }

    @Test
    public void pinBoxSetsPinByTheDialogRulesAndClearsItAfterConfirmation() throws Exception {
        openSettings();
        CipherManager pins = new CipherManager(app);
        // A three-digit PIN is refused, and two entries that differ fail confirmation.
        assertEquals(app.getString(R.string.PINSET_ERROR), setPin("123", "123"));
        assertEquals(app.getString(R.string.PINSET_CONFIRM_FAIL), setPin("1234", "123"));
        assertEquals(app.getString(R.string.PINSET_CONFIRM_FAIL), setPin("1234", "1243"));
        assertFalse(pins.isPinEnabled());
        assertFalse(checked(R.id.cbPIN));

        assertEquals(app.getString(R.string.set_pin_succ), setPin("1234", "1234"));
        assertTrue(pins.isPinEnabled());
        assertEquals("1234", MOTPActivity.currentPin);
        MOTPActivity.currentPin = null; // the accounts' key now opens only with the PIN
        // Without the PIN the stored accounts must not load.
        try {
            AccountStorage.loadRecords(app);
            fail();
        } catch (Exception expected) {
        }
        // Restored so later steps can read the accounts.
        MOTPActivity.currentPin = "1234";
        assertTrue(checked(R.id.cbPIN));

        main.findViewById(R.id.cbPIN).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.clean_pin), shadowOf(confirm).getMessage().toString());
        // Cancelling the clear-PIN confirmation keeps the PIN and the box checked.
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(pins.isPinEnabled());
        assertTrue(checked(R.id.cbPIN));

        main.findViewById(R.id.cbPIN).performClick();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(pins.isPinEnabled());
        assertFalse(checked(R.id.cbPIN));
        // with the PIN gone the accounts are read without one
        MOTPActivity.currentPin = null;
        assertEquals("12345674", AccountStorage.loadRecords(app).get(0).ik);
    }

    @Test
    public void fingerprintRowNeedsHardwareEnrolledFingerSecureLockAndPin() throws Exception {
        openSettings();
        assertEquals(View.GONE, fingerprintRow());
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
        fingerprints.setIsHardwareDetected(true);
        // One enrolled fingerprint.
        fingerprints.setDefaultFingerprints(1);
        keyguard.setIsKeyguardSecure(true);
        reopenSettings();
        assertEquals(View.GONE, fingerprintRow()); // no PIN yet
        setPin("1234", "1234");
        assertEquals(View.VISIBLE, fingerprintRow());
        // Each pass removes one condition while the PIN stays set: 0 the hardware, 1 the enrolled
        // finger, 2 the secure lock.
        for (int missing = 0; missing < 3; missing++) {
            fingerprints.setIsHardwareDetected(missing != 0);
            fingerprints.setHasEnrolledFingerprints(missing != 1);
            keyguard.setIsKeyguardSecure(missing != 2);
            reopenSettings();
            assertEquals(View.GONE, fingerprintRow());
        }
    }

    @Test
    public void pageRowsAndBackButton() throws Exception {
        openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertNotNull(versionName);
        assertEquals(app.getString(R.string.version) + versionName,
                ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());

        assertEquals(View.VISIBLE, main.findViewById(R.id.llNotificationPermission).getVisibility());
        // On by default; unchecking stores false, and a reopened page keeps it unchecked.
        assertTrue(checked(R.id.cbCheckNotification));
        main.findViewById(R.id.cbCheckNotification).performClick();
        assertFalse(prefs.getBoolean("checkNotificationPermission", true));
        reopenSettings();
        assertFalse(checked(R.id.cbCheckNotification));

        assertEquals(View.GONE, main.findViewById(R.id.tvChangeDeviceTitle).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnChangeDevice).getVisibility());
        // The change-device title and button show only when enableChangeDevice is true.
        prefs.edit().putBoolean("enableChangeDevice", true).commit();
        reopenSettings();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvChangeDeviceTitle).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnChangeDevice).getVisibility());

        // Reached from the info page, whose own back button is still attached while this page sets up.
        main.findViewById(R.id.layoutBtnInfo).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layoutBtnSetting).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.btnBack).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof OtpFragment);
    }
}
