/*
 * Unlock screen that takes the app PIN by typing, by fingerprint, or from a child activity's
 * result, then forwards to the next screen. onCreate reads the target page and its push or
 * registration extras from the launching intent, and also reads the fingerprint preference. When
 * that preference is on, onResume starts fingerprint authentication and onPause cancels it and
 * dismisses its dialog. Each unlock path checks the candidate PIN with pinVerifier, stores it in
 * MOTPActivity.currentPin and in the pin field, and calls openNextPage. openNextPage picks
 * MOTPActivity, PushNotifyActivity or UrlRegisterActivity and finishes this activity.
 */
package com.miterio.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.crypto.CipherManager;
import app.crypto.CtrCipher;
import app.core.AppSession;
import app.core.DialogHelper;
import app.core.RequestUtils;

import com.miterio.controller.service.PushNotifyActivity;
import com.miterio.motp.pro.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class InputPINActivity extends Activity {

    /**
     * Shared dialog helper; the fingerprint callbacks use it to show their error and failure
     * alerts.
     */
    public DialogHelper messenger;
    private AlertDialog fingerprintDialog;
    /**
     * Validates candidate PINs; every unlock path goes on only when checkPin returns true.
     */
    private CipherManager pinVerifier;
    private EditText pinField;
    /**
     * True while the fingerprint prompt is meant to be up. The cancel button and onPause clear it,
     * so the error callback that cancelling raises shows no alert.
     */
    private boolean fingerprintShowing = false;
    /**
     * Replaced each time authentication starts; cancelling it makes the sensor stop listening.
     */
    private CancellationSignal cancellationSignal;
    /**
     * The verified PIN, forwarded to the next screen as the INTENT_KEY_PIN extra; null until a
     * check passes.
     */
    public String pin;

    //preference
    private boolean fingerprintEnabled = false;

    //push
    private String pushMessage;
    /**
     * Title from the title extra, read only for PAGE_PUSH and forwarded to PushNotifyActivity.
     */
    private String pushTitle;
    /**
     * Target page from the PAGE extra. PAGE_PUSH and PAGE_REG select the push or registration
     * screen in openNextPage; null or any other value leads to the main screen.
     */
    private String pageType;
    /**
     * Registration payload from REG_DATA, forwarded unchanged to UrlRegisterActivity.
     */
    private String regData;
    /**
     * Read from the isManual extra, false if absent, and forwarded to PushNotifyActivity.
     */
    private boolean isManual;

    //input pin
    View.OnClickListener okClickListener = new View.OnClickListener() {

        // Handles the OK button. A correct PIN unlocks; a wrong one shows the pin_err alert and
        // clears the field for another try.
        @Override
        public void onClick(View v) {
            final String pin = pinField.getText().toString();
            if (pinVerifier.checkPin(pin)) {
                MOTPActivity.currentPin = pin;
                InputPINActivity.this.pin = pin;
                openNextPage();
            } else {
                String msg = getResources().getText(R.string.pin_err).toString();
                messenger.showAlert(msg, null);
                pinField.setText("");
            }

        }
    };

    /**
     * Recovers the PIN stored for fingerprint unlock. The key is the 32-byte SHA-256 digest of the
     * device's ANDROID_ID, taken from its default-charset bytes. The Base64 text is decoded and
     * run through CtrCipher in decrypt mode with a null second argument, and the bytes become a
     * String in the default charset. Any exception is printed and null is returned, which the
     * caller still hands to checkPin.
     */
    private String decryptPin(String base64Data) {
        try {
            String identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] key = MessageDigest.getInstance("SHA256").digest(identifier.getBytes());

            byte[] encryptedPinByte = Base64.decode(base64Data, Base64.DEFAULT);

            CtrCipher streamCipher = new CtrCipher(key);
            byte[] pinByte = streamCipher.cbcCrypt(Cipher.DECRYPT_MODE, null, encryptedPinByte);

            return new String(pinByte);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the CryptoObject for fingerprint authentication: an AES/CBC/PKCS7 cipher in encrypt
     * mode over the Keystore key aliased "fingerprint". Because that key requires user
     * authentication, the cipher only becomes usable after a fingerprint succeeds. Returns null
     * below API 23, or if any of the caught Keystore or cipher exceptions occurs; the exception is
     * printed.
     */
    private FingerprintManager.CryptoObject createCryptoObject() {
        FingerprintManager.CryptoObject cryptoObject = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                SecretKey generatedKey = (SecretKey) keyStore.getKey("fingerprint", null);
                // On first use on this device the key is generated, then read back from the
                // Keystore so that the rest of the method works with the stored entry.
                if (generatedKey == null) {
                    KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                            "AndroidKeyStore");
                    KeyGenParameterSpec genParam = new KeyGenParameterSpec.Builder(
                            "fingerprint",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .build();
                    keyGen.init(genParam);
                    keyGen.generateKey();
                    generatedKey = (SecretKey) keyStore.getKey("fingerprint", null);

                }

                // Set up the crypto object for later. The object will be authenticated by use
                // of the fingerprint.
                Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // Encrypt mode needs no IV argument; the cipher generates its own.
                cipher.init(Cipher.ENCRYPT_MODE, generatedKey);
                cryptoObject = new FingerprintManager.CryptoObject(cipher);

            } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException
                    | InvalidAlgorithmParameterException | NoSuchProviderException | UnrecoverableKeyException |
                    InvalidKeyException | NoSuchPaddingException e) {
                e.printStackTrace();
            }

        }

        return cryptoObject;
    }

    /**
     * Starts from MOTPActivity and replaces it only when the branch's data is present. For
     * PAGE_PUSH the session must report a received push and pushMessage must be non-null; for
     * PAGE_REG, regData must be non-null. Example: PAGE is PAGE_PUSH but isPushReceived() is
     * false, so the first test fails, the PAGE_REG test also fails, and MOTPActivity opens.
     */
    public void openNextPage() {
        Intent openPage = new Intent(this, MOTPActivity.class);
        if (this.pageType != null) {
            if (this.pageType.equals("PAGE_PUSH") && AppSession.getInstance().isPushReceived()) {
                if (this.pushMessage != null) {
                    openPage = new Intent(this, PushNotifyActivity.class);
                    openPage.putExtra("title", this.pushTitle);
                    openPage.putExtra("msg", this.pushMessage);
                    openPage.putExtra("isManual", this.isManual);
                    openPage.putExtra("INTENT_KEY_PIN", this.pin);

                }
            } else if (this.pageType.equals("PAGE_REG")) {
                if (this.regData != null) {
                    openPage = new Intent(this, UrlRegisterActivity.class);
                    openPage.putExtra("PAGE", "PAGE_REG");
                    openPage.putExtra("REG_DATA", this.regData);
                    openPage.putExtra("INTENT_KEY_PIN", this.pin);

                }
            }
        }

        // Brings an existing instance of the target to the front instead of stacking a new copy;
        // finish() then takes the PIN screen off the back stack.
        openPage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(openPage);
        finish();
    }

    // fingerprint verify
    public void startFingerprintAuth() {
        // Returns silently, leaving only typed PIN entry, unless the API level is 23 or higher,
        // the preference is on, both system services exist and sensor hardware is present.
        if (this.fingerprintEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

            if (keyguardManager != null && fingerprintManager != null) {

                if (!fingerprintManager.isHardwareDetected()) {
                    return;
                }
                // Check that the lock screen is secured and at least one fingerprint has been enrolled.
                if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {

                    // Set before the dialog appears, so errors during this session are reported.
                    this.fingerprintShowing = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(this, R.style.AlertDialogCustom));

                    builder.setTitle(getString(R.string.fingerprint_title));
                    builder.setIcon(R.drawable.fingerprint_icon);
                    builder.setMessage(getString(R.string.fingerprint_unlock));
                    // The user can leave the prompt only through its cancel button or an
                    // authentication outcome.
                    builder.setCancelable(false);

                    // add cancel button
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cleared first so that the FINGERPRINT_ERROR_CANCELED
                                    // callback following cancel() stays silent. cancellationSignal
                                    // is read at click time, after it has been assigned below.
                                    InputPINActivity.this.fingerprintShowing = false;
                                    cancellationSignal.cancel();

                                }
                            });

                    // Kept in a field so that the callbacks and onPause can dismiss it.
                    this.fingerprintDialog = builder.show();

                    // Start listening for authentication events
                    // Start the
                    // authentication process.

                    cancellationSignal = new CancellationSignal();

                    FingerprintManager.AuthenticationCallback authCallback = new FingerprintManager.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationError(int errMsgId,
                                                          CharSequence errString) {
                            if (InputPINActivity.this.isFinishing()) {
                                // don't show the alert dialog if the
                                // activity was finished
                                return;
                            }
                            // show the error unless the authentication was canceled
                            if (InputPINActivity.this.fingerprintShowing
                                    && errMsgId
                                    != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                                String title = InputPINActivity.this
                                        .getString(R.string.fingerprint_title);

                                InputPINActivity.this.messenger
                                        .showTitledAlert(title,
                                                errString.toString(), null);
                            }

                            // An error ends this authentication attempt, so the prompt is removed
                            // whenever the activity is not finishing, whether or not an alert was
                            // shown.
                            if (fingerprintDialog != null) {
                                fingerprintDialog.dismiss();
                            }

                        }

                        // The sensor's help hints are ignored.
                        @Override
                        public void onAuthenticationHelp(int helpMsgId,
                                                         CharSequence helpString) {

                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // An unrecognised finger only shows an alert; the dialog stays up and
                            // the sensor keeps listening for another try.
                            String title = InputPINActivity.this
                                    .getString(R.string.fingerprint_title);
                            InputPINActivity.this.messenger.showTitledAlert(title,
                                    InputPINActivity.this.getString(R.string.verify_fail), null);

                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                FingerprintManager.AuthenticationResult result) {

                            // get pin and check it
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InputPINActivity.this);
                            // PREF_DATA holds the Base64 ciphertext that decryptPin reverses.
                            // Without it there is nothing to check, so the method returns.
                            final String base64Data = pref.getString("PREF_DATA", null);
                            if (base64Data == null) {
                                return;
                            }

                            // dismiss alert ,call app unlock callback
                            if (fingerprintDialog != null) {
                                fingerprintDialog.dismiss();
                            }

                            // The unlock goes ahead only if checkPin accepts the decrypted value;
                            // otherwise nothing more happens here.
                            String pin = decryptPin(base64Data);

                            if (pinVerifier.checkPin(pin)) {
                                MOTPActivity.currentPin = pin;
                                InputPINActivity.this.pin = pin;
                                openNextPage();
                            }
                        }
                    };

                    // Flags are 0 and no handler is given. createCryptoObject may return null, in
                    // which case authentication runs with no key bound.
                    fingerprintManager.authenticate(createCryptoObject(),
                            cancellationSignal, 0, authCallback, null);

                }
            }
        }
    }

    /**
     * Accepts a PIN returned by a child activity. On RESULT_OK the "pin" extra is checked the same
     * way as a typed PIN. The request code is not examined, so any child that finishes with
     * RESULT_OK takes this path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String pin = data.getStringExtra("pin");

            if (pinVerifier.checkPin(pin)) {
                MOTPActivity.currentPin = pin;
                this.pin = pin;
                openNextPage();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and screen capture of the PIN screen unless the app's
        // setting allows them.
        if (!RequestUtils.isScreenshotEnabled(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_input_pin);
        messenger = new DialogHelper(this);
        pinVerifier = new CipherManager(this);

        Button btnOK = findViewById(R.id.btnOK);
        pinField = findViewById(R.id.etPIN);

        // check app status
        Intent it = getIntent();

        // Push extras are read only for PAGE_PUSH and registration data only for PAGE_REG, so the
        // other page's fields stay null.
        this.pageType = it.getStringExtra("PAGE");
        if (this.pageType != null) {
            if (pageType.equals("PAGE_PUSH")) {
                this.pushMessage = it.getStringExtra("msg");
                this.pushTitle = it.getStringExtra("title");
                this.isManual = it.getBooleanExtra("isManual", false);
            } else if (pageType.equals("PAGE_REG")) {
                this.regData = it.getStringExtra("REG_DATA");
            }
        }


        btnOK.setOnClickListener(this.okClickListener);

        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The key is read as PRED_FINGERPRINT. Its default of false disables both the fingerprint
        // start in onResume and the cancel in onPause.
        this.fingerprintEnabled = preference.getBoolean("PRED_FINGERPRINT",
                false);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops fingerprint listening when the screen leaves the foreground; onResume starts a
        // fresh session.
        if (this.fingerprintEnabled) {

            // Cleared before cancel() so that the resulting cancel error raises no alert.
            this.fingerprintShowing = false;
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }
            if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
                fingerprintDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.fingerprintEnabled) {

            // Runs on every resume, including the first one after onCreate, so each return to this
            // screen shows a new prompt.
            startFingerprintAuth();
        }
    }
}
