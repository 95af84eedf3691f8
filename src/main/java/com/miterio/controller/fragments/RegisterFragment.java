/*
 * Lets the user add an account, either by typing a key of 8 or 10 characters or by scanning a QR
 * code. A typed key goes to the generator's activate call, and a check value divisible by ten
 * accepts it. An accepted key gets the device serial as its serial and is refused if an account
 * with that serial already exists. Otherwise the account is appended to storage, becomes the
 * chosen account, and fragment 2 is shown. Scanning needs a stored push id; without one, push
 * registration runs first and scanning starts only if it succeeds.
 */
package com.miterio.controller.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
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
import app.core.ServiceInit;
import app.core.RequestUtils;
import lib.app.core.codec.CodecException;
import app.crypto.CipherManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.miterio.controller.InputPINActivity;
import com.miterio.controller.MOTPActivity;
import com.miterio.controller.PermissionActivity;
import com.miterio.motp.pro.AccountStorage;
import com.miterio.motp.pro.MotpGenerator;
import com.miterio.motp.pro.R;
import com.miterio.motp.pro.g.Account;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class RegisterFragment extends Fragment {

	public MOTPActivity activity;
	public DialogHelper dialogs;

	/**
	 * Quit and cleared in onDestroy when it is set.
	 */
	private HandlerThread scanThread;
	/**
	 * Loaded in onActivityCreated and reloaded by findRecord before each duplicate check. It is
	 * null when storage cannot be read.
	 */
	public Vector<Account> records;
	public CipherManager recordSelector;
	public MotpGenerator otpGenerator;

	public TextView tryMessageView;
	private EditText ikInput;

	private OnClickListener cameraClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startScan();
		}
	};

	/**
	 * Runs after OK with an 8- or 10-character key. Acceptance or rejection is reported to the
	 * user through an alert.
	 */
	private void processIk(String ik) {
		long checknumber;
		String msg;
		// A check value of 120 passes (120 % 10 == 0). A value of 123 fails and gives the error_ik
		// message.
		checknumber = otpGenerator.activate(ik);
		// a valid ik yields a check value that is a multiple of 10
		if ((checknumber % 10) == 0) {
			// Duplicates are detected by the device serial, not by the key text.
			String sn = otpGenerator.getDeviceSerial();
			if (findRecord(sn) == null) {
				// findRecord returns null both when no account matches and when storage is
				// unreadable; only the null list tells these cases apart.
				if (records == null) return; // unreadable storage: findRecord has told the user
				Account record = new Account();
				record.ik = ik;
				record.serialNumber = otpGenerator.getDeviceSerial();
				// Mode 0 marks an account added from a typed key.
				addRecord(record, (byte) 0);
				msg = getString(R.string.notify_input_back_reg_info);
				dialogs.showAlert(msg, null);
				// On success the method returns here, so the alert and input trimming below run
				// only for rejected or duplicate keys.
				return;
			} else {
				msg = sn + getString(R.string.sn_is_the_same);
			}
		} else {
			msg = getResources().getText(R.string.error_ik).toString();
		}
		
		dialogs.showAlert(msg, null);
		// After a rejection the last character is dropped, so "12345678" becomes "1234567". The
		// 8-or-10 length check on OK then blocks a resubmit until the input is edited.
		String str = ikInput.getText().toString();
		ikInput.setText(str.substring(0,str.length()-1));
	}

	/**
	 * When push registration succeeds, startScan runs again and re-checks the stored push id.
	 */
	private OnSuccessListener<Object> pushSuccessListener = new OnSuccessListener<Object>() {
		@Override
		public void onSuccess(Object result) {
			startScan();
		}
	};

	private OnFailureListener pushFailureListener = new OnFailureListener() {
		@Override
		public void onFailure(Exception e) {
			// The failure is sent to Crashlytics and then shown to the user with the service's
			// message.
			FirebaseCrashlytics.getInstance().recordException(e);
			showRegisterError(e.getLocalizedMessage());
		}
	};

	private void startScan() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// The user counts as registered when the preference PREF_PUSH_ID holds any non-null value.
		boolean registered = (pref.getString("PREF_PUSH_ID", null) != null);

		if(registered) {
			if (PermissionActivity.hasPermission(activity, Manifest.permission.CAMERA)) {

				String msg =  getString(R.string.scanQRCode);
				// scanMode is set to 1 before the scanner is launched through the activity.
				activity.scanMode = 1;
				RequestUtils.launchQrScanner(activity);

			} else {
				// Without camera permission, PermissionActivity is started for a result with
				// request code 21, which is passed along as its entry key.
				Intent intent = new Intent(activity,PermissionActivity.class);
				intent.putExtra(PermissionActivity.ENTER_ACTIVITY_KEY, 21);
				intent.putExtra(PermissionActivity.PERMISSION_REQUEST_KEY, 1);
				activity.startActivityForResult(intent, 21);

			}
		} else {
			// no push id yet: register for push, then scan on success
			ServiceInit serviceInit = new ServiceInit(activity);
			serviceInit.registerPush().addOnSuccessListener(pushSuccessListener).addOnFailureListener(pushFailureListener);
		}
	}

	/**
	 * The message gets a suffix. "SERVICE_NOT_AVAILABLE" adds "(-1)", other text is shown in
	 * parentheses, and null adds "(unknown)".
	 */
	private void showRegisterError(String serviceDescription) {
		// Nothing is shown unless the fragment is added.
		if (!isAdded())
			return;

		String msg =  getString(R.string.fcm_failed);

		if(serviceDescription != null){
			if (serviceDescription.equals("SERVICE_NOT_AVAILABLE")) {
				msg = msg + "(-1)";
			}
			else {
				msg = msg + "(" + serviceDescription + ")";
			}
		}
		else {
			msg = msg + "(unknown)";
		}

		dialogs.showAlert(msg, null);
	}

	private Vector<Account> loadRecords() throws CodecException, IOException, JSONException {
		return AccountStorage.loadRecords(activity);
	}

	/**
	 * Returns one more than the largest number among names of the form Server_<n>. Names Server_0,
	 * Server_4 and Other_9 give 5; no matching name gives 0. Only the first run of digits after
	 * the underscore counts, so Server_a7 reads as 7. Names with more than one underscore are
	 * skipped, and a run of digits too large for int is caught and skipped.
	 */
	private int nextServerNumber() {
		int max = 0;
		if (records == null)
			return max;
		for (int i = 0; i < records.size(); i++) {
			String ikName = records.elementAt(i).ikName;
			if (ikName == null) continue;
			String[] stringarray = ikName.split("_");
			if(stringarray == null || stringarray.length != 2) continue;
			if (!stringarray[0].equals("Server")) continue;
			String str = null;
			Matcher m = null;
			try {
				Pattern pattern = Pattern.compile("\\d+");
				m = pattern.matcher(stringarray[1]);
				if (m.find()) {
					str = m.group();
				}
				if(str != null) {
					int servid = Integer.parseInt(str);
					if (servid >= max) {
						max = servid + 1;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return max;
	}

	/**
	 * Reloads the accounts from storage before matching, so the serial is checked against what is
	 * saved now.
	 */
	private Account findRecord(String serno) {
		try {
			records = loadRecords();
		} catch (Exception e) {
			e.printStackTrace();
			records = null; // not the list loaded earlier, which saving would write over the store
		}
		// Unreadable storage with PIN protection on sends the user to PIN entry and closes this
		// activity. With PIN off, the user is told that the accounts cannot be read.
		if(records == null && recordSelector.isPinEnabled()) {
			Intent intent = new Intent(activity,InputPINActivity.class);
			activity.startActivity(intent);
			activity.finish();
			return null;
		}
		if (records == null) {
			dialogs.showAlert(getString(R.string.cannot_read_motp_info), null);
			return null;
		}
		for (Account exist_account : records) {
			if (exist_account.serialNumber.equals(serno)) {
				return exist_account;
			}
		}
		return null;
	}

	/**
	 * Fills in a default Server_<n> name when the account has none, then appends the account,
	 * saves the whole list and selects it. The name is set on the passed object, while the mode is
	 * set on the object returned by clone. The method always returns 0.
	 */
	public int addRecord(Account record, byte mode) {
		otpGenerator.getDeviceSerial();
		if (record.ikName == null) {
			record.ikName = "Server_" + nextServerNumber();
		}
		record = record.clone();
		record.mode = mode;
		records.addElement(record);
		AccountStorage.saveRecords(activity, records);		
		// The new account is last, so with 3 accounts after the append its choice index is 2.
		int index = records.size() - 1;
		recordSelector.setChoiceTarget(index);
		activity.showFragment(2);
		return 0;
	}

	/**
	 * The layout is in place by now, so the buttons and fields are wired here. recordSelector and
	 * otpGenerator are set before any click can reach processIk or findRecord.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tryMessageView = activity.findViewById(R.id.tvTryMsg);

		final Button btnBack = (Button) getView().findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showFragment(0);
			}
		});

		final Button btnOK = activity.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = ikInput.getText().toString();
				int length = value.length();

				// Input of any other length is ignored without a message.
				if (length == 8 || length == 10) {
					dialogs.hideKeyboard(ikInput);

					processIk(value);
				}
			}
		});

		recordSelector = new CipherManager(activity);

		try {
			// If the generator cannot be created, otpGenerator stays null and later key handling
			// fails.
			otpGenerator = new MotpGenerator(activity);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageView btnCamera = activity.findViewById(R.id.imgCamera);
		btnCamera.setOnClickListener(cameraClickListener);

		ikInput = activity.findViewById(R.id.etIk);
		try {
			records = loadRecords();
		} catch (Exception e) {
			e.printStackTrace();
		}

		RelativeLayout layoutBtn = activity.findViewById(R.id.layout_bottom);
		RelativeLayout layoutBar = activity.findViewById(R.id.layoutBar);
		// The bottom buttons and bar are hidden when there is no account or storage cannot be
		// read.
		if(records == null || records.size()==0){
			layoutBtn.setVisibility(View.GONE);
			layoutBar.setVisibility(View.GONE);
		}else {
			layoutBtn.setVisibility(View.VISIBLE);
			layoutBar.setVisibility(View.VISIBLE);
		}
		// When the activity asks for a refresh, the scanner opens automatically, but only if
		// camera permission is already granted. The flag is cleared only when that happens.
		if (activity.needsRefresh){
			if(PermissionActivity.hasPermission(this.activity, Manifest.permission.CAMERA)){
				String msg = getString(R.string.scanQRCode);
				activity.scanMode = 1;
				RequestUtils.launchQrScanner(activity);
				activity.needsRefresh = false;
			}


		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register, container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        this.activity = (MOTPActivity) activity;
		dialogs = new DialogHelper(activity);
	};


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bottom layout is made visible again, because onActivityCreated may have hidden it.
		RelativeLayout layoutBtn = activity.findViewById(R.id.layout_bottom);
		layoutBtn.setVisibility(View.VISIBLE);
		if (scanThread != null) {
			scanThread.quit();
			scanThread = null;
		}
	}
}
