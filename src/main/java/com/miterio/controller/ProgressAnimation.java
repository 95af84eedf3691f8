/*
 * Animation that eases the activity's progress bar toward the updater's target value over the
 * animation's run.
 */
package com.miterio.controller;

import android.view.animation.Animation;
import android.view.animation.Transformation;

class ProgressAnimation extends Animation {
	final ProgressUpdater updater;

	ProgressAnimation(ProgressUpdater updater) {
		this.updater = updater;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		final int oldProgress = updater.activity.progressBar.getProgress();
		// Example: bar at 20, target 60 and interpolated time 0.5 give 20 + 40 × 0.5 = 40.
		final float newProgress = oldProgress + (updater.progress - oldProgress) * interpolatedTime;
		updater.activity.progressBar.setProgress((int) newProgress);
	}
}
