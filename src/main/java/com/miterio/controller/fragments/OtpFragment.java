/*
 * Shows the one-time password of the selected account and lets the user fetch a pending push
 * message for it from a server. onCreateView binds the views and runs initAccounts, which loads
 * the saved accounts, picks the chosen one, keys MotpGenerator with its secret and builds the
 * OtpTicker. onResume then starts the ticker, which calls back onTick and onCode to drive the
 * countdown and the code text. The accounts list, the prefs and the ticker are shared by all
 * handlers. initAccounts may return before the account or ticker exist, so the lifecycle methods
 * check for null before using them.
 */
package com.miterio.controller.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.AppSession;
import app.core.AsyncRequest;
import app.core.DialogHelper;
import app.crypto.CipherManager;
import app.otp.sync.ExpiryCallback;
import app.otp.sync.OtpTicker;
import app.otp.sync.TickListener;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.service.PushNotifyActivity;
import com.miterio.gcm.RecordStore;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MachineCodeStore;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpFragment extends Fragment implements TickListener {

    public int retryCount = 0;
    public int secretLength = 0;

    /**
     * Set in onCreateView by casting the host activity, so this fragment only works inside
     * MOTPActivity.
     */
    private MOTPActivity activity;
    public DialogHelper dialogHelper;
    private RelativeLayout layoutTime;
    private com.miterio.motp.util.view.CircularProgressView progressView;

    private Button crButton;
    private Button addButton;
    private Button getPushButton;
    private ProgressBar progressBar;
    private TextView otpText;
    private TextView choiceText;
    private TextView tipText;
    private RelativeLayout profileLayout;
    public ImageView logoView;
    private OtpTicker otpTicker;
    /**
     * Used for the PIN-enabled check and the saved index of the chosen account.
     */
    private CipherManager accountPrefs;
    private SharedPreferences prefs;
    private Account account;
    /**
     * The whole list is written back with AccountStorage.saveRecords after any change to a single
     * account.
     */
    private Vector<Account> accounts;
    private MotpGenerator otpGenerator;

    private View.OnClickListener crClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            activity.showFragment(14);
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            activity.showFragment(5);
        }

    };

    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MOTPActivity) this.getActivity();
        context = this.getActivity();
        dialogHelper = new DialogHelper(activity);


        View view = inflater.inflate(R.layout.fragment_otp, container, false);

        // bindViews must run first, because initAccounts writes to choiceText, tipText and
        // layoutTime.
        bindViews(view);

        initAccounts();
        return view;

    }

    /**
     * Wipes every account and goes to the add screen; it is used when the device check fails and
     * from the "register again" button.
     */
    DialogInterface.OnClickListener resetClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For each account, its push records (looked up by serial number) and the file named
            // after its serial in the app files directory are deleted.
            for (Account account : accounts) {
                RecordStore rs = new RecordStore(activity);
                rs.deleteRecords(rs.getRecords(account.serialNumber));
                new File(activity.getFilesDir(), account.serialNumber).delete();
            }
            // Choice index 0 keeps initAccounts' lookup in range once a new account is added.
            accountPrefs.setChoiceTarget(0);

            // reports a non-fatal trace to Crashlytics, then resets the stored accounts
            try {
                FirebaseCrashlytics.getInstance().log("click reset");
                throw new RuntimeException("Trace code Crash");
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // Saving an empty list means a later initAccounts finds no accounts.
                Vector<Account> tmpAccounts = new Vector<Account>();
                AccountStorage.saveRecords(activity, tmpAccounts);
                File filesDir = activity.getFilesDir();

                File userFile = new File(filesDir, MotpGenerator.USER_NAME_FILE);
                userFile.delete();
                activity.showFragment(5);
            }


        }
    };

    /**
     * True only for an account with a non-empty encKey, while the permission is still denied, the
     * prompt has not been shown yet and the "checkNotificationPermission" preference has not been
     * turned off (it defaults to true).
     */
    private boolean shouldAskNotificationPermission() {
        return account.encKey != null && account.encKey.length > 0
                && !prefs.getBoolean("alreadyShowCheckNotificationPermission", false)
                && prefs.getBoolean("checkNotificationPermission", true)
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED;
    }

    private Dialog createCopyOtpDialog() {
        // The position of each item sets the which value below: 0 advances to the next OTP and 1
        // copies the displayed code.
        String[] items = {getString(R.string.gen_next_otp), getString(R.string.copy_otp)};
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    recordOtpUsage();
                } else if (which == 1) {

                    String result;

                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

                    if (otpText != null) {
                        // Before Honeycomb the click returns at this point, with no copy and no
                        // toast.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            return;
                        }
                        ClipData clip = ClipData.newPlainText("OTP", otpText.getText().toString());
                        clipboard.setPrimaryClip(clip);

                        result = activity.getString(R.string.copy_otp_success);
                    } else {
                        result = activity.getString(R.string.copy_otp_failed);
                    }
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                }
            }
        };
        return dialogHelper.createListDialog(null, items, clickListener);
    }

    private void bindViews(View view) {
        logoView = view.findViewById(R.id.imgCustomLogo);
        crButton = view.findViewById(R.id.btnCR);
        addButton = view.findViewById(R.id.btnAdd);
        getPushButton = view.findViewById(R.id.btnGetPush);
        progressBar = view.findViewById(R.id.pbLoading);
        tipText = view.findViewById(R.id.tvTip);
        otpText = view.findViewById(R.id.tvMainOTP);
        choiceText = view.findViewById(R.id.tvChoiceOTP);
        layoutTime = view.findViewById(R.id.layoutTime);

        crButton.setOnClickListener(crClickListener);
        addButton.setOnClickListener(addClickListener);
        getPushButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    fetchPendingPushes();
                } else {
                    showMessage(getString(R.string.open_internet_connection));
                }
            }
        });

        profileLayout = view.findViewById(R.id.layout_profile);
        profileLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.showFragment(11);
            }
        });

    }

    /**
     * Uses pushUrl when set; otherwise it is taken from regUrl, for example
     * "…/RegisterGateway/GatewayServlet" becomes "…/PushGateway/PS". A regUrl that contains
     * "RegisterGateway" but not that path is returned unchanged, and with neither URL set the
     * result is null or empty.
     */
    private String getServerUrl(Account act) {
        String url = act.pushUrl;


        if (url == null || url.length() == 0) {
            String regUrl = act.regUrl;
            if (regUrl != null && regUrl.contains("RegisterGateway")) {
                url = act.regUrl.replace("RegisterGateway/GatewayServlet", "PushGateway/PS");
            }
        }

        return url;
    }

    private void fetchPendingPushes() {

        // With no stored push ids, the id from PREF_PUSH_ID is added and persisted, so the chain
        // always has one id; when the preference was never written, the missing id is reported.
        if (account.getPushIdHistory() == null || account.getPushIdHistory().size() == 0) {
            String id = prefs.getString("PREF_PUSH_ID", null);
            if (id == null) {
                showMessage(getString(R.string.data_lost) + "pushId");
                return;
            }
            HashMap<String, Long> tmp = new HashMap<>();
            account.setPushIdHistory(tmp);
            account.recordPushId(id);
            AccountStorage.saveRecords(activity, accounts);
        }

        // The ids come out in HashMap key order, not in the order they were recorded.
        Set<String> keys = account.getPushIdHistory().keySet();
        ArrayList<String> ids = new ArrayList<>(keys);
        checkPushAt(ids, 0);
    }

    /**
     * Queries the push ids one at a time. The next id is tried only when the request for the
     * current one reports error 66003. At the last id, that 66003 is shown to the user. Any reply
     * or other error ends the chain at once. The caller must pass at least one id, since
     * ids.get(index) is read first.
     */
    private void checkPushAt(final ArrayList<String> ids, final int index) {
        final String pushId = ids.get(index);
        requestPendingPush(pushId, new AsyncRequest.ResultListener() {
            @Override
            public void onResult(int code, String msg) {
                if (index == ids.size() - 1) {
                    getPushButton.setEnabled(true);
                    getPushButton.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.GONE);
                    showPushError(code, msg);
                } else {
                    checkPushAt(ids, index + 1);
                }
            }
        });
    }

    /**
     * Posts "operation=get_unverified_push&sn=<serial>&pushId=<id>" to the push URL. With no
     * serial or no URL it shows an alert and returns without calling the listener, so the chain
     * stops quietly there.
     */
    private void requestPendingPush(final String pushId, final AsyncRequest.ResultListener listener) {
        String serialNumber = account.serialNumber;

        if (serialNumber == null) {
            showMessage(getString(R.string.data_lost) + "sn");
            return;
        }

        String url = getServerUrl(account);

        if (url == null || url.length() == 0) {
            showMessage(getString(R.string.manually_url_error));
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("operation=").append("get_unverified_push");
        builder.append("&sn=").append(serialNumber);
        builder.append("&pushId=").append(pushId);

        AsyncRequest req = new AsyncRequest(url,
                builder.toString(), new AsyncRequest.ResponseCallback() {
            @Override
            public void onResponse(JSONObject content) {
                getPushButton.setEnabled(true);
                getPushButton.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);
                // An answered request passes its push id to prunePushIdHistory, and the accounts
                // are saved right away so the change is kept.
                account.prunePushIdHistory(pushId);
                AccountStorage.saveRecords(activity, accounts);
                // A reply without both pushTitle and pushContent cannot be shown as a
                // notification.
                if (!content.has("pushTitle") || !content.has("pushContent")) {
                    showMessage(getString(R.string.decode_manually_push_failed));
                    return;
                }

                try {
                    openPushNotification(content);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.decode_manually_push_failed_json));
                }
            }
        });
        req.setErrorListener(new AsyncRequest.ErrorListener() {

            @Override
            public void onError(int code, String msg) {
                // Only 66003 is sent back to checkPushAt so it can move on; every other code
                // resets the UI and is shown here.
                if (listener != null && code == 66003) {
                    listener.onResult(code, msg);
                } else {
                    getPushButton.setEnabled(true);
                    getPushButton.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setVisibility(View.GONE);
                    showPushError(code, msg);
                }
            }
        });
        req.execute();

        // The button and tip are hidden and the spinner runs until one of the callbacks above
        // restores them.
        getPushButton.setEnabled(false);
        getPushButton.setVisibility(View.INVISIBLE);
        tipText.setVisibility(View.INVISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Known codes map to string resources; any other code is shown raw, e.g. code 500 with msg "x"
     * gives "error:x(500)".
     */
    private void showPushError(int code, String msg) {
        int resId;
        String errorMsg = "error:" + msg + "(" + code + ")";
        switch (code) {
            case 66001:
                resId = R.string.manually_error_66001;
                errorMsg = getString(resId);
                break;
            case 66002:
                resId = R.string.manually_error_66002;
                errorMsg = getString(resId);
                break;
            case 66003:
                resId = R.string.manually_error_66003;
                errorMsg = getString(resId);
                break;
            case 66303:
                resId = R.string.error_66303;
                errorMsg = getString(resId);
                break;
        }
        showMessage(errorMsg);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Android M on, the active network must have a Wi-Fi, cellular, Ethernet or Bluetooth
        // transport. Older versions rely on NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
            return false;
        } else {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
        }
    }

    /**
     * Advances the ticker to the next counter and saves it. The alert when more than one remains
     * does not return, so the advance and save still happen.
     */
    private void recordOtpUsage() {
        if (otpTicker.getRemaining() > 1) {
            String err = activity.getString(R.string.most_gen_2_otp);
            dialogHelper.showAlert(err, null);
        }
        // The saved value under "<serial>_timestamp" is what onResume passes to start, so the advanced
        // counter survives a restart until the expiry callback resets it to 0.
        prefs.edit().putLong(account.serialNumber + "_timestamp", otpTicker.nextCounter()).apply();
    }

    /**
     * Hiding progressView also stops onCode from overwriting this placeholder text.
     */
    private void showInitialOtpText() {
        progressView.setVisibility(View.INVISIBLE);
        String initOtpString = getString(R.string.cr_init_otp);
        otpText.setText(initOtpString);
    }

    private void showMessage(String msg) {
        // Each call replaces the shared dialogHelper field with a new helper.
        dialogHelper = new DialogHelper(activity);
        dialogHelper.showAlert(msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the same tests as getServerUrl: the push button and tip are shown when pushUrl is
     * non-empty or regUrl contains "RegisterGateway".
     */
    private int getPushVisibility(Account account) {
        if (account.pushUrl != null && account.pushUrl.length() > 0)
            return View.VISIBLE;

        String regUrl = account.regUrl;
        return (regUrl != null && regUrl.contains("RegisterGateway")) ? View.VISIBLE : View.GONE;
    }


    private void openPushNotification(JSONObject obj) throws JSONException {
        // Marks in AppSession that a push was received before PushNotifyActivity opens, with
        // isManual set to true.
        AppSession.getInstance().setPushReceived(true);
        Intent intent = new Intent(activity, PushNotifyActivity.class);
        intent.putExtra("title", obj.getString("pushTitle"));
        intent.putExtra("msg", obj.getString("pushContent"));
        intent.putExtra("isManual", true);
        activity.startActivity(intent);
    }


    private void requestOverlayPermission() {
        dialogHelper.showOptionsDialog(R.string.allow_system_window_alert_title, R.string.allow_system_window_alert_msg, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Neutral saves "not_ask_again" so initAccounts stops asking, then dismisses.
                // Negative only dismisses. Positive opens the overlay-permission settings for this
                // package with request code 105.
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("not_ask_again", true).apply();
                        // falls through to dismiss
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(intent, 105);
                        break;
                    default:
                        break;
                }
            }
        }, true);

    }

    /**
     * Runs from onCreateView and, while no account is set, from onResume. Early returns leave
     * otpTicker null, which onResume and onPause check for.
     */
    public void initAccounts() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        try {
            // If the generator cannot be built, nothing else is set up and no OTP is shown.
            otpGenerator = new MotpGenerator(activity);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        accountPrefs = new CipherManager(activity);
        try {
            // A load failure is only logged and leaves accounts null, which the checks below
            // handle.
            accounts = AccountStorage.loadRecords(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null list with a PIN set means the accounts could not be read without it, so the PIN
        // screen replaces this activity. A null list without a PIN closes it, as no accounts do.
        if (accounts == null && accountPrefs.isPinEnabled()) {
            Intent intent = new Intent(activity, InputPINActivity.class);
            activity.startActivity(intent);
            activity.finish();
            return;
        }

        if (accounts == null || accounts.size() <= 0) {

            activity.finish();
            return;
        }

        // Index into accounts saved by the account chooser; the reset listener sets it back to 0.
        int target = accountPrefs.getChoiceTarget();

        account = accounts.elementAt(target);

        // The generator must hold this account's secret before the ticker uses it.
        otpGenerator.resetKey(account.ik);

        secretLength = account.ik.length();
        // The ticker is built only after resetKey, using the secret length read from the same
        // account.
        otpTicker = new OtpTicker(otpGenerator, secretLength);
        new LogoLoadTask().execute();

        choiceText.setText(getString(R.string.server) + account.ikName);


        int pushVisibility = getPushVisibility(account);
        tipText.setVisibility(pushVisibility);
        getPushButton.setVisibility(pushVisibility);

        progressView = new com.miterio.motp.util.view.CircularProgressView(this.getActivity());
        layoutTime.addView(progressView);


        // Status 2 shows an alert that closes the activity and skips the rest of setup. Status 1
        // starts or checks a grace period. Any other status goes straight on to the version and
        // permission steps.
        final int status = otpGenerator.getStatus();

        switch (status) {
            case 2:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                };
                String msg = getString(R.string.phone_permission_is_disable);
                dialogHelper.showAlert(msg, listener);
                showInitialOtpText();

                return;

            case 1:
                msg = getString(R.string.machine_code_is_not_the_same);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // The grace deadline is stored in the default preferences under the bare serial
                // number, with -1 meaning no deadline has been set yet.
                long failDate = prefs.getLong(account.serialNumber, -1);
                if (failDate == -1) {
                    // 60*60*24*10000 = 864,000,000 ms, so the first failure sets the deadline ten
                    // days ahead; it still fits in an int.
                    failDate = System.currentTimeMillis() + 60 * 60 * 24 * 10000;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(account.serialNumber, failDate);
                    editor.commit();
                }

                long timeout = failDate - System.currentTimeMillis();
                // Once the deadline has passed, the only choice left is the reset listener, and
                // the placeholder replaces the code.
                if (timeout <= 0) {

                    String title = getString(R.string.machine_code_is_not_the_same);
                    dialogHelper.showAlert(title, resetClickListener);
                    showInitialOtpText();
                    return;
                } else {
                    String cont = getString(R.string.continue_str);
                    // The cast applies to timeout before the division, so the days are rounded
                    // down and then increased by one; e.g. 475,200,000 ms (5.5 days) shows 6.
                    int remaining = (int) timeout / (60 * 60 * 24 * 1000) + 1;
                    String timeoutStr = cont + "\n(" + getString(R.string.remaining) + " " + remaining + " " + getString(R.string.day) + ")";
                    String registerAgain = getString(R.string.register_again);
                    // While time remains, the user can continue with setup or re-register through
                    // the reset listener.
                    dialogHelper.showConfirmDialog(msg, timeoutStr, null, registerAgain, resetClickListener);
                }

                break;

        }

        int version = MachineCodeStore.getAppVersionCode(activity);
        int storeVersion = MachineCodeStore.getStoredVersion(activity);


        // When the app version differs from the stored one, the serial number of each account with
        // an encKey goes on the update list. The stored version is then updated, so this runs once
        // per version change.
        if (version != storeVersion) {
            Set<String> accountIds = new HashSet<>();
            for (Account act : accounts) {
                if (act.encKey != null) {
                    accountIds.add(act.serialNumber);
                }
            }
            if (!accountIds.isEmpty()) {
                MachineCodeStore.setUpdateList(activity, accountIds);
            }

            MachineCodeStore.setStoredVersion(activity, version);
        }

        Set<String> events = MachineCodeStore.getUpdateList(activity);
        if (!events.isEmpty()) {

        }

        // From Android 10 on, the overlay prompt is shown until the user grants the permission or
        // picks the neutral "not ask again" button.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // SYSTEM_ALERT_WINDOW 權限
            boolean not_ask_again = prefs.getBoolean("not_ask_again", false);
            if (!not_ask_again && !Settings.canDrawOverlays(getActivity())) {
                requestOverlayPermission();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (shouldAskNotificationPermission()) {
                // The flag is saved before the dialog opens, so the prompt appears at most once
                // even if it is dismissed.
                prefs.edit().putBoolean("alreadyShowCheckNotificationPermission", true).apply();
                dialogHelper.showChoiceDialog(R.string.notification_permission_alert_message, R.string.go_to_settings, R.string.ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                            startActivity(intent);
                        }

                        dialog.dismiss();
                    }
                });
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // initAccounts may return early without an account or ticker; then there is nothing to start.
        if (account == null)
            initAccounts();
        if (otpTicker == null)
            return;
        otpTicker.setListener(this);
        otpTicker.setAccount(account);
        // The counter saved by recordOtpUsage under this key resumes the ticker; 0 is used when
        // nothing is saved.
        final String timestampKey = account.serialNumber + "_timestamp";
        otpTicker.start(prefs.getLong(timestampKey, 0), new ExpiryCallback() {
            @Override
            public void onExpired() {
                prefs.edit().putLong(timestampKey, 0).apply();
            }
        });

        // Only accounts with flag 1 show live codes and the tap menu; the others show the
        // placeholder, which hides the countdown.
        if (account.flag == 1) {
            otpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCopyOtpDialog().show();

                }
            });
        } else {
            showInitialOtpText();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // otpTicker is null when initAccounts returned early.
        if (otpTicker != null)
            otpTicker.stop();
    }

    @Override
    public void onTick(long current, long max) {
        if (progressView != null) {
            progressView.setMaxProgress((int) max);
            progressView.setProgress((int) current);
        }
    }

    @Override
    public void onCode(String otp) {
        // showInitialOtpText hides the countdown for the placeholder; the ticker must not replace it.
        if (this.otpText != null && progressView.getVisibility() == View.VISIBLE)
            this.otpText.setText(otp);
    }

    /**
     * Loads a custom logo from the app's private file named by the generator's device serial, and
     * falls back to the built-in logo.
     */
    class LogoLoadTask extends AsyncTask<Void, Void, Integer> {

        public Bitmap logo = null;

        protected Integer doInBackground(Void... params) {

            try (FileInputStream fis = activity.openFileInput(otpGenerator.getDeviceSerial())) {
                // available() is used as the file size and the bytes are read in one call; a
                // missing file throws IOException and leaves logo null.
                int size = fis.available();
                byte[] fileData = new byte[size];
                fis.read(fileData);
                logo = BitmapFactory.decodeByteArray(fileData, 0,
                        fileData.length);
            } catch (IOException e) {

            }

            return null;

        }

        /**
         * Runs on the UI thread. The background is cleared first so the default logo does not stay
         * behind a loaded bitmap.
         */
        protected void onPostExecute(Integer errCode) {
            super.onPostExecute(errCode);
            logoView.setBackgroundResource(0);
            if (logo != null) {
                logoView.setImageBitmap(logo);
            } else {
                logoView.setBackgroundResource(R.drawable.motp_logo);
            }
        }
    }
}
