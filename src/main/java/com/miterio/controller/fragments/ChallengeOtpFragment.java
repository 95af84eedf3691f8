/*
 * Shows a challenge code and its one-time response, both produced by an earlier screen, and
 * returns to the main screen after about a minute. It reads a "challenge:otp" string from default
 * shared preferences under ChallengePageFragment.CHALLENGE_OTP_KEY. It also loads the stored
 * accounts so it can label the selected account, and reloads a custom logo in the background. A
 * Handler-driven runnable counts 60 seconds down on a circular progress view, and onDestroy
 * removes its callbacks. onAttach must run before onActivityCreated, because it supplies the
 * activity and dialog helper used there.
 */
package com.miterio.controller.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.DialogHelper;
import app.crypto.CipherManager;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.util.view.CircularProgressView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class ChallengeOtpFragment extends Fragment {
    public ImageView customLogo;

    MOTPActivity activity;
    private Vector<Account> tokens;
    private CipherManager pinStore;
    private TextView otpLabel;
    private TextView challengeCodeLabel;
    private TextView serverLabel;
    private Button toOtpButton;
    private Button addOtpButton;
    private RelativeLayout profileLayout;
    private SharedPreferences prefs;

    private MotpGenerator otpGenerator;
    private DialogHelper dialogHelper;

    private RelativeLayout timeLayout;
    private CircularProgressView timerView;
    /**
     * Seconds left before the screen returns to fragment 0; it is set to 60 just before the first
     * tick is posted.
     */
    private int remainingSeconds;
    public Handler timerHandler;
    private String challengeCode;
    private String otpValue;
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Each run subtracts one second. Counting from 60, the immediate first run shows 59 and the
     * run about 59 seconds later shows 0. The next run takes the value to -1 and switches
     * fragments without re-posting, which ends the loop.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            if (remainingSeconds < 0) {
                activity.showFragment(0);
            } else {
                timerView.setProgress(remainingSeconds);
                // Re-posts itself; stopping requires removeCallbacks, done in onDestroy.
                timerHandler.postDelayed(tickTask, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge_otp, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.customLogo = activity.findViewById(R.id.imgCustomLogoOCRA);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A null value means no challenge response has been stored, so there is nothing to show
        // and the user goes straight back to fragment 0.
        String challengeOtp = prefs.getString(ChallengePageFragment.CHALLENGE_OTP_KEY, null);
        if(challengeOtp==null) {
            activity.showFragment(0);
            return;
        }
        // The stored value is the challenge and the response joined by ':'. For example,
        // "123456:654321" gives challengeCode "123456" and otpValue "654321". The value must
        // contain a ':' for index 1 to exist.
        String[] arrayOtp = challengeOtp.split(":");
        challengeCode = arrayOtp[0];
        otpValue = arrayOtp[1];

        toOtpButton = activity.findViewById(R.id.btnToChallengeOTP);
        addOtpButton = activity.findViewById(R.id.btnAddChallengeOTP);
        toOtpButton.setOnClickListener(toChallengeListener);
        addOtpButton.setOnClickListener(addOtpListener);

        profileLayout = activity.findViewById(R.id.layout_profile_challenge_otp);
        profileLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(11);
            }
        });

        // If the generator cannot be built, the method stops here, so the labels, timer and logo
        // task below are never set up.
        try {
            otpGenerator = new MotpGenerator(activity);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        this.pinStore = new CipherManager(activity);
        try {
            // Any load failure is only logged and leaves tokens null; the two checks below decide
            // what happens in that case.
            this.tokens = AccountStorage.loadRecords(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //检查storage中有无token和PIN
        if (this.tokens == null && this.pinStore.isPinEnabled()) {
            Intent intent = new Intent(activity, InputPINActivity.class);
            activity.startActivity(intent);
            activity.finish();
            return;
        }
        if (this.tokens == null) {
            dialogHelper.showAlert(getString(R.string.cannot_read_motp_info), null);
            return;
        }
        //获取选择的token
        int choose = this.pinStore.getChoiceTarget();
        // The stored choice index must be a valid position in the loaded list, or elementAt
        // throws.
        Account selectedToken = this.tokens.elementAt(choose);
        otpGenerator.resetKey(selectedToken.ik);

        otpLabel = activity.findViewById(R.id.tvOTPOcra);
        // The response is taken from the stored preference value as it is; nothing is computed
        // again here.
        otpLabel.setText(otpValue);

        challengeCodeLabel = activity.findViewById(R.id.tvChallengeCode);
        challengeCodeLabel.setText(activity.getString(R.string.challenge_code_is)
                +challengeCode);

        serverLabel = activity.findViewById(R.id.tvChoiceChallengeOTP);
        serverLabel.setText(activity.getString(R.string.server) + selectedToken.ikName);

        timeLayout = (RelativeLayout) (getActivity().findViewById(R.id.layoutTime));
        timerView = new CircularProgressView(getActivity());
        // The maximum and starting progress match the 60-second countdown that tickTask steps
        // through.
        timerView.setMaxProgress(60);
        timerView.setProgress(60);
        timeLayout.addView(timerView);
        remainingSeconds = 60;
        timerHandler = new Handler();
        // post runs the first tick at once, so the progress view shows 59 almost immediately.
        timerHandler.post(tickTask);

        // Loads the custom logo off the UI thread; the result is applied in onPostExecute.
        ChallengeOtpLogoTask logoTask = new ChallengeOtpLogoTask();
        logoTask.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MOTPActivity) activity;
        dialogHelper = new DialogHelper(this.activity);
    }

    View.OnClickListener toChallengeListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.showFragment(0);
        }
    };

    View.OnClickListener addOtpListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.showFragment(5);
        }
    };

    /**
     * Terminate the refreshing timer
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // timerHandler is still null if onActivityCreated returned before the countdown began, so
        // the check avoids a null dereference.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(tickTask);
            timerHandler = null;
        }
    }

    /**
     * Reads a logo image from a private app file named by the device serial and shows it, or shows
     * the default logo if none was decoded.
     */
    class ChallengeOtpLogoTask extends AsyncTask<Void, Void, Integer> {
        public Bitmap logo = null;

        @Override
        protected Integer doInBackground(Void... params) {
            try (FileInputStream fis = activity.openFileInput(otpGenerator.getDeviceSerial())) {
                // available() is used as the whole file length, and one read is expected to fill
                // the buffer; a missing file leaves logo null.
                int fileLength = fis.available();
                byte[] fileData = new byte[fileLength];
                fis.read(fileData);
                logo = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The background is cleared first so that a decoded bitmap is not drawn over the
            // default logo.
            customLogo.setBackgroundResource(0);
            if (logo != null) {
                customLogo.setImageBitmap(logo);
            } else {
                customLogo.setBackgroundResource(R.drawable.motp_logo);
            }
        }
     }
}
