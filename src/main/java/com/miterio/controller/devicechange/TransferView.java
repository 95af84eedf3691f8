/*
 * Callbacks through which ChangeDeviceController drives its screen; the controller casts its
 * Context to this type, so the hosting activity must implement it.
 */
package com.miterio.controller.devicechange;

import android.graphics.Bitmap;

import com.miterio.motp.util.p2p.P2pErrorCode;

public interface TransferView {
    void showProgress(int messageId, int percent);
    void showQrCode(Bitmap qrBitmap);
    void onTransferComplete();
    void onPermissionDenied();
    void onError(P2pErrorCode errorCode);
    void onWifiDisabled();
    void onMultipleClients();
    void onNoClientsFound();
}
