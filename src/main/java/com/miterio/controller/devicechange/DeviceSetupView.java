/*
 * Callbacks a device-setup screen implements to receive permission and Wi-Fi failures, progress
 * with a busy flag, received account data, profile checks and errors with messages.
 */
package com.miterio.controller.devicechange;

import com.miterio.motp.pro.g.Account;
import com.miterio.motp.util.p2p.P2pErrorCode;

import java.util.ArrayList;

public interface DeviceSetupView {
    void onPermissionDenied();
    void onSetupComplete();
    void showDeviceInfo(String pushId, String targetDeviceId, ArrayList<Account> profiles);

    Boolean validateProfiles(ArrayList<Account> profiles);
	void onSetupError(P2pErrorCode errorCode, String errorMessage);
    void onWifiDisabled();
    void updateProgress(int messageId, Boolean isBusy, int percent);
}
