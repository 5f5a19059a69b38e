/*
 * Translation animation that can freeze mid-run: while paused, each frame moves the start time
 * forward so elapsed time stays constant, and resume() lets time advance again from that point.
 */
package com.lorberia.Lin.animation;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class PausableTranslateAnimation extends TranslateAnimation {
	private long mElapsedAtPause = 0;
	private boolean mPaused = false;

	public PausableTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
	}

	@Override
	public boolean getTransformation(long currentTime, Transformation outTransformation) {
		// The elapsed time is captured on the first frame after pause(); zero marks it as not yet
		// captured.
		if (mPaused && mElapsedAtPause == 0) {
			mElapsedAtPause = currentTime - getStartTime();
		}
		if (mPaused)
			setStartTime(currentTime - mElapsedAtPause);
		return super.getTransformation(currentTime, outTransformation);
	}

	public void pause() {
		mElapsedAtPause = 0;
		mPaused = true;
	}

	public void resume() {
		mPaused = false; 
	}
}
