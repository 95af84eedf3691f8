package com.miterio.controller.devicechange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.miterio.controller.AppTestCase;
import com.miterio.controller.ChangeDeviceActivity;
import com.miterio.controller.ChangeDeviceInfoActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.util.p2p.P2pErrorCode;
import com.miterio.motp.util.p2p.P2pController;
import com.miterio.motp.util.p2p.P2pListener;
import com.miterio.motp.util.p2p.WifiP2PBroadCastReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Change device, sending side: Robolectric's Wi-Fi P2P is the host, the test is the new device on the socket. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ChangeDeviceTest.P2pHost.class, ChangeDeviceTest.P2pChannel.class})
public class ChangeDeviceTest extends AppTestCase {
    /** Robolectric's P2P manager answers what it leaves to the system service: discovery and the peer list. */
    @Implements(WifiP2pManager.class)
    public static class P2pHost extends ShadowWifiP2pManager {
        /**
         * Static, because Robolectric creates the shadow instance; tests set it directly. It is
         * reset before each test, and null is what requestGroupInfo delivers until a test sets it.
         */
        static WifiP2pGroup group;
        /**
         * Listeners are held until thisDevice() answers them. The list is cleared before each test
         * so a listener from the previous test is never answered.
         */
        static final List<WifiP2pManager.ActionListener> discovering = new ArrayList<>();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            discovering.add(listener); // answered by thisDevice(), after a round trip to the system
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            // Posted rather than called directly, so the answer arrives after the call returns, as
            // it would from the system service.
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(new WifiP2pDeviceList()));
        }

        @Implementation
        protected void requestGroupInfo(WifiP2pManager.Channel c, WifiP2pManager.GroupInfoListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onGroupInfoAvailable(group));
        }
    }

    @Implements(WifiP2pManager.Channel.class)
    public static class P2pChannel {
        @Implementation
        protected void close() {
        }
    }

    // This must be the key the app encrypts SEND_PROFILE with, or decrypting the profile fails.
    private static final String TRANSFER_KEY = "EKjq8LxWrzMhevsDTH165mdTeJy9F5i3h2XjLdgPT0k=";
    // The QR's target is derived from this name.
    private static final String P2P_NAME = "Android_7c1e";
    // The app listens on this port; connect() retries until it accepts.
    private static final int PORT = 65432;

    private Application app;
    private SharedPreferences prefs;
    private final List<ActivityController<ChangeDeviceActivity>> screens = new ArrayList<>();
    private Socket peer;
    private final StringBuilder inbox = new StringBuilder();

    @Before
    public void setUpAccounts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // enableChangeDevice makes the Change device button show in settings. The push id set here
        // must come back in the profile payload.
        prefs.edit().putBoolean("enableChangeDevice", true).putInt("PREF_UPDATE", 390)
                .putString("PREF_PUSH_ID", "push-id-1").commit();
        Vector<Account> accounts = new Vector<>();
        // Each account gets a logo file named by its serial and one push record, so DELETE_ALL can
        // be checked against accounts, files and records alike.
        for (String sn : new String[]{"1A2B3C4D", "5E6F7A8B"}) {
            accounts.add(new Account(new JSONObject().put("ik", "ik-" + sn).put("ikName", "Bank " + sn)
                    .put("sn", sn).put("mode", 1).put("pgUrl", "https://127.0.0.1/pg").put("logoUrl", "logo-" + sn)));
            try (FileOutputStream logo = app.openFileOutput(sn, Context.MODE_PRIVATE)) {
                logo.write(new byte[]{1, 2, 3});
            }
            PushRecord record = new PushRecord();
            record.setSn(sn);
            record.setTitle("t");
            record.setPlainText("p");
            record.setOtp("123456");
            record.setTrno("1");
            new RecordStore(app).addRecord(record);
        }
        AccountStorage.saveRecords(app, accounts);
        // Granted by default; permissionAndWifiRules denies it first.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS);
        P2pHost.group = null;
        P2pHost.discovering.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
        // Every screen opened is destroyed, including ones left open by a failed assertion.
        for (ActivityController<ChangeDeviceActivity> screen : screens) screen.destroy();
    }

    private ChangeDeviceActivity open(Intent intent) {
        ActivityController<ChangeDeviceActivity> screen = Robolectric.buildActivity(ChangeDeviceActivity.class, intent);
        screens.add(screen);
        ChangeDeviceActivity activity = screen.setup().get();
        // The receiver is registered during setup, so the device broadcast and discovery answers
        // must come after it.
        thisDevice(activity);
        return activity;
    }

    /**
     * The system tells a newly registered receiver this device's details (a sticky broadcast), then answers
     * the discovery requests.
     */
    private static void thisDevice(Context context) {
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceName = P2P_NAME;
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
        // Delivers the broadcast before any discovery is answered.
        ShadowLooper.idleMainLooper();
        // Each pending discovery is answered once and then dropped, so none is answered twice.
        for (WifiP2pManager.ActionListener discovery : P2pHost.discovering) discovery.onSuccess();
        P2pHost.discovering.clear();
        ShadowLooper.idleMainLooper();
    }

    // Up to 200 rounds of 100 ms looper time plus a 20 ms real sleep. Delayed posts get to run and
    // socket threads get time; the test fails if the condition never holds.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    private void connect() throws Exception {
        // The app may not be listening yet: up to 100 tries, 50 ms apart.
        for (int i = 0; i < 100 && peer == null; i++) {
            try {
                peer = new Socket("127.0.0.1", PORT);
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        // The first message after connecting is always CONNECTED.
        assertEquals("CONNECTED", receive().getString("status"));
    }

    private void send(String status) throws Exception {
        // No delimiter is written; messages are bare JSON objects sent back to back.
        peer.getOutputStream().write(new JSONObject().put("status", status).put("data", "").toString().getBytes());
    }

    /** Reads the next whole JSON message from the socket, running the app's main looper meanwhile. */
    private JSONObject receive() throws Exception {
        final JSONObject[] got = new JSONObject[1];
        final InputStream in = peer.getInputStream();
        waitFor(() -> {
            try {
                while (in.available() > 0) inbox.append((char) in.read());
                int end = inbox.indexOf("}"); // messages are flat {"status", "data"} objects
                if (end < 0) return false;
                got[0] = new JSONObject(inbox.substring(0, end + 1));
                inbox.delete(0, end + 1);
                return true;
            } catch (Exception partial) {
                return false;
            }
        });
        return got[0];
    }

    private static String decodeQr(ImageView view) throws Exception {
        // Needs the class's NATIVE graphics mode so the QR bitmap holds real pixels to decode.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void settingsToChangeDeviceSendsProfilesAndDeletesAll() throws Exception {
        MOTPActivity main = Robolectric.buildActivity(MOTPActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.layoutBtnSetting).performClick();
        ShadowLooper.idleMainLooper();
        View button = main.findViewById(R.id.btnChangeDevice);
        assertTrue(button.isShown());
        button.performClick();
        ShadowActivity.IntentForResult toInfo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChangeDeviceInfoActivity.class.getName(), toInfo.intent.getComponent().getClassName());

        ChangeDeviceInfoActivity info = Robolectric.buildActivity(ChangeDeviceInfoActivity.class, toInfo.intent).setup().get();
        info.findViewById(R.id.btnNext).performClick();
        ShadowActivity.IntentForResult toChange = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ChangeDeviceActivity.class.getName(), toChange.intent.getComponent().getClassName());
        ChangeDeviceActivity change = open(toChange.intent);

        assertEquals(app.getString(R.string.finding), ((TextView) change.findViewById(R.id.tvLoadingMsg)).getText().toString());
        JSONObject qr = new JSONObject(decodeQr((ImageView) change.findViewById(R.id.ivQRCode)));
        // SHA-1 gives 20 bytes, which is 28 Base64 characters including one "=".
        String target = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(P2P_NAME.getBytes()),
                Base64.URL_SAFE | Base64.NO_WRAP);
        assertEquals(target, qr.getString("target"));
        assertEquals("Android", qr.getString("platform"));
        // The timestamp is in seconds and must be within 10 minutes of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - qr.getLong("timestamp")) < 600);
        byte[] iv = Base64.decode(qr.getString("safeToken"), Base64.URL_SAFE | Base64.NO_WRAP);
        // safeToken is the CBC IV, one 16-byte AES block.
        assertEquals(16, iv.length);

        connect();
        send("SEND_TEST");
        JSONObject profile = receive();
        assertEquals("SEND_PROFILE", profile.getString("status"));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(TRANSFER_KEY, Base64.DEFAULT), "AES"),
                new IvParameterSpec(iv));
        JSONObject payload = new JSONObject(new String(aes.doFinal(
                Base64.decode(profile.getString("data"), Base64.URL_SAFE | Base64.NO_WRAP)), "UTF-8"));
        assertEquals("push-id-1", payload.getString("pushId"));
        assertEquals(10, payload.getString("deviceId").length());
        JSONArray profiles = payload.getJSONArray("profiles");
        assertEquals(2, profiles.length());
        // Profiles keep the stored account order.
        assertEquals("ik-1A2B3C4D", profiles.getJSONObject(0).getString("ik"));
        assertEquals("Bank 5E6F7A8B", profiles.getJSONObject(1).getString("ikName"));
        assertEquals("logo-5E6F7A8B", profiles.getJSONObject(1).getString("logoUrl"));

        send("DELETE_ALL");
        assertEquals("DELETE_ALL_COMPLETED", receive().getString("status"));
        waitFor(change::isFinishing);
        assertEquals(106, shadowOf(change).getResultCode());
        // Every preference is gone, including enableChangeDevice and the push id.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(new File(app.getFilesDir(), "1A2B3C4D").exists());
        assertFalse(new File(app.getFilesDir(), "5E6F7A8B").exists());
        assertNull(new RecordStore(app).getAllRecords());
        // With no account store left, loading throws FileNotFoundException.
        try {
            AccountStorage.loadRecords(app);
            throw new AssertionError("accounts left");
        } catch (FileNotFoundException none) {
            // no account is stored
        }

        // The info screen passes 106 on as its own result and finishes.
        shadowOf(info).receiveResult(toChange.intent, 106, null);
        assertTrue(info.isFinishing());
        assertEquals(106, shadowOf(info).getResultCode());
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog posted to the looper has been shown.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void permissionAndWifiRules() throws Exception {
        // Without the nearby-devices permission it asks, and starts once granted.
        shadowOf(app).denyPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        ChangeDeviceActivity asking = open(new Intent());
        AlertDialog ask = latestDialog();
        assertEquals(app.getString(R.string.request_permission_location), messageOf(ask));
        // No QR is drawn until the permission is granted.
        assertNull(((ImageView) asking.findViewById(R.id.ivQRCode)).getDrawable());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // Robolectric never delivers the permission callback itself, so the test calls it after
        // granting.
        asking.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Discovery only starts after the grant, so the device details and discovery answers are
        // sent again.
        thisDevice(asking);
        assertTrue(new JSONObject(decodeQr((ImageView) asking.findViewById(R.id.ivQRCode))).has("safeToken"));
        // Removed from the list as it is destroyed, so tearDown does not destroy it a second time.
        screens.remove(0).destroy();

        // With Wi-Fi off it says request_wifi and closes.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ChangeDeviceActivity noWifi = open(new Intent());
        AlertDialog wifi = latestDialog();
        assertEquals(app.getString(R.string.request_wifi), messageOf(wifi));
        // The screen stays open until the dialog is confirmed.
        assertFalse(noWifi.isFinishing());
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(noWifi.isFinishing());
    }

    @Test
    public void moreThanOneClientEndsWith107() throws Exception {
        ChangeDeviceInfoActivity info = Robolectric.buildActivity(ChangeDeviceInfoActivity.class).setup().get();
        info.findViewById(R.id.btnNext).performClick();
        ShadowActivity.IntentForResult toChange = shadowOf(info).getNextStartedActivityForResult();
        ChangeDeviceActivity change = open(toChange.intent);
        P2pHost.group = new WifiP2pGroup();
        for (String address : new String[]{"02:00:00:00:00:01", "02:00:00:00:00:02"}) {
            WifiP2pDevice client = new WifiP2pDevice();
            client.deviceAddress = address;
            P2pHost.group.addClient(client);
        }
        // The group is only judged once the new device has spoken on the socket.
        change.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(change.isFinishing());

        connect();
        send("SEND_TEST");
        assertEquals("SEND_PROFILE", receive().getString("status"));
        // Only this second change, after the exchange, sees the two-client group and ends with
        // 107.
        change.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        waitFor(change::isFinishing);
        assertEquals(107, shadowOf(change).getResultCode());
        shadowOf(info).receiveResult(toChange.intent, 107, null);
        assertEquals(app.getString(R.string.change_error_multi_device), messageOf(latestDialog()));
        // Unlike 106, a 107 result leaves the info screen open, showing the multi-device error.
        assertFalse(info.isFinishing());
    }

    @Test
    public void noAccountsShowsDataErrorWithoutCrashing() {
        // Without this key there are no accounts, and the screen shows "Data error" instead of
        // crashing.
        prefs.edit().remove("IKRECORD_MOTP").commit();
        open(new Intent());
        assertEquals("Data error", messageOf(latestDialog()));
    }

    @Test
    public void peersChangedHandsTheBroadcastListToTheListener() {
        List<Object> heard = new ArrayList<>();
        WifiP2PBroadCastReceiver receiver = new WifiP2PBroadCastReceiver(
                (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE), null, new P2pController(app));
        // The proxy records every listener method called; only one onPeersAvailable is expected,
        // built from the intent's list extra.
        receiver.setListener((P2pListener) Proxy.newProxyInstance(P2pListener.class.getClassLoader(),
                new Class<?>[]{P2pListener.class}, (proxy, method, args) -> heard.add(method.getName())));
        receiver.onReceive(app, new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList()));
        assertEquals(Collections.singletonList("onPeersAvailable"), heard);
    }

    @Test
    public void messageThatIsNotJsonEndsWithDecodeError() throws Exception {
        ChangeDeviceActivity change = open(new Intent());
        connect();
        // This is not JSON, so the app reports DECODE_MESSAGE_JSON_FAILED and finishes.
        peer.getOutputStream().write("hello".getBytes());
        waitFor(change::isFinishing);
        assertEquals(app.getString(R.string.change_error_reason, P2pErrorCode.DECODE_MESSAGE_JSON_FAILED.getCode()),
                messageOf(latestDialog()));
    }
}
