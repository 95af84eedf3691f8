/*
 * Screen for a pushed one-time password. onCreate secures the window, loads stored accounts, and
 * keeps the incoming PIN only when PIN protection is on and the PIN checks out. displayPushData
 * then shows the OTP, saves it as a PushRecord and wires the back button. openRecordPage returns
 * to MOTPActivity's record page in a fresh task, handing on the verified PIN or null.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.core.DialogHelper;
import app.core.RequestUtils;
import app.crypto.CipherManager;

import com.miterio.gcm.PushMessage;
import com.miterio.gcm.PushRecord;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import java.util.Date;
import java.util.Vector;

public class PushODActivity extends Activity {
    private Vector<Account> accounts;
    private DialogHelper dialogHelper;
    private PushRecord pushRecord;
    private TextView debugView;
    private CipherManager pinVerifier = null;
    /**
     * Stays null unless PIN protection is on and the incoming INTENT_KEY_PIN passes checkPin;
     * openRecordPage forwards it as it is.
     */
    private String pin = null;

    /**
     * Reads the PushData serializable extra. When it is null, the method returns before setting
     * the title, saving a record or attaching the back button listener.
     */
    private void displayPushData() {
        Intent intent = getIntent();
        TextView tvTitle;
        TextView tvOTP = findViewById(R.id.tvOTP);
        String title = intent.getStringExtra("title");

        Bundle pushBundle = intent.getExtras();
        PushMessage pushData = (PushMessage) pushBundle.getSerializable("PushData");

        if (pushData == null) {
            return;
        }

        tvTitle = findViewById(R.id.layoutTitle);
        tvTitle.setText(title);

        tvOTP.setText(getString(R.string.otp) + pushData.payload);

        // saved push data to record
        Date currentDate = new Date();

        // Each display stores a new record stamped with the current time in milliseconds; the mode
        // is fixed at 0 for records created here.
        this.pushRecord = new PushRecord();
        this.pushRecord.setRecvTime(currentDate.getTime());
        this.pushRecord.setSn(pushData.sn);
        this.pushRecord.setFlag(pushData.flags);
        this.pushRecord.setMode(0);
        this.pushRecord.setOtp(pushData.payload);
        this.pushRecord.setTitle(title);
        this.pushRecord.setPgUrl(pushData.url);
        this.pushRecord.setManual(pushData.isManual());

        Context context = getApplicationContext();
        RecordStore recordStorage = new RecordStore(context);
        recordStorage.addRecord(this.pushRecord);

        Button btnBackRecord = findViewById(R.id.btnBackRecord);
        btnBackRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecordPage();
            }
        });

    }

    public void openRecordPage() {

        Intent openPage = new Intent(this, MOTPActivity.class);
        openPage.putExtra("PAGE", "PAGE_RECORD");
        openPage.putExtra("INTENT_KEY_PIN", this.pin);

        // NEW_TASK with CLEAR_TASK discards the current task, so MOTPActivity becomes its only
        // activity and back does not return here.
        openPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(openPage);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!RequestUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_push_od);
        this.pinVerifier = new CipherManager(getApplicationContext());

        try {
            // A load failure is printed and leaves accounts null.
            this.accounts = AccountStorage.loadRecords(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        dialogHelper = new DialogHelper(this);

        debugView = findViewById(R.id.tvDebug);

        Intent i = getIntent();

        // Without PIN protection the INTENT_KEY_PIN extra is not read and pin stays null.
        if (this.pinVerifier.isPinEnabled()) {
            String intentPin = i.getStringExtra("INTENT_KEY_PIN");
            if (pinVerifier.checkPin(intentPin)) {
                this.pin = intentPin;
                MOTPActivity.currentPin = intentPin;
            }
        }

        displayPushData();
    }
}
