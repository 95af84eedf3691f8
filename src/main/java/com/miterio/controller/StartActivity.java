/*
 * Runs the launch screen. onCreate creates the notification channel, then takes one of three
 * routes: an emulator dialog, continuing at once when the privacy flag is already in default
 * SharedPreferences, or preparing an empty account store and waiting for the confirm button.
 * Confirming first asks for the notification permission on Android 13 and later, then agreePrivacy
 * stores the flag. continueStart applies any stored password file, warns on rooted devices and
 * hands off through startNextActivity, which relies on continueStart having created cipherManager.
 */
package com.miterio.controller;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import lib.app.core.codec.CodecException;
import app.core.DialogHelper;
import app.core.RequestUtils;
import app.core.RootDetector;
import app.crypto.CipherManager;

import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Name of a file under getFilesDir(). While it exists, continueStart passes the stored
     * password to setPin, and it deletes the file only when setPin returns 0.
     */
    public static String PW_FILE_NAME = "PWFILE";
    private boolean initialized = false;
    private DialogHelper dialogHelper;
    private SharedPreferences preferences;
    /**
     * Wall-clock milliseconds when the emulator dialog was shown; keepUsing measures its click
     * time against this value.
     */
    private long emulatorDialogShownAt;
    private CipherManager cipherManager = null;
    /**
     * When non-null, startNextActivity sends this as REG_DATA to UrlRegisterActivity instead of
     * opening the PIN or main screen.
     */
    private String regData = null;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Registered in a field initializer because AndroidX requires activity result launchers to be
     * registered before the activity starts; the granted flag goes to
     * onNotificationPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onNotificationPermissionResult);

    /**
     * Writes checkPrivacyAgree only when it is not yet true, but always calls continueStart, so
     * repeat calls only re-run startup.
     */
    final void agreePrivacy() {
        if (!isPrivacyAgreed()) {
            preferences.edit().putBoolean("checkPrivacyAgree", true).apply();
        }
        continueStart();
    }

    private boolean isPrivacyAgreed() {
        return preferences.getBoolean("checkPrivacyAgree", false);
    }

    /**
     * Notification channels exist only from API 26; older versions skip this. Re-creating a
     * channel with the same ID does not duplicate it, so calling this on every onCreate leaves one
     * channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            NotificationChannel channel = new NotificationChannel("MOTP_Notification", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A denial does not block startup: the choice dialog either opens settings or, on ignore,
     * continues through agreePrivacy.
     */
    private void onNotificationPermissionResult(Boolean granted) {
        if (granted) {
            agreePrivacy();
        } else {
            dialogHelper.showChoiceDialog(R.string.notification_permission_alert_message, R.string.go_to_settings, R.string.ignore, new NotificationSettingsListener(this));
        }
    }

    /**
     * If POST_NOTIFICATIONS is already granted, startup continues at once. Otherwise an
     * explanatory dialog comes first, and the system request is launched only when that dialog is
     * clicked.
     */
    private void requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            agreePrivacy();
        } else {
            dialogHelper.showInfoDialog(R.string.allow_notification_permission_alert_title, R.string.allow_notification_permission_alert_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            });
        }
    }

    private void showEmulatorDialog() {
        String msg = getString(R.string.cannot_run_on_emulator);

        DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        // A click within 700 ms of showing the dialog continues; a later one closes the app.
        DialogInterface.OnClickListener keepUsing = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if ((System.currentTimeMillis() - emulatorDialogShownAt) < 700) {
                    continueStart();
                } else {
                    finish();
                }
            }
        };
        // Recorded just before showing, so the keepUsing window is measured from when the dialog
        // appears.
        emulatorDialogShownAt = System.currentTimeMillis();
        dialogHelper.showConfirmDialog(msg, exit, keepUsing);
    }

    public boolean isRooted() {
        return RootDetector.isRooted(this);
    }

    /**
     * Builds a fresh CipherManager on each call. If setPin returns nonzero, the password file
     * stays for the next launch. A rooted device still proceeds, but only after its alert is
     * acknowledged.
     */
    public void continueStart() {
        cipherManager = new CipherManager(this);
        File storage = getFilesDir();
        File pwFile = new File(storage, PW_FILE_NAME);
        if (pwFile.exists()) {
            String p = cipherManager.readStoredPassword();
            if (cipherManager.setPin(p) == 0) {
                pwFile.delete();
            }
        }

        if (isRooted()) {
            String msg = getString(R.string.deviceId_root);
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startNextActivity();
                }
            };
            dialogHelper.showAlert(msg, ok);
        } else
            startNextActivity();
    }

    /**
     * A pending regData overrides the PIN-or-main choice. UrlRegisterActivity redirects to the PIN
     * screen itself when needed. finish drops this launch screen from the back stack.
     */
    public void startNextActivity() {
        Intent intent;
        if (cipherManager.isPinEnabled())
            intent = new Intent(this, InputPINActivity.class);
        else
            intent = new Intent(this, MOTPActivity.class);

        if (regData != null) {
            intent = new Intent(this, UrlRegisterActivity.class);
            intent.putExtra("PAGE", "PAGE_REG");
            intent.putExtra("REG_DATA", regData);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_confirm:
                // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                } else {
                    agreePrivacy();
                }
                break;

            case R.id.btn_start_cancel:
                this.onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        createNotificationChannel();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dialogHelper = new DialogHelper(this);
        cancelButton = findViewById(R.id.btn_start_cancel);
        confirmButton = findViewById(R.id.btn_start_confirm);
        // On an emulator the buttons get no listeners, so the emulator dialog is the only way
        // forward.
        if (RequestUtils.isEmulator()) {
            showEmulatorDialog();
        } else {
            cancelButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
            if (isPrivacyAgreed()) {
                continueStart();
            } else {
                // First-run path: the load here only detects an empty store. An IOException with
                // no IKRECORD_MOTP preference saves an empty Vector so later loads find a record
                // set. Other load errors are only reported to Crashlytics.
                try {
                    AccountStorage.loadRecords(this);
                } catch (IOException io) {
                    FirebaseCrashlytics.getInstance().log("app no data,is first launch.");
                    String motpAccList = PreferenceManager.getDefaultSharedPreferences(this).getString("IKRECORD_MOTP", null);
                    if (motpAccList == null) {
                        AccountStorage.saveRecords(this, new Vector<>());
                    }
                }
                catch (JSONException | CodecException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }
}
