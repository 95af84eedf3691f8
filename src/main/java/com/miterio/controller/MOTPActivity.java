/*
 * Main screen of a one-time-password token app. It swaps tab pages in a single frame, loads the
 * stored accounts and keeps one of them selected. It registers a new account from a scanned code
 * or an incoming link, and it answers OCRA challenges. Each resume runs initFromPage, which
 * rebuilds the generator, reloads the accounts, handles any link in the intent and shows a page.
 * Scanner results arrive in onActivityResult and go to parseReg or parseUrl for registration, or
 * to submitChallenge for a challenge. Registration does its network work on a worker thread that
 * the main thread joins, passing the outcome back through mRegResult and mMotpAccount.
 */
package com.miterio.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miterio.controller.fragments.ChallengeOtpFragment;
import com.miterio.controller.fragments.DeviceInfoFragment;
import com.miterio.controller.fragments.OtpFragment;
import com.miterio.controller.fragments.RecordFragment;
import com.miterio.controller.fragments.RegisterFragment;
import com.miterio.controller.fragments.ServerListFragment;
import com.miterio.controller.fragments.SettingsFragment;
import com.miterio.controller.fragments.ChallengePageFragment;
import com.miterio.gcm.PushRecord;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MachineCodeStore;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.RawRegistrationRecord;
import com.miterio.motp.pro.ResponseParser;
import com.miterio.motp.pro.g.Account;
import com.miterio.motp.pro.g.RegistrationData;

