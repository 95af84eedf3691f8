/*
 * Completes registration of a token from a registration URL or JSON payload. onCreate takes its
 * input from the REG_DATA extra or the intent's data URI. It sends the user to the PIN screen
 * first when a PIN is enabled but MOTPActivity.currentPin is null. It then activates the generator
 * with the key, rejects serial numbers that are already stored, and shows the account, serial and
 * server for confirmation. Confirming runs RegisterTask, which builds the Account, calls the
 * server along one of three paths and downloads a logo. onPostExecute then saves the account and
 * opens the main screen, or shows an error with a push-retry option.
 */
package com.miterio.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.core.Base64Codec;
import app.core.DialogHelper;
import app.core.ErrorMessages;
import app.core.RequestUtils;
import app.core.ServerApi;
import app.core.ServiceInit;
import app.crypto.CipherManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MachineCodeStore;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.pro.g.RegistrationData;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlRegisterActivity extends Activity {
    /**
     * PIN from the caller, which may be null; it is forwarded to MOTPActivity after a successful
     * registration.
     */
    private String pin = null;
    private CipherManager cipherManager;
    private DialogHelper dialogHelper;
    private Button yesButton, noButton;
    private TextView accountView, snView, serverView;
    /**
     * Reloaded from AccountStorage by findTokenBySn and saveAndFinishRegistration before each use.
     */
    private Vector<Account> tokenList;
    /**
     * Set from REG_DATA first and replaced by the intent's data URI when one is present, so the
     * URI wins.
     */
    private String registerUrl;
    private RegistrationData registerData;
    private DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };
    private MotpGenerator motpGenerator;
    /**
     * Replaced with a new instance on each confirm or retry, because an AsyncTask can execute only
     * once.
     */
    private RegisterTask registerTask;

    /**
     * Runs after a push token request succeeds and starts a fresh RegisterTask once registration
     * data has been parsed.
     */
    private OnSuccessListener fcmSuccessCallback = new OnSuccessListener() {
        @Override
        public void onSuccess(Object obj) {
            if (registerData != null) {
                if (registerTask != null) {
                    registerTask = null;
                }
                registerTask = new RegisterTask();
                registerTask.execute();
            }
        }
    };

    private OnFailureListener fcmFailureCallback = new OnFailureListener() {
        @Override
        public void onFailure(Exception ex) {
            showRegisterError(ex.getLocalizedMessage());
        }
    };

    /**
     * Used by the error dialogs: closes the dialog, then leaves the activity.
     */
    public DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Appends a detail in parentheses to the fcm_failed text. SERVICE_NOT_AVAILABLE becomes (-1),
     * a null message becomes (unknown), and any other message is used as is; for example, TIMEOUT
     * gives the text followed by (TIMEOUT). The alert has no listener, so the screen stays open.
     */
    private void showRegisterError(String msg) {
        String errorMsg = getString(R.string.fcm_failed);

        if (msg != null) {
            if (msg.equals("SERVICE_NOT_AVAILABLE")) {
                errorMsg += "(-1)";
            } else {
                errorMsg += "(" + msg + ")";
            }
        } else {
            errorMsg += "(unknown)";
        }
        dialogHelper.showAlert(errorMsg, null);
    }

    /**
     * Requests a push token through ServiceInit and passes the outcome to the two callbacks above;
     * the retry buttons in onPostExecute call this.
     */
    private void registerFcm() {
        ServiceInit serviceInit = new ServiceInit(this);
        serviceInit.registerPush().addOnSuccessListener(fcmSuccessCallback).addOnFailureListener(fcmFailureCallback);
    }

    /**
     * Reloads stored accounts and returns the first whose serialNumber equals toFind, or null. A
     * missing file counts as an empty list. Any other load error shows an alert that closes the
     * screen and also returns null.
     */
    public Account findTokenBySn(String toFind) {

        try {
            tokenList = AccountStorage.loadRecords(this);
        } catch (FileNotFoundException e) {
            // No accounts stored yet; saveAndFinishRegistration adds to this list.
            tokenList = new Vector<Account>();
        } catch (Exception e) {
            e.printStackTrace();
            dialogHelper.showAlert(getString(R.string.Register_failed), finishListener);
            return null;
        }

        for (Account entry : tokenList) {
            if (entry.serialNumber.equals(toFind)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Appends the account to a freshly loaded list and saves it, so it always takes the last
     * index. For example, with two stored accounts the new one gets index 2, which goes to
     * setChoiceTarget. If loading fails, the list left by findTokenBySn is used. Dismissing the
     * success alert opens MOTPActivity on PAGE_INFO with the PIN.
     */
    public void saveAndFinishRegistration(Account tokenEntry) {

        try {
            tokenList = AccountStorage.loadRecords(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tokenList.addElement(tokenEntry);
        AccountStorage.saveRecords(this, tokenList);
        final int pos = tokenList.size() - 1;

        cipherManager.setChoiceTarget(pos);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent mainIntent = new Intent(UrlRegisterActivity.this, MOTPActivity.class);
                mainIntent.putExtra("PAGE", "PAGE_INFO");
                mainIntent.putExtra("INTENT_KEY_PIN", pin);
                startActivity(mainIntent);
                finish();
            }
        };

        dialogHelper.showAlert(getString(R.string.Register_successfully), okListener);
    }

    public void showUrlParseError() {
        dialogHelper.showAlert(getString(R.string.urlParseError), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window unless the app
        // setting allows them.
        if (!RequestUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_url_register);

        cipherManager = new CipherManager(this);
        dialogHelper = new DialogHelper(this);

        yesButton = findViewById(R.id.btnYes);
        noButton = findViewById(R.id.btnNo);
        accountView = findViewById(R.id.tvAccount);
        snView = findViewById(R.id.tvSN);
        serverView = findViewById(R.id.tvServerName);

        try {
            motpGenerator = new MotpGenerator(this);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }

        Intent intent = getIntent();
        pin = intent.getStringExtra("INTENT_KEY_PIN");
        registerUrl = intent.getStringExtra("REG_DATA");

        if (registerUrl != null) {

            try {
                JSONObject jsonObject = new JSONObject(registerUrl);
                registerData = new RegistrationData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Uri data = getIntent().getData();

        if (data != null) {
            registerUrl = data.toString();
        }

        // With neither REG_DATA nor a data URI there is nothing to register.
        if (registerUrl == null) {
            showUrlParseError();
            return;
        }

        // When a PIN is enabled, the input is forwarded as REG_DATA on PAGE_REG to
        // InputPINActivity, and this instance finishes.
        if (cipherManager.isPinEnabled() && MOTPActivity.currentPin == null) {
            if (cipherManager.isPinEnabled() && MOTPActivity.currentPin == null) {
                Intent intent1 = new Intent(this, InputPINActivity.class);
                intent1.putExtra("PAGE", "PAGE_REG");
                intent1.putExtra("REG_DATA", registerUrl);
                startActivity(intent1);
                finish();
                return;
            }
        }

        registerData = RegistrationData.parse(registerUrl);

        if (registerData == null) {
            showUrlParseError();
            return;
        }

        // The key is accepted only when activate returns a multiple of 10: for example, 20 passes,
        // while 21 shows error_ik and closes the screen.
        if (motpGenerator.activate(registerData.ik) % 10 != 0) {
            String errorMessage = getResources().getText(R.string.error_ik).toString();
            dialogHelper.showAlert(errorMessage, finishListener);
            return;
        }

        // The serial is read after activation. It must not match a stored account, which stops the
        // same token from being registered twice.
        String sn = motpGenerator.getDeviceSerial();
        Account existentToken = findTokenBySn(sn);
        if (existentToken != null) {
            String errorMsg = sn + getString(R.string.sn_is_the_same);
            dialogHelper.showAlert(errorMsg, finishListener);
            return;
        }
        accountView.setText(registerData.account);
        snView.setText(sn);
        serverView.setText(registerData.serverName);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerData != null) {
                    if (registerTask != null) {
                        registerTask = null;
                    }
                    registerTask = new RegisterTask();
                    registerTask.execute();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Registers off the UI thread and reports through resultMessage. With a result of 0, a null or
     * "0" message means success; the fcm_failed text leads to a push retry; any other text is
     * shown as a failure. AsyncTask runs onPostExecute after doInBackground, so the fields written
     * there are ready.
     */
    class RegisterTask extends AsyncTask<String, Void, Integer> {
        private String resultMessage = null;
        private ProgressDialog progressDialog;
        private Account tokenEntry;

        @Override
        protected Integer doInBackground(String... params) {
            // sn goes out as motpSn and is stored on the account; devId is what
            // getFormattedSerial(false) returns and goes out as deviceId.
            String sn = motpGenerator.getDeviceSerial();
            String devId = motpGenerator.getFormattedSerial(false);
            SharedPreferences appPreference = PreferenceManager.getDefaultSharedPreferences(UrlRegisterActivity.this);
            InputStream is = null;

            try {
                // Kept on the task so onPostExecute can save it on success.
                tokenEntry = new Account();
                tokenEntry.ikName = registerData.serverName;
                tokenEntry.ik = registerData.ik;
                tokenEntry.serialNumber = sn;
                tokenEntry.mode = 18;
                tokenEntry.flag = Byte.valueOf(registerData.flag);
                tokenEntry.regUrl = registerData.regUrl;
                tokenEntry.setPushIdHistory(new HashMap<>());
                String pushId = appPreference.getString("PREF_PUSH_ID", null);
                // A pushKey that is neither null nor the text "null" marks a push account. A
                // missing or "0" push ID stops the task with fcm_failed. Otherwise the decoded key
                // and push ID derive encKey, and the ID is recorded in the account's history.
                if (registerData.pushKey != null && !registerData.pushKey.equals("null")) {
                    pushId = appPreference.getString("PREF_PUSH_ID", null);
                    if ("0".equals(pushId) || pushId == null) {
                        resultMessage = getString(R.string.fcm_failed);
                        return -1;
                    }

                    byte[] b = CipherManager.deriveKeyBlock(Base64Codec.decode(registerData.pushKey), pushId);
                    tokenEntry.pushUrl = registerData.pushUrl;
                    tokenEntry.encKey = b;
                    tokenEntry.recordPushId(pushId);
                }

                // Paths are checked in order. A registerId posts a UserRegister form to regUrl and
                // expects JSON. Otherwise, a push key calls ServerApi.registerPush. Otherwise,
                // registerToken is called with an empty password and nonce. A null response
                // becomes httpConnectFail naming the URL or its host.
                if (registerData.registerId != null && !registerData.registerId.equals("null")) {
                    List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                    params1.add(new BasicNameValuePair("action", "UserRegister"));
                    params1.add(new BasicNameValuePair("account", registerData.account));
                    params1.add(new BasicNameValuePair("registerId", registerData.registerId));
                    params1.add(new BasicNameValuePair("deviceId", devId));
                    params1.add(new BasicNameValuePair("mobileType", "1"));
                    params1.add(new BasicNameValuePair("motpSn", sn));
                    // pushId can be null here when the registration has no push key.
                    params1.add(new BasicNameValuePair("pushId", pushId));

                    String responseS = RequestUtils.postForm(params1, registerData.regUrl);

                    if (responseS == null) {
                        resultMessage = getResources().getText(R.string.httpConnectFail).toString() + " : " + registerData.regUrl;
                    } else {
                        JSONObject jsonObject = new JSONObject(responseS);
                        // A nonzero returnCode becomes a message such as "Error code:5 ,text"
                        // built from returnCode and msg.
                        if (jsonObject.getInt("returnCode") == 0) {
                            resultMessage = "0";
                        } else {
                            jsonObject.getInt("returnCode");
                            resultMessage = "Error code:" + jsonObject.getInt("returnCode") + " ," + jsonObject.getString("msg");
                        }
                    }
                } else if (registerData.pushKey != null && !registerData.pushKey.equals("null")) {
                    if (pushId == null) {
                        resultMessage = getString(R.string.fcm_failed);
                        return -1;
                    }

                    String responseS = ServerApi.registerPush(registerData.account, registerData.regUrl, sn, pushId, devId, registerData.psAccountId);

                    resultMessage = responseS;
                    if (responseS != null) {
                        // On "0", the current app version code is stored through MachineCodeStore.
                        if (responseS.equals("0")) {
                            int versionCode = MachineCodeStore.getAppVersionCode(UrlRegisterActivity.this);
                            MachineCodeStore.setStoredVersion(UrlRegisterActivity.this, versionCode);
                        }
                    } else {
                        responseS = registerData.getRegUrlHost();
                        resultMessage = getResources().getText(R.string.httpConnectFail).toString() + " : " + responseS;
                    }

                } else {
                    String password = "";
                    String encNonce = "";
                    String responseS = ServerApi.registerToken(registerData.regUrl, registerData.account, password, sn, devId, encNonce);

                    resultMessage = responseS;
                    if (responseS != null) {
                        responseS.equals("0");
                    } else {
                        responseS = registerData.getRegUrlHost();
                        resultMessage = getResources().getText(R.string.httpConnectFail).toString() + " : " + responseS;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                resultMessage = getResources().getText(R.string.Register_failed) + " : " + e.getMessage();
                // Exceptions leave a translated message that onPostExecute shows as a failure; the
                // logo download below still runs.
                resultMessage = ErrorMessages.translate(e.getMessage(), UrlRegisterActivity.this);
            }

            // Download the image and store it in a file named after the token's serial number.
            try {
                String target = registerData.logoUrl;
                // The logo URL is saved under the serial key before downloading, so it is kept
                // even if the download fails.
                appPreference.edit().putString(motpGenerator.getDeviceSerial(), target).apply();
                URL url = new URL(target);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                is = connection.getInputStream();
                int contentLength = connection.getContentLength();
                byte[] data = new byte[512];
                int total = 0;
                int count = 0;
                // A Content-Length of -1 (unknown length) skips saving the image.
                if (contentLength != -1) {
                    ByteArrayOutputStream pic = new ByteArrayOutputStream();
                    // Reads at most 512 bytes at a time, never past contentLength, and stops early
                    // if the stream ends. For example, a 1300-byte image takes reads of 512, 512
                    // and 276.
                    while (total < contentLength && (count = is.read(data, 0, Math.min(data.length, contentLength - total))) > 0) {
                        pic.write(data, 0, count);
                        total = total + count;
                    }

                    // Writes whatever bytes arrived to a private file named by the serial,
                    // replacing any earlier one.
                    try (FileOutputStream fos = openFileOutput(motpGenerator.getDeviceSerial(), MODE_PRIVATE)) {
                        fos.write(pic.toByteArray());
                        fos.flush();
                    }
                }
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Download errors are only logged; the stream is closed here whatever happened.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Failures travel in resultMessage; -1 is returned only when the push ID is missing.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Dismisses the progress dialog from onPreExecute before any result dialog appears.
            if (progressDialog != null) {
                dialogHelper.dismissProgressDialog(progressDialog);
                progressDialog = null;
            }
            String msg = "";

            // For fcm_failed, Try again requests a push token, and a success starts a new task.
            // Other failures are translated and shown under a Register_failed title, and closing
            // that dialog ends the activity.
            if (resultMessage != null && !resultMessage.equals("0")) {
                msg = getResources().getText(R.string.Register_failed).toString() + ":";
                if (resultMessage.equals(getString(R.string.fcm_failed))) {
                    dialogHelper.showConfirmDialog(resultMessage, getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            registerFcm();
                            dialogInterface.dismiss();
                        }
                    }, getString(R.string.cancel), dismissListener);
                } else {
                    resultMessage = ErrorMessages.translate(resultMessage, UrlRegisterActivity.this);
                    dialogHelper.showTitledAlert(msg, resultMessage, dismissListener);
                }
            } else {
                // A result of 1 offers the push retry; otherwise the account built in
                // doInBackground is saved.
                if (result == 1) {
                    dialogHelper.showConfirmDialog(resultMessage, getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            registerFcm();
                            dialogInterface.dismiss();
                        }
                    }, getString(R.string.cancel), dismissListener);
                } else {
                    saveAndFinishRegistration(tokenEntry);
                    return;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, showing the registering progress
            // dialog.
            String progressMsg = getString(R.string.registering);
            progressDialog = dialogHelper.showProgressDialog(progressMsg, null);
        }
    }
}
