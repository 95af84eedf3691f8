/*
 * Runs the registration of one token account from a JSON payload or a URI handed to this Activity.
 * The flow starts in onCreate, which may first hand off to PIN entry. It then parses the payload,
 * rejects an initial key that fails the check value, rejects a serial number that is already
 * stored, and shows the account details. Pressing Yes starts RegisterTask, which contacts the
 * server, downloads a file stored under the serial number, and reports back on the UI thread. On
 * success the account is stored, selected and shown in MOTPActivity. regData, snHelper and pin are
 * set in onCreate and read later by the task and the listeners.
 */
package com.miterio.motp.pro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import shared.core.store.SelectionStore;
import shared.core.util.DialogHelper;
import shared.core.util.NetworkHelper;
import shared.core.util.ServerClient;

import com.miterio.motp.pro.model.MotpAccount;
import com.miterio.motp.pro.model.RegistrationPayload;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// 註冊帳號流程。解析取得的網址，並進行註冊申請。
public class UrlRegisterActivity extends Activity {

	/**
	 * Parsed registration data; set in onCreate and read by RegisterTask on its background thread,
	 * so it must be non-null before the task starts.
	 */
	private RegistrationPayload regData;
	private DialogHelper dialogHelper;

	/**
	 * Reloaded from AccountStore before each lookup or append, so it always reflects the stored
	 * list rather than an older copy.
	 */
	private Vector<MotpAccount> accounts;
	private SelectionStore pinHelper;

	private String registerUrl;
	private MotpEngine snHelper;
	/**
	 * PIN taken from the launching Intent; forwarded to MOTPActivity after a successful
	 * registration.
	 */
	private String pin = null;
	private Button yesButton;
	private Button noButton;
	private TextView accountView;
	private TextView snView;

