/*
 * Drives the old-device side of moving OTP accounts to another device over Wi-Fi Direct. start()
 * checks permissions and Wi-Fi, then creates the P2P controller and starts discovery. When this
 * device's own Wi-Fi Direct details arrive, a QR code is shown that holds a hash of the device
 * name, a timestamp and a fresh random token. Messages from the peer arrive through the socket
 * server's listener: SEND_TEST builds, encrypts and sends every stored account, and DELETE_ALL
 * wipes local data and then reports completion. Encryption reuses the token from the QR code, so
 * the QR code must exist before profiles are sent; destroy() releases the handler callbacks, the
 * P2P controller and the socket server.
 */
package com.miterio.controller.devicechange;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import app.core.Base64Codec;
import lib.app.core.codec.CodecException;
import app.core.Digests;
import app.crypto.CipherManager;
import app.otp.socket.SocketEndpoint;
import app.otp.socket.SocketServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.util.p2p.P2pController;
import com.miterio.motp.util.p2p.P2pErrorCode;
import com.miterio.motp.util.p2p.P2pListener;
import com.miterio.motp.util.p2p.P2pMessageType;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDeviceController {
    /**
     * Serves both as the Android context and, through the cast in initDependencies, as the
     * TransferView, so the caller must pass something that implements TransferView.
     */
    private Context context;
    private P2pController p2pManager;
    private TransferView view;
    /**
     * Loaded once when the controller is built; both sendProfiles and clearLocalData walk this
     * same list, and clearing local data does not reset it.
     */
    private Vector<Account> profiles;
    private SharedPreferences prefs;
    private CipherManager pinStore;
    private MotpGenerator otpGenerator;
    private Handler handler;
    /**
     * Set only by createQrCode after a bitmap is produced; once true, later device updates are
     * ignored so the token shown in the QR code stays the one used for encryption.
     */
    private boolean qrGenerated = false;
    /**
     * 16 random bytes, written into the QR code and passed with the key to encryptToBase64; it
     * stays null until the first QR code is built.
     */
    private byte[] safeToken;
    /**
     * Becomes true on the first message that parses as JSON; until then, onGroupInfoAvailable
     * raises no client-count warnings.
     */
    private boolean responseReceived = false;
    /**
     * Decoded with the URL-safe, no-wrap flags on every encryptPayload call to give the cipher key
     * bytes.
     */
    private String keyBase64 = "EKjq8LxWrzMhevsDTH165mdTeJy9F5i3h2XjLdgPT0k=";
    /**
     * Built as a field initializer, so the server exists before the constructor body runs; this is
     * why the constructor must close it on failure.
     */
    private SocketServer messageSender = new SocketServer(new SocketEndpoint.MessageListener() {
        @Override
        public void onMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                // Set as soon as the message parses, before its status is read.
                responseReceived = true;
                P2pMessageType status = P2pMessageType.valueOf(json.getString("status"));
                // Any status other than these two is ignored.
                switch (status) {
                    case SEND_TEST:
                        sendProfiles();
                        break;
                    case DELETE_ALL:
                        handleDeleteAll();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A message that fails to parse is reported both as a missing client and as a
                // decode error.
                view.onNoClientsFound();
                view.onError(P2pErrorCode.DECODE_MESSAGE_JSON_FAILED);
            }
        }

    });
    private P2pListener p2pListener = new P2pListener() {
        @Override
        public void onWifiP2pStateChanged(boolean isEnabled) {
        }

        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> devices) {
            // The peer list itself is unused; it only triggers a group-info request, and the
            // client count is checked in onGroupInfoAvailable.
            p2pManager.requestGroupInfo();
        }

        @Override
        public void onDiscoveryStateChanged(boolean isStarted) {
            int statusResId = isStarted ? R.string.finding : R.string.can_not_find;
            // Shown at 0 percent, whether discovery started or failed.
            view.showProgress(statusResId, 0);

        }

        @Override
        public void onConnectionStateChanged(boolean isConnected) {

        }

        @Override
        public void onDiscoveryChanged(boolean isDiscovering) {

        }

        @Override
        public void onGroupChanged(boolean isGroupChanged) {

        }

        @Override
        public void onConnectionChanged(boolean isConnected) {

        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {

        }

        @Override
        public void onThisDeviceChanged(WifiP2pDevice device) {
            // Skipping later updates keeps safeToken and the QR code stable for the rest of the
            // session.
            if (qrGenerated) return;
            String deviceString = device.deviceName;
            // The target id is the SHA-1 of the device name's bytes, Base64 encoded URL-safe with
            // no line breaks.
            byte[] rawResult = Digests.sha1(deviceString.getBytes());
            String targetDeviceId = Base64.encodeToString(rawResult, Base64.URL_SAFE | Base64.NO_WRAP);
            safeToken = generateRandomBytes(16);
            JSONObject qrJson = new JSONObject();
            try {
                qrJson.put("target", targetDeviceId);
                // Seconds since the epoch, cut by integer division; for example, 12345678 ms
                // becomes 12345.
                qrJson.put("timestamp", new Date().getTime()/1000);
                qrJson.put("platform", "Android");
                qrJson.put("safeToken", Base64.encodeToString(safeToken, Base64.URL_SAFE | Base64.NO_WRAP));
            } catch (JSONException e) {
                // A failed put is only logged, and the QR code is still built from whatever fields
                // were added.
                e.printStackTrace();
            }
            // If encoding fails, qrGenerated stays false, so the next device update retries with a
            // new token.
            Bitmap qrCodeBitmap = createQrCode(qrJson.toString());
            view.showQrCode(qrCodeBitmap);
        }

        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {
            if (group == null) return;
            Collection<WifiP2pDevice> clientList = group.getClientList();
            // Warnings start only after the peer has spoken: zero clients gives onNoClientsFound,
            // two or more gives onMultipleClients, and exactly one gives nothing.
            if (responseReceived) {
                if (clientList.size() == 0) {
                    view.onNoClientsFound();
                } else if (clientList.size() > 1) {
                    view.onMultipleClients();
                }
            }
        }
    };

    /**
     * The generator is shared by all profiles, so resetKey must run with this profile's ik before
     * getKey is read for "rand". Without it, "rand" would carry the previous profile's key.
     */
    private JSONObject buildProfileJson(Account profile) throws JSONException {
        otpGenerator.resetKey(profile.ik);
        JSONObject profileObj = new JSONObject();
        profileObj.put("ik", profile.ik);
        profileObj.put("ikName", profile.ikName);
        profileObj.put("sn", profile.serialNumber);
        profileObj.put("mode", profile.mode);

        // A logo URL saved in preferences under the serial number wins; a missing or empty entry
        // falls back to the account's own URL.
        String logoUrl = prefs.getString(profile.serialNumber, null);
        if (logoUrl == null || logoUrl.length() == 0)
            logoUrl = profile.getLogoUrl();
        profileObj.put("logoUrl", logoUrl);
        profileObj.put("rand", Base64Codec.encode(otpGenerator.getKey()));
        // oldDeviceId and encKey are added only when they are non-empty, so the receiver may find
        // them absent.
        if (profile.getOldDeviceId()!=null && profile.getOldDeviceId().length() != 0) {
            profileObj.put("oldDeviceId", profile.getOldDeviceId());
        }
        profileObj.put("isChange", profile.getIsChange());
        if(profile.encKey != null && profile.encKey.length != 0) {
            String encKeyStr = Base64Codec.encode(profile.encKey);
            profileObj.put("encKey", encKeyStr);
        }
        profileObj.put("pgUrl", profile.getPgUrl());
        // The push-id history map is nested as a JSON string, not as a JSON object.
        JSONObject mapObj =  new JSONObject(profile.getPushIdHistory());
        profileObj.put("pushIdHistory", mapObj.toString());
        return profileObj;
    }

    /**
     * For each account, deletes its records and the file named after its serial number. It then
     * resets the choice target, saves an empty account list and clears every default preference,
     * which includes the logo overrides and the push id.
     */
    private void clearLocalData() {
        for (Account profile : profiles) {
            RecordStore recordStore = new RecordStore(context);
            recordStore.deleteRecords(recordStore.getRecords(profile.serialNumber));
            File oldRandFile = new File(context.getFilesDir(), profile.serialNumber);
            oldRandFile.delete();
        }
        pinStore.setChoiceTarget(0);
        AccountStorage.saveRecords(context, new Vector<>());
        File filesDir = context.getFilesDir();
        File deviceIdFile = new File(filesDir, MotpGenerator.USER_NAME_FILE);
        prefs.edit().clear().apply();
    }

    /**
     * Encrypts the JSON text (default charset bytes) with the fixed key and safeToken. On any
     * cipher exception it reports ENCRYPT_FAILED and returns null.
     */
    private String encryptPayload(JSONObject json) {
        String stringPayload = json.toString();
        byte[] keyByte = Base64.decode(keyBase64, Base64.URL_SAFE | Base64.NO_WRAP);
        try {
            return CipherManager.encryptToBase64(keyByte, safeToken, stringPayload.getBytes());
        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            view.onError(P2pErrorCode.ENCRYPT_FAILED);
        }
        return null;
    }

    private Bitmap createQrCode(String contents) {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        Bitmap bitmap;
        try {
            // Renders a 1024 by 1024 QR code; a WriterException yields null.
            bitmap = barcodeEncoder.encodeBitmap(contents, BarcodeFormat.QR_CODE, 1024, 1024);
        } catch (WriterException e) {
            e.printStackTrace();
            bitmap = null;
        }
        if (bitmap != null) {
            qrGenerated = true;
        }
        return bitmap;
    }
    /**
     * Creates a new SecureRandom on each call and fills a buffer of the requested size.
     */
    private byte[] generateRandomBytes(int size) {
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[size];
        random.nextBytes(randomBytes);
        return randomBytes;
    }
    /**
     * The view cast comes last; if the context does not implement TransferView, it throws
     * ClassCastException after the other dependencies are already built.
     */
    private void initDependencies() throws CodecException, IOException, JSONException {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        otpGenerator = new MotpGenerator(context);
        pinStore = new CipherManager(context);
        profiles = AccountStorage.loadRecords(context);
        view = (TransferView) context;
    }

    private Boolean isWifiEnabled() {
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        // Reports false when the Wi-Fi service is unavailable.
        return false;
    }

    /**
     * Progress moves to 75, local data is wiped, and DELETE_ALL_COMPLETED is sent with an empty
     * body. Only the send callback moves progress to 100 and reports completion.
     */
    private void handleDeleteAll() {
        view.showProgress(R.string.changing_device, 75);
        clearLocalData();
        try {
            messageSender.sendMessage(P2pMessageType.DELETE_ALL_COMPLETED, "", new SocketServer.ServerSendCallback() {
                @Override
                public void onSent() {
                    view.showProgress(R.string.changing_device, 100);
                    view.onTransferComplete();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            view.onError(P2pErrorCode.SEND_DELETE_COMPLETE_JSON_FAILED);
        }
    }

    /**
     * Progress goes to 25, and the message {pushId, deviceId, profiles} is encrypted and sent as
     * SEND_PROFILE, reaching 50 once sent. With handleDeleteAll, the bar runs 25, 50, 75, 100.
     */
    private void sendProfiles() {
        view.showProgress(R.string.changing_device, 25);
        try {
            JSONObject message = new JSONObject();
            JSONArray profileList = new JSONArray();
            for (Account profile : profiles) {
                JSONObject profileObj = buildProfileJson(profile);
                profileList.put(profileObj);
            }
            // When the preference is absent the value is null, and org.json's put with null leaves
            // the key out.
            message.put("pushId", prefs.getString("PREF_PUSH_ID", null));
            message.put("deviceId", otpGenerator.getFormattedSerial(false));
            message.put("profiles", profileList);
            String encryptedString = encryptPayload(message);
            messageSender.sendMessage(P2pMessageType.SEND_PROFILE, encryptedString, new SocketServer.ServerSendCallback() {
                @Override
                public void onSent() {
                    view.showProgress(R.string.changing_device, 50);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            view.onError(P2pErrorCode.SEND_PROFILE_JSON_FAILED);
        }
    }

    /**
     * Reuses an existing controller but calls initialize on every start.
     */
    private void startP2pDiscovery() {
        if (p2pManager == null) {
            p2pManager = new P2pController(context);
        }
        p2pManager.initialize();
    }

    /**
     * Only stops discovery; the controller is released in destroy.
     */
    public void stopP2p() {
        if (p2pManager != null) {
            p2pManager.stopDiscovery();
        }
    }

    /**
     * Rethrowing the caught Exception compiles against the narrower throws clause, because only
     * those checked exceptions can come from initDependencies.
     */
    public ChangeDeviceController(Context context) throws CodecException, IOException, JSONException {
        this.context = context;
        try {
            initDependencies();
        } catch (Exception e) {
            // The socket server started with the fields; nothing could close it once this throws.
            destroy();
            throw e;
        }
    }

    public void start() {
        // Each failed precondition is reported to the view and returns before any P2P object is
        // created.
        if (!hasNearbyPermission()) {
            view.onPermissionDenied();
            return;
        }

        if (!isWifiEnabled()) {
            view.onWifiDisabled();
            return;
        }
        // The controller must exist before startDiscovery can attach the listener and discover.
        startP2pDiscovery();
        startDiscovery();
    }

    /**
     * messageSender is set to null after closing, so a second call skips it.
     */
    public void destroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (p2pManager != null) {
            p2pManager.release();
        }
        if (messageSender != null) {
            messageSender.close();
            messageSender = null;
        }
    }

    public void startDiscovery() {
        // Does nothing until startP2pDiscovery has created the controller; the listener is set
        // again on each call.
        if (p2pManager != null) {
            p2pManager.setListener(p2pListener).discover();
        }
    }

    /**
     * On API 33 and later it needs NEARBY_WIFI_DEVICES; on API 23 to 32 it needs both fine and
     * coarse location. Below 23 permissions are granted at install time, so it returns true.
     */
    public Boolean hasNearbyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return  ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
       return true;
    }
}
