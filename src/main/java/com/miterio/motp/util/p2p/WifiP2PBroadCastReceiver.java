/*
 * Receives Wi-Fi P2P system broadcasts and turns them into P2pListener callbacks, while passing
 * peer-list changes and established connections on to P2pController. register must be called with
 * a context before any broadcast arrives, and unregister stops delivery; the registered flag makes
 * repeated calls of either do nothing. The listener is set separately and may be null, in which
 * case most events are dropped, though peer changes still reach the controller.
 */
package com.miterio.motp.util.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * 接收 Wi-Fi P2P 系統廣播,轉交給 P2pListener 與 P2pController
 */
public class WifiP2PBroadCastReceiver extends BroadcastReceiver {
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;

    /**
     * Tracks current registration so unregisterReceiver is only called after a successful
     * registerReceiver, and a second register does not add a duplicate registration.
     */
    private boolean registered;
    private P2pListener listener;

    private P2pController controller;

    public WifiP2PBroadCastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, P2pController controller) {
        this.manager = manager;
        this.channel = channel;
        this.controller = controller;
    }

    public void register(Context context) {
        if (context != null && !registered) {
            // 註冊廣播事件
            IntentFilter filters = new IntentFilter();
            filters.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);//P2P狀態改變
            filters.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);//可用裝置清單改變
            filters.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);//P2P連接狀態改變
            filters.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);//P2P設備信息改變

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                filters.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);//搜尋狀態改變 (開始搜尋 / 結束搜尋)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // This custom action string is added to the filter, but onReceive has no branch
                // matching it, so such broadcasts pass through without effect.
                filters.addAction("p2pGroupInfo");//群組訊息
            }
            context.registerReceiver(this, filters);
            registered = true;
        }
    }

    public void setListener(P2pListener listener) {
        this.listener = listener;
    }

    public void unregister(Context context) {
        if (context != null && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any missing context, intent or action, or a null manager, turns the broadcast into a
        // no-op.
        if (context == null || intent == null || TextUtils.isEmpty(intent.getAction()) || manager == null) {
            return;
        }

        String action = intent.getAction();

        //---------------------------------------------------------
        // action of wifi p2p state change
        //---------------------------------------------------------
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) { // Check to see if Wi-Fi P2P is enabled and notify the listener

            // A missing extra yields -1, which is not WIFI_P2P_STATE_ENABLED, so isEnabled is
            // false.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            boolean isEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            if (listener != null) {
                listener.onWifiP2pStateChanged(isEnabled);
                // The device is only reported when P2P is enabled and the extra is present.
                if (isEnabled && device != null) {
                    listener.onThisDeviceChanged(device);
                }
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) { // 可用裝置清單改變
            // Peers may be null and the listener is then skipped.
            WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            if (listener != null && peers != null) {
                listener.onPeersAvailable(peers.getDeviceList());
            }
            // Runs even when the listener or peer list is null; controller is dereferenced without
            // a null check, so it must be non-null.
            controller.onPeersChanged();

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            //P2P連接狀態改變 , 有連接與連接中斷

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            // onConnected also requires a listener; when connected with a null listener, control
            // reaches the else branch, which then does nothing because the listener is null.
            if (networkInfo != null && networkInfo.isConnected() && manager != null && listener != null) {

                controller.onConnected();

            } else { // 未連接 , 或 networkInfo 為 null
                // It's a disconnect  通知 listener 連接取消
                if (listener != null) {
                    // A null WifiP2pInfo is how the listener learns that the connection has ended.
                    listener.onConnectionInfoAvailable(null);
                }

            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // P2P設備信息改變
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            if (listener != null) {
                // The device extra is forwarded unchecked and may be null.
                listener.onThisDeviceChanged(device);
            }
        }
    }

}
