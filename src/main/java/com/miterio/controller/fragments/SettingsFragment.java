/*
 * Settings screen, wired up in onActivityCreated after onAttach has stored the host MOTPActivity
 * and a DialogHelper. It shows the app version, a PIN toggle with set and remove dialogs, and a
 * fingerprint toggle shown only with fingerprint hardware, a secure lock screen, enrolled
 * fingerprints and a stored PIN. The change-device button appears only when the
 * "enableChangeDevice" preference is set, and a notification-permission checkbox appears on API 33
 * and later. The PIN lives in CipherManager, while the fingerprint flag and the encrypted PIN are
 * kept in default preferences, and removing the PIN also turns the fingerprint flag off.
 */
package com.miterio.controller.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.DialogHelper;
import app.crypto.CipherManager;
import app.crypto.CtrCipher;

import com.miterio.controller.ChangeDeviceInfoActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.motp.pro.R;

import java.security.MessageDigest;

import javax.crypto.Cipher;

public class SettingsFragment extends Fragment {
	private CheckBox cbPIN;
	private SharedPreferences prefs;
	/**
	 * Kept so onPause can dismiss the PIN dialog if it is still showing.
	 */
	private Dialog pdialog;
	private Dialog fpdialog;
	public DialogHelper dialogs;
	/**
	 * Set in onAttach and used as the context for every lookup and service call here.
	 */
	public MOTPActivity activity;
	private CipherManager pinstorage;

	private LinearLayout llNotificationPermission;
	private CheckBox cbCheckNotification;
	private TextView tvVersion;
	private Button btnBack;
	private TextView tvChangeDeviceTitle;
	private Button btnChangeDevice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		pinstorage = new CipherManager(activity);
		TextView tvPrivacyPolicy = activity.findViewById(R.id.tvPrivacyPolicy);
		tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

