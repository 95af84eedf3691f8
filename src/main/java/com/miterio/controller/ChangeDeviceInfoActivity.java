/*
 * Shows the device-change intro: Cancel closes it, and Next opens ChangeDeviceActivity for a
 * result with request code 106. A 106 result is passed on to this activity's own caller and this
 * screen closes. A 107 result shows a multi-device error dialog and leaves the intro open for
 * another try. Any other result, such as backing out, leaves the screen as it is.
 */
package com.miterio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import app.core.DialogHelper;
import app.core.RequestUtils;

import com.miterio.motp.pro.R;

public class ChangeDeviceInfoActivity extends Activity {
	private Button nextButton;
	private Button cancelButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not the request code, and the returned data is ignored.
		if (resultCode == 106) {
			setResult(106);
			finish();
		} else if (resultCode == 107) {
			DialogHelper dialogs = new DialogHelper(this);
			dialogs.showInfoDialog(R.string.change_error_title,
					R.string.change_error_multi_device, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!RequestUtils.isScreenshotEnabled(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.activity_change_device_info);
		nextButton = findViewById(R.id.btnNext);
		cancelButton = findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent nextIntent = new Intent(ChangeDeviceInfoActivity.this,
						ChangeDeviceActivity.class);
				startActivityForResult(nextIntent, 106);
			}
		});
	}
}
