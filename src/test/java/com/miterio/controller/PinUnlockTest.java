package com.miterio.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.miterio.controller.fragments.OtpFragment;
import com.miterio.controller.fragments.SettingsFragment;
import com.miterio.controller.service.PushNotifyActivity;
import com.miterio.motp.pro.R;

import app.core.AppSession;
import app.crypto.CipherManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class PinUnlockTest extends AppTestCase {

    /**
     * The static PIN and the session singleton outlive a test, so they are cleared both before and
     * after each one.
     */
    @Before
    @After
    public void forgetSession() {
        MOTPActivity.currentPin = null;
        AppSession.getInstance().clear();
    }

    /**
     * Idle first so any posted activity start has run. Returns null when nothing was started.
     */
    private static Intent next(Activity activity) {
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The click is followed by an idle so the work the button posts finishes before the test goes
     * on.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the intent the PIN screen started, or null when it stayed open.
     */
    private static Intent enterPin(InputPINActivity pinScreen, String pin) {
        EditText field = pinScreen.findViewById(R.id.etPIN);
        field.setText(pin);
        pinScreen.findViewById(R.id.btnOK).performClick();
        return next(pinScreen);
    }

    @Test
    public void newUserSetsPinInSettingsAndUnlocksWithItAfterRestart() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btn_start_confirm).performClick();
        ActivityController<MOTPActivity> mainController = Robolectric.buildActivity(MOTPActivity.class, next(start)).setup();
        MOTPActivity main = mainController.get();
        ShadowLooper.idleMainLooper();

        // the tabs show once there is an account: the user enters a valid key first
        ((EditText) main.findViewById(R.id.etIk)).setText("12345674");
        main.findViewById(R.id.btnOK).performClick();
        // Dismisses the dialog shown after the key is accepted.
        ok(latestDialog());
        assertTrue(main.findViewById(R.id.layoutBtnSetting).isShown());
        main.findViewById(R.id.layoutBtnSetting).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof SettingsFragment);

        // Ticking the box opens the set-PIN dialog, whose two fields must match.
        main.findViewById(R.id.cbPIN).performClick();
        AlertDialog pinDialog = latestDialog();
        ((EditText) pinDialog.findViewById(R.id.edit_text_pin1)).setText("1234");
        ((EditText) pinDialog.findViewById(R.id.edit_text_pin2)).setText("1234");
        ok(pinDialog);
        assertEquals(app.getString(R.string.set_pin_succ), shadowOf(latestDialog()).getMessage().toString());
        assertTrue(((CheckBox) main.findViewById(R.id.cbPIN)).isChecked());

        // restart the app
        mainController.pause().stop().destroy();
        // Destroying the main screen and building StartActivity again acts as a restart. With a
        // PIN set, start now leads to the PIN screen.
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent toPin = next(start);
        assertEquals(InputPINActivity.class.getName(), toPin.getComponent().getClassName());
        InputPINActivity pinScreen = Robolectric.buildActivity(InputPINActivity.class, toPin).setup().get();

        // A wrong PIN starts nothing, shows pin_err, clears the field and keeps the screen open.
        assertNull(enterPin(pinScreen, "9999"));
        assertEquals(app.getString(R.string.pin_err), shadowOf(latestDialog()).getMessage().toString());
        assertEquals("", ((EditText) pinScreen.findViewById(R.id.etPIN)).getText().toString());
        assertFalse(pinScreen.isFinishing());
        ok(latestDialog());

        Intent toMain = enterPin(pinScreen, "1234");
        assertEquals(MOTPActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(pinScreen.isFinishing());
        main = Robolectric.buildActivity(MOTPActivity.class, toMain).setup().get();
        ShadowLooper.idleMainLooper();
        // The account entered before the restart is still there after unlocking.
        assertEquals(1, main.accounts.size());
        assertEquals("12345674", main.accounts.get(0).ik);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof OtpFragment);
    }

    @Test
    public void pinScreenForwardsPushesAndRegistrationLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // The PIN is set directly, without going through the settings screen.
        new CipherManager(app).setPin("1234");

        // a push: PushNotifyActivity sends the user to the PIN screen first
        AppSession.getInstance().setPushReceived(true);
        // With a push marked as received, the PIN screen forwards to PushNotifyActivity and keeps
        // all of the push's extras.
        Intent push = new Intent(app, PushNotifyActivity.class).putExtra("title", "Sign in")
                .putExtra("msg", "{\"sn\":\"1\"}").putExtra("isManual", true);
        // Only created, and the PIN screen is already requested by then.
        Activity notify = Robolectric.buildActivity(PushNotifyActivity.class, push).create().get();
        Intent toPin = next(notify);
        assertEquals("PAGE_PUSH", toPin.getStringExtra("PAGE"));
        Intent forwarded = enterPin(Robolectric.buildActivity(InputPINActivity.class, toPin).setup().get(), "1234");
        assertEquals(PushNotifyActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("Sign in", forwarded.getStringExtra("title"));
        assertEquals("{\"sn\":\"1\"}", forwarded.getStringExtra("msg"));
        assertTrue(forwarded.getBooleanExtra("isManual", false));
        // The entered PIN travels on to the next screen in INTENT_KEY_PIN.
        assertEquals("1234", forwarded.getStringExtra("INTENT_KEY_PIN"));

        // the same page without a push received this session: the main screen
        AppSession.getInstance().clear();
        // The same intent again, with the session and PIN cleared. With no push received, the PIN
        // screen goes to the main screen.
        MOTPActivity.currentPin = null;
        forwarded = enterPin(Robolectric.buildActivity(InputPINActivity.class, toPin).setup().get(), "1234");
        assertEquals(MOTPActivity.class.getName(), forwarded.getComponent().getClassName());

        // a registration link: UrlRegisterActivity sends the user to the PIN screen first
        MOTPActivity.currentPin = null;
        // The whole link, scheme included, must come back unchanged in REG_DATA after the PIN is
        // entered.
        String link = "cgmotp://eyJhY2NvdW50IjoiYWNjdCJ9";
        Activity register = Robolectric.buildActivity(UrlRegisterActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        toPin = next(register);
        assertEquals("PAGE_REG", toPin.getStringExtra("PAGE"));
        forwarded = enterPin(Robolectric.buildActivity(InputPINActivity.class, toPin).setup().get(), "1234");
        assertEquals(UrlRegisterActivity.class.getName(), forwarded.getComponent().getClassName());
        // The PAGE extra is passed on to the registration screen as well.
        assertEquals("PAGE_REG", forwarded.getStringExtra("PAGE"));
        assertEquals(link, forwarded.getStringExtra("REG_DATA"));
        assertEquals("1234", forwarded.getStringExtra("INTENT_KEY_PIN"));
    }
}
