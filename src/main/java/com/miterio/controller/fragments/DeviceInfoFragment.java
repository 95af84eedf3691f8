/*
 * Shows the selected account's serial, device id and current time-based OTP, and refreshes the OTP
 * at each 30-second boundary. onActivityCreated loads the generator and the stored accounts and
 * keys the generator with the chosen account. It then displays the values and starts an
 * OtpRefreshTimer; each time the timer finishes, it redraws the OTP and starts a new timer. When
 * the push id field is visible and the activity's clickCount is at least 10, it also shows a
 * diagnostic dialog. A count of exactly 10 flips the SCREENSHOT preference. onDestroy cancels
 * whichever timer is live.
 */
package com.miterio.controller.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.DialogHelper;
import app.crypto.CipherManager;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class DeviceInfoFragment extends Fragment {

    public MOTPActivity activity;

    public Vector<Account> tokens;
    public CipherManager pinStore;
    /**
     * Holds the timer that is counting down now, so onDestroy can cancel it; it is null between
     * one timer finishing and the next one starting.
     */
    public OtpRefreshTimer refreshTimer;

    public MotpGenerator otpGenerator;
    public DialogHelper dialogHelper;

    private Button backButton;
    private TextView pushIdLabel;

    /**
     * The number of OTP digits, taken from the length of the selected account's key string in
     * onActivityCreated.
     */
    private int digitCount;

    private void startRefreshTimer(Account token)
    {
        // Seconds left until the current 30-second OTP period ends
        int countRemaining = 30 - otpGenerator.getTimeSeconds() % 30;
        // Example: if getTimeSeconds() returns 95, then 95 % 30 is 5, leaving 25 seconds, so the
        // timer runs for 25000 ms and finishes on the next boundary.
        refreshTimer = new OtpRefreshTimer(token,
                countRemaining * 1000, 1000);
        refreshTimer.start();
    }

    /**
     * Writes the generated OTP to tvOTP and whatever the generator returns from getLastOtp to
     * tvOTP2. The generator must already be keyed by resetKey.
     */
    private void showOtp(Account token, Date currentTime) {
        TextView otpLabel = (TextView) getView().findViewById(R.id.tvOTP);
        TextView otpLabel2 = (TextView)getView().findViewById(R.id.tvOTP2);
        String otp;
        // The choice of branch matches ChallengePageFragment: an account with both a non-empty old
        // device id and a non-empty rand value uses those stored values; any other account uses
        // the generator's own key.
        if (token.getOldDeviceId() != null && token.getOldDeviceId().length() != 0 && token.getRand() != null && token.getRand().length() != 0) {
            otp = otpGenerator.generateChallengeTotp(token.getRand(), token.getOldDeviceId(), currentTime, 0, digitCount);
        } else {
            otp = otpGenerator.generateTotp(currentTime, 0, digitCount);
        }
        otpLabel.setText(otp);
        otpLabel2.setText(otpGenerator.getLastOtp());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 顯示device相關信息
     */
    public void showDeviceInfo() {
        LinearLayout layoutPushId = (LinearLayout)getView().findViewById(R.id.layoutPushId);
        layoutPushId.setVisibility(View.VISIBLE);
        // A tap copies the push id label's text to the clipboard; the copy and the toast are
        // skipped below API level HONEYCOMB.
        pushIdLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    ClipData clip = ClipData.newPlainText("text", pushIdLabel.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "已經複製到剪貼簿", Toast.LENGTH_LONG).show();
                }
            }
        });
        String androidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        TelephonyManager mTelephonyMgr = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // realImei stays null without READ_PHONE_STATE, and a SecurityException leaves it as an
        // empty string. Both cases, and a null result, print "No IMEI" below.
        String realImei = null;
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            realImei = "";
            try {
                realImei = mTelephonyMgr.getDeviceId();
            } catch (SecurityException e) {
            }
        }


        try {
            new MotpGenerator(activity);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String msg = "";
        // The message is built line by line, and each identifier gets a fallback line when it is
        // null or empty.
        if (androidID != null && androidID.length() > 0) {
            msg += "AndroidID = " + otpGenerator.extractPin(androidID).toString() + "\n";
        } else {
            msg += "No Android ID\n";
        }
        if (realImei != null && realImei.length() > 0) {
            msg += "IMEI = " + otpGenerator.extractPin(realImei).toString() + "\n";
        } else {
            msg += "No IMEI\n";
        }
        msg += "當前 = " + otpGenerator.getFormattedSerial(false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(msg);
        dialog.show();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        pushIdLabel = (TextView) getView().findViewById(R.id.tvPushId);

        backButton = (Button)getView().findViewById(R.id.btnBack);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(0);
            }
        });

        final TextView serialLabel = (TextView) getView().findViewById(R.id.tvSN);
        final TextView deviceIdLabel = (TextView) getView().findViewById(R.id.tvDeviceID);

        // Preparing for generating OTP
        try {
            otpGenerator = new MotpGenerator(activity);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        pinStore = new CipherManager(activity);
        // The choice index is read before the accounts are loaded. It must still be a valid
        // position in the list when elementAt uses it.
        int choose = pinStore.getChoiceTarget();

        try {
            tokens = AccountStorage.loadRecords(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null list sends the user to PIN entry when a PIN is set; without one, it is reported.
        if (tokens == null && pinStore.isPinEnabled()) {
            Intent intent = new Intent(activity, InputPINActivity.class);
            activity.startActivity(intent);
            activity.finish();
            return;
        }
        if (tokens == null) {
            dialogHelper.showAlert(getString(R.string.cannot_read_motp_info), null);
            return;
        }

        final Account currentToken = tokens.elementAt(choose);
        otpGenerator.resetKey(currentToken.ik);
        // For example, a key string of length 6 gives digitCount 6 for every OTP this screen
        // generates.
        digitCount = currentToken.ik.length();

        String serialToShow;
        String deviceIdToShow;
        // An account that carries an old device id shows its stored serial and formatted old id.
        // Any other account shows the serial and id that the generator derives.
        if (currentToken.getOldDeviceId() != null && currentToken.getOldDeviceId().length() != 0) {
            serialToShow = currentToken.serialNumber;
            deviceIdToShow = currentToken.getFormattedOldDeviceId();
        } else {
            serialToShow = otpGenerator.getDeviceSerial();
            deviceIdToShow = otpGenerator.getFormattedSerial(true);
        }
        serialLabel.setText(serialToShow);
        deviceIdLabel.setText(deviceIdToShow);

        // The OTP is drawn once right away, and the timer then only redraws it at each 30-second
        // boundary.
        showOtp(currentToken, new Date());
        startRefreshTimer(currentToken);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String pushId = prefs.getString("PREF_PUSH_ID", null);

        // 判別是否有顯示notificationId欄位
        if(this.pushIdLabel.getVisibility()==View.GONE)
        {
            return;
        }

        // This point is reached only when the push id label is not GONE, so the push id and the
        // diagnostics depend on the label's visibility.
        pushIdLabel.setText(pushId);
        // Any clickCount of 10 or more shows the diagnostic dialog. Only a count of exactly 10
        // flips the SCREENSHOT flag, so higher counts do not flip it back.
        if (activity.clickCount >= 10) {
            showDeviceInfo();
            if (activity.clickCount == 10) {
                Boolean screenshot = prefs.getBoolean("SCREENSHOT", false);
                SharedPreferences.Editor editor = prefs.edit();
                if (screenshot) {
                    editor.putBoolean("SCREENSHOT", false).apply();
                    Toast.makeText(getActivity(), "Screenshot is disable,Please Restart APP.", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("SCREENSHOT", true).apply();
                    Toast.makeText(getActivity(), "Screenshot is enable,Please Restart APP.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MOTPActivity) activity;
        dialogHelper = new DialogHelper(this.activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    /**
     * Terminate the refreshing timer
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from running after the fragment is destroyed; without it, the
        // refresh chain would keep restarting itself.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * A one-shot countdown to the next OTP boundary. Its onFinish redraws the OTP and starts the
     * next timer, which forms a repeating chain.
     */
    private class OtpRefreshTimer extends CountDownTimer {
        private Account token;

        public OtpRefreshTimer(Account token, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.token = token;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The field is cleared before startRefreshTimer stores the new timer, so refreshTimer
            // always points to the timer that is live now.
            refreshTimer = null;
            showOtp(this.token, new Date());
            startRefreshTimer(this.token);
        }
    }

}
