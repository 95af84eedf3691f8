/*
 * Runs a Wi-Fi Direct session that finds the peer whose hashed device name matches a given value,
 * connects to it, and receives account profiles over a socket. startPairing checks Wi-Fi and
 * permissions, tears down any earlier session, creates a new socket client and P2pController, and
 * starts peer discovery. The P2pListener callbacks then drive the flow: matching peer, delayed
 * connect, connection info, socket start. Socket messages carry a JSON "status": SEND_PROFILE
 * decrypts and checks profiles and replies DELETE_ALL, and DELETE_ALL_COMPLETED shows the result.
 * Progress reaches the view at 25, 50, 75 and 100 percent, and every failure releases resources
 * before the view is told.
 */
package com.miterio.controller.devicechange;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import app.crypto.CipherManager;
import app.core.Digests;
import app.otp.socket.SocketClient;
import app.otp.socket.SocketEndpoint;

import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.util.p2p.P2pController;
import com.miterio.motp.util.p2p.P2pErrorCode;
import com.miterio.motp.util.p2p.P2pListener;
import com.miterio.motp.util.p2p.P2pMessageType;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2pPairingController {

    private Context context;
    private DeviceSetupView view;
    private String targetDeviceName;
    private Handler handler;

    private String pushId;
    private String deviceId;
    private ArrayList<Account> profiles;
    /**
     * Set once the socket is started on the group owner's address; the next connection change of
     * either kind then ends the session.
     */
    private boolean awaitingGroupInfo = false;
    /**
     * URL-safe Base64 key, decoded in handleReceivedProfiles and used with iv to decrypt the
     * profile payload.
     */
    private String sharedKey = "BASE64_KEY_PLACEHOLDER";
    /**
     * Decoded once in the constructor from URL-safe Base64 with no line wraps.
     */
    private byte[] iv;
    /**
     * Guards onPeersAvailable so only the first matching peer is connected; nothing in this class
     * sets it back to false after a match.
     */
    private Boolean deviceFound;

    private P2pController p2pManager;
    private SocketClient transport;

    public P2pPairingController(String targetDeviceName, String iv, Context context) {
        this.context = context;
        this.targetDeviceName = targetDeviceName;
        // The context itself must implement DeviceSetupView, or this cast throws
        // ClassCastException.
        this.view = (DeviceSetupView) context;

        this.iv = Base64.decode(iv, Base64.URL_SAFE|Base64.NO_WRAP);

        this.deviceFound = false;
    }

    /**
     * Reads the service from the application context and reports false when WifiManager is
     * unavailable.
     */
    private Boolean isWifiEnabled() {
        boolean enabled = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            enabled = wifiManager.isWifiEnabled();
        }
        return enabled;
    }

    /**
     * On Android 13 and up this checks NEARBY_WIFI_DEVICES, on 6 to 12 both fine and coarse
     * location must be granted, and below 6 permissions are granted at install so it returns true.
     */
    private Boolean hasNearbyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
            return hasFine && hasCoarse;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return hasFine && hasCoarse;
        }
        return true;
    }

    /**
     * Final step, reached when the peer answers DELETE_ALL; it shows the pushId, deviceId and
     * profiles stored by handleReceivedProfiles.
     */
    private void onDeleteAllCompleted() {
        view.updateProgress(R.string.changing_device, true, 100);
        view.showDeviceInfo(pushId, deviceId, profiles);
    }

    private SocketEndpoint.MessageListener messageListener = new SocketEndpoint.MessageListener() {

        @Override
        public void onMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                P2pMessageType status = P2pMessageType.valueOf(json.getString("status"));
                // Known statuses other than the two cases below are ignored.
                switch (status) {
                    case DELETE_ALL_COMPLETED:
                        onDeleteAllCompleted();
                        break;
                    case SEND_PROFILE:
                        handleReceivedProfiles(json.getString("data"));
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed message, or one missing "status" or a needed "data" field, ends the
                // whole session.
                onFailure(P2pErrorCode.DECODE_MESSAGE_JSON_FAILED, null);
            }
        }
    };

    private P2pListener p2pListener = new P2pListener() {

        @Override
        public void onWifiP2pStateChanged(boolean enabled) {}

        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> peers) {
            if (!deviceFound) {
                for (final WifiP2pDevice device : peers) {

                    String encodeDeviceName = "";
                    // Peers are matched on the URL-safe Base64 of the SHA-1 of the device name's
                    // bytes; a 20-byte digest encodes to 28 characters, one of them padding.
                    encodeDeviceName = Base64.encodeToString(Digests.sha1(device.deviceName.getBytes()), Base64.URL_SAFE|Base64.NO_WRAP);

                    if (encodeDeviceName.equals(targetDeviceName)) {
                        deviceFound = true;
                        view.updateProgress(R.string.found_device, false, 0);

                        // Discovery stops before connecting, and the connect runs 1000 ms later on
                        // a Handler bound to this thread's looper; the Handler is kept so
                        // releaseResources can cancel a connect that is still pending.
                        p2pManager.stopPeerDiscovery();

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                p2pManager.connect(device);
                            }
                        }, 1000);
                        break;
                    }
                }
            }
        }

        @Override
        public void onDiscoveryChanged(final boolean started) {}

        @Override
        public void onDiscoveryStateChanged(boolean started) {
            view.updateProgress((started ? R.string.finding: R.string.can_not_find), true, 0);
        }

        @Override
        public void onThisDeviceChanged(WifiP2pDevice device) {}

        @Override
        public void onGroupChanged(boolean created) {}

        @Override
        public void onConnectionChanged(boolean connected) {
            // The flag is cleared first so the session finishes only once, even if more connection
            // changes follow.
            if (awaitingGroupInfo) {
                awaitingGroupInfo = false;
                releaseResources();
                view.onSetupComplete();
            }
        }

        @Override
        public void onConnectionStateChanged(boolean connecting) {
            view.updateProgress((connecting ? R.string.connecting : R.string.retry_connection), true, 0);
        }

        @Override
        public void onConnectionInfoAvailable(final WifiP2pInfo info) {
            // The socket always connects to the group owner's address, so the group must be formed
            // and that address known.
            if (info != null
                    && info.groupFormed
                    && info.groupOwnerAddress != null
                    && info.groupOwnerAddress.getHostAddress() != null) {
                awaitingGroupInfo = true;
                sendTestMessage(info.groupOwnerAddress.getHostAddress());
            } else {
                // Without a usable group no connection is tried; discovery is stopped and the
                // session waits for further callbacks.
                p2pManager.stopPeerDiscovery();
            }
        }

        @Override
        public void onGroupInfoAvailable(WifiP2pGroup group) {}
    };

    /**
     * Decrypts the Base64 data with sharedKey and iv, parses JSON, requires pushId, deviceId and a
     * non-empty profiles array, builds an Account per entry tagged with deviceId, and sends
     * DELETE_ALL only if the view accepts the list.
     */
    private void handleReceivedProfiles(String data) {
        view.updateProgress(R.string.changing_device, true, 50);

        byte[] key = Base64.decode(sharedKey, Base64.URL_SAFE|Base64.NO_WRAP);
        try {
            String p2pDecodeString = CipherManager.decryptToString(key, iv, Base64.decode(data, Base64.URL_SAFE|Base64.NO_WRAP));
            // Replaced before any check, so after a failed check profiles is an empty list.
            profiles = new ArrayList<Account>();

            JSONObject targetJson = new JSONObject(p2pDecodeString);

            if (!targetJson.has("pushId")) {
                onFailure(P2pErrorCode.RECEIVED_DATA_NO_PUSH_ID, null);
                return;
            }

            if (!targetJson.has("deviceId")) {
                onFailure(P2pErrorCode.RECEIVED_DATA_NO_DEVICE_ID, null);
                return;
            }

            if (!targetJson.has("profiles")) {
                onFailure(P2pErrorCode.RECEIVED_DATA_NO_PROFILES, null);
                return;
            }

            pushId = targetJson.getString("pushId");
            deviceId = targetJson.getString("deviceId");
            JSONArray jsonProfiles = targetJson.getJSONArray("profiles");

            if(jsonProfiles.length() == 0){
                onFailure(P2pErrorCode.RECEIVED_PROFILE_IS_EMPTY, null);
                return;
            }

            for(int i = 0; i < jsonProfiles.length(); i++){
                profiles.add(new Account(jsonProfiles.getJSONObject(i), deviceId));
            }

            // When the view rejects the profiles nothing is sent and no failure is raised here.
            if (view.validateProfiles(profiles)) {
                // DELETE_ALL goes out with an empty payload; the peer's DELETE_ALL_COMPLETED reply
                // reaches onDeleteAllCompleted through messageListener.
                transport.sendMessage(P2pMessageType.DELETE_ALL, "", new SocketClient.SendCallback() {
                    @Override
                    public void onSent() {
                        view.updateProgress(R.string.changing_device, true, 75);
                    }
                });
            }

        } catch (NoSuchPaddingException
                | InvalidKeyException
                | NoSuchAlgorithmException
                | IllegalBlockSizeException
                | BadPaddingException
                | InvalidAlgorithmParameterException
                | UnsupportedEncodingException e) {
            e.printStackTrace();
            onFailure(P2pErrorCode.DECRYPT_FAILED, null);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException from parsing or reading the decrypted payload is reported under
            // this code.
            onFailure(P2pErrorCode.SEND_DELETE_ALL_JSON_FAILED, null);
        }
    }

    /**
     * Opens the socket client to the group owner host; its callback reports 25 percent once the
     * start message is sent.
     */
    private void sendTestMessage(String host) {
        try {
            transport.start(host, new SocketClient.SendCallback() {
                @Override
                public void onSent() {
                    view.updateProgress(R.string.changing_device, true, 25);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(P2pErrorCode.SEND_TEST_JSON_FAILED, null);
        }
    }

    /**
     * Cancels a pending delayed connect, stops discovery, removes the group and closes the socket.
     * The P2pController stays registered; only stopDiscovery and startPairing unregister it.
     * Nulling transport makes startPairing build a new client.
     */
    public void releaseResources() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (p2pManager != null) {
            p2pManager.stopPeerDiscovery();
            p2pManager.removeGroup();
        }

        if (transport != null) {
            transport.close();
            transport = null;
        }
    }

    /**
     * Resources are released before the view is told, and the view gets completion before the
     * error; every caller here passes a null message.
     */
    public void onFailure(P2pErrorCode errorCode, String message) {
        releaseResources();
        view.onSetupComplete();
        view.onSetupError(errorCode, message);
    }

    public void startPairing() {
        if (!isWifiEnabled()) {

            view.onWifiDisabled();
            return;
        }

        if (!hasNearbyPermission()) {

            view.onPermissionDenied();
            return;
        }

        // Clears any earlier session first; afterwards transport is always null, so a new
        // SocketClient is always created.
        releaseResources();

        if (transport == null) {
            transport = new SocketClient(messageListener);
        }

        // The old controller is unregistered before a new one is registered with the same
        // listener.
        if (p2pManager != null) {
            p2pManager.unregister();
            p2pManager = null;
        }

        p2pManager = new P2pController(context);
        p2pManager.setListener(p2pListener).register();
        p2pManager.discoverPeers();
    }

    /**
     * Only unregisters the controller; the pending connect, the group and the socket are left to
     * releaseResources.
     */
    public void stopDiscovery() {
        if (p2pManager != null) {
            p2pManager.unregister();
        }
    }
}
