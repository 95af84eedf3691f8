package com.miterio.controller.fragments;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.crypto.CipherManager;
import com.miterio.controller.AppTestCase;
import com.miterio.controller.MOTPActivity;
import com.miterio.gcm.*;
import com.miterio.motp.pro.*;
import com.miterio.motp.pro.g.Account;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * OTP page tests. Its static helpers are shared through static import by the other page tests.
 */
public class OtpPageTest extends AppTestCase {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = quiet();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** No "what's new" notice or overlay-permission prompt over the pages. */
    static Context quiet() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("PREF_UPDATE", 390).putBoolean("not_ask_again", true).commit();
        return app;
    }

    /** An account stored as the register page stores a typed key, and selected as it selects it. */
    static Account addAccount(Context app, String ik, String name) throws Exception {
        MotpGenerator generator = new MotpGenerator(app);
        generator.activate(ik);
        Account account = new Account(ik, name, generator.getDeviceSerial(), (byte) 0);
        Vector<Account> all = new Vector<>();
        // If the stored list cannot be loaded, start from an empty one.
        try {
            all = AccountStorage.loadRecords(app);
        } catch (IOException none) {
        }
        all.addElement(account.clone());
        AccountStorage.saveRecords(app, all);
        // Selects the account just added; the second one added gets index 1.
        new CipherManager(app).setChoiceTarget(all.size() - 1);
        return account;
    }

    /** The only account: one moved from an old device, with its own serial, rand and old device id. */
    static void migrated(Context app, String rand) throws Exception {
        Vector<Account> all = new Vector<>();
        // Only the key file is kept from this call; the saveRecords below overwrites its stored
        // list with just the moved account.
        addAccount(app, "12345674", "Moved"); // leaves this phone's key file, as registering does
        all.add(new Account(new JSONObject().put("ik", "12345674").put("ikName", "Moved").put("sn", "ABCDEF01")
                .put("mode", "0").put("isChange", true).put("rand", rand).put("oldDeviceId", "0A1B2C3D4E")));
        AccountStorage.saveRecords(app, all);
        new CipherManager(app).setChoiceTarget(0);
    }

    /** A push record of the account, and its logo file named by its serial. */
    static void addRecordAndLogo(Context app, String serial) throws IOException {
        PushRecord record = new PushRecord();
        record.setSn(serial);
        record.setTitle("t");
        record.setPlainText("p");
        record.setOtp("1");
        record.setTrno("1");
        new RecordStore(app).addRecord(record);
        // An empty file; only its existence is checked.
        new FileOutputStream(new File(app.getFilesDir(), serial)).close();
    }

    /** The codes follow the wall clock: go on well inside a 30-second period, the page refreshed. */
    static long clearOfBoundary() throws InterruptedException {
        // Waits while fewer than 6 seconds of the period remain. At second 25 of a period only 5
        // remain, so it sleeps until the next period begins with 30 left.
        while (30 - System.currentTimeMillis() / 1000 % 30 < 6) {
            Thread.sleep(200);
        }
        // One idle second lets the page refresh from the current clock.
        idle(1);
        // The period index used as the HOTP counter; at 90 seconds past the epoch this is 3.
        return System.currentTimeMillis() / 1000 / 30;
    }

    static String hotp(Context app, String ik, long counter) throws Exception {
        MotpGenerator generator = new MotpGenerator(app);
        generator.resetKey(ik);
        return generator.generateHotp(counter, ik.length(), null);
    }

    static MOTPActivity start() {
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        // Runs the start-up work posted to the main looper, including dialogs and the first page.
        ShadowLooper.idleMainLooper();
        return main;
    }

    static Fragment page(MOTPActivity main) {
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.layout_frame);
    }

    static String text(MOTPActivity main, int id) {
        ShadowLooper.idleMainLooper();
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads a private int field of the countdown view by reflection; an unknown field name throws
     * NoSuchFieldException.
     */
    static int countdown(MOTPActivity main, String field) throws Exception {
        View view = ((ViewGroup) main.findViewById(R.id.layoutTime)).getChildAt(0);
        Field f = view.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(view);
    }

    static int logo(MOTPActivity main) throws InterruptedException {
        View logo = main.findViewById(R.id.imgCustomLogo);
        // Polls up to 100 times at 20 ms, about 2 seconds, while the logo background is still
        // unset.
        for (int i = 0; i < 100 && logo.getBackground() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(logo.getBackground()).getCreatedFromResId();
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(latest()).getMessage().toString();
    }

    /**
     * Idles after the click so the button's handler and what it posts have run.
     */
    static void press(int button) {
        latest().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the looper clock forward, running delayed tasks that fall due in that span.
     */
    static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Tapping the code opens a list: item 0 steps to the next OTP and item 1 copies the code.
     */
    private void tapCodeAndPick(MOTPActivity main, int item) {
        main.findViewById(R.id.tvMainOTP).performClick();
        shadowOf(latest()).clickOnItem(item);
    }

    /** A device key kept from an earlier phone that does not match this phone's id (status 1). */
    private void mismatchedDevice() throws Exception {
        // The phone-state permission lets the app read the device id set on the next line.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        try (OutputStream out = app.openFileOutput(MotpGenerator.USER_NAME_FILE, Context.MODE_PRIVATE)) {
            out.write(new CipherManager(app).encryptBytes(new byte[10]));
        }
    }

    @Test
    public void otpPageShowsCodeRefreshedEachSecondWithCountdown() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        MOTPActivity main = start();
        long window = clearOfBoundary();
        assertEquals("Server: Alpha", text(main, R.id.tvChoiceOTP));
        assertEquals(R.drawable.motp_logo, logo(main));
        assertEquals(hotp(app, account.ik, window), text(main, R.id.tvMainOTP));
        assertEquals(View.GONE, main.findViewById(R.id.btnGetPush).getVisibility()); // no push or gateway URL
        assertEquals(30, countdown(main, "maxProgress"));
        // Progress counts the seconds left in the period; one second of slack covers a tick
        // between reading the clock and the field.
        assertTrue(Math.abs(30 - System.currentTimeMillis() / 1000 % 30 - countdown(main, "progress")) <= 1);

        ((TextView) main.findViewById(R.id.tvMainOTP)).setText("");
        idle(1);
        assertEquals(hotp(app, account.ik, window), text(main, R.id.tvMainOTP));
    }

    @Test
    public void tappingTheCodeOffersNextOtpAndCopy() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        MOTPActivity main = start();
        long window = clearOfBoundary();
        String key = account.serialNumber + "_timestamp";

        tapCodeAndPick(main, 0);
        // The chosen step is stored under the serial plus "_timestamp" as a period index, here one
        // ahead of the clock.
        assertEquals(window + 1, prefs.getLong(key, 0));
        idle(1);
        assertEquals(hotp(app, account.ik, window + 1), text(main, R.id.tvMainOTP));
        // a second step is allowed; a third only warns and the counter stays two steps ahead
        tapCodeAndPick(main, 0);
        assertFalse(latest().isShowing());
        tapCodeAndPick(main, 0);
        assertEquals(app.getString(R.string.most_gen_2_otp), message());
        assertEquals(window + 2, prefs.getLong(key, 0));
        idle(1);
        // The refresh runs on the next tick, so idle before reading the code.
        String code = text(main, R.id.tvMainOTP);
        assertEquals(hotp(app, account.ik, window + 2), code);

        tapCodeAndPick(main, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_otp_success), ShadowToast.getTextOfLatestToast());

        main.finish();
        assertEquals(code, text(start(), R.id.tvMainOTP)); // the stored step survives a restart
    }

    @Test
    public void deviceMismatchOffersContinueOrRegisterAgain() throws Exception {
        Account a = addAccount(app, "12345674", "Alpha");
        Account b = addAccount(app, "00000000", "Beta");
        addRecordAndLogo(app, a.serialNumber);
        addRecordAndLogo(app, b.serialNumber);
        mismatchedDevice();

        MOTPActivity main = start();
        assertEquals(app.getString(R.string.machine_code_is_not_the_same), message());
        // ten days from the first mismatch, rounded up: 11 at that very millisecond, 10 a moment later
        assertTrue(latest().getButton(BUTTON_POSITIVE).getText().toString()
                .matches("Continue\n\\(Remaining: 1[01] day\\(s\\)\\)"));
        assertEquals("Register again", latest().getButton(BUTTON_NEGATIVE).getText());
        // Continue still shows a six-digit code.
        press(BUTTON_POSITIVE);
        idle(1);
        assertTrue(text(main, R.id.tvMainOTP).matches("\\d{6}"));
        main.finish();

        main = start();
        // The mismatch dialog appears again on the next start. Registering again removes every
        // account, push record, logo and the key file, and resets the selection.
        press(BUTTON_NEGATIVE);
        assertTrue(page(main) instanceof RegisterFragment);
        assertEquals(0, AccountStorage.loadRecords(app).size());
        for (Account account : new Account[] {a, b}) {
            assertTrue(new RecordStore(app).getRecords(account.serialNumber).isEmpty());
            assertFalse(new File(app.getFilesDir(), account.serialNumber).exists());
        }
        assertFalse(new File(app.getFilesDir(), MotpGenerator.USER_NAME_FILE).exists());
        assertEquals(0, new CipherManager(app).getChoiceTarget());
    }

    @Test
    public void placeholderForNonOtpAccountPastDeadlineOrNoDeviceId() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        Vector<Account> all = AccountStorage.loadRecords(app);
        // Flag 0 shows a placeholder, and the code has no click listener, so performClick returns
        // false.
        all.elementAt(0).flag = 0;
        AccountStorage.saveRecords(app, all);
        MOTPActivity main = start();
        idle(2);
        assertEquals(app.getString(R.string.cr_init_otp), text(main, R.id.tvMainOTP));
        assertFalse(main.findViewById(R.id.tvMainOTP).performClick());
        main.finish();

        // a device mismatch past its deadline leaves only the notice (its OK registers again)
        all.elementAt(0).flag = 1;
        AccountStorage.saveRecords(app, all);
        mismatchedDevice();
        // The deadline kept under the serial, in milliseconds; one millisecond in the past counts
        // as expired.
        prefs.edit().putLong(account.serialNumber, System.currentTimeMillis() - 1).commit();
        main = start();
        assertEquals(app.getString(R.string.machine_code_is_not_the_same), message());
        assertEquals(View.GONE, latest().getButton(BUTTON_NEGATIVE).getVisibility());
        idle(2);
        assertEquals("------", text(main, R.id.tvMainOTP));
        main.finish();

        // no device id to check against: the phone-permission notice, whose OK closes the app
        new File(app.getFilesDir(), MotpGenerator.USER_NAME_FILE).delete();
        // No Android id either, so no device id is left to compare.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        prefs.edit().remove("checkId").commit(); // the id the app kept from its first start
        main = start();
        assertEquals(app.getString(R.string.phone_permission_is_disable), message());
        idle(2);
        assertEquals("------", text(main, R.id.tvMainOTP));
        press(BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