		cbPIN = activity.findViewById(R.id.cbPIN);
		btnChangeDevice = activity.findViewById(R.id.btnChangeDevice);
		btnChangeDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChangeDeviceInfoActivity.class);
				startActivityForResult(intent, 106);
			}
		});

		btnBack = (Button)getView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showFragment(0);
			}
		});

		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String strVersionCode = pInfo.versionName;
			tvVersion = activity.findViewById(R.id.tvVersion);
			// The version name is appended directly to the label text, with no separator.
			tvVersion.setText(activity.getString(R.string.version)+strVersionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		boolean pinEnabled = pinstorage.isPinEnabled();
		// A click toggles the checkbox before the listener runs, so each handler below resets it
		// from the stored PIN state.
		cbPIN.setChecked(pinEnabled);
		cbPIN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a PIN set, a confirmation dialog opens. Confirming removes the PIN, clears
				// the fingerprint flag and hides the fingerprint row, while cancelling re-checks
				// the box.
				if (pinstorage.isPinEnabled()) {
					DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pinstorage.removePin();
							cbPIN.setChecked(pinstorage.isPinEnabled());
							CheckBox cbFingerprint=activity.findViewById(R.id.cbFingerprint);
							Editor edit = prefs.edit();
							edit.putBoolean("PRED_FINGERPRINT", false);
							edit.commit();
							cbFingerprint.setChecked(false);
							updateFingerprintVisibility();
						}
					};
					DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cbPIN.setChecked(pinstorage.isPinEnabled());
						}
					};
					String title = activity.getString(R.string.clean_pin);
					dialogs.showConfirmDialog(title, positiveClick, negativeClick);
				} else {
					// Without a PIN, the set-PIN dialog opens instead.
					pdialog = createPinDialog();
					pdialog.show();
				}
			}
		});

		setupFingerprintToggle();
		tvChangeDeviceTitle = activity.findViewById(R.id.tvChangeDeviceTitle);
		// Defaults to false, so the change-device controls stay hidden unless the preference was
		// written.
		Boolean enableChangeDevice = prefs.getBoolean("enableChangeDevice", false);
		if (enableChangeDevice) {
			tvChangeDeviceTitle.setVisibility(View.VISIBLE);
			btnChangeDevice.setVisibility(View.VISIBLE);
		} else {
			tvChangeDeviceTitle.setVisibility(View.GONE);
			btnChangeDevice.setVisibility(View.GONE);
		}

		llNotificationPermission = activity.findViewById(R.id.llNotificationPermission);
		cbCheckNotification = activity.findViewById(R.id.cbCheckNotification);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			llNotificationPermission.setVisibility(View.VISIBLE);
			// The checkbox defaults to checked when the preference has never been saved.
			cbCheckNotification.setChecked(prefs.getBoolean("checkNotificationPermission", true));
		} else {
			llNotificationPermission.setVisibility(View.GONE);
		}
		// Registered on every API level, although the row is hidden below API 33.
		cbCheckNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("checkNotificationPermission", cbCheckNotification.isChecked()).apply();
			}
		});
	}

	// Encrypts the current PIN with a key derived from the device's ANDROID_ID
	private String encryptPinWithDeviceId() {
		// The key is the SHA-256 digest of the ANDROID_ID bytes, and MOTPActivity.currentPin is
		// encrypted with it and Base64 encoded with default flags. Any exception is logged and
		// yields null.
		try {
			String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			MessageDigest dg=MessageDigest.getInstance("SHA256");
			byte[] key=dg.digest(deviceId.getBytes());
			CtrCipher ctrCipher = new CtrCipher(key);
			byte[] result = ctrCipher.cbcCrypt(Cipher.ENCRYPT_MODE, null, MOTPActivity.currentPin.getBytes());
			return Base64.encodeToString(result, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns early without attaching a listener when fingerprints cannot be used.
	 */
	public void setupFingerprintToggle() { // for android 6 and later only
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		FingerprintManager fm = (FingerprintManager)activity.getSystemService(Context.FINGERPRINT_SERVICE);
		if (km==null || fm== null || !fm.isHardwareDetected() || !km.isKeyguardSecure() || !fm.hasEnrolledFingerprints()) {
			return;
		}
		updateFingerprintVisibility();
		final boolean fingerprintEnabled=prefs.getBoolean("PRED_FINGERPRINT", false);
		final CheckBox cbFingerprint=activity.findViewById(R.id.cbFingerprint);
		cbFingerprint.setChecked(fingerprintEnabled);
		cbFingerprint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the stored flag at click time rather than the value captured when the
				// toggle was set up.
				final boolean fpenable=prefs.getBoolean("PRED_FINGERPRINT", false);
				if (fpenable) {
					// Turning off asks for confirmation; declining writes true back and re-checks
					// the box, because the click had already unchecked it.
					OnClickListener positive=new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Editor edit = prefs.edit();
							edit.putBoolean("PRED_FINGERPRINT", false);
							edit.commit();
							cbFingerprint.setChecked(false);
						}};
					OnClickListener negative=new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Editor edit = prefs.edit();
							edit.putBoolean("PRED_FINGERPRINT", true);
							edit.commit();
							cbFingerprint.setChecked(true);
						}};
					String title=activity.getString(R.string.fingerprint_title);
					String content=activity.getString(R.string.fingerprint_disable);
					dialogs.showTitledConfirmDialog(title, content, positive, negative);
				} else {
					// Turning on writes the flag and the encrypted PIN in one commit; PREF_DATA is
					// stored as null if encryption failed.
					Editor edit = prefs.edit();
					edit.putBoolean("PRED_FINGERPRINT", true);
					cbFingerprint.setChecked(true);
					String storeData=encryptPinWithDeviceId();
					edit.putString("PREF_DATA", storeData);
					edit.commit();
				}
			}
		});
	}

	public void updateFingerprintVisibility() { // for android 6 and later only
		// The row is hidden first, so every early return below leaves it hidden; it becomes
		// visible only on API 23+ with usable fingerprints and an enabled PIN.
		int layoutVisibility=View.GONE;
		LinearLayout layoutFingerprint=activity.findViewById(R.id.layoutFingerprint);
		layoutFingerprint.setVisibility(layoutVisibility);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		FingerprintManager fm = (FingerprintManager)activity.getSystemService(Context.FINGERPRINT_SERVICE);
		if (km==null || fm== null || !fm.isHardwareDetected() || !km.isKeyguardSecure() || !fm.hasEnrolledFingerprints()) {
			return;
		}
		if (!pinstorage.isPinEnabled()) return;
		layoutFingerprint.setVisibility(View.VISIBLE);
	}

	/**
	 * Both fields must be at least 4 characters and equal. A short first entry shows PINSET_ERROR,
	 * while a short second entry or a mismatch such as "1234" against "1243" shows
	 * PINSET_CONFIRM_FAIL. On success it stores the PIN and sets MOTPActivity.currentPin, which
	 * encryptPinWithDeviceId later reads.
	 */
	private Dialog createPinDialog() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.edit_pin, (ViewGroup) activity.findViewById(R.id.root));
		final EditText pin1 = layout.findViewById(R.id.edit_text_pin1);
		final EditText pin2 = layout.findViewById(R.id.edit_text_pin2);
		
		OnClickListener positiveClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String p1 = pin1.getText().toString();
				String p2 = pin2.getText().toString();
				
				if (p1.length() < 4) {
					CharSequence msg = getResources().getText(R.string.PINSET_ERROR);
					dialogs.showAlert(msg.toString(), null);
				} else if (p2.length() < 4) {
					CharSequence msg = getResources().getText(R.string.PINSET_CONFIRM_FAIL);
					dialogs.showAlert(msg.toString(), null);
				} else if (!p1.equals(p2)) {
					String msg = activity.getString(R.string.PINSET_CONFIRM_FAIL);
					dialogs.showAlert(msg, null);
				} else {
					pinstorage.setPin(p1);
					String msg = activity.getString(R.string.set_pin_succ);
					dialogs.showAlert(msg, null);
					MOTPActivity.currentPin = p1;
				}
				// Whatever the outcome, the checkbox and fingerprint row are synced to the stored
				// state.
				cbPIN.setChecked(pinstorage.isPinEnabled());
				updateFingerprintVisibility();
			}
		};
		
		OnClickListener negativeClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cbPIN.setChecked(pinstorage.isPinEnabled());
			}
		};

		String title = getString(R.string.SETPINTXT);
		// DialogHelper takes the negative listener before the positive one.
		return dialogs.createViewDialog(title, layout, negativeClick, positiveClick);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs are dismissed and dropped when the screen pauses, so a later click builds a new
		// one.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
			pdialog = null;
		}
		if (fpdialog != null && fpdialog.isShowing()) {
			fpdialog.dismiss();
			fpdialog = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host is not an MOTPActivity; dialogs must be created here because
		// onActivityCreated uses them.
		this.activity = (MOTPActivity) activity;
		dialogs = new DialogHelper(this.activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
