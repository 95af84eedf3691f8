package com.miterio.motp.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    public static final byte[] ENCODED_DATA = new byte[]{32, 50, 52, 71, (byte) 132, 51, 88};

    private Handler handler;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle bundle = intent.getExtras();

        SmsMessage[] msgs = null;
        String messageText = "";

        if (bundle != null) {
            final Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                messageText += msgs[i].getMessageBody().toString();
                messageText += "\n";
            }

            if (handler != null) {
                final Bundle messages = new Bundle();
                messages.putString("messages", messageText);
                final Message msg = new Message();
                msg.setData(messages);
                handler.sendMessage(msg);
            }
        }
    }
}
