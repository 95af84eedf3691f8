/*
 * Shows one received push request, derives an OTP for it and lets the user confirm or cancel it
 * before a countdown runs out. onCreate restores the PIN and refreshes push registration, then
 * calls setupPush only when AppSession reports a received push. setupPush builds a PushRecord,
 * computes the OTP from the message and wires the buttons to ConfirmTask or CancelTask. Each
 * outcome writes a status to RecordStore through the shared pushRecord: 1 after a confirm, 2 after
 * a cancel, 3 after a timeout or server error, and 0 when the screen closes mid-countdown.
 * timerHandler and remainingSeconds are shared by the countdown and every exit path.
 */
package com.miterio.controller;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppSession;
import app.core.AsyncRequest;
import app.core.Base64Codec;
import app.core.Digests;
import app.core.DialogHelper;
import app.core.ErrorMessages;
import app.core.RequestUtils;
import app.core.ServerApi;
import app.core.ServiceInit;
import app.crypto.CipherManager;
import com.google.android.gms.tasks.OnSuccessListener;

import com.miterio.gcm.PushMessage;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.util.view.CheckView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSIActivity extends Activity {
    /**
     * Asks the server to cancel the push. A "0" reply ends through cancelPush when cancelMode is 0
     * and through onTimeout for any other mode. Any other reply is translated, stored as status 3
     * and shown before closing.
     */
    class CancelTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        /**
         * Only CancelTask(0) is created in this class, from the No button.
         */
        private int cancelMode = 0;

        public CancelTask(int cancelMode) {
            this.cancelMode = cancelMode;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Without a serverUrl no request is made, and the null result is reported as a cancel
            // failure.
            if (serverUrl != null) {
                return ServerApi.cancelConfirmMsg(serverUrl, pushData.pgId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialogHelper.dismissProgressDialog(progressDialog);
            if (result == null) {
                // The field dismissListener closes the screen after the delay, so a failed cancel
                // still ends the activity.
                dialogHelper.showAlert(getString(R.string.push_cancel_failed), dismissListener);

            } else if (result.equals("0")) {
                if (this.cancelMode == 0) {
                    cancelPush();
                } else {
                    onTimeout();
                }
            } else {
                String errorMsg = ErrorMessages.translate(result, PushSIActivity.this);
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeAfterDelay();
                    }
                };
                new RecordStore(PushSIActivity.this).setRecordStatus(pushRecord, 3);
                dialogHelper.showAlert(errorMsg, dismissListener);
            }
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.pushing_cancel);
            this.progressDialog = dialogHelper.showProgressDialog(null, msg);
        }
    }

    /**
     * Sends the OTP back as confirmation. A push with a serverUrl goes to that endpoint with the
     * stored FCM id. Otherwise it goes to the account's pushUrl, with the account name when one is
     * present.
     */
    class ConfirmTask extends AsyncTask<Void, Void, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog progressDialog;

        ConfirmTask() {
        }

        @Override
        protected String doInBackground(Void... params) {
            if (serverUrl != null) {
                // May be null when no FCM id has been stored under this preference key; it is
                // passed on unchanged.
                String gcmId = PreferenceManager.getDefaultSharedPreferences(PushSIActivity.this).getString("PREF_PUSH_ID_FCM", null);
                return ServerApi.receiveConfirmMsg(serverUrl, pushData.payload, otpValue, pushData.pgId, gcmId, pushData.isManual());
            }
            String account = pushData.acct;
            String trno = pushData.trno;
            String sn = pushData.sn;
            if (account == null) {
                return ServerApi.confirmOtp(pushData.pushUrl, sn, trno, otpValue);
            }
            return ServerApi.validateOtp(pushData.pushUrl, account, sn, trno, otpValue);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialogHelper.dismissProgressDialog(this.progressDialog);
            // On a network failure the alert has no listener, so the activity stays open, no
            // state is recorded and the countdown goes on.
            if (result == null) {
                dialogHelper.showAlert(getString(R.string.push_back_failed), null);
                // Resumes the countdown from the current remainingSeconds, because the button
                // handler only removed the callback and did not reset the count.
                timerHandler.postDelayed(countdownTask, 1000);
                return;
            }
            RecordStore store = new RecordStore(PushSIActivity.this);
            // The server signals success with the string "0"; every other non-null reply is an
            // error code for ErrorMessages.
            if (result.equals("0")) {
                checkView.setColor(getResources().getColor(R.color.confirm_green));
                checkView.showConfirm();
                store.setRecordStatus(pushRecord, 1);
                Toast.makeText(PushSIActivity.this, R.string.push_confirm_pressed, Toast.LENGTH_LONG).show();
                closeAfterDelay();
                return;
            }
            String errorMsg = ErrorMessages.translate(result, PushSIActivity.this);
            store.setRecordStatus(pushRecord, 3);
            dialogHelper.showAlert(errorMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeAfterDelay();
                }
            });
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = dialogHelper.showProgressDialog(null, getString(R.string.pushing_back));
        }
    }

    /**
     * Created in onCreate; it receives the PIN from the intent when PIN protection is on.
     */
    private CipherManager pinStore = null;
    private PushMessage pushData;
    private PushRecord pushRecord;
    private DialogHelper dialogHelper;
    private MotpGenerator motpCore;
    private String otpValue;
    private TextView debugView, yesView, noView, validTimeView;
    /**
     * Copied from the push URL in setupPush; null sends confirm and cancel down the account
     * pushUrl route instead.
     */
    public String serverUrl = null;
    private CheckView checkView;
    private ImageView timeImage;
    private RelativeLayout selectLayout;
    Handler timerHandler;
    private Button yesButton, noButton;
    private Boolean manuallyVerified = false;
    private boolean inApp = false;
    /**
     * Runs once a second on timerHandler. It counts down, shows the value and calls onTimeout when
     * the count reaches 0 instead of posting again.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            validTimeView.setText(getString(R.string.valid_time) + String.valueOf(remainingSeconds));
            if (remainingSeconds == 0) {
                onTimeout();
            } else {
                timerHandler.postDelayed(countdownTask, 1000);
            }
        }
    };
    /**
     * Seconds left to answer; startCountdown resets it. A value of 0 tells onDestroy, cancelPush
     * and onTimeout that the timer has already ended.
     */
    public int remainingSeconds = 60;

    private String pin =null;

    /**
     * Shared listener that closes the screen after the usual delay; used by the timeout alert and
     * the failed-cancel alert.
     */
    DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            closeAfterDelay();
        }
    };

    /**
     * Builds the OTP generator and loads the push account's ik key; returns false only when the
     * MotpGenerator constructor throws.
     */
    private boolean initOtp() {
        try {
            this.motpCore = new MotpGenerator(this);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        this.motpCore.resetKey(this.pushData.account.ik);
        this.motpCore.reload();
        return true;
    }

    /**
     * A push counts as already answered when any stored record with the same pgId has a status
     * other than 3 or 0, which in this class means 1 (confirmed) or 2 (cancelled).
     */
    private boolean isAlreadyVerified(PushMessage pushData) {
        String pgId = pushData.pgId;
        List<PushRecord> records = new RecordStore(this).getAllRecords();
        if (records == null || records.size() <= 0) {
            return false;
        }
        for (PushRecord pushRecord : records) {
            if (pushRecord.getPgId() != null && pushRecord.getPgId().equals(pgId) && pushRecord.getStatus() != 3 && pushRecord.getStatus() != 0) {
                return true;
            }
        }
        return false;
    }

    private void setupPush() {
        Intent mIntent = getIntent();
        TextView layoutTitleView = findViewById(R.id.layoutTitle);
        TextView mTvMsg = findViewById(R.id.tvMsg);
        TextView mTvOtp = findViewById(R.id.tvOTP);
        this.noView = findViewById(R.id.tvNo);
        this.yesView = findViewById(R.id.tvYes);
        TextView mTvTime = findViewById(R.id.tvTime);
        this.yesButton = findViewById(R.id.btnYes);
        this.noButton = findViewById(R.id.btnNo);
        String title = mIntent.getStringExtra("title");
        this.pushData = (PushMessage) mIntent.getExtras().getSerializable("PushData");
        // Without push data the screen stays blank: no record is saved and no buttons are wired.
        if (this.pushData == null) {
            return;
        }
        // An answered push gets no buttons and only an alert. Its OK button reopens the records
        // page when inApp is set, then closes.
        if (isAlreadyVerified(this.pushData)) {
            this.yesView.setVisibility(View.INVISIBLE);
            this.yesButton.setVisibility(View.INVISIBLE);
            this.noView.setVisibility(View.INVISIBLE);
            this.noButton.setVisibility(View.INVISIBLE);
            this.manuallyVerified = true;
            new DialogHelper(this).showAlert(getString(R.string.this_push_has_been_manually_verified), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(inApp){
                        Intent myIntent = new Intent(PushSIActivity.this, MOTPActivity.class);
                        myIntent.putExtra("PAGE", "PAGE_RECORD");
                        myIntent.putExtra("INTENT_KEY_PIN", pin);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(myIntent);
                    }
                    finish();
                    dialog.dismiss();
                }
            });
            return;
        }
        String push_msg = this.pushData.payload;
        this.serverUrl = this.pushData.url;
        layoutTitleView.setText(title);
        mTvMsg.setText(Html.fromHtml(push_msg));
        // Must run before the OTP is computed below, because the motpCore it sets up is used
        // there.
        initOtp();
        if (this.pushData.pstTime != 0) {
            Date trTime = new Date(this.pushData.pstTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mTvTime.setText(getString(R.string.send_time) + sdf.format(trTime));
        } else {
            mTvTime.setVisibility(View.GONE);
        }
        Date receiveTime = new Date();
        // The record is filled in before the challenge can be replaced by its hash, so the stored
        // plain text is always the original message.
        this.pushRecord = new PushRecord();
        this.pushRecord.setRecvTime(receiveTime.getTime());
        this.pushRecord.setSn(this.pushData.sn);
        this.pushRecord.setFlag(this.pushData.flags);
        this.pushRecord.setMode(1);
        this.pushRecord.setTitle(title);
        this.pushRecord.setTrno(this.pushData.trno);
        this.pushRecord.setPlainText(push_msg);
        this.pushRecord.setOtp(this.pushData.payload);
        this.pushRecord.setPst(this.pushData.pstTime);
        this.pushRecord.setPgUrl(this.pushData.url);
        this.pushRecord.setManual(this.pushData.isManual());
        this.pushRecord.setPgId(this.pushData.pgId);
        // Long messages are hashed before being used as the OCRA challenge
        if (push_msg.getBytes().length > 128) {
            push_msg = Base64Codec.encode(Digests.sha1(push_msg.getBytes())).toLowerCase();
        }
        Account account = this.pushData.account;
        // The keyed variant is used only when the account carries both a non-empty rand and a
        // non-empty old device id; otherwise the key loaded by initOtp is used.
        if (account.getOldDeviceId() == null || account.getOldDeviceId().length() == 0 || account.getRand() == null || account.getRand().length() == 0) {
            this.otpValue = this.motpCore.ocraResponse("OCRA-1:HOTP-SHA1-6:QA64-T1M", push_msg);
        } else {
            this.otpValue = this.motpCore.ocraResponseWithKeys(account.getRand(), account.getOldDeviceId(), "OCRA-1:HOTP-SHA1-6:QA64-T1M", push_msg);
        }
        this.pushRecord.setOtp(this.otpValue);
        this.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNotifications();
                // Both answer buttons stop the countdown while their request runs, hide the timer
                // and the choice area and disable themselves, so a second tap cannot start another request.
                timerHandler.removeCallbacks(countdownTask);
                checkView.setVisibility(View.VISIBLE);
                timeImage.setVisibility(View.GONE);
                validTimeView.setVisibility(View.GONE);
                selectLayout.setVisibility(View.INVISIBLE);
                view.setEnabled(false);
                new ConfirmTask().execute();
            }
        });
        this.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissNotifications();
                timerHandler.removeCallbacks(countdownTask);
                checkView.setVisibility(View.VISIBLE);
                timeImage.setVisibility(View.GONE);
                validTimeView.setVisibility(View.GONE);
                selectLayout.setVisibility(View.INVISIBLE);
                view.setEnabled(false);
                new CancelTask(0).execute();
            }
        });
        // Must be looked up before startCountdown, because countdownTask writes the remaining time
        // into this view.
        this.validTimeView = findViewById(R.id.tvValidTime);
        // With flagBit4 at 0 there is no timer and no answer buttons, so the push is shown for
        // reading only.
        if (this.pushData.flagBit4 == 0) {
            findViewById(R.id.imgTime).setVisibility(View.GONE);
            this.validTimeView.setVisibility(View.GONE);
            this.yesButton.setVisibility(View.GONE);
            this.noButton.setVisibility(View.GONE);
            this.yesView.setVisibility(View.GONE);
            this.noView.setVisibility(View.GONE);
        } else {
            startCountdown();
        }
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // flagBit2 decides whether the computed OTP is shown to the user.
        if (this.pushData.flagBit2 == 0) {
            mTvOtp.setVisibility(View.GONE);
        } else {
            mTvOtp.setVisibility(View.VISIBLE);
            mTvOtp.setText("OTP:" + this.otpValue);
        }
        RecordStore store = new RecordStore(getApplicationContext());
        // The record is stored as status 3 first, so it keeps that state unless an answer or
        // onDestroy overwrites it. An existing entry for the same push is updated rather than
        // duplicated.
        this.pushRecord.setStatus(3);
        if (store.hasRecord(this.pushRecord)) {
            store.updateRecord(this.pushRecord);
        } else {
            store.addRecord(this.pushRecord);
        }
    }

    /**
     * getSystemService(Class) needs API 23, so older devices keep their notifications; the
     * AppSession state is cleared on every API level.
     */
    private void dismissNotifications() {
        if (Build.VERSION.SDK_INT >= 23) {
            getSystemService(NotificationManager.class).cancelAll();
        }
        AppSession.getInstance().clear();
    }

    /**
     * Reads Url and PG_ID from the JSON in the intent's "msg" extra. {"Url":u,"PG_ID":"7"} sends
     * "operation=time_out_msg&pg_id=7" to u. Without Url nothing is sent, the reply is ignored,
     * and bad JSON is only logged.
     */
    private void reportTimeout(String jsonStr) {
        try {
            JSONObject jobj = new JSONObject(jsonStr);
            String server = jobj.has("Url") ? jobj.getString("Url") : "";
            String requestParam = "operation=time_out_msg";
            if (jobj.has("PG_ID")) {
                requestParam = requestParam + "&pg_id=" + jobj.getString("PG_ID");
            }
            if (server.length() > 0) {
                new AsyncRequest(server, requestParam, new AsyncRequest.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject mJobj) {
                    }
                }).execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots unless capturing is allowed
        if (!RequestUtils.isScreenshotEnabled(this)) {
            // FLAG_SECURE keeps this window out of screenshots and recents
            // previews.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_push_si);
        // PIN handling needs pinStore, so it is created before the intent is read.
        this.pinStore = new CipherManager(getApplicationContext());
        this.dialogHelper = new DialogHelper(this);
        this.debugView = findViewById(R.id.tvDebug);
        this.checkView = findViewById(R.id.cv_check);
        this.timeImage = findViewById(R.id.imgTime);
        this.selectLayout = findViewById(R.id.layoutSelect);
        Intent myIntent = getIntent();
        inApp =myIntent.getBooleanExtra("inApp",false);
        // With PIN protection on, the PIN from the intent is handed to the cipher store and to
        // MOTPActivity.currentPin.
        if(pinStore.isPinEnabled()) {
            pin = getIntent().getStringExtra("INTENT_KEY_PIN");
            pinStore.setPin(pin);
            MOTPActivity.currentPin=pin;

        }
        try {
            // Accounts are refreshed and saved only after push registration succeeds; any
            // exception while starting this is logged and does not stop the screen.
            Vector<Account> accounts = AccountStorage.loadRecords(this);
            final ServiceInit MtoServices = new ServiceInit(this);
            MtoServices.registerPush().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String result) {
                    MtoServices.updateAccounts(accounts);
                    AccountStorage.saveRecords(PushSIActivity.this, accounts);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a pending push flag in AppSession the user is sent to StartActivity and this
        // screen closes.
        boolean result = AppSession.getInstance().isPushReceived();
        if (result) {
            setupPush();
        } else {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The push is marked state 0 only when leaving before the countdown has reached 0 or been
        // cleared; otherwise the stored state is left unchanged.
        if (!(this.remainingSeconds == 0 || this.timerHandler == null)) {
            this.timerHandler.removeCallbacks(this.countdownTask);
            this.timerHandler = null;
            new RecordStore(this).setRecordStatus(this.pushRecord, 0);
        }
    }

    public void cancelPush() {
        // The timer is stopped only while it is still running. Nulling timerHandler also stops
        // onDestroy from rewriting the status as 0.
        if (!(this.remainingSeconds == 0 || this.timerHandler == null)) {
            this.timerHandler.removeCallbacks(this.countdownTask);
            this.timerHandler = null;
        }
        this.checkView.setColor(getResources().getColor(R.color.cancel_red));
        this.checkView.showCancel();
        new RecordStore(this).setRecordStatus(this.pushRecord, 2);
        Toast.makeText(this, R.string.push_confirm_canceled, Toast.LENGTH_LONG).show();
        closeAfterDelay();
    }

    public void onTimeout() {
        if (!(this.remainingSeconds == 0 || this.timerHandler == null)) {
            this.timerHandler.removeCallbacks(this.countdownTask);
            this.timerHandler = null;
        }
        // The timeout is stored as status 3 and reported to the server before the choices are
        // hidden and the alert is shown.
        new RecordStore(this).setRecordStatus(this.pushRecord, 3);
        String message = getString(R.string.push_confirm_timeout);
        dismissNotifications();
        reportTimeout(getIntent().getStringExtra("msg"));
        this.yesView.setVisibility(View.INVISIBLE);
        this.noView.setVisibility(View.INVISIBLE);
        this.yesButton.setVisibility(View.INVISIBLE);
        this.noButton.setVisibility(View.INVISIBLE);
        this.dialogHelper.showAlert(message, this.dismissListener);
    }

    /**
     * Base time is 60 s, scaled by validTime when that is non-zero, then reduced by a negative
     * pstOffset. Example: validTime 2.0 gives 120, and a pstOffset of -30 gives 90. It becomes 91
     * so that the first, immediate tick shows 90. If the offset uses up all the time, onTimeout
     * runs at once.
     */
    public void startCountdown() {
        if (this.timerHandler != null) {
            this.timerHandler.removeCallbacks(this.countdownTask);
            this.timerHandler = null;
        }
        this.remainingSeconds = 60;
        if (this.pushData.validTime.doubleValue() != 0.0d) {
            this.remainingSeconds = (int) (((double) this.remainingSeconds) * this.pushData.validTime.doubleValue());
        }
        if (this.pushData.pstOffset < 0) {
            this.remainingSeconds = (int) (((long) this.remainingSeconds) + this.pushData.pstOffset);
            if (this.remainingSeconds <= 0) {
                onTimeout();
                return;
            }
        }
        this.remainingSeconds++;
        this.timerHandler = new Handler();
        this.timerHandler.post(this.countdownTask);
    }

    /**
     * Stops the timer and shows 0. Nulling timerHandler is what keeps onDestroy from marking an
     * answered push with status 0.
     */
    public void showExpired() {
        if (this.timerHandler != null) {
            this.timerHandler.removeCallbacks(this.countdownTask);
            this.timerHandler = null;
        }
        this.validTimeView.setText(getString(R.string.valid_time) + "0");
    }

    /**
     * Waits 1500 ms so the result stays visible. When opened from inside the app it then reopens
     * MOTPActivity on its records page with the PIN, clearing the task, and finishes.
     */
    public void closeAfterDelay() {
        showExpired();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(inApp){
                    Intent myIntent = new Intent(PushSIActivity.this, MOTPActivity.class);
                    myIntent.putExtra("PAGE", "PAGE_RECORD");
                    myIntent.putExtra("INTENT_KEY_PIN", pin);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(myIntent);
                }
                finish();
            }
        }, 1500);
    }
}
