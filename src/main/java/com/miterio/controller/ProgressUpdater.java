package com.miterio.controller;

import android.view.View;
import android.view.animation.Animation;

class ProgressUpdater implements Runnable {
	final int progress;
	final int messageId;
	final ChangeDeviceActivity activity;

	ProgressUpdater(ChangeDeviceActivity activity, int progress, int messageId) {
		this.activity = activity;
		this.progress = progress;
		this.messageId = messageId;
	}

	@Override
	public void run() {
		// Once the transfer has progress, the scan tip and QR code are replaced by the progress bar
		// and message; at 0 (finding the new device) the QR code stays to be scanned.
		if (progress > 0) {
			activity.scanTip.setVisibility(View.INVISIBLE);
			activity.qrCodeView.setImageBitmap(null);
		}
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.loadingMessage.setVisibility(View.VISIBLE);

		// initialize animation
		Animation animation = new ProgressAnimation(this);
		// A short animation eases the bar toward the new value.
		animation.setDuration(100); // animated for 100 milliseconds
		activity.progressBar.startAnimation(animation);
		// messageId must be a string resource id.
		activity.loadingMessage.setText(activity.getResources().getString(messageId));
	}
}
