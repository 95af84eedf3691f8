/*
 * Asks for the camera permission for a caller and hands the outcome back through setResult. The
 * caller passes a request kind under Q_PERMISSION (default 1, the only kind handled) and a code
 * under ENTER_ACTIVITY (default 21). When the request finishes, the activity returns result 20 if
 * the caller passed 20 and 21 otherwise, puts the passed code in the extras, and closes. The
 * static hasPermission lets callers check the actual grant.
 */
package com.miterio.motp.pro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;

import lib.app.core.util.DialogHelper;
import lib.app.core.util.NetworkHelper;

public class PermissionActivity extends Activity {
	public static String requestExtraKey = "Q_PERMISSION";
	public static String enterExtraKey = "ENTER_ACTIVITY";
	private int resultCode;
	private void requestPermission(String permission, int request_code) {
		ActivityCompat.requestPermissions(this, new String[]{permission}, request_code);
	}
	/**
	 * Nothing is requested until the user taps OK, and the dialog has no negative button.
	 */
	private void showRationale(String title, String msg, final String permission, final int request_code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						requestPermission(permission, request_code);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Below Android M, permissions are granted at install time, so the method returns true. From M
	 * on, apps targeting M or later use Context.checkSelfPermission, while apps with an older
	 * target go through the support PermissionChecker.
	 */
	public static boolean hasPermission(Context ctx, String permission) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;  // Permission granted
		}
		int targetSdkVersion = ctx.getApplicationInfo().targetSdkVersion;
		if (targetSdkVersion >= Build.VERSION_CODES.M) {
			int status = ctx.checkSelfPermission(permission);
			return status == PackageManager.PERMISSION_GRANTED;
		} else {
			int status = android.support.v4.content.PermissionChecker.checkSelfPermission(ctx, permission);
			return status == PackageManager.PERMISSION_GRANTED;
		}
	}
	public void requestCameraPermission() {
		// The system returns true here after an earlier denial, so the explanation is shown before
		// asking again.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			int request_code = 1;
			String msg = this.getString(R.string.privacy_camera);
			showRationale("", msg, Manifest.permission.CAMERA, request_code);
		} else {
			requestPermission(Manifest.permission.CAMERA, 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isRooted = NetworkHelper.isRooted(PermissionActivity.this);
		if (!isRooted) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
			                     WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_permission);
		new DialogHelper(this);
		// 取得傳入參數
		final Intent intent = this.getIntent();
		int reqCode = intent.getIntExtra(requestExtraKey, 1);
		this.resultCode = intent.getIntExtra(enterExtraKey, 21);
		if(reqCode == 1) {
			requestCameraPermission();
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 matches requestCameraPermission. The grant results are not read, so the caller
		// must check hasPermission; for example, ENTER_ACTIVITY 5 yields result 21 with 5 in the
		// extras.
		if (requestCode == 1) {
			// Request camera
			Intent resultData = new Intent();
			Bundle extras = new Bundle();
			extras.putInt(enterExtraKey, this.resultCode);
			resultData.putExtras(extras);
			if(this.resultCode == 20){
				setResult(20, resultData);
			} else {
				setResult(21, resultData);
			}
			finish();
		}
	}
}
