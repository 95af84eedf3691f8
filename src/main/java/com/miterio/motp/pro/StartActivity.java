/*
 * First screen of the app. If NetworkHelper.isEmulator reports true, a confirm dialog is shown
 * instead of the normal flow. Otherwise the user must agree to the privacy terms, and the
 * agreement is stored as the checkPrivacyAgree preference. After that, upgradePinFile moves a
 * legacy PWFILE PIN into SelectionStore and routes to registration, PIN entry or MOTPActivity.
 * upgradePinFile creates pinStore, so navigateNext must only run after it.
 */
package com.miterio.motp.pro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import java.io.File;

import lib.app.core.security.SelectionStore;
import lib.app.core.util.DialogHelper;
import lib.app.core.util.NetworkHelper;

public class StartActivity extends Activity implements View.OnClickListener {
	private DialogHelper dialogHelper;
	private long emulatorCheckTime;
	private String pinFileName = "PWFILE";
	private SelectionStore pinStore = null;
	private SharedPreferences preferences;
	/**
	 * When non-null, this overrides PIN-based routing and sends the user straight to registration
	 * with PAGE_REG and REG_DATA.
	 */
	private String pendingRegData = null;
	private Button cancelButton;
	private Button confirmButton;
	/**
	 * Records agreement at most once, then continues into the PIN migration.
	 */
	private void confirmPrivacy(){
		if(!isPrivacyAgreed()){
			preferences.edit().putBoolean("checkPrivacyAgree", true).apply();
		}
		upgradePinFile();
	}
	private boolean isPrivacyAgreed(){
		return preferences.getBoolean("checkPrivacyAgree", false);
	}

	public void upgradePinFile() {
		int ret;
		// The store is created here and nowhere else, and navigateNext depends on it.
		pinStore = new SelectionStore(StartActivity.this);
		// upgrade PWFILE
		File filesDir = getFilesDir();
		File pinFile = new File(filesDir, pinFileName);
		if(pinFile.exists()) {
			// file still exist, upgrade it now
			String old_pin = pinStore.readLegacyPin();
			// Write old pin to new pin file
			ret = pinStore.savePin(old_pin);
			// A return of 0 means the new store was written; the legacy file is deleted only then,
			// so a failed migration leaves PWFILE for the next launch to retry.
			if(ret == 0) {
				// write new pin file OK
				boolean res = pinFile.delete();
				System.out.println("Upgrade PIN success, delete PWFILE, result="+res);
			} else {
				System.out.println("Upgrade PIN failed, ret=" + ret);
			}
		}
		navigateNext();
	}

	public void navigateNext() {
		Intent intent = new Intent(this, MOTPActivity.class);
		if(pinStore.hasPin()) {
			// PIN must be inputed
			intent = new Intent(this, InputPINActivity.class);
		}
		// This check comes last, so pending registration data wins even when a PIN is set.
		if(pendingRegData != null) {
			// detected register data, then goto register page
			intent = new Intent(this, UrlRegisterActivity.class);
			intent.putExtra("PAGE", "PAGE_REG");
			intent.putExtra("REG_DATA", pendingRegData);
		}
		startActivity(intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_start_cancel:
				// Cancel behaves like Back, which by default finishes the activity.
				onBackPressed();
				break;
			case R.id.btn_start_confirm:
				confirmPrivacy();
				break;
			default:
				break;
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		cancelButton = (Button) findViewById(R.id.btn_start_cancel);
		confirmButton = (Button) findViewById(R.id.btn_start_confirm);
		// Detect running on emulator
		dialogHelper = new DialogHelper(StartActivity.this);
		// On this path the buttons get no listeners; OK finishes the activity.
		if(NetworkHelper.isEmulator()) {
			String msg = getString(R.string.cannot_run_on_emulator);
			DialogInterface.OnClickListener callbackOK = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			DialogInterface.OnClickListener callbackCancel = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					long time = System.currentTimeMillis() - emulatorCheckTime;
					// Cancel tapped within 700 ms of the dialog appearing continues the normal
					// flow; for example, a tap at 500 ms proceeds and one at 900 ms finishes.
					if(time < 700) {
						System.out.println("Ignore check");
						upgradePinFile();
					} else {
						finish();
					}
				}
			};
			emulatorCheckTime = System.currentTimeMillis();
			dialogHelper.showConfirm(null, msg, callbackOK, callbackCancel);
		} else {
			String extendMsg = "model=" + Build.MODEL + "\n" + "manufacture=" + Build.MANUFACTURER;
			System.out.println("Check Emulator Pass, msg=" + extendMsg);
			cancelButton.setOnClickListener(this);
			confirmButton.setOnClickListener(this);
			// A user who already agreed skips the buttons and goes straight to migration and
			// routing.
			if(isPrivacyAgreed()){
				upgradePinFile();
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[],
										   final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Code 3 continues only when the permission is granted. Code 4 continues either way,
			// but records privacy agreement only when the permission is granted.
			case 3:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					confirmPrivacy();
				}
				break;
			case 4:
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					upgradePinFile();
				} else {
					confirmPrivacy();
				}
				break;
		}
	}
}
