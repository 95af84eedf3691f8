/*
 * Read-only detail screen for one stored PushRecord passed in the "pushRecord" extra; it shows the
 * title and, for mode-0 records only, the OTP, and Back or the back button just finishes.
 */
package com.miterio.controller;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.core.RequestUtils;

import com.miterio.gcm.PushRecord;
import com.miterio.motp.pro.R;

public class RecordODActivity extends Activity {
    public void backToRecords() {
        finish();
    }

    @Override
    public void onBackPressed() {
        backToRecords();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots unless capturing is allowed
        if (!RequestUtils.isScreenshotEnabled(this)) {
            // FLAG_SECURE blocks screenshots of the OTP.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_record_od);
        PushRecord pushRecord = getIntent().getParcelableExtra("pushRecord");
        TextView layoutTitleView = findViewById(R.id.layoutTitle);
        TextView mTvOTP = findViewById(R.id.tvOTP);
        layoutTitleView.setText(pushRecord.getTitle());
        // PushSIActivity saves its records with mode 1, so their OTP is not shown here. For mode 0
        // the placeholder is swapped, so OTP "123456" becomes "OTP : 123456".
        if (pushRecord.getMode() == 0) {
            mTvOTP.setText(Html.fromHtml("<html><body>OTP : $$$$$$</body></html>".replace("$$$$$$", pushRecord.getOtp())));
        }
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToRecords();
            }
        });
    }
}
