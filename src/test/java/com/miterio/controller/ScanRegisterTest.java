package com.miterio.controller;

import static com.miterio.controller.fragments.RegisterFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miterio.controller.fragments.RegisterFragment;
import com.miterio.gateway.GatewayServer;
import com.miterio.motp.pro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Registration by scanned code, run against a local GatewayServer through MOTPActivity,
 * PermissionActivity and ScannerActivity.
 */
public class ScanRegisterTest extends AppTestCase {
    private GatewayServer gw;
    private String regUrl, logoUrl;

    @Before
    public void startGateway() throws Exception {
        // A fresh gateway per test keeps accounts and registrations from leaking between tests.
        gw = new GatewayServer(0, 0);
        gw.start();
        regUrl = gw.baseUrl() + "/RegisterGateway/GatewayServlet";
        logoUrl = gw.baseUrl() + "/logo.png";
    }

    @After
    public void stopGateway() {
        gw.stop();
    }

    private JSONObject code(String account, String ik) throws Exception {
        // serverName becomes the "Bank <account>" shown in the server list.
        return new JSONObject().put("regUrl", regUrl).put("logoUrl", logoUrl).put("account", account)
                .put("ik", ik).put("serverName", "Bank " + account).put("flag", "1");
    }

    private static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void click(View v) {
        v.performClick();
        // Idles so that work posted by the click handler has run.
        ShadowLooper.idleMainLooper();
    }

