package com.miterio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.miterio.controller.fragments.OtpFragment;
import com.miterio.controller.fragments.RegisterFragment;
import com.miterio.controller.fragments.RegisterFragmentTest;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;

import app.crypto.CipherManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/**
 * Covers StartActivity's launch paths (consent, notification permission, emulator and root
 * warnings, PIN file migration) and the application's own start-up.
 */
public class StartJobsTest extends AppTestCase {

    private static StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static String next(StartActivity start) {
        // Idles first so that delayed starts have happened. Returns null when nothing was started.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(start).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Agree, OK on the request's explanation, and answer the system's permission request. */
    private static void agreeAndAnswer(StartActivity start, int answer) {
        start.findViewById(R.id.btn_start_confirm).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.allow_notification_permission_alert_message), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // Takes the system's request screen off the queue, so that next() sees only what follows
        // the answer.
        shadowOf(start).getNextStartedActivity(); // the system's request screen
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
    }

    @Test
    public void applicationStoresPushTokenAndTagsCrashReportsWithSerial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The push token is stored only once the looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_PUSH_ID_FCM", null));

        String serial = new MotpGenerator(app).getSerialNumber();
        assertNotNull(serial);
        boolean tagged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            // The serial is set as the crash reporter's user id, and this is checked through its
            // log output.
            tagged |= item.msg.equals("user id: " + serial);
        }
        assertTrue(tagged);
    }

    @Test
    public void cancelLeavesWithoutConsent() {
        StartActivity start = launch();
        start.findViewById(R.id.btn_start_cancel).performClick();
        assertTrue(start.isFinishing());
        assertNull(next(start));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("checkPrivacyAgree", false));
    }

    @Test
    public void notificationPermissionAnswerDecidesTheWayOn() {
        // refused: the choice dialog, whose "ignore" goes on
        StartActivity start = launch();
        agreeAndAnswer(start, PackageManager.PERMISSION_DENIED);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.notification_permission_alert_message), message(choice));
        // Nothing starts until the choice dialog is answered.
        assertNull(next(start));
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MOTPActivity.class.getName(), next(start));
        assertTrue(start.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("checkPrivacyAgree", false));

        // granted from the request: goes on at once
        PreferenceManager.getDefaultSharedPreferences(start).edit().clear().commit();
        start = launch();
        agreeAndAnswer(start, PackageManager.PERMISSION_GRANTED);
        assertEquals(MOTPActivity.class.getName(), next(start));
    }

    @Test
    public void secondLaunchSkipsConsentAndOpensPinScreenOncePinIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted beforehand, so confirm goes on without the permission request.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        launch().findViewById(R.id.btn_start_confirm).performClick();

        StartActivity second = launch();
        assertEquals(MOTPActivity.class.getName(), next(second));
        assertTrue(second.isFinishing());

        // a PIN (here an older version's PIN file, which becomes the PIN in force): the PIN screen
        File pwFile = new File(app.getFilesDir(), "PWFILE");
        Files.write(pwFile.toPath(), new CipherManager(app).encryptString("4321"));
        assertEquals(InputPINActivity.class.getName(), next(launch()));
        // The file is removed once migrated, so it is never read again.
        assertFalse(pwFile.exists());
        assertTrue(new CipherManager(app).checkPin("4321"));
    }

    @Test
    public void plainPinFileBecomesThePin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        launch().findViewById(R.id.btn_start_confirm).performClick();
        Files.write(new File(app.getFilesDir(), "PWFILE").toPath(), "4321".getBytes());
        // The launch alone migrates a plain-text PIN file.
        launch();
        assertTrue(new CipherManager(app).checkPin("4321"));
    }

    /** The app times the answer with the wall clock: the dialog counts as shown that long ago. */
    private static void shownAgo(StartActivity start, long millis) {
        // The field name must match StartActivity's, or this fails at run time.
        ReflectionHelpers.setField(start, "emulatorDialogShownAt", System.currentTimeMillis() - millis);
    }

    @Test
    public void emulatorDialogGoesOnOnlyOnAQuickAnswer() {
        // An emulator-like build fingerprint makes the launch show the emulator dialog.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug");
        StartActivity start = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.cannot_run_on_emulator), message(dialog));
        // An answer given at once goes on; one given a second after showing (below) only closes.
        shownAgo(start, 0);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MOTPActivity.class.getName(), next(start));

        start = launch();
        shownAgo(start, 1000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(next(start));
        assertTrue(start.isFinishing());

        start = launch();
        // The positive button always closes without going on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(next(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void rootWarningIsShownBeforeGoingOn() {
        // Build tags marking a rooted build bring up the warning. Consent is preset so the warning
        // is the first dialog.
        ShadowBuild.setTags("test-keys");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("checkPrivacyAgree", true).commit();
        StartActivity start = launch();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.deviceId_root), message(warning));
        assertNull(next(start));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MOTPActivity.class.getName(), next(start));
    }

    private static Object mainPage(Intent intent) {
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_frame);
    }

    @Test
    public void mainScreenOpensWithUnreadableLinkOrStoredChoicePastTheList() {
        MOTPActivity first = RegisterFragmentTest.startMain();
        ((TextView) first.findViewById(R.id.etIk)).setText(RegisterFragmentTest.KEY10);
        first.findViewById(R.id.btnOK).performClick();
        // One link has no authority and the other's is not valid Base64; each still opens the OTP
        // page.
        for (String link : new String[] {"cgmotp:no-authority", "cgmotp://not*base64"}) {
            assertTrue(mainPage(new Intent(Intent.ACTION_VIEW, Uri.parse(link))) instanceof OtpFragment);
        }
        // A stored choice target of 1 opens the register page, even with an account present.
        first.selectionStore.setChoiceTarget(1);
        assertTrue(mainPage(new Intent()) instanceof RegisterFragment);
    }
}
