/*
 * Processes a push payload before it is shown, whether it came from the push service or a manual
 * open. If a PIN is enabled and none is held in MOTPActivity, the extras go to InputPINActivity
 * marked PAGE_PUSH and this activity stops. For pushed messages whose PG_ID is not yet in
 * RecordStore and whose validity has run out, a timeout report is posted to the payload's Url. It
 * then builds a PushMessage, stores the change-device flag in default preferences, and forwards
 * everything to PushSIActivity or PushODActivity by type, finishing itself.
 */
package com.miterio.controller.service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager.LayoutParams;

import app.core.AsyncRequest;
import app.core.DialogHelper;
import app.core.RequestUtils;
import app.crypto.CipherManager;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PushODActivity;
import com.miterio.controller.PushSIActivity;
import com.miterio.gcm.PushMessage;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifyActivity extends Activity {

    private DialogHelper alertHelper;
    private CipherManager secureStore;

    /**
     * True only when msg has a non-empty PG_ID equal to a stored record's pgId; bad JSON or no
     * records give false.
     */
    private boolean hasMatchingRecord(String msg) {
        try {
            // check if pg_id exists
            JSONObject jsonObj = new JSONObject(msg);

            if( jsonObj.has("PG_ID") && jsonObj.getString("PG_ID").length() > 0 ) {

                String pgId = jsonObj.getString("PG_ID");

                // check if pg_id already resides
                RecordStore recordStore = new RecordStore(this);

                List<PushRecord> records = recordStore.getAllRecords();

                if( records != null && records.size() > 0 ) {
                    for(PushRecord r: records) {
                        if( r.getPgId() != null ) {
                            if( r.getPgId().equals(pgId) ) {
                                return true;
                            }
                        }
                    }
                }
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * VT is in minutes and becomes seconds, defaulting to 60 s when absent or not positive; PST is
     * epoch milliseconds, defaulting to 0. Example: VT 2 gives 120 s, and PST 119,999 ms ago gives
     * diff 119, so not timed out. Without PST the diff is the full epoch time, so it times out.
     */
    private boolean isTimedOut(String msg) {
        long now = System.currentTimeMillis();
        long pst = 0;
        double vt = 60;
        try {
            JSONObject jsonObj = new JSONObject(msg);

            if( jsonObj.has("VT") && jsonObj.getDouble("VT") > 0 ) {
                vt = jsonObj.getDouble("VT") * 60;
            }

            if( jsonObj.has("PST")) {
                pst = jsonObj.getLong("PST");
            }

            long diff = (now - pst) / 1000;
            if( diff >= vt) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts operation=time_out_msg, with pg_id when present, to the payload's Url; no request is
     * made without a Url and the response is ignored.
     */
    private void sendTimeoutMessage(String msg) {

        try {
            JSONObject jsonObj = new JSONObject(msg);

            String url = "";
            if( jsonObj.has("Url") ) {
                url = jsonObj.getString("Url");
            }

            String params = "operation=time_out_msg";
            if( jsonObj.has("PG_ID") ) {
                params = "operation=time_out_msg&pg_id=" + jsonObj.getString("PG_ID");
            }

            if( url.length() > 0 ) {
                new AsyncRequest(url, params, new AsyncRequest.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject jsonObject) { }
                }).execute();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays unless the app
        // setting allows them.
        if (!RequestUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(LayoutParams.FLAG_SECURE,
                    LayoutParams.FLAG_SECURE);
        }

        alertHelper = new DialogHelper(this);

        Intent notificationIntent = getIntent();
        String title = notificationIntent.getStringExtra("title");
        String msg = notificationIntent.getStringExtra("msg");

        boolean isManualMode = notificationIntent.getBooleanExtra("isManual",
                false);

        secureStore = new CipherManager(getApplicationContext());
        // The full intent is handed to InputPINActivity, and this activity finishes before any
        // payload checks run.
        if (secureStore.isPinEnabled() == true && MOTPActivity.currentPin == null) {

            Intent inputIntent = new Intent(PushNotifyActivity.this, InputPINActivity.class);
            inputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            inputIntent.putExtra("title", title);
            inputIntent.putExtra("msg", msg);
            inputIntent.putExtra("isManual", isManualMode);

            inputIntent.putExtra("PAGE", "PAGE_PUSH");
            startActivity(inputIntent);
            finish();

            return;
        }

        if( isManualMode == false ) {
            // A timed-out message is reported but still goes on to be shown below.
            if (hasMatchingRecord(msg)) {
                // do nothing
            } else {
                if( isTimedOut(msg) ) {
                    sendTimeoutMessage(msg);
                }
            }
        }

        PushMessage payload = null;
        try {
            payload = new PushMessage(getApplicationContext(), title, msg);
            payload.setManual(isManualMode);
        } catch (JSONException e) {
            e.printStackTrace();

            String failJsonAlertString = getResources().getString(R.string.json_cast_failed);
            alertHelper.showAlert(failJsonAlertString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog ,int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            return;
        }

        // A flag of -1 leaves the preference unchanged, 1 enables change-device, and any other
        // value disables it.
        if( payload.changeDeviceFlag!=-1 ){
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if(payload.changeDeviceFlag==1){
                sharedPreferences.edit().putBoolean("enableChangeDevice", true).apply();
            }else{
                sharedPreferences.edit().putBoolean("enableChangeDevice", false).apply();
            }
        }

        if(this.secureStore.isPinEnabled()){
            String currentPin = MOTPActivity.currentPin;
            this.secureStore.checkPin(currentPin);
        }

        String actionStr = payload.type;
        boolean inApp = MOTPActivity.isVisible;

        Intent actionIntent;
        if (actionStr == "SI") {
            actionIntent = new Intent(PushNotifyActivity.this, PushSIActivity.class);
        } else if (actionStr == "OD") {
            actionIntent = new Intent(PushNotifyActivity.this, PushODActivity.class);
        } else {
            // A type matching neither branch finishes the activity without opening any screen.
            finish();
            return;
        }

        // The action screen receives the current PIN, the payload as a Serializable under
        // "PushData", the raw title and msg, the type, isManual, and whether the main activity was
        // visible.
        actionIntent.putExtra("INTENT_KEY_PIN", MOTPActivity.currentPin);
        Bundle b = new Bundle();
        b.putSerializable("PushData", payload);

        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        actionIntent.putExtra("title", title);
        actionIntent.putExtra("msg", msg);
        actionIntent.putExtra("mode", actionStr);
        actionIntent.putExtra("isManual", isManualMode);
        actionIntent.putExtras(b);

        actionIntent.putExtra("inApp", inApp);

        startActivity(actionIntent);

        finish();
    }
}