import app.core.DialogHelper;
import app.core.RequestUtils;
import app.core.ServerApi;
import app.crypto.CipherManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MOTPActivity extends AppCompatActivity {
	
    /**
     * Static, so it is shared across instances. onResume copies the INTENT_KEY_PIN extra into it
     * when that extra is present, and onDestroy clears it to null.
     */
    public static String currentPin;
    /**
     * True from onResume until onPause. Being static, it can be read without a reference to the
     * activity.
     */
    public static boolean isVisible = false;
    private SharedPreferences prefs;
    private FragmentTransaction fragmentTransaction;
    private LinearLayout btnOtpLayout, btnRecordLayout, btnInfoLayout, btnSettingLayout;
    private ImageView btnOtpIcon, btnRecordIcon, btnInfoIcon, btnSettingIcon;
    private TextView tvBtnOtp, tvBtnRecord, tvBtnInfo, tvBtnSetting;
    /**
     * Replaced by initFromPage and submitChallenge. parseReg and parseUrl call activate and
     * getDeviceSerial on it, so they depend on initFromPage having built it first.
     */
    public MotpGenerator motpEngine;
    /**
     * The worker thread in parseReg and parseUrl fills this in, and the main thread reads it after
     * join. join makes those writes visible to the main thread.
     */
    private Account mMotpAccount;
    /**
     * Account list, replaced wholesale by loadRecords in several places. selectedIndex and the
     * index persisted through selectionStore both point into it.
     */
    public Vector<Account> accounts;
    private DialogHelper mDialogHelper;
    /**
     * The suite name taken from the last scanned challenge. submitChallenge picks its input checks
     * by comparing against it and passes it on to ocraResponse.
     */
    private String mOcraSuite;
    /**
     * Index of the current account in accounts. It stays -1 until initFromPage or saveAccount sets
     * it from or into selectionStore.
     */
    public int selectedIndex = -1;
    /**
     * Keeps the selected account index across launches through getChoiceTarget and
     * setChoiceTarget. It is created in onCreate, so methods that use it must run after that.
     */
    public CipherManager selectionStore = null;
    /**
     * Set after registration results and scanner returns so that the next onResume clears it and
     * returns early. Without it, initFromPage would run again and replace the page that was just
     * shown.
     */
    private boolean mIgnoreOnResume = false;
    /**
     * Count of consecutive unreadable scans. It is reset to 0 whenever a scan parses, and it picks
     * the stronger message from the third failure on.
     */
    private int mParseError = 0;
    /**
     * Outcome written by the registration worker: "0" means success, and any other text is a
     * message to show. The main thread reads it only after join and sets it back to null once
     * handled.
     */
    private String mRegResult = "";
    /**
     * Chooses how onActivityResult reads scanned text: 2 for an OCRA challenge, 1 for registration
     * data.
     */
    public int scanMode;
    /**
     * Becomes true once a link from the intent has registered (parseUrl returned 0), so later
     * resumes do not register the same link again.
     */
    private boolean mPush = false;
    /**
     * The flags in this line and the next are reset at the start of every showFragment call and
     * set only for pages 0 and 13. onBackPressed and onResume read them.
     */
    public boolean onOtpPage = false;
    public boolean onRecordPage = false;
    public boolean needsRefresh = false;
    /**
     * Page id last shown by showFragment. It starts at -1 so that the first request for any page
     * is never treated as a repeat.
     */
    private int currentPageId = -1;
    /**
     * Counts repeat taps on the info tab. Page 2 is the only page that is rebuilt, instead of
     * ignored, when it is requested again.
     */
    public int clickCount=0;
    /**
     * Tab listeners map the bottom bar to page ids: OTP 0, records 13, info 2, settings 3.
     */
    public View.OnClickListener otpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(0);
        }
    };

    public View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(13);
        }
    };

    public View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(2);
        }
    };

    public View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFragment(3);
        }
    };

    /**
     * Registers an account described by a scanned JSON payload. It returns -1 for null input, -2
     * when the ik fails the check-digit test, -3 when the device serial is already registered or
     * registration fails, and 0 on success. The network request runs on a worker thread, but this
     * method joins it, so it returns only after the request finishes. On success the logo is
     * downloaded, the account is saved and selected, and the OTP page is shown.
     */
    private int parseReg(JSONObject contents) throws JSONException {
        if (contents == null) {
            System.out.println("contents is null");
            return -1;
        }

        // The payload parsed as JSON, so the consecutive-failure count used by showParseError
        // starts over.
        mParseError = 0;

        RegistrationData registrationPayload = new RegistrationData(contents);
        final String ik = registrationPayload.ik;
        String logoUrl = registrationPayload.logoUrl;

        // Check IK validation.
        long sum = motpEngine.activate(ik);
        // Only results divisible by 10 pass. For example, 120 continues while 123 leaves remainder
        // 3 and returns -2 before any dialog or request.
        long remainder = sum % 10;
        if (remainder != 0) {
            return -2;
        }

        // Every return from here on dismisses this dialog. The -1 and -2 exits above return before
        // it is shown.
        final ProgressDialog progress = mDialogHelper.showProgressDialog(getString(R.string.registering),
                getString(R.string.registering));

        final RegistrationData cachedPayload = registrationPayload;
        // Runs the registration request off the main thread, because Android rejects network I/O
        // there. The caller still waits on join below, so the screen is held until the request
        // ends.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // This local shadows the activity's prefs field and reads the same default
                    // preferences.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MOTPActivity.this);
                    String serialNumber = motpEngine.getDeviceSerial();
                    String deviceId = motpEngine.getFormattedSerial(false);

                    // The account is built before the request, but it is only saved by the caller
                    // when mRegResult ends up as "0".
                    mMotpAccount = new Account();
                    mMotpAccount.ikName = cachedPayload.serverName; //llc = account name
                    mMotpAccount.ik = cachedPayload.ik;

                    mMotpAccount.serialNumber = serialNumber;
                    // Mode 18 becomes the version argument that the caller later passes to
                    // saveAccount.
                    mMotpAccount.mode = 18;
                    mMotpAccount.flag = Byte.valueOf(cachedPayload.flag);

                    // The logo URL is stored under the serial number, and onCreate reads that key
                    // to download the logo again on later launches. It is written before the
                    // request, so it is kept even when registration fails.
                    prefs.edit().putString(serialNumber, cachedPayload.logoUrl).apply();

                    // No register id (null or the literal text "null") means token or push
                    // registration. A present id means a form POST that returns JSON.
                    if(cachedPayload.registerId==null || cachedPayload.registerId.equals("null")){//Reg by Token
                    	String serverURL = cachedPayload.pushUrl;
                        // A push URL that is null or the text "null" selects plain token
                        // registration, and any other value selects push registration.
                        if(serverURL==null || cachedPayload.pushUrl.equals("null")){
                            mRegResult = ServerApi.registerToken(cachedPayload.regUrl, cachedPayload.account,
                                "", serialNumber, deviceId, "");

                            // A null result means no usable HTTP reply. The message gets the
                            // resolved address of the registration host. If the name does not
                            // resolve, getByName throws, and the catch below sets a
                            // Register_failed message instead.
                            if (mRegResult == null) {
                                InetAddress serverIp = InetAddress.getByName(cachedPayload.getRegUrlHost());
                                String ip = null;
                                if(serverIp!=null) ip = serverIp.getHostAddress();

                                mRegResult = getResources().getText(R.string.httpConnectFail).toString() + " : " + ip;
                            } else {
                                // "0" is the success value that every branch and the caller test
                                // for.
                                if (mRegResult.equals("0")) {
                                    System.out.println("REGUserToken success");
                                }
                            }
                        }
                        else{//Push
                            mRegResult = ServerApi.registerPush(cachedPayload.account, cachedPayload.regUrl, 
                				serialNumber, "", deviceId, cachedPayload.psAccountId);
                            if (mRegResult == null) {
                                InetAddress serverIp = InetAddress.getByName(cachedPayload.getRegUrlHost());
                                String ip = null;
                                if(serverIp!=null) ip = serverIp.getHostAddress();

                                mRegResult = getResources().getText(R.string.httpConnectFail).toString() + " : " + ip;
                            }
                            else{
	                            if (mRegResult.equals("0")) {
	                                System.out.println("registerPush success");
	                                // After a successful push registration, the current app
	                                // version code is stored through MachineCodeStore.
	                                int versionCode = MachineCodeStore.getAppVersionCode(MOTPActivity.this);
		                        	MachineCodeStore.setStoredVersion(MOTPActivity.this,versionCode);
	                            }
	                        }
                        }

                    }
                    else{//PingKey
                        // Form fields for the register-id flow. mobileType is always sent as "1".
                        List<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("action", "UserRegister"));
                        params.add(new BasicNameValuePair("account", cachedPayload.account));
                        params.add(new BasicNameValuePair("registerId", cachedPayload.registerId));
                        params.add(new BasicNameValuePair("deviceId", deviceId));
                        params.add(new BasicNameValuePair("mobileType", "1"));
                        params.add(new BasicNameValuePair("motpSn", serialNumber));

                        String json = RequestUtils.postForm(params, cachedPayload.regUrl);
                        if (json != null) {
                            JSONObject jsonObject = new JSONObject(json);
                            // returnCode 0 maps to "0". Anything else becomes text such as "Error
                            // code:66211 ,<msg>", which the code-matching chain below then
                            // rewrites to the localized 66211 message.
                            int rc = jsonObject.getInt("returnCode");

                            if (rc == 0) {
                                mRegResult = "0";
                            } else {
                                mRegResult = "Error code:" + jsonObject.getInt("returnCode") + " ," + jsonObject.getString("msg");
                            }
                        } else {
                            mRegResult = getResources().getText(R.string.httpConnectFail).toString() + " : " + cachedPayload.regUrl;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including JSON or host lookup errors, ends as Register_failed
                    // text. That text is never "0", so the caller treats it as a failure.
                    mRegResult = getResources().getText(R.string.Register_failed) + " : " + e.getMessage();
                }
            }
        };

        // The duplicate-serial check runs before the worker starts, so an already registered
        // serial never reaches the server. The download thread is created here but started only
        // after success.
        String serialNumber = motpEngine.getDeviceSerial();
        Thread downloadThread = createDownloadThread(logoUrl, motpEngine.getDeviceSerial());
        Account motpAccount = findAccountBySn(serialNumber);
        if (motpAccount != null) {
            String msg = serialNumber + getString(R.string.sn_is_the_same);
            mDialogHelper.showAlert(msg, null);

            if (progress != null) {
                mDialogHelper.dismissProgressDialog(progress);
            }
            return -3;
        } else {
            t.start();
            int result = 0;

            try {
                t.join();

                if (mRegResult != null && mRegResult.equals("0")) {
                    // The resume that follows the alert below must not rerun initFromPage over the
                    // OTP page.
                    mIgnoreOnResume = true;

                    // Save account
                    byte version = mMotpAccount.mode;
                    // The logo download finishes before the account is saved. Download errors are
                    // only printed, so the save goes ahead either way.
                    downloadThread.start();
                    downloadThread.join();

                    // saveAccount appends a copy, stores the list and makes the new account the
                    // selected one.
                    saveAccount(mMotpAccount, version);

                    String title = getResources().getText(R.string.Register_successfully).toString();
                    mDialogHelper.showAlert(title, null);

                    // Cleared so that a stale "0" cannot be mistaken for a later success.
                    mRegResult = null;
                    try {
                        // A failure while switching pages is only printed, so the method still
                        // returns 0 after a successful save.
                        showFragment(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    if (mRegResult != null) {
                        String title = getResources().getText(R.string.Register_failed).toString();
                        
                        //===========FS error===========
                        if(mRegResult.indexOf("5505") >0){                        	
                        	mRegResult = "5505" + ":" + getString(R.string.error_FS_RTN_SOCKET_CLOSED);
                        }
                        
                        //===========gw error===========
                        else if(mRegResult.indexOf("66211") >0){                        	
                        	mRegResult = "66211" + ":" + getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS);
                        }
                        else if(mRegResult.indexOf("66003") >0){                        	
                        	mRegResult = "66003" + ":" + getString(R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE);
                        }
                        else if(mRegResult.indexOf("66002") >0){                        	
                        	mRegResult = "66002" + ":" + getString(R.string.error_SERVER_RTN_ARGUMENT_MISSING);
                        }
                        else if(mRegResult.indexOf("66001") >0){                        	
                        	mRegResult = "66001" + ":" + getString(R.string.error_SERVER_RTN_GENERAL_ERROR);
                        }
                        else if(mRegResult.indexOf("66203") >0){                        	
                        	mRegResult = "66203" + ":" + getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST);
                        }

                        mDialogHelper.showTitledAlert(title, mRegResult, null);

                        mIgnoreOnResume = true;
                        mRegResult = null;
                    }
                    //  reg failed.
                    result = -3;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = -3;
            }

            if (progress != null) {
                mDialogHelper.dismissProgressDialog(progress);
            }
            return result;
        }
    }

    /**
     * Takes the authority part of the intent's URI, Base64-decodes it and returns it as UTF-8
     * text. It returns null when there is no intent, no URI or no authority, or when decoding
     * fails.
     */
    private String decodeIntentData(Intent intent) {
        String data = null;
        if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null && uri.getAuthority() != null) {
                try {
                    byte[] decodeData = Base64.decode(uri.getAuthority(), Base64.DEFAULT);
                    data = new String(decodeData, "UTF-8");

                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                    // Bad Base64 throws IllegalArgumentException. Clearing the URI means later
                    // calls on the same intent return null instead of failing again.
                    intent.setData(null);
                }
            }
        }
        return data;
    }

    /**
     * Returns an unstarted thread that GETs url and writes the body to the app-private file called
     * name. Callers start and join it themselves. Errors are printed and not rethrown, so the
     * caller cannot tell whether the file was written.
     */
    private Thread createDownloadThread(final String url, final String name) {
        return new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                HttpURLConnection connection = null;
                try {
                    URL sUrl = new URL(url);
                    connection = (HttpURLConnection) sUrl.openConnection();
                    connection.setRequestMethod("GET");
                    // Asking for identity encoding makes the server send the bytes as they are, so
                    // they are stored without any decompression step.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    is = connection.getInputStream();
                    byte[] buffer = new byte[256];
                    int len;

                    // The private file is opened only after the connection has returned its input
                    // stream, so a failed request leaves an existing file untouched. MODE_PRIVATE
                    // replaces the old contents, and try-with-resources closes the file.
                    try (FileOutputStream fos = openFileOutput(name, Context.MODE_PRIVATE)) {
                        while ((len = is.read(buffer)) != -1) {
                            // read size bytes from buffer.
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream and connection are released on both the success and the error
                    // path.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) connection.disconnect();
                }
            }
        };
    }

    /**
     * Returns one more than the largest N among names of the form "Server_N", or 0 when there are
     * none or accounts is null. Example: "Server_3" and "Server_7" give 4, then 8, and the result
     * is the same in either order. "Server_x" or "Server_1_2" is skipped.
     */
    private int nextServerIndex() {
        int maxNum = 0;

        if(accounts == null) return 0;

        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.elementAt(i).ikName == null) continue;
            String[] tokens = accounts.elementAt(i).ikName.split("_");
            if (tokens != null && tokens.length == 2 && tokens[0].equals("Server")) {
                try {
                    System.out.println("tokens[1]=" + tokens[1]);
                    int num = Integer.parseInt(tokens[1]);
                    if (maxNum <= num) {
                        maxNum = num + 1;
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
        System.out.println("nextNum=" + maxNum);

        return maxNum;
    }

    /**
     * Rebuilds the engine and the account list, handles a registration link in the intent, then
     * picks the page. An explicit PAGE_RECORD or PAGE_REG wins; otherwise it shows the OTP page
     * for the selected account, or the register page when there are no accounts or the selection
     * cannot be loaded.
     */
    private void initFromPage(String page) {
    	InputStream is = null;
        try {
            // Without a generator nothing else on this screen can work, so a failure closes the
            // activity.
            motpEngine = new MotpGenerator(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
            return;
        }
        // Load account standard.
        String data;
        if(accounts == null) accounts = new Vector<>();

        // loadRecords returns null only when reading fails, which is an error that closes the
        // screen. An empty list means there are no accounts yet.
        accounts = loadRecords();
        if(accounts == null) {
            // error happen.
            data = getString(R.string.cannot_read_motp_info);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            mDialogHelper.showAlert(data, clickListener);
            return;
        }

        // A link whose URI authority carries registration text is processed here, after the
        // account list is loaded so duplicates can be detected.
        data = decodeIntentData(getIntent());
        if (!mPush && data != null) {
            int ret = parseUrl(data);
            if (ret == 0) {
                mPush = true;
            }
        }

        if (page != null) {
            if (page.equals("PAGE_RECORD")) {
                showFragment(13);
                return;
            } else if (page.equals("PAGE_REG")) {
                showFragment(5);
                return;
            }
        }

        // Init OTP from a valid account.
        if (accounts.size() > 0) {
            try {
                // Reads the persisted selection. An index outside the list makes elementAt throw
                // ArrayIndexOutOfBoundsException, which sends the user to the register page.
                selectedIndex = selectionStore.getChoiceTarget();
                is = openFileInput(MotpGenerator.NEW_FILE_NAME);
                String fKey = accounts.elementAt(selectedIndex).ik;
                motpEngine.resetKey(fKey);
                motpEngine.reload();
                showFragment(0);
            } catch(ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                selectedIndex = selectionStore.getChoiceTarget();
                showFragment(5);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showFragment(5);
            } catch (Exception e) {
                e.printStackTrace();
                showFragment(5);
            } finally {
                if (is != null) {
                    try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
        } else {
            // not found account.
            System.out.println("size 0");
            showFragment(5);
        }
    }

    /**
     * Validates a scanned challenge for the current suite, computes the OCRA response with the
     * selected account's ik, stores the challenge and answer in preferences, then shows page 15. A
     * rejected challenge shows an alert and leaves the page unchanged.
     */
    private void submitChallenge(String challenge) {
        System.out.println("challenge=" + challenge);

        // For the numeric suite the challenge must parse as an int and be exactly 6 characters.
        // For example, "123456" passes, "12a456" gets dataParseError, and "12345" gets
        // validChallengeLength.
        if ("OCRA-1:HOTP-SHA1-6:QN06-T1M".equals(mOcraSuite)) {
            try {
                Integer.parseInt(challenge);
            } catch (Exception e) {
                String data = getResources().getText(R.string.dataParseError).toString();
                mDialogHelper.showAlert(data, null);
                return;
            }

            if (challenge.length() != 6) {
                String data = getResources().getText(R.string.validChallengeLength).toString();
                mDialogHelper.showAlert(data, null);
                return;

            }
        }
        // For the alphanumeric suite any text from 1 to 64 characters is accepted. Other suite
        // names skip both checks.
        if ("OCRA-1:HOTP-SHA1-6:QA64-T1M".equals(mOcraSuite)) {
            if (challenge.length() < 1 || challenge.length() > 64) {
                String data = getResources().getText(R.string.validPlainTextLength).toString();
                mDialogHelper.showAlert(data, null);
                return;
            }
        }

        try {
            // If construction throws, the assignment does not happen and the previous engine stays
            // in use.
            motpEngine = new MotpGenerator(this);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // A fresh local store shadows the selectionStore field; both read the same persisted
        // index.
        CipherManager selectionStore = new CipherManager(this);
        accounts = loadRecords();
        int selIdx = selectionStore.getChoiceTarget();
        Account oAccount = accounts.elementAt(selIdx);

        motpEngine.resetKey(oAccount.ik);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String otp = motpEngine.ocraResponse(mOcraSuite, challenge);

        SharedPreferences.Editor editor = prefs.edit();
        // Stored as "challenge:otp", for example "123456:" followed by the answer. commit writes
        // synchronously, so the value is saved before page 15 is created.
        editor.putString(ChallengePageFragment.CHALLENGE_OTP_KEY, challenge + ":" + otp);
        editor.commit();

        showFragment(15);
    }

    /**
     * Registers from a plain-text registration record. It returns -1 for null input or when parse
     * fails, and 0 after a successful save. Otherwise it returns parse's own result, including
     * after an invalid ik or a duplicate serial, which it reports with its own alerts. It never
     * returns -2, so the caller's error_ik branch does not fire for this path.
     */
    private int parseUrl(String sContents) {
        System.out.println("processUrlRegister, contents=" + sContents);
        int result;
        if (sContents == null) {
            System.out.println("contents is null");
            return -1;
        }

        final RawRegistrationRecord registrationUrl = new RawRegistrationRecord(sContents);
        result = registrationUrl.parse();
        if (result == -1) {
            return result;
        }

        mParseError = 0;

        final String serverUrl = registrationUrl.getRegUrl();
        final String ik = registrationUrl.getIk();
        final String customer = registrationUrl.getAccount();

        // The same check-digit rule as in parseReg: activate's result must be divisible by 10.
        boolean validIk = motpEngine.activate(ik) % 10 == 0;

        if (validIk) {
            Thread registerThread = new Thread() {

                @Override
                public void run() {
                    try {
                        String serialNumber = motpEngine.getDeviceSerial();
                        String deviceId = motpEngine.getFormattedSerial(false);

                        // A nonzero status sends nothing, and mRegResult keeps whatever value it
                        // already had.
                        if (registrationUrl.getStatus() != 0) {
                            System.out.println("UNKNOWN_DATA");
                        } else {
                            String pin = "";
                            String encNonce = "";

                            // This account gets no ikName, so saveAccount names it "Server_N"
                            // using nextServerIndex.
                            mMotpAccount = new Account();

                            mRegResult = ServerApi.registerToken(serverUrl, customer, pin, serialNumber, deviceId, encNonce);

                            if (mRegResult == null) {
                                System.out.println("httpConnectFail failed, serverURL=" + serverUrl);
                                // A malformed server URL throws here, and the catch turns it into
                                // Register_failed text.
                                URL rUrl = new URL(serverUrl);
                                InetAddress serverIp = InetAddress.getByName(rUrl.getHost());
                                String ip = null;
                                if (serverIp != null) {
                                    ip = serverIp.getHostAddress();
                                }

                                mRegResult = getResources().getText(R.string.httpConnectFail).toString() + " : " + ip;
                            } else {
                                if (mRegResult.equals("0")) {
                                    System.out.println("REGUserToken success");

                                    mMotpAccount.ik = ik;
                                    mMotpAccount.serialNumber = serialNumber;
                                    mMotpAccount.mode = 18;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mRegResult = getResources().getText(R.string.Register_failed) + " : " + ex.getMessage();
                    }
                }
            };

            // The duplicate check runs before the thread starts, as in parseReg, so a known serial
            // is never sent.
            String serialNumber = motpEngine.getDeviceSerial();
            Account motpAccount = findAccountBySn(serialNumber);
            if (motpAccount != null) {
                String msg = serialNumber + getString(R.string.sn_is_the_same);
                mDialogHelper.showAlert(msg, null);
                return result;
            }

            registerThread.start();
            try {
                registerThread.join();

                if (mRegResult != null && mRegResult.equals("0")) {
                    mIgnoreOnResume = true;

                    // Save account
                    saveAccount(mMotpAccount, mMotpAccount.mode);

                    String title = getResources().getText(R.string.Register_successfully).toString();
                    mDialogHelper.showAlert(title, null);
                    mRegResult = null;
                    showFragment(0);
                    return 0;

                } else if (mRegResult != null && !mRegResult.isEmpty()) {
                    String title = getResources().getText(R.string.Register_failed).toString();
                    
                    //===========FS error===========
                    if(mRegResult.indexOf("5505") >0){                        	
                    	mRegResult = "5505" + ":" + getString(R.string.error_FS_RTN_SOCKET_CLOSED);
                    }
                    
                    //===========gw error===========
                    else if(mRegResult.indexOf("66211") >0){                        	
                    	mRegResult = "66211" + ":" + getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS);
                    }
                    else if(mRegResult.indexOf("66003") >0){                        	
                    	mRegResult = "66003" + ":" + getString(R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE);
                    }
                    else if(mRegResult.indexOf("66002") >0){                        	
                    	mRegResult = "66002" + ":" + getString(R.string.error_SERVER_RTN_ARGUMENT_MISSING);
                    }
                    else if(mRegResult.indexOf("66001") >0){                        	
                    	mRegResult = "66001" + ":" + getString(R.string.error_SERVER_RTN_GENERAL_ERROR);
                    }
                    else if(mRegResult.indexOf("66203") >0){                        	
                    	mRegResult = "66203" + ":" + getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST);
                    }

                    mDialogHelper.showTitledAlert(title, mRegResult, null);
                    mIgnoreOnResume = true;
                    mRegResult = null;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            return result;
        } else {
            String data = getResources().getText(R.string.error_ik).toString();
            mDialogHelper.showAlert(data, null);
            return result;
        }
    }

    /**
     * contents must not be null, since contains is called on it. The check for app-store addresses
     * only changes the message during the first two failures.
     */
    private void showParseError(String contents) {
        String msg;
        if(mParseError < 2) { // the third failure in a row shows dataParseError3times
            ++mParseError;
            msg = getString(R.string.dataParseError);
            if (contents.contains("itunes.apple.com") || contents.contains("play.google.com")) {
                msg = getString(R.string.not_correct_qr_code);
            }

        } else {
            msg = getString(R.string.dataParseError3times);
        }


        mDialogHelper.showAlert(msg, null);
    }

    /**
     * Appends a copy of the account with mode set to version, stores the whole list, then selects
     * the new last entry and persists that index. A null ikName is first filled in on the caller's
     * own object as "Server_N". It always returns 0.
     */
    public int saveAccount(Account motpAccount, byte version) {
        if (motpAccount.ikName == null) {
            int nextIdx = nextServerIndex();
            motpAccount.ikName = "Server_" + nextIdx;
        }
        Account account = motpAccount.clone();
        account.mode = version;
        accounts.addElement(account);

        // The full list is written each time, not only the new entry.
        AccountStorage.saveRecords(this, accounts);

        // With two accounts already stored, the new one lands at index 2 and becomes the selection
        // used by initFromPage and submitChallenge.
        selectedIndex = accounts.size() - 1;
        selectionStore.setChoiceTarget(selectedIndex);

        return 0;
    }

    /**
     * Collapses any read failure into null, which initFromPage treats as fatal and other callers
     * must check for.
     */
    private Vector<Account> loadRecords() {
        try {
            return AccountStorage.loadRecords(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mode 1 opens RecordSIActivity and every other mode opens RecordODActivity. The record
     * travels as the "pushRecord" extra.
     */
    public void openRecordActivity(PushRecord record) {
        Intent intent;
        if (record.getMode() == 1) {
            intent = new Intent(this, RecordSIActivity.class);
        } else {
            intent = new Intent(this, RecordODActivity.class);
        }
        intent.putExtra("pushRecord", record);
        startActivity(intent);
    }

    /**
     * Linear search that returns the first account whose serial equals the given one, or null when
     * none matches.
     */
    public Account findAccountBySn(String serialNumber) {
        for (Account account : accounts) {
            if (account.serialNumber.equals(serialNumber)) {
                return account;
            }
        }
        return null;
    }

    /**
     * 390 is the threshold onResume compares with. commit writes synchronously, so the flag is
     * stored before onResume continues.
     */
    public void saveUpdateFlag() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_UPDATE", 390);
        editor.commit();
    }

    /**
     * Replaces the frame's fragment with a new instance for pageId, highlights the matching tab
     * and sets the page flags. A request for the page already shown is ignored, except page 2,
     * which counts the tap and is rebuilt. An unknown id logs and changes nothing except clearing
     * the two page flags.
     */
    public void showFragment(int pageId) {
        if(currentPageId == pageId) {
            if(currentPageId == 2)
            {
                ++clickCount;
            }
            else
            {
                return;
            }
        }
        // The transaction is begun before the switch, and the default branch returns without
        // committing it.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        RelativeLayout bottomLayout = findViewById(R.id.layout_bottom);
        Fragment fragment = null;
        onOtpPage = false;
        onRecordPage = false;
        switch (pageId) {
            case 0: { // OTP
                onOtpPage = true;
                setTabHighlight(0);
                fragment = new OtpFragment();
                currentPageId = pageId;
                break;
            }
            case 13: { // record
                onRecordPage = true;
                setTabHighlight(1);
                fragment = new RecordFragment();
                currentPageId = pageId;
                break; 
            }
            case 2: { // info
                setTabHighlight(2);
                fragment = new DeviceInfoFragment();
                currentPageId = pageId;
                break;
            }
            case 3: { // setting
                setTabHighlight(3);
                fragment = new SettingsFragment();
                currentPageId = pageId;
                break;
            }
            case 5: { // register
                setTabHighlight(2); //highlight info tab
                fragment = new RegisterFragment();
                bottomLayout.setVisibility(View.VISIBLE);
                currentPageId = pageId;
                break;
            }
            case 14: { // OCRA challenge
                setTabHighlight(0);
                fragment = new ChallengePageFragment();
                currentPageId = pageId;
                break;
            }
            case 15: { // OCRA confirm
                setTabHighlight(0);
                fragment = new ChallengeOtpFragment();
                currentPageId = pageId;
                break;
            }
            case 11: // security
            {
                setTabHighlight(3);
                fragment = new ServerListFragment();
                currentPageId = pageId;
                break;
            }
            default:
                System.out.println("Unsupport ID=" + pageId);
                return;
        }

        // The bottom bar is hidden only on the register page when there are no accounts, so a
        // first-time user cannot switch to pages that need one. accounts must be non-null here.
        if(pageId == 5 && accounts.size() == 0) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        // replace removes whatever fragment the frame held, so only one page exists at a time.
        fragmentTransaction.replace(R.id.layout_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Resets all four tabs to their off icon and color, then lights the one for tab 0 to 3. Any
     * other value leaves every tab off.
     */
    public void setTabHighlight(int tab) {
        int onColor, offColor;
        onColor = getResources().getColor(R.color.btn_on);
        offColor = getResources().getColor(R.color.btn_off);
        btnOtpIcon.setImageResource(R.drawable.btn_otp);
        btnRecordIcon.setImageResource(R.drawable.btn_record);
        btnInfoIcon.setImageResource(R.drawable.btn_info);
        btnSettingIcon.setImageResource(R.drawable.btn_setting);
        tvBtnOtp.setTextColor(offColor);
        tvBtnRecord.setTextColor(offColor);
        tvBtnInfo.setTextColor(offColor);
        tvBtnSetting.setTextColor(offColor);

        switch(tab) {
            case 0:
                btnOtpIcon.setImageResource(R.drawable.btn_otp_on);
                tvBtnOtp.setTextColor(onColor);
                break;
            case 1:
                btnRecordIcon.setImageResource(R.drawable.btn_record_on);
                tvBtnRecord.setTextColor(onColor);
                break;
            case 2:
                btnInfoIcon.setImageResource(R.drawable.btn_info_on);
                tvBtnInfo.setTextColor(onColor);
                break;
            case 3:
                btnSettingIcon.setImageResource(R.drawable.btn_setting_on);
                tvBtnSetting.setTextColor(onColor);
                break;
            default:
                break;
        }
    }


    /**
     * Handles scanner returns. Result codes 20 and 21 reopen the challenge or register page.
     * Otherwise scanMode decides whether the "data" extra is read as an OCRA challenge or as
     * registration data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.printf("onActivityResult, requestCode=%d, resultCode=%d\n", requestCode, resultCode);
        // The list is reloaded before any branch, so the registration and challenge paths below
        // start from storage.
        accounts = loadRecords();
        if (resultCode == 20) {
            currentPageId = -1; // rebuild page 14 even when it asked, so it opens the scanner
            showFragment(14);
            mIgnoreOnResume = true;
            this.needsRefresh = true;
        } else if (resultCode == 21) {
            currentPageId = -1; // rebuild page 5 even when it asked, so it opens the scanner
            showFragment(5);
            mIgnoreOnResume = true;
            this.needsRefresh = true;
        } else {
            // scanMode, not requestCode, selects the branch, so it must already be set when the
            // scanner returns.
            switch (this.scanMode) {
                case 2:
                    String contents = null;
                    if (data != null) {
                        contents = data.getStringExtra("data");
                    }
                    // No scanned text: nothing is shown, and the next resume is skipped so the
                    // current page stays.
                    if (contents == null) {
                        System.out.println("contents == null");
                        mIgnoreOnResume = true;
                        return;
                    } else {
                        // Parsing ocra data
                        ResponseParser ocraChallenge = new ResponseParser(contents);
                        // Status 0 means both the suite and the challenge were read. getFirst is
                        // the suite and getSecond is the challenge.
                        int status = ocraChallenge.parse();
                        if (status == 0) {
                            mParseError = 0;

                            mOcraSuite = ocraChallenge.getFirst();
                            System.out.println("mOcraSuite=" + mOcraSuite);

                            String challenge = ocraChallenge.getSecond();
                            System.out.println("challenge=" + challenge);

                            // Compute sub OCRA response.
                            submitChallenge(challenge);
                            mIgnoreOnResume = true;
                        } else {
                            // Incremented before the test, so the first two failures give
                            // dataParseError and the third and later give dataParseError3times,
                            // the same pattern as showParseError.
                            ++mParseError;

                            String msg;
                            if (mParseError < 3) {
                                msg = getResources().getText(R.string.dataParseError).toString();
                            } else {
                                msg = getResources().getText(R.string.dataParseError3times).toString();
                            }
                            mDialogHelper.showAlert(msg, null);
                        }
                    }
                    break;
                case 1:
                    String contents2 = null;
                    if(data != null)  {
                        contents2  = data.getStringExtra("data");
                    }
                    if (contents2 == null) {
                        System.out.println("contents == null");
                        mIgnoreOnResume = true;
                        return;
                    }

                    // The single-argument decode uses the platform default charset; "%20" and "+"
                    // both become spaces.
                    contents2 = URLDecoder.decode(contents2);

                    // Parsing reg data
                    JSONObject jsonObject;
                    int rc = -1;
                    // JSON is tried first. Text that is not JSON falls back to parseUrl, whose own
                    // -1 then triggers showParseError.
                    try {
                        jsonObject = new JSONObject(contents2);
                        rc = parseReg(jsonObject);
                    } catch (JSONException je) {
                        rc = parseUrl(contents2);
                        je.printStackTrace();
                    }
                    // Only -1 and -2 get messages here. -3, 0 and other values have already been
                    // reported by parseReg or parseUrl.
                    if (rc == -1) {
                        showParseError(contents2);
                        return;
                    } else if (rc == -2) {
                        mParseError = 0;
                        String data2 = getResources().getString(R.string.error_ik);

                        mDialogHelper.showAlert(data2, null);
                    }
                    break;
                default:
                    System.out.println("unsupport requestCode=" + this.scanMode);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (accounts == null || accounts.size() == 0) {
            finish();
        } else if (onOtpPage) {
            finish();
        } else {
            showFragment(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the window content out of screen recordings
        // unless screenshots are enabled.
        if(!RequestUtils.isScreenshotEnabled(this)){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_motp);

        btnOtpIcon = findViewById(R.id.btnOTP);
        btnRecordIcon = findViewById(R.id.btnRecord);
        btnInfoIcon = findViewById(R.id.btnInfo);
        btnSettingIcon = findViewById(R.id.btnSetting);
        btnOtpLayout = findViewById(R.id.layoutBtnOTP);
        btnRecordLayout = findViewById(R.id.layoutBtnRecord);
        btnInfoLayout = findViewById(R.id.layoutBtnInfo);
        btnSettingLayout = findViewById(R.id.layoutBtnSetting);
        tvBtnOtp = findViewById(R.id.tvBtnOTP);
        tvBtnRecord = findViewById(R.id.tvBtnRecord);
        tvBtnInfo = findViewById(R.id.tvBtnInfo);
        tvBtnSetting = findViewById(R.id.tvBtnSetting);
        btnOtpLayout.setOnClickListener(otpClickListener);
        btnRecordLayout.setOnClickListener(recordClickListener);
        btnInfoLayout.setOnClickListener(infoClickListener);
        btnSettingLayout.setOnClickListener(settingClickListener);

        mDialogHelper = new DialogHelper(this);
        selectionStore = new CipherManager(this);
        // Starts empty so code that walks accounts works before initFromPage loads the stored list
        // on resume.
        accounts = new Vector<Account>();
        onRecordPage = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // start download here.
            Vector<Account> accounts;
            // This local shadows the field, which stays empty until initFromPage runs.
            accounts = loadRecords();
            if (accounts != null && accounts.size() > 0) {
                // A stale index throws ArrayIndexOutOfBoundsException, which the catch below
                // absorbs, skipping the download.
                int selectedIndex = new CipherManager(this).getChoiceTarget();
                Account acc = accounts.elementAt(selectedIndex);
                String filename = acc.serialNumber;
                String url = prefs.getString(filename, null);

                if (url != null) {
                    Thread t = createDownloadThread(url, filename);
                    t.start();
                    try {
                        // join blocks onCreate until the download ends, so the logo file is in
                        // place before any page is shown.
                        t.join();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

            }
        } catch(ClassCastException | ArrayIndexOutOfBoundsException ce) {
            ce.printStackTrace();
        }
    }

     @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared PIN so it does not outlive this activity instance.
        currentPin = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        // A skipped resume still marks the screen visible, but it keeps the current page and
        // state.
        if (mIgnoreOnResume) {
            mIgnoreOnResume = false;
            return;
        }

        Intent intent = getIntent();
        String pin = intent.getStringExtra("INTENT_KEY_PIN");
        String page = intent.getStringExtra("PAGE");
        String params = intent.getStringExtra("REG_DATA");
        // Returning while on the record page keeps that page instead of rerunning initFromPage.
        if(onRecordPage) return;
        if(pin != null) {
            MOTPActivity.currentPin = pin;
        }
        initFromPage(page);

        if(page!=null){
	       	// initFromPage has already shown page 5. parseReg then registers from the REG_DATA
	       	// JSON. Its return value is dropped, so an invalid ik (-2) shows no alert on this
	       	// path.
	       	if (page.equals("PAGE_REG") && params != null){
	           	JSONObject jsonObject;
	           	try {
	               jsonObject = new JSONObject(params);
	               parseReg(jsonObject);
	           	} catch (JSONException e) {
	               e.printStackTrace();
	           	}

	       	}
	    }
        // Below 390 with accounts present, the update notice is shown once, and saveUpdateFlag
        // then stores 390 so it does not appear again.
        int oldVersion = prefs.getInt("PREF_UPDATE", 0);

        // check is update
        Vector<Account> accounts = loadRecords();
        if(accounts != null && accounts.size() > 0) {
            if(oldVersion < 390) {
                mDialogHelper.showTitledAlert(getString(R.string.update_3_9_title), getString(R.string.update_3_9_msg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                saveUpdateFlag();
            }
        } else {
            // With no accounts and no stored value, the flag is saved silently, so this install
            // never sees the notice.
            if(oldVersion <= 0) {
                // fresh install
                saveUpdateFlag();
            }
        }

    }
}
