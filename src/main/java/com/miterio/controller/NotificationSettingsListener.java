/*
 * Handles the buttons of the notification-permission choice dialog. The positive button opens the
 * system notification settings for this app's package. Any other button records privacy agreement
 * and continues startup through StartActivity. The dialog is dismissed in both cases.
 */
package com.miterio.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class NotificationSettingsListener implements DialogInterface.OnClickListener {
    final StartActivity activity;

    NotificationSettingsListener(StartActivity inActivity) {
        activity = inActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        } else {
            activity.agreePrivacy();
        }
        dialog.dismiss();
    }
}
