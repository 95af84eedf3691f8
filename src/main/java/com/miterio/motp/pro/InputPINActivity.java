/*
 * Gates entry to the main screen behind a PIN that SelectionStore.verifyPin must accept, reached
 * by typing it, by a fingerprint match that decrypts a PIN kept in preferences, or by an activity
 * result carrying a "pin" extra. Every successful route writes the PIN to the static
 * MOTPActivity.pin and to this.pin, then calls openNextPage. openNextPage goes to the registration
 * screen when launched with PAGE_REG and REG_DATA, and otherwise to MOTPActivity. onCreate creates
 * pinStore and dialogHelper before starting fingerprint auth, because the fingerprint callbacks
 * use both.
 */
package com.miterio.motp.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.security.MessageDigest;

import javax.crypto.Cipher;

import lib.app.core.security.CipherHelper;
import lib.app.core.security.SelectionStore;
import lib.app.core.util.DialogHelper;
import lib.app.core.util.NetworkHelper;

public class InputPINActivity extends Activity {
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	private CancellationSignal cancellationSignal;
	/**
	 * True while the fingerprint dialog is up; the Cancel button clears it so the error that
	 * cancelling produces is not shown as a message.
	 */
	private boolean fingerprintShowing = false;
	private SelectionStore pinStore;
	private String registerData;
	private String page;
	private Button okButton;
	private EditText pinInput;
	public DialogHelper dialogHelper;
	/**
	 * Set only after a PIN is verified; openNextPage forwards it to the registration screen as
	 * INTENT_KEY_PIN.
	 */
	public String pin;
	View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This local shadows the pin field; the field is assigned only once the value is
			// verified.
			String pin = pinInput.getText().toString();
			if(pinStore.verifyPin(pin)){
				//Correct
				MOTPActivity.pin = pin;
				// Both copies must be set before openNextPage, which reads this.pin for the
				// registration extra.
				InputPINActivity.this.pin = pin;
				openNextPage();
			}else{
				String msg = getResources().getText(R.string.pin_err).toString();
				dialogHelper.showMessage(msg, (DialogInterface.OnClickListener) null);
				// A wrong PIN clears the field so the next attempt starts empty.
				pinInput.setText("");
			}
		}
	};
	/**
	 * Reverses the stored PIN encryption: Base64-decode the data, decrypt it with CipherHelper
	 * under the device-derived key, then build a String with the platform default charset. Any
	 * exception is printed and turns into a null return.
	 */
	private String decryptPin(String data) {
		try {
			// The key is the SHA-256 digest of the device's ANDROID_ID
			MessageDigest digester = MessageDigest.getInstance("SHA256");
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// The SHA-256 digest is always 32 bytes, whatever the length of the ANDROID_ID string.
			byte[] key = digester.digest(androidId.getBytes());
			byte[] dataBytes = Base64.decode(data, Base64.DEFAULT);
			CipherHelper cipherHelper = new CipherHelper(key);
			byte[] plainText = cipherHelper.process(Cipher.DECRYPT_MODE, null, dataBytes);
			return new String(plainText);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public void openNextPage(){
		Intent intent = new Intent(InputPINActivity.this, MOTPActivity.class);
		// Registration is chosen only when both conditions hold; for example, PAGE_REG with no
		// REG_DATA still opens MOTPActivity.
		if(page != null && page.equals("PAGE_REG") && registerData != null) {
			intent = new Intent(InputPINActivity.this, UrlRegisterActivity.class);
			intent.putExtra("PAGE", "PAGE_REG");
			intent.putExtra("REG_DATA", registerData);
			intent.putExtra("INTENT_KEY_PIN", pin);
		}
		// REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
		// new one, and finish() removes the PIN screen so Back cannot return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
	/**
	 * Each guard below returns silently and leaves typed PIN entry as the only route: fingerprint
	 * preference off, API below M (where FingerprintManager first appears), a missing system
	 * service, no sensor, no secure lock screen, or no enrolled fingerprints.
	 */
	public void startFingerprintAuth() {
		boolean enableFingerprint = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PRED_FINGERPRINT", false);
		if(!enableFingerprint) {
			return ;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return ;
		}
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
		if (keyguardManager == null || fingerprintManager == null) {
			return ;
		}
		if(!fingerprintManager.isHardwareDetected()) {
			// Does not have fingerprint hardware
			return ;
		}
		if (!keyguardManager.isKeyguardSecure()) {
			return ;
		}
		if (!fingerprintManager.hasEnrolledFingerprints()) {
			return ;
		}
		fingerprintShowing = true;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.fingerprint_title));
		dialogBuilder.setMessage(getString(R.string.fingerprint_unlock));
		// Not cancelable, so the dialog closes only through the Cancel button or the
		// authentication callbacks.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							fingerprintShowing = false;
							// cancellationSignal is assigned just after show() in the same
							// UI-thread call, so it is set before any click can be delivered;
							// cancelling makes authenticate report onAuthenticationError.
							cancellationSignal.cancel();
						}
					}
				});
		final AlertDialog fingerprintDialog = dialogBuilder.show();
		// Show fingerprint dialog
		cancellationSignal = new CancellationSignal();
		FingerprintManager.AuthenticationCallback authCb = new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errMsgId,
											  CharSequence errString) {
				// Success calls finish() through openNextPage, so callbacks that arrive afterwards
				// are ignored.
				if(isFinishing()){
					return;
				}
				if (fingerprintShowing) {
					dialogHelper.showMessage(getString(R.string.fingerprint_title), errString.toString(), null);
				}
				if (fingerprintDialog != null) {
					fingerprintDialog.dismiss();
				}
			}

			@Override
			public void onAuthenticationHelp(int helpMsgId,
											 CharSequence helpString) {
				// no impl
			}

			@Override
			public void onAuthenticationFailed() {
				// A non-matching finger does not end authentication; the dialog stays up and
				// another finger can be tried.
				dialogHelper.showMessage(getString(R.string.fingerprint_title), "驗證失敗，請重試", null);
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				String encPin = PreferenceManager.getDefaultSharedPreferences(InputPINActivity.this).getString("PREF_DATA", null);
				// With no stored encrypted PIN, a matched fingerprint does nothing and the dialog
				// stays open.
				if(encPin == null) {
					return ;
				}
				// decrypt pin
				String pin = decryptPin(encPin);
				// The decrypted value must still pass the PIN store, so only a PIN the store
				// accepts unlocks; on failure the dialog stays open.
				boolean ret = pinStore.verifyPin(pin);
				if(ret) {
					fingerprintDialog.dismiss();
					MOTPActivity.pin = pin;
					InputPINActivity.this.pin = pin;
					openNextPage();
				}
			}
		};
		// No crypto object, flags 0 and a null handler, so the callbacks run on the main looper.
		fingerprintManager.authenticate(null, cancellationSignal, 0, authCb, null);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.printf("onActivityResult, requestCode=%d, resultCode=%d\n", requestCode, resultCode);
		if(resultCode == RESULT_OK) {
			System.out.println("Verify mifare ok");
			String pin = data.getStringExtra("pin");
			boolean ret = pinStore.verifyPin(pin);
			if(ret) {
				MOTPActivity.pin = pin;
				this.pin = pin;
				openNextPage();
			}
		} else {
			System.out.println("Verify mifare failed");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and screen recording, and is applied only when
		// NetworkHelper.isRooted returns false.
		boolean isRooted = NetworkHelper.isRooted(InputPINActivity.this);
		if (!isRooted) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			                     WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.activity_input_pin);
		dialogHelper = new DialogHelper(InputPINActivity.this);
		this.pinStore = new SelectionStore(this);
		this.okButton = (Button)findViewById(R.id.btnOK);
		this.pinInput = (EditText)findViewById(R.id.etPIN);
		Intent intent = getIntent();
		this.page = intent.getStringExtra("PAGE");
		if(this.page != null && this.page.equals("PAGE_REG")) {
			registerData = intent.getStringExtra("REG_DATA");
		}
		this.okButton.setOnClickListener(this.okClickListener);
		// Started last, because the fingerprint callbacks use pinStore and dialogHelper.
		startFingerprintAuth();
	}
}
