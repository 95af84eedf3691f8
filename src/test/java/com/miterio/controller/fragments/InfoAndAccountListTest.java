package com.miterio.controller.fragments;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.miterio.controller.fragments.OtpPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.*;
import app.crypto.CipherManager;
import com.miterio.controller.AppTestCase;
import com.miterio.controller.MOTPActivity;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.*;
import com.miterio.motp.pro.g.Account;
import org.junit.*;
import org.robolectric.shadows.*;
import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * Runs the info page, its hidden device dialog, and the server list where accounts are picked,
 * renamed and deleted.
 */
public class InfoAndAccountListTest extends AppTestCase {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = quiet();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Idles the main looper so work posted by the click, such as a page change, has run before the
     * next assertion.
     */
    private static void click(MOTPActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View row(MOTPActivity main, int i) {
        return ((LinearLayout) main.findViewById(R.id.layoutServerList)).getChildAt(i);
    }

    private static String rowText(MOTPActivity main, int i) {
        return ((TextView) row(main, i).findViewById(R.id.tvServerName)).getText().toString();
    }

    /**
     * Opens the row's edit menu and picks an item: 0 opens the rename dialog and 1 the delete
     * confirmation.
     */
    private static void editRow(MOTPActivity main, int i, int menuItem) {
        row(main, i).findViewById(R.id.btnEdit).performClick();
        shadowOf(latest()).clickOnItem(menuItem);
        ShadowLooper.idleMainLooper();
    }

    /**
     * True while the window keeps FLAG_SECURE, which blocks screenshots.
     */
    private static boolean secure(MOTPActivity main) {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void infoPageShowsSerialDeviceIdTotpsAndPushIdAlsoForMigratedAccount() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        prefs.edit().putString("PREF_PUSH_ID", "push-id-1").commit();
        MOTPActivity main = start();
        // Codes are compared with ones computed here, so both must fall in the same 30-second
        // period.
        clearOfBoundary();
        click(main, R.id.btnAdd); // a page with a back button of its own
        click(main, R.id.layoutBtnInfo);
        assertTrue(page(main) instanceof DeviceInfoFragment);

        MotpGenerator generator = new MotpGenerator(app);
        generator.resetKey(account.ik);
        assertEquals(account.serialNumber, text(main, R.id.tvSN));
        assertEquals(generator.getFormattedSerial(true), text(main, R.id.tvDeviceID));
        assertEquals(generator.generateTotp(new Date(), 0, 8), text(main, R.id.tvOTP));
        assertEquals(generator.getLastOtp(), text(main, R.id.tvOTP2));
        assertEquals("push-id-1", text(main, R.id.tvPushId));
        ((TextView) main.findViewById(R.id.tvOTP)).setText("");
        idle(30); // the end of the 30-second period
        // The field was blanked just before, so a match shows the page rewrote it on its own when
        // the period rolled over.
        assertEquals(generator.generateTotp(new Date(), 0, 8), text(main, R.id.tvOTP));
        click(main, R.id.btnBack);
        assertTrue(page(main) instanceof OtpFragment);
        main.finish();

        // Twenty bytes, encoded with NO_WRAP so the stored value holds no line break.
        String rand = Base64.encodeToString("0123456789abcdefghij".getBytes(), Base64.NO_WRAP);
        migrated(app, rand);
        main = start();
        clearOfBoundary();
        click(main, R.id.layoutBtnInfo);
        assertEquals("ABCDEF01", text(main, R.id.tvSN));
        assertEquals("0A1B2-C3D4E", text(main, R.id.tvDeviceID));
        assertEquals(generator.generateChallengeTotp(rand, "0A1B2C3D4E", new Date(), 0, 8), text(main, R.id.tvOTP));
        assertEquals(generator.getLastOtp(), text(main, R.id.tvOTP2));
        // and its challenge response is keyed with its rand and old device id
        click(main, R.id.layoutBtnOTP);
        ChallengeTest.answer(main, "123456");
        // Twenty bytes of rand plus the device id decoded as Base64: ten characters give 7 bytes,
        // filling all 27.
        byte[] key = java.nio.ByteBuffer.allocate(27).put(Base64.decode(rand, Base64.DEFAULT)).put(Base64.decode("0A1B2C3D4E", Base64.DEFAULT)).array();
        assertEquals(ChallengeTest.ocra(key, ChallengeTest.QN06, "123456"), text(main, R.id.tvOTPOcra));
    }

    @Test
    public void tenMoreTapsOnInfoTabShowDeviceDialogAndAllowScreenshots() throws Exception {
        Account account = addAccount(app, "12345674", "Alpha");
        MOTPActivity main = start();
        assertTrue(secure(main));
        // Cleared so latest() stays null unless this test shows a dialog.
        ShadowAlertDialog.reset();
        // Ten taps show nothing; the eleventh brings up the device dialog.
        for (int i = 0; i < 10; i++) {
            click(main, R.id.layoutBtnInfo);
        }
        assertNull(latest());
        assertEquals(View.GONE, main.findViewById(R.id.layoutPushId).getVisibility());
        click(main, R.id.layoutBtnInfo);
        assertTrue(message().startsWith("AndroidID = "));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPushId).getVisibility());
        assertEquals(account.serialNumber, text(main, R.id.tvSN));
        assertEquals("Screenshot is enable,Please Restart APP.", ShadowToast.getTextOfLatestToast());
        click(main, R.id.layoutBtnInfo); // the dialog again, without toggling back
        assertTrue(prefs.getBoolean("SCREENSHOT", false));
        main.finish();
        // The screenshot setting is read when the activity starts, so only a new start drops
        // FLAG_SECURE.
        assertFalse(secure(start()));
    }

    @Test
    public void newUserPicksSecondAccountAnswersRenamesAndDeletesItThenTheLast() throws Exception {
        Account alpha = addAccount(app, "12345674", "Alpha");
        Account beta = addAccount(app, "00000000", "Beta");
        Vector<Account> all = AccountStorage.loadRecords(app);
        // One account gets a push URL and the other a gateway URL; the push button must show for
        // either.
        all.elementAt(0).pushUrl = "https://127.0.0.1:9/PushGateway/PS";
        all.elementAt(1).regUrl = "http://127.0.0.1:9/RegisterGateway/GatewayServlet";
        AccountStorage.saveRecords(app, all);
        // Select the first account, since each addAccount call selects the newest one.
        new CipherManager(app).setChoiceTarget(0);
        for (Account account : new Account[] {alpha, beta}) {
            // Each account gets its own push record, logo file and logo preference, so deleting
            // Beta can be shown to remove only Beta's.
            addRecordAndLogo(app, account.serialNumber);
            prefs.edit().putString(account.serialNumber, "http://127.0.0.1:9/logo.png").commit();
        }
        MOTPActivity main = start();
        assertEquals("Server: Alpha", text(main, R.id.tvChoiceOTP));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGetPush).getVisibility()); // push URL

        click(main, R.id.layout_profile);
        assertTrue(page(main) instanceof ServerListFragment);
        assertEquals("Alpha : " + alpha.serialNumber, rowText(main, 0));
        assertEquals("Beta : " + beta.serialNumber, rowText(main, 1));
        // Only the selected row is tinted; the others have no background.
        assertEquals(app.getColor(R.color.select), ((ColorDrawable) row(main, 0).getBackground()).getColor());
        assertNull(row(main, 1).getBackground());
        row(main, 1).performClick();
        assertTrue(page(main) instanceof OtpFragment);
        assertEquals("Server: Beta", text(main, R.id.tvChoiceOTP));
        long window = clearOfBoundary();
        assertEquals(hotp(app, beta.ik, window), text(main, R.id.tvMainOTP));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGetPush).getVisibility()); // gateway URL

        ChallengeTest.answer(main, "123456");
        assertEquals(ChallengeTest.ocra(ChallengeTest.deviceKey(app, beta.ik), ChallengeTest.QN06, "123456"),
                text(main, R.id.tvOTPOcra));
        // Leaves the challenge page before the server list is opened again.
        click(main, R.id.btnToChallengeOTP);
        click(main, R.id.layout_profile);

        editRow(main, 1, 0);
        EditText name = latest().findViewById(R.id.etNewName);
        assertEquals("Beta", name.getText().toString());
        name.setText("Beta Bank");
        press(BUTTON_POSITIVE);
        assertEquals("Beta Bank : " + beta.serialNumber, rowText(main, 1));
        assertEquals("Beta Bank", AccountStorage.loadRecords(app).elementAt(1).ikName);

        editRow(main, 1, 1);
        assertEquals(app.getString(R.string.del_ser), shadowOf(latest()).getTitle());
        assertEquals("Beta Bank", message());
        press(BUTTON_POSITIVE);
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.layoutServerList)).getChildCount());
        assertEquals("Alpha : " + alpha.serialNumber, rowText(main, 0));
        // With Beta gone, the selection falls back to index 0, Alpha.
        assertEquals(0, new CipherManager(app).getChoiceTarget());
        assertEquals(alpha.serialNumber, new RecordStore(app).getAllRecords().get(0).getSn());
        assertFalse(new File(app.getFilesDir(), beta.serialNumber).exists());
        // The logo preference keyed by Beta's serial goes with the account; Alpha's stays.
        assertFalse(prefs.contains(beta.serialNumber));
        assertTrue(prefs.contains(alpha.serialNumber));
        click(main, R.id.btnBack);
        assertEquals("Server: Alpha", text(main, R.id.tvChoiceOTP));

        // an empty name is refused; deleting the last account, once confirmed, opens the register page
        click(main, R.id.layout_profile);
        editRow(main, 0, 0);
        ((EditText) latest().findViewById(R.id.etNewName)).setText("");
        press(BUTTON_POSITIVE);
        assertEquals("Alpha", AccountStorage.loadRecords(app).elementAt(0).ikName);
        assertTrue(rowText(main, 0).startsWith("Alpha : "));

        editRow(main, 0, 1);
        // Cancelling the confirmation keeps the account.
        press(BUTTON_NEGATIVE);
        assertEquals(1, AccountStorage.loadRecords(app).size());
        editRow(main, 0, 1);
        press(BUTTON_POSITIVE);
        assertTrue(page(main) instanceof RegisterFragment);
        assertEquals(0, AccountStorage.loadRecords(app).size());
    }
}