	private TextView serverNameView;
	/**
	 * Scans the freshly loaded accounts in order and returns the first whose serial number equals
	 * sn, or null when none matches or the list is empty.
	 */
	public MotpAccount findAccountBySn(String sn) {
		this.accounts = AccountStore.load(this);
		for (MotpAccount entry : this.accounts) {
			if (entry.serialNumber.equals(sn)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Shows an untitled alert; its button closes the Activity, so nothing else runs after a parse
	 * failure.
	 */
	public void showUrlParseError() {
		this.dialogHelper
		.showAlert(null, 
				getString(R.string.urlParseError), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				UrlRegisterActivity.this.finish();
			}
		});
	}

	/**
	 * Appends the account, saves the whole list, then selects the new entry; for example, with
	 * three stored accounts the new one gets index 3.
	 */
	public void registerAccount(MotpAccount account) {
		this.accounts = AccountStore.load(this);
		this.accounts.addElement(account);
		AccountStore.save(this, this.accounts);

		int selectedIndex = this.accounts.size() - 1;
		this.pinHelper.setSelectedIndex(selectedIndex);

		this.dialogHelper
		.showMessage(
				getString(R.string.Register_successfully), new DialogInterface.OnClickListener() {

					// Opens the info page of MOTPActivity with the same PIN and closes this screen
					// so Back does not return here.
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(UrlRegisterActivity.this, MOTPActivity.class);
						intent.putExtra("PAGE", "PAGE_INFO");
						intent.putExtra("INTENT_KEY_PIN", UrlRegisterActivity.this.pin);
						UrlRegisterActivity.this.startActivity(intent);
						UrlRegisterActivity.this.finish();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 禁止截圖
		if (!NetworkHelper.isCaptureAllowed(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_url_register);
		this.pinHelper = new SelectionStore(this);
		this.dialogHelper = new DialogHelper(this);

		this.yesButton = ((Button) findViewById(R.id.btnYes));
		this.noButton = ((Button) findViewById(R.id.btnNo));
		this.accountView = ((TextView) findViewById(R.id.tvAccount));
		this.snView = ((TextView) findViewById(R.id.tvSN));
		this.serverNameView = ((TextView) findViewById(R.id.tvServerName));
		try {
			// keeps the IOException handler reachable for the compiler
			if (false) {
				throw new IOException();
			}
			this.snHelper = new MotpEngine(this);
		} 
		catch (IOException e) {
			e.printStackTrace();

			finish();
			return;
		}

		Intent inputIntent = getIntent();
		this.pin = inputIntent.getStringExtra("INTENT_KEY_PIN");
		// The REG_DATA extra is first tried as a JSON object; a JSON error is only logged, and
		// regData is rebuilt from the raw string further down in any case.
		this.registerUrl = inputIntent.getStringExtra("REG_DATA");
		if (this.registerUrl != null) {
			try {
				JSONObject jsonObject = new JSONObject(this.registerUrl);

				this.regData = new RegistrationPayload(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Uri data = getIntent().getData();
		// A data URI, when present, replaces the string taken from the extra.
		if (data != null) this.registerUrl = data.toString();

		if (this.registerUrl == null) {
			showUrlParseError();
			return;
		}

		// When PIN protection is on and no PIN is held yet, the raw registration string is handed
		// to PIN entry and this instance finishes without parsing it.
		if ((this.pinHelper.isPinEnabled()) && (MOTPActivity.pin == null) && 
				(this.pinHelper.isPinEnabled()) && (MOTPActivity.pin == null)) {
			Intent intent = new Intent(this, InputPINActivity.class);
			intent.putExtra("PAGE", "PAGE_REG");
			intent.putExtra("REG_DATA", this.registerUrl);
			startActivity(intent);
			finish();
			return;
		}


		// A null result means the string could not be turned into registration data.
		this.regData = RegistrationPayload.parse(this.registerUrl);

		if (this.regData == null) {
			showUrlParseError();
			return;
		}

		// 初始金鑰的檢查值須為 10 的倍數
		long ik = this.snHelper.loadInitKey(this.regData.initKey);
		// For example, 1230 % 10 is 0 and passes, while 1234 % 10 is 4 and shows the error, after
		// which the Activity closes.
		long mod10 = ik % 10L;

		if (mod10 != 0L) {
			String errorMsg = getResources().getText(R.string.error_ik).toString();

			this.dialogHelper
			.showMessage(errorMsg, this.finishListener);
			return;
		}

		// The serial number comes from the engine; an account already stored with the same serial
		// number blocks registration.
		String sn = this.snHelper.getSerialNumber();
		MotpAccount accountDuplicated = findAccountBySn(sn);
		if (accountDuplicated != null) {
			String errorMsg = sn + getString(R.string.sn_is_the_same);

			this.dialogHelper
			.showMessage(errorMsg, this.finishListener);
			return;
		}

		this.accountView.setText(this.regData.accountName);
		this.snView.setText(sn);
		this.serverNameView.setText(this.regData.serverName);

		// Each press starts a new task; regData is checked again here because the listener runs
		// later on the UI thread.
		this.yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (UrlRegisterActivity.this.regData != null) {
					UrlRegisterActivity.RegisterTask registerTask = new UrlRegisterActivity.RegisterTask();
					registerTask.execute();
				}
			}
		});
		this.noButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UrlRegisterActivity.this.finish();
			}
		});
	}

	/**
	 * Closes the Activity after an error message is acknowledged.
	 */
	private DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			UrlRegisterActivity.this.finish();
		}
	};
	/**
	 * Closes the Activity once a failure alert from RegisterTask is acknowledged.
	 */
	public DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			UrlRegisterActivity.this.finish();
		}
	};

	/**
	 * Shows progress, performs the network work off the UI thread, then reports the result. A
	 * resultMessage of null or "0" counts as success; any other text is shown as an error.
	 */
	class RegisterTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog progressDialog;
		private String resultMessage = null;
		private MotpAccount account;

		RegisterTask() {}

		protected void onPreExecute() {
			this.progressDialog = UrlRegisterActivity.this.dialogHelper
					.showProgress(UrlRegisterActivity.this.getString(R.string.registering), null);
		}

		/**
		 * Builds the account, registers it by one of two server paths, then downloads a file. When
		 * registerId is absent and registerMode is set, neither server path runs and resultMessage
		 * stays null, which is treated as success.
		 */
		protected Integer doInBackground(String[] params) {
			String sn = UrlRegisterActivity.this.snHelper.getSerialNumber();
			String deviceId = UrlRegisterActivity.this.snHelper.getDeviceId(false);
			PreferenceManager.getDefaultSharedPreferences(UrlRegisterActivity.this);
			try {
				this.account = new MotpAccount();

				this.account.serverName = UrlRegisterActivity.this.regData.serverName;
				this.account.initKey = UrlRegisterActivity.this.regData.initKey;
				this.account.serialNumber = sn;
				this.account.tokenType = 18;
				// Byte.valueOf throws NumberFormatException for a non-numeric or out-of-range
				// otpType; the catch below turns that into a failure message.
				this.account.otpMode = Byte.valueOf(UrlRegisterActivity.this.regData.otpType);
				// The literal string "null" is treated the same as a missing registerId.
				if ((UrlRegisterActivity.this.regData.registerId != null) && (!UrlRegisterActivity.this.regData.registerId.equals("null")))
				{
					List<NameValuePair> parameters = new ArrayList();
					parameters.add(new BasicNameValuePair("action", "UserRegister"));
					parameters.add(new BasicNameValuePair("account", UrlRegisterActivity.this.regData.accountName));
					parameters.add(new BasicNameValuePair("registerId", UrlRegisterActivity.this.regData.registerId));
					parameters.add(new BasicNameValuePair("deviceId", deviceId));
					parameters.add(new BasicNameValuePair("mobileType", "1"));
					parameters.add(new BasicNameValuePair("motpSn", sn));
					parameters.add(new BasicNameValuePair("pushId", ""));
					String response = NetworkHelper.post(parameters, UrlRegisterActivity.this.regData.serverUrl);

					// A null response is reported as a connection failure that names the server
					// URL.
					if (response == null) {
						this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.httpConnectFail).toString() + " : " + UrlRegisterActivity.this.regData.serverUrl);
					} else {
						// returnCode 0 is recorded as "0". Any other code yields "Error code:N
						// ,msg". A missing key throws JSONException, which the catch below
						// handles.
						JSONObject resultObject = new JSONObject(response);
						if (resultObject.getInt("returnCode") == 0)
							this.resultMessage = "0";
						else {
							resultObject.getInt("returnCode");
							this.resultMessage = ("Error code:" + resultObject.getInt("returnCode") + " ," + resultObject.getString("msg"));
						}
					}
				} else if ((UrlRegisterActivity.this.regData.registerMode == null) || (UrlRegisterActivity.this.regData.registerMode.equals("null"))) {
					// Returns null when it cannot connect, "0" on success, and otherwise a string
					// that is shown as the error.
					String szUrl = ServerClient.registerUser(UrlRegisterActivity.this.regData.serverUrl, UrlRegisterActivity.this.regData.accountName, "", sn, deviceId, "");
					if (szUrl == null) {
						// The message shows the resolved host address. If resolution also fails,
						// it ends with the text "null".
						InetAddress host = UrlRegisterActivity.this.regData.resolveServerAddress();
						if (host != null) {
							szUrl = host.getHostAddress();
						}
						this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.httpConnectFail).toString() + " : " + szUrl);
					} else if (!szUrl.equals("0")) {
						this.resultMessage = szUrl;
					} else{
						System.out.println("REGUserToken success");
					}
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + " : " + e.getMessage());
				String errDetail = String.valueOf(e.getMessage());
				if (errDetail.indexOf("5505") > 0) {
					this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + ":5505" + "," + UrlRegisterActivity.this
							.getString(R.string.error_FS_RTN_SOCKET_CLOSED));
				} 
				else if (errDetail.indexOf("66211") > 0) {
					this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + ":" + "66211" + "," + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS));
				} 
				else if (errDetail.indexOf("66003") > 0) {
					this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + ":66003" + "," + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE));
				} 
				else if (errDetail.indexOf("66002") > 0) {
					this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + ":" + "66002" + "," + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ARGUMENT_MISSING));
				} 
				else if (errDetail.indexOf("66001") > 0) {
					this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + ":" + "66001" + "," + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_GENERAL_ERROR));
				} 
				else if (errDetail.indexOf("66203") > 0) {
					this.resultMessage = (UrlRegisterActivity.this.getResources().getText(R.string.Register_failed) + ":" + "66203" + "," + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST));
				}
			}

			// The download runs whether registration succeeded or not, and its errors are only
			// logged.
			HttpURLConnection conn = null;
			try
			{
				String sBarFileUrl = UrlRegisterActivity.this.regData.barFileUrl;
				URL url = new URL(sBarFileUrl);

				conn = (HttpURLConnection)url.openConnection();
				conn.connect();
				InputStream inStream = conn.getInputStream();
				// -1 means the server sent no length, so nothing is read or written.
				int size = conn.getContentLength();
				ByteArrayOutputStream barContent = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int offset = 0;
				// 長度未知 (-1) 時不寫入檔案
				if (size != -1) {
					while (offset < size) {
						// Reads in chunks of at most 512 bytes and never more than remains; for
						// size 1200 the reads are 512, 512 and 176. It stops early if the stream
						// ends.
						int buflen = inStream.read(buffer, 0, Math.min(buffer.length, size - offset));
						if (buflen <= 0) {
							break;
						}
						barContent.write(buffer, 0, buflen);
						offset += buflen;
					}
					// Writes to a private file named after the serial number, replacing any
					// earlier content; a stream that ended early leaves the shorter data.
					try (FileOutputStream fo = UrlRegisterActivity.this.openFileOutput(UrlRegisterActivity.this.snHelper.getSerialNumber(), Context.MODE_PRIVATE)) {
						fo.write(barContent.toByteArray());
						fo.flush();
					}
				}
				inStream.close();
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// The outcome is carried in resultMessage, not in this return value.
			return 0;
		}

		protected void onPostExecute(Integer results) {
			super.onPostExecute(results);
			// The progress dialog is dismissed before any message so the two never overlap.
			if (this.progressDialog != null) {
				UrlRegisterActivity.this.dialogHelper.dismissProgress(this.progressDialog);
				this.progressDialog = null;
			}

			// "0" 表示註冊成功
			if ((this.resultMessage != null) && (!this.resultMessage.equals("0"))) {
				// Uses >= 0, so messages already formatted in doInBackground are rewritten again.
				// For example, "Error code:66002 ,msg" becomes "66002:<argument missing text>",
				// dropping the server's msg. Messages without a known code are shown unchanged.
				String szTitle = UrlRegisterActivity.this.getResources().getText(R.string.Register_failed).toString() + ":";
				if (this.resultMessage.indexOf("5505") >= 0) {
					this.resultMessage = ("5505:" + UrlRegisterActivity.this.getString(R.string.error_FS_RTN_SOCKET_CLOSED));
				} 
				else if (this.resultMessage.indexOf("66211") >= 0) {
					this.resultMessage = ("66211:" + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_IN_INIT_STATUS));
				} 
				else if (this.resultMessage.indexOf("66003") >= 0) {
					this.resultMessage = ("66003:" + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ARGUMENT_ILLEGALE));
				} 
				else if (this.resultMessage.indexOf("66002") >= 0) {
					this.resultMessage = ("66002:" + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ARGUMENT_MISSING));
				} 
				else if (this.resultMessage.indexOf("66001") >= 0) {
					this.resultMessage = ("66001:" + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_GENERAL_ERROR));
				} 
				else if (this.resultMessage.indexOf("66203") >= 0) {
					this.resultMessage = ("66203:" + UrlRegisterActivity.this
							.getString(R.string.error_SERVER_RTN_ACCOUNT_NOT_EXIST));
				}

				UrlRegisterActivity.this.dialogHelper
				.showAlert(szTitle, this.resultMessage, UrlRegisterActivity.this.dismissListener);
				return;
			}

			if (results.intValue() == 1) {
				UrlRegisterActivity.this.dialogHelper
				.showMessage(UrlRegisterActivity.this.getString(R.string.get_pushid_failed), UrlRegisterActivity.this.dismissListener);
				return;
			}

			// Only reached on success: stores the account and shows the success dialog, which
			// moves on to MOTPActivity.
			UrlRegisterActivity.this.registerAccount(this.account);
		}
	}
}