    /** Hands data back as the result of the scanner the app last started; the first alert's text. */
    private static String result(MOTPActivity main, String data) {
        Intent scanner;
        // Skips started intents until the scanner's, since other screens may start first; implicit
        // intents have no component.
        do {
            scanner = shadowOf(main).getNextStartedActivity();
        } while (scanner.getComponent() == null || !scanner.getComponent().getClassName().endsWith("ScannerActivity"));
        // Reset so that firstMessage returns this scan's alert, not an earlier one.
        ShadowDialog.reset();
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("data", data));
        ShadowLooper.idleMainLooper();
        return firstMessage();
    }

    /** Taps the camera on page 5 (camera allowed, push id stored) and scans data; the first alert's text. */
    private static String scan(MOTPActivity main, String data) {
        // Only switches to page 5 when the register page is not already shown, so repeated scans
        // stay where they are.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.layout_frame) instanceof RegisterFragment)) {
            main.showFragment(5);
            ShadowLooper.idleMainLooper();
        }
        click(main, R.id.imgCamera);
        assertEquals(1, main.scanMode);
        return result(main, data);
    }

    @Test
    public void newUserTypesKeyThenScansSecondServerAndSeesBoth() throws Exception {
        // The second argument is the register id the gateway expects for the account, or null for
        // none.
        gw.addAccount("kim", null);
        MOTPActivity main = startMain();
        ((TextView) main.findViewById(R.id.etIk)).setText(KEY10);
        click(main, R.id.btnOK);
        click(main, R.id.layoutBtnOTP);
        click(main, R.id.btnAdd);

        // no push id: it is fetched first; then, without the camera, the permission screen asks and returns
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("PREF_PUSH_ID").commit();
        // Cleared so that the next result request read is the permission screen's.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.imgCamera);
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(main).getString("PREF_PUSH_ID", null));
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The page asks the permission screen with code 21, and that screen hands the code back as
        // its result code.
        assertEquals(21, asked.requestCode);
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, asked.intent).setup().get();
        allowCamera();
        // The permission screen asks with request code 1.
        perm.onRequestPermissionsResult(1, null, new int[]{PackageManager.PERMISSION_GRANTED});
        // Passes the permission screen's own result back to the main screen, as the system would.
        shadowOf(main).receiveResult(asked.intent, shadowOf(perm).getResultCode(), shadowOf(perm).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the scanner opens; its JSON registers with register_token, downloads the logo, saves the account
        String serial = serialOf("2222222222");
        assertEquals(main.getString(R.string.Register_successfully),
                result(main, code("kim", "2222222222").toString()));
        // With no registerId in the code, the scan registers as a token.
        assertEquals("token", gw.registered(serial).get("kind"));
        // The logo is saved in the files dir under the serial as its name.
        assertTrue(new File(main.getFilesDir(), serial).length() > 0);
        assertEquals(1, main.selectionStore.getChoiceTarget());

        click(main, R.id.layout_profile);
        ViewGroup list = main.findViewById(R.id.layoutServerList);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += ((TextView) list.getChildAt(i).findViewById(R.id.tvServerName)).getText() + ";";
        }
        assertEquals("Server_0 : " + serialOf(KEY10) + ";Bank kim : " + serial + ";", rows);
    }

    @Test
    public void pushUserRegisterAndRecordForms() throws Exception {
        gw.addAccount("bob", null);
        gw.addAccount("carol", "R-77");
        gw.addAccount("dave", null);
        gw.addAccount("eve", null);
        MOTPActivity main = startMain();
        allowCamera();
        String ok = main.getString(R.string.Register_successfully);

        // The psAccountID in the code reaches the gateway as ps_account_id.
        assertEquals(ok, scan(main, code("bob", "2222222222").put("pushUrl", gw.secureBaseUrl() + "/PushGateway/PS")
                .put("psAccountID", "PS-1").toString()));
        assertEquals("PS-1", gw.registered(serialOf("2222222222")).get("ps_account_id"));
        assertEquals(ok, scan(main, code("carol", "3333333338").put("registerId", "R-77").toString()));
        // A registerId that matches the account's makes this a user registration.
        assertEquals("user", gw.registered(serialOf("3333333338")).get("kind"));
        // not JSON: the older regUrl|account|logoUrl|ik record
        assertEquals(ok, scan(main, regUrl + "|dave|" + logoUrl + "|4444444444"));
        assertEquals("token", gw.registered(serialOf("4444444444")).get("kind"));
        // The older form has no server name, so dave's account, the third, is named Server_0.
        assertEquals("Server_0", accounts().get(2).ikName);
        // the text null as registerId and pushUrl: register_token
        assertEquals(ok, scan(main, code("eve", "5555555555").put("registerId", "null")
                .put("pushUrl", "null").toString()));
        assertEquals("token", gw.registered(serialOf("5555555555")).get("kind"));
    }

    @Test
    public void gatewayErrorsBadKeyAndSameSerial() throws Exception {
        gw.addAccount("erin", null);
        gw.addAccount("frank", "R-1");
        MOTPActivity main = startMain();
        allowCamera();

        // Gateway errors are shown as "code:message".
        assertEquals("66203:" + main.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST),
                scan(main, code("nobody", "1111111116").toString()));
        assertEquals(main.getString(R.string.Register_failed), shadowOf(firstAlert()).getTitle().toString());
        assertEquals("66003:" + main.getString(R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE),
                scan(main, code("frank", "1111111116").put("registerId", "wrong").toString()));
        // Once erin is registered, the next registration for that account is refused.
        scan(main, code("erin", "2222222222").toString());
        assertEquals("66211:" + main.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS),
                scan(main, code("erin", "3333333338").toString()));

        // This key is refused with error_ik, not with a gateway code.
        assertEquals(main.getString(R.string.error_ik), scan(main, code("erin", "1234567890").toString()));
        // This is the same key as erin's saved account, so it gives the same serial.
        assertEquals(serialOf("2222222222") + main.getString(R.string.sn_is_the_same),
                scan(main, code("erin", "2222222222").toString()));
        gw.stop();
        // With the gateway down, the message names the host it could not reach.
        assertEquals(main.getString(R.string.httpConnectFail) + " : 127.0.0.1",
                scan(main, code("erin", "5555555555").toString()));
        // Only erin's first registration was saved; every failure leaves the accounts unchanged.
        assertEquals(1, accounts().size());
    }

    private static PermissionActivity askCamera(int enter) {
        return Robolectric.buildActivity(PermissionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PermissionActivity.class).putExtra(PermissionActivity.ENTER_ACTIVITY_KEY, enter)).setup().get();
    }

    @Test
    public void permissionScreenReturnsTheAskingPagesCode() {
        // Whatever code the caller passes as ENTER_ACTIVITY_KEY comes back as the result code,
        // even after a refusal.
        for (int enter : new int[]{20, 21}) {
            PermissionActivity perm = askCamera(enter);
            assertEquals(Manifest.permission.CAMERA, shadowOf(perm).getLastRequestedPermission().requestedPermissions[0]);
            perm.onRequestPermissionsResult(1, null, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(perm.isFinishing());
            assertEquals(enter, shadowOf(perm).getResultCode());
        }

        // asked before and refused: the reason first; OK asks, Cancel closes
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowDialog.reset();
        PermissionActivity perm = askCamera(21);
        assertEquals(perm.getString(R.string.privacy_camera), firstMessage());
        click(firstAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, shadowOf(perm).getLastRequestedPermission().requestCode);
        ShadowDialog.reset();
        perm = askCamera(21);
        click(firstAlert().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(perm.isFinishing());
    }

    @Test
    public void scannerCloseReturnsNoDataAndUnreadableDataThirdTime() {
        MOTPActivity main = startMain();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The scanner asks for the camera itself when it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        click(scanner, R.id.ibClose);
        assertTrue(scanner.isFinishing());
        // Closing gives RESULT_OK with no data intent; only the null intent tells it apart from a
        // scan.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());

        // MOTPActivity, scanning for a registration, takes that result without a word
        allowCamera();
        click(main, R.id.imgCamera);
        ShadowDialog.reset();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertNull(firstAlert());

        assertEquals(main.getString(R.string.dataParseError), scan(main, "hello"));
        assertEquals(main.getString(R.string.not_correct_qr_code), scan(main, "https://play.google.com/x"));
        // Unreadable scans are counted: after "hello" and the link, this third one brings the
        // three-times message, and so does the one after it.
        assertEquals(main.getString(R.string.dataParseError3times), scan(main, "a|b"));
        assertEquals(main.getString(R.string.dataParseError3times), scan(main, "x"));
    }
}
