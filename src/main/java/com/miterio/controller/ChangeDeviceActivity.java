/*
 * Runs the device-change screen: it builds a ChangeDeviceController, binds its views and starts
 * it, then serves as the TransferView the controller reports back to with a QR code, progress,
 * errors and outcomes. The lifecycle drives the controller: discovery starts on each resume, P2P
 * stops on each pause, and it is destroyed with the activity, each call guarded against a
 * controller that failed to build. A finished transfer returns result 106 and a multi-client case
 * returns 107 to the caller; other exits finish without setting a result. A granted request 102
 * starts the controller again.
 */
package com.miterio.controller;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import lib.app.core.codec.CodecException;
import app.core.DialogHelper;
import app.core.RequestUtils;

import com.miterio.controller.devicechange.ChangeDeviceController;
import com.miterio.controller.devicechange.TransferView;
import com.miterio.motp.pro.R;
import com.miterio.motp.util.p2p.P2pErrorCode;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import org.json.JSONException;

public class ChangeDeviceActivity extends Activity implements TransferView {
	private ChangeDeviceController controller;
	/**
	 * Package-visible, unlike the button, so ProgressUpdater and ProgressAnimation can change
	 * these views directly.
	 */
	TextView scanTip;
	ImageView qrCodeView;
	private Button backButton;
	ProgressBar progressBar;
	TextView loadingMessage;
	private DialogHelper dialogs;

	private void initViews() {
		scanTip = findViewById(R.id.tvScanTip);
		qrCodeView = findViewById(R.id.ivQRCode);
		backButton = findViewById(R.id.btnBack);
		progressBar = findViewById(R.id.pbLoading);
		loadingMessage = findViewById(R.id.tvLoadingMsg);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onWifiDisabled() {
		// Without Wi-Fi nothing can proceed, so dismissing the dialog also closes the screen.
		dialogs.showInfoDialog(R.string.can_not_change, R.string.request_wifi,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
	}

	@Override
	public void onPermissionDenied() {
		dialogs.showYesNoDialog(R.string.request_permission, R.string.request_permission_location,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Android 13 and later ask for the nearby Wi-Fi devices permission and
						// earlier versions ask for fine location; both use code 102, which
						// onRequestPermissionsResult checks before calling start again.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							ActivityCompat.requestPermissions(ChangeDeviceActivity.this,
									new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 102);
						} else {
							ActivityCompat.requestPermissions(ChangeDeviceActivity.this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
						}
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choosing no leaves the permission missing, so the screen closes.
						dialog.dismiss();
						finish();
					}
				});
	}

	@Override
	public void onNoClientsFound() {
		finish();
	}

	@Override
	public void onMultipleClients() {
		// Result 107 makes ChangeDeviceInfoActivity show its multi-device error.
		setResult(107);
		finish();
	}

	@Override
	public void showProgress(int messageId, int progress) {
		// Posting to the UI thread means callers need not be on it; ProgressUpdater does the view
		// work there.
		runOnUiThread(new ProgressUpdater(this, progress, messageId));
	}

	@Override
	public void showQrCode(Bitmap image) {
		qrCodeView.setImageBitmap(image);
	}

	@Override
	public void onTransferComplete() {
		setResult(106);
		finish();
	}

	@Override
	public void onError(P2pErrorCode error) {
		final String title = getResources().getString(R.string.change_error_title);
		// The error's code is passed as the format argument of the reason string.
		final String reason = getResources().getString(R.string.change_error_reason, error.getCode());
		dialogs.showTitledAlert(title, reason, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!RequestUtils.isScreenshotEnabled(this)) {
			// FLAG_SECURE keeps the QR code out of screenshots and screen recordings unless
			// RequestUtils reports screenshots enabled.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_change_device);

		dialogs = new DialogHelper(this);
		try {
			// initViews runs before start, so the views are bound when start calls back into this
			// activity.
			controller = new ChangeDeviceController(this);
			initViews();
			controller.start();
		} catch (CodecException | JSONException | IOException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			// If the controller throws while being built, it stays null and the later lifecycle
			// calls skip it.
			dialogs.showAlert("Data error", null);
		}
	}

	@Override
	protected void onDestroy() {
		if (controller != null) {
			controller.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controller != null) {
			controller.stopP2p();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since each request asks for a single permission.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 102) {
				controller.start();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			controller.startDiscovery();
		}
	}
}
