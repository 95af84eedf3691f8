/*
 * Takes a six-digit challenge, either typed in or reached through the QR scanner, and computes the
 * OCRA response for the selected account. The result is stored as "challenge:otp" in default
 * shared preferences under CHALLENGE_OTP_KEY, which ChallengeOtpFragment reads, and the app then
 * moves to fragment 15. onActivityCreated loads the generator and the stored accounts, keys the
 * generator with the chosen account, and wires up the input watcher, the camera button and the
 * navigation buttons. A background task loads a custom logo named by the device serial. The
 * activity's needsRefresh flag can make the scanner start as soon as the screen is built.
 */
package com.miterio.controller.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.DialogHelper;
import app.core.RequestUtils;
import app.crypto.CipherManager;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PermissionActivity;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class ChallengePageFragment extends Fragment {
    public ImageView customLogo;

    MOTPActivity activity;
    private Vector<Account> tokens;
    private CipherManager pinStore;
    private TextView challengePageLabel;
    private EditText crOtpInput;
    private Button addChallengePageButton;
    private Button challengeOtpButton;
    private RelativeLayout profileLayout;
    private ImageView cameraButton;
    private SharedPreferences prefs;

    /**
     * This preference key is shared with ChallengeOtpFragment, which splits the stored value on
     * ':' to get the challenge and the response.
     */
    public static String CHALLENGE_OTP_KEY = "CHALLENGE_OTP";

    private MotpGenerator otpGenerator;
    private Account selectedToken;
    private DialogHelper dialogHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenge, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The logo is looked up through this fragment's own view, while the other widgets are
        // looked up through the activity.
        this.customLogo = (ImageView) getView().findViewById(R.id.imgCustomLogo);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        cameraButton = activity.findViewById(R.id.btnCamera);

        challengeOtpButton = activity.findViewById(R.id.btnChallengeOTP);
        addChallengePageButton = activity.findViewById(R.id.btnAddChallengePage);
        challengeOtpButton.setOnClickListener(challengeOtpListener);
        addChallengePageButton.setOnClickListener(addChallengePageListener);

        profileLayout = activity.findViewById(R.id.layout_profile_challenge_page);
        profileLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(11);
            }
        });

        // If the generator cannot be built, the method returns early. The input watcher, the
        // camera listener, the logo task and the needsRefresh check below are then never set up.
        try {
            otpGenerator = new MotpGenerator(activity);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        this.pinStore = new CipherManager(activity);
        try {
            // Load failures are only logged and leave tokens null, which the next two checks
            // handle.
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
        // The saved choice index must be within the loaded list. The generator is re-keyed with
        // this account's key, which ocraResponse uses below.
        this.selectedToken = this.tokens.elementAt(choose);
        otpGenerator.resetKey(this.selectedToken.ik);

        challengePageLabel = activity.findViewById(R.id.tvChoiceChallengePage);
        challengePageLabel.setText(activity.getString(R.string.server)
                + selectedToken.ikName);
        crOtpInput = activity.findViewById(R.id.etCROTP);
        // afterTextChanged fires on every edit, so the response is computed each time the text
        // reaches exactly six characters.
        crOtpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = crOtpInput.getText().toString();
                // Only a length of exactly six triggers the response; shorter or longer input does
                // nothing. Editing the field back to six characters computes and stores the
                // response again.
                if (inputText.length() == 6) {
                    //六碼隱藏鍵盤
                    dialogHelper.hideKeyboard(crOtpInput);
                    String otp;
                    // An account that has both a non-empty old device id and a non-empty rand
                    // value uses those stored values through ocraResponseWithKeys. Any other
                    // account uses the generator's current key. Both branches pass the same suite
                    // string.
                    if (selectedToken.getOldDeviceId() != null && selectedToken.getOldDeviceId().length() != 0 && selectedToken.getRand() != null && selectedToken.getRand().length() != 0) {
                        otp = otpGenerator.ocraResponseWithKeys(selectedToken.getRand(), selectedToken.getOldDeviceId(), "OCRA-1:HOTP-SHA1-6:QN06-T1M", inputText);
                        // The saved value is the typed challenge, then ':', then the response. For
                        // example, input "123456" with response "654321" stores "123456:654321".
                        // apply writes it in the background.
                        prefs.edit().putString(CHALLENGE_OTP_KEY, inputText + ":" + otp).apply();
                    } else {
                        otp = otpGenerator.ocraResponse("OCRA-1:HOTP-SHA1-6:QN06-T1M", inputText);
                        prefs.edit().putString(CHALLENGE_OTP_KEY,inputText+":"+otp).apply();
                    }
                    // The fragment switch happens after the write is queued, and it happens in
                    // either branch.
                    activity.showFragment(15);
                }
            }
        });

        // Setting scanMode to 2 before launching the scanner lets the activity know which screen
        // started the scan.
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionActivity.hasPermission(activity, Manifest.permission.CAMERA)) {
                    getString(R.string.scanQRCode);
                    activity.scanMode = 2;
                    RequestUtils.launchQrScanner(activity);
                } else {
                    // Without the camera permission, the user is asked first. OK opens
                    // PermissionActivity for a result, and Cancel closes the dialog without doing
                    // anything else.
                    dialogHelper.showConfirmDialog(getString(R.string.privacy_camera),
                            getString(R.string.okB), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(activity, PermissionActivity.class);
                                    intent.putExtra(PermissionActivity.ENTER_ACTIVITY_KEY, 20);
                                    intent.putExtra(PermissionActivity.PERMISSION_REQUEST_KEY, 1);
                                    // The result arrives in the host activity's onActivityResult
                                    // under request code 21, not in this fragment.
                                    activity.startActivityForResult(intent, 21);
                                }
                            }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            }
        });

        // The logo is loaded in the background so that the file read and the decode stay off the
        // UI thread.
        ChallengePageLogoTask logoTask = new ChallengePageLogoTask();
        logoTask.execute();

        // needsRefresh is cleared only when the camera permission is present. Without the
        // permission the flag stays set, and the scan is tried again the next time this method
        // runs.
        if (activity.needsRefresh) {
            if (PermissionActivity.hasPermission(activity, Manifest.permission.CAMERA)) {
                activity.needsRefresh = false;
                getString(R.string.scanQRCode);
                activity.scanMode = 2;
                RequestUtils.launchQrScanner(activity);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MOTPActivity) activity;
        dialogHelper = new DialogHelper(this.activity);
    }

    View.OnClickListener challengeOtpListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.showFragment(0);
        }
    };
    View.OnClickListener addChallengePageListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.showFragment(5);
        }
    };

    /**
     * onPostExecute runs on the UI thread, so the ImageView is only touched there, not in
     * doInBackground.
     */
    class ChallengePageLogoTask extends AsyncTask<Void, Void, Integer> {
        public Bitmap logo = null;

        @Override
        protected Integer doInBackground(Void... params) {
            try (FileInputStream fis = activity.openFileInput(otpGenerator.getDeviceSerial())) {
                // The logo file is named after the device serial; if it is missing, the default
                // logo is shown.
                // available() is taken as the full file length, and a single read is assumed to
                // fill the buffer.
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
            // The background is cleared before either choice, so a decoded bitmap never sits on
            // top of the default logo drawable.
            customLogo.setBackgroundResource(0);
            if (logo != null) {
                customLogo.setImageBitmap(logo);
            } else {
                customLogo.setBackgroundResource(R.drawable.motp_logo);
            }
        }
    }
}
