package com.miterio.motp.util.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Collection;

/**
 * Only some callbacks are called from WifiP2PBroadCastReceiver: state, peers, this-device and
 * connection info.
 */
public interface P2pListener {


    void onWifiP2pStateChanged(boolean p2pState);

    void onDiscoveryStateChanged(boolean state);

    void onConnectionStateChanged(boolean state);

    void onDiscoveryChanged(boolean state);

    /**
     * 連線可用清單 , 可列出有哪些可用的裝置
     *
     * @param peers 可用清單
     */
    void onPeersAvailable(Collection<WifiP2pDevice> peers);

    /**
     * 本裝置的變化
     *
     * @param myDevice 裝置 WifiP2pDevice
     */
    void onThisDeviceChanged(WifiP2pDevice myDevice);

    void onGroupChanged(boolean state);

    void onConnectionChanged(boolean state);

    /**
     * 連接資訊 , 連接中斷時為 null
     *
     * @param info 連接資訊 WifiP2pInfo
     */
    void onConnectionInfoAvailable(WifiP2pInfo info);

    /**
     * group 資訊
     *
     * @param group 連線群組 WifiP2pGroup
     */
    void onGroupInfoAvailable(WifiP2pGroup group);
}
