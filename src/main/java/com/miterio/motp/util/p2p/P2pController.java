package com.miterio.motp.util.p2p;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Wraps WifiP2pManager, its channel and WifiP2PBroadCastReceiver, and hands what they report to
 * one P2pListener.
 */
@SuppressLint("MissingPermission")
public class P2pController {
    private Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiP2PBroadCastReceiver receiver;
    private P2pListener listener;

    public P2pController(Context context) {
        this.context = context;
    }

    /**
     * Opens the P2P channel and registers the broadcast receiver; safe to call again.
     */
    public void initialize() {
        if (manager == null) {
            manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        }
        // getSystemService gives null where Wi-Fi Direct is unsupported; then nothing is set up,
        // and every other method returns early because manager stays null.
        if (manager == null) {
            return;
        }
        if (channel == null) {
            // Callbacks arrive on the main thread. With no ChannelListener, loss of the channel is
            // never reported.
            channel = manager.initialize(context, context.getMainLooper(), null);
        }
        if (receiver == null) {
            receiver = new WifiP2PBroadCastReceiver(manager, channel, this);
            // A listener set before initialize reaches the receiver here; setListener forwards
            // later changes.
            receiver.setListener(listener);
        }
        receiver.register(context);
    }

    /**
     * Returns this so it can be chained with initialize.
     */
    public P2pController setListener(P2pListener listener) {
        this.listener = listener;
        if (receiver != null) {
            receiver.setListener(listener);
        }
        return this;
    }

    /**
     * Starts peer discovery; the listener hears whether it started.
     */
    public void discover() {
        if (manager == null || channel == null) {
            return;
        }
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onDiscoveryStateChanged(true);
                }
            }

            @Override
            public void onFailure(int reason) {
                if (listener != null) {
                    // The failure reason code is dropped; the listener only learns that discovery
                    // did not start.
                    listener.onDiscoveryStateChanged(false);
                }
            }
        });
    }

    public void stopDiscovery() {
        if (manager != null && channel != null) {
            manager.stopPeerDiscovery(channel, null);
        }
    }

    /**
     * Asks for the current group, whose client list the listener reads in onGroupInfoAvailable.
     */
    public void requestGroupInfo() {
        if (manager == null || channel == null) {
            return;
        }
        manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (listener != null) {
                    listener.onGroupInfoAvailable(group);
                }
            }
        });
    }

    /**
     * Stops discovery, leaves the group, unregisters the receiver and closes the channel.
     */
    public void release() {
        stopDiscovery();
        if (manager != null && channel != null) {
            // No callback, so whether leaving the group worked is never reported.
            manager.removeGroup(channel, null);
        }
        if (receiver != null) {
            receiver.unregister(context);
            // Clearing receiver and channel lets a later initialize build them again, while
            // manager is kept. Until then, discover, requestGroupInfo and the peer and connection
            // lookups do nothing.
            receiver = null;
        }
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /**
     * Called by the receiver when the peer list changed: fetches the list for the listener.
     */
    public void onPeersChanged() {
        if (manager == null || channel == null) {
            return;
        }
        manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                // A null peer list is not passed on.
                if (listener != null && peers != null) {
                    listener.onPeersAvailable(peers.getDeviceList());
                }
            }
        });
    }

    /**
     * Called by the receiver when a P2P connection came up: fetches the connection info for the
     * listener.
     */
    public void onConnected() {
        if (manager == null || channel == null) {
            return;
        }
        manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                if (listener != null) {
                    listener.onConnectionInfoAvailable(info);
                }
            }
        });
    }
}
