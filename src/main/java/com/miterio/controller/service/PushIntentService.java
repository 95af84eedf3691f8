/*
 * Handles an incoming push data message: it vibrates, marks a push as received in AppSession, and
 * builds an intent carrying the "title" and "msg" data fields for PushNotifyActivity. When that
 * activity may open at once it is started directly and the notification gets an empty intent;
 * otherwise tapping the notification opens it. A high-priority notification is posted under id 0
 * on channel "MOTP_Notification", so a new push replaces the previous one.
 */
package com.miterio.controller.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.core.AppSession;

import com.miterio.controller.MOTPActivity;
import com.miterio.motp.pro.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushIntentService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 100 ms, vibrates 200 ms, and repeats that pair three times; -1 means
        // no repeat.
        v.vibrate(new long[]{100, 200, 100, 200, 100, 200}, -1);

        String title = remoteMessage.getData().get("title");
        String msg = remoteMessage.getData().get("msg");

        AppSession.getInstance().setPushReceived(true);
        Intent notificationIntent = new Intent(this, PushNotifyActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("msg", msg);

        // False marks the message as pushed rather than manual, which makes PushNotifyActivity run
        // its record and timeout checks.
        notificationIntent.putExtra("isManual", false);
        Intent emptyIntent = new Intent();

        // Above Android 9, PushNotifyActivity is only opened directly when the app is visible or may draw overlays;
        // otherwise the notification carries the intent
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P || MOTPActivity.isVisible ||
                Settings.canDrawOverlays(this)){
            startActivity(notificationIntent);
            // The notification is still posted, but its tap then carries an intent with no target.
            notificationIntent = emptyIntent;
        }
        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE exists only from API 23, and apps targeting Android 12 or higher must
        // state mutability on a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this,"MOTP_Notification")
                        .setContentTitle(this.getString(R.string.push_notification_title))
                        .setSmallIcon(R.drawable.btn_otp_on)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // mNotificationId is a unique integer your app uses to identify the
        // notification. For example, to cancel the notification, you can pass its ID
        // number to NotificationManager.cancel().
        notificationManager.notify(0, mBuilder.build());

    }

}
