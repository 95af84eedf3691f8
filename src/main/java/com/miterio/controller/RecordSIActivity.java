/*
 * Detail screen for a stored push record from the "pushRecord" extra, showing send time, message,
 * an optional OTP and the final status as an icon plus colored text. The status values match those
 * PushSIActivity writes: 1 confirmed, 2 cancelled, 3 timed out or failed, and 0 left early.
 * Leaving always returns to MOTPActivity's records page.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.RequestUtils;

import com.miterio.gcm.PushRecord;
import com.miterio.motp.pro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordSIActivity extends Activity {
    public void backToRecords() {
        Intent intent = new Intent(this, MOTPActivity.class);
        intent.putExtra("PAGE", "PAGE_RECORD");
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MOTPActivity forward
        // instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        backToRecords();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty for status 0 or any value the switch does not handle, so the state text is
        // blank.
        String state  = "";
        // Block screenshots unless capturing is allowed
        if (!RequestUtils.isScreenshotEnabled(this)) {
            // FLAG_SECURE keeps record details out of screenshots.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_record_si);
        PushRecord pushRecord = getIntent().getParcelableExtra("pushRecord");
        TextView layoutTitleView = findViewById(R.id.layoutTitle);
        TextView mTvMsg = findViewById(R.id.tvMsg);
        TextView mTvTime = findViewById(R.id.tvTime);
        TextView mTvState = findViewById(R.id.tvState);
        TextView mTvOTP = findViewById(R.id.tvOTP);
        ImageView stateView = findViewById(R.id.imgAuthState);
        long time = pushRecord.getPst();
        // A send time of 0 means none was given, so the line is hidden, as in PushSIActivity.
        if (time != 0) {
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mTvTime.setText(getString(R.string.send_time) + sdf.format(date));
        } else {
            mTvTime.setVisibility(View.GONE);
        }
        layoutTitleView.setText(pushRecord.getTitle());
        mTvMsg.setText(Html.fromHtml(pushRecord.getPlainText()));
        // Bit value 2 of the stored push flags decides whether the OTP is shown: flags 6 gives 6 &
        // 2 = 2 and shows it, while flags 4 gives 0 and hides it.
        if ((pushRecord.getFlag() & 2) == 0) {
            mTvOTP.setVisibility(View.GONE);
        } else {
            mTvOTP.setVisibility(View.VISIBLE);
            mTvOTP.setText("OTP : " + pushRecord.getOtp());
        }
        switch (pushRecord.getStatus()) {
            // Status 0 hides both the state title and the icon.
            case 0:
                findViewById(R.id.tvAuthStateTitle).setVisibility(View.GONE);
                stateView.setVisibility(View.GONE);
                stateView.setImageResource(R.drawable.record_timeout);
                break;
            case 1:
                stateView.setImageResource(R.drawable.record_confirm);
                String stateStr = getString(R.string.record_status_comfirm);
                // Manually handled pushes get the manual variant of each status label.
                if (pushRecord.isManual()) {
                    stateStr = getString(R.string.record_status_manually_confirm);
                }
                state = "<font color='#2CCC9A'>" + stateStr + "</font>";
                break;
            case 2:
                stateView.setImageResource(R.drawable.record_cancel);
                String stateStr1 = getString(R.string.record_status_cancel);
                if (pushRecord.isManual()) {
                    stateStr1 = getString(R.string.record_status_manually_cancel);
                }
                state = "<font color='#FB3E53'>" + stateStr1 + "</font>";
                break;
            case 3:
                stateView.setImageResource(R.drawable.record_timeout);
                String stateStr3 = getString(R.string.record_status_timeout);
                if (pushRecord.isManual()) {
                    stateStr3 = getString(R.string.record_status_manually_timeout);
                }
                state = "<font color='#9FA0A0'>" + stateStr3 + "</font>";
                break;
        }
        // The state string carries font color markup, so it goes through Html.fromHtml rather than
        // plain setText.
        mTvState.setText(Html.fromHtml(state));
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToRecords();
            }
        });
    }
}
