/*
 * Relays each incoming push delivery to PushIntentService by pointing the received intent at that
 * service and starting it, then reports success to the broadcast sender.
 */
package com.miterio.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.miterio.controller.service.PushIntentService;

//WakefulBroadcastReceiver 內部繼承BroadcastReceiver
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    //FCM or GCM發送到開始
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("onReceive");
        // The original intent, with all its extras, is reused; only its component is replaced, so
        // the service gets the message payload unchanged.
        context.startService(intent.setComponent(new ComponentName(context.getPackageName(),
                PushIntentService.class.getName())));

        setResultCode(Activity.RESULT_OK);
    }

}
