/*
 * Every event goes to the platform scale detector first. The average of all pointer positions is
 * then tracked for drags, and when the last finger lifts, the VelocityTracker begun at ACTION_DOWN
 * is checked for a fling. setOnGestureListener has to come before the first event, because the
 * scale callback and the drag and fling paths call the listener directly.
 */
package com.lorberia.crop.uk.co.senab.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Reports pinches through Android's ScaleGestureDetector, and drags and flings of the pointers'
 * centre, to the listener.
 */
public class ScaleDragDetector implements GestureDetector {
	private final ScaleGestureDetector mScaleDetector;
	private final float mTouchSlop;
	private final float mMinimumVelocity;
	private OnGestureListener mListener;
	private VelocityTracker mVelocityTracker;
	private boolean mIsDragging;
	private float mLastTouchX;
	private float mLastTouchY;
	private int mLastPointerCount;
	
	public ScaleDragDetector(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is the change since the previous scale event, so the listener
				// applies it on top of its current scale.
				mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}
	
	@Override
	public void setOnGestureListener(OnGestureListener listener) {
		mListener = listener;
	}
	
	@Override
	public boolean isScaling() {
		return mScaleDetector.isInProgress();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		int count = ev.getPointerCount();
		// Two fingers at (100, 200) and (300, 400) give a centre of (200, 300).
		float x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			x += ev.getX(i) / count;
			y += ev.getY(i) / count;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(ev);
				mIsDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				mVelocityTracker.addMovement(ev);
				// a finger put down or lifted moves the centre: start again from there
				if (count == mLastPointerCount) {
					float dx = x - mLastTouchX, dy = y - mLastTouchY;
					if (!mIsDragging) mIsDragging = Math.hypot(dx, dy) >= mTouchSlop;
					// Returning here skips the update below, so the movement stays measured from
					// where the gesture began. With a 24 px slop, two 10 px moves report nothing
					// and the third reports one drag of 30 px.
					if (!mIsDragging) return true;
					mListener.onDrag(dx, dy);
				}
				break;
			case MotionEvent.ACTION_UP:
				mVelocityTracker.addMovement(ev);
				// A unit of 1000 gives velocities in pixels per second, the unit the minimum fling
				// velocity uses.
				mVelocityTracker.computeCurrentVelocity(1000);
				float vx = mVelocityTracker.getXVelocity(), vy = mVelocityTracker.getYVelocity();
				if (mIsDragging && Math.max(Math.abs(vx), Math.abs(vy)) >= mMinimumVelocity) mListener.onFling(x, y, vx, vy);
				mVelocityTracker.recycle();
				break;
			default:
				break;
		}
		mLastTouchX = x;
		mLastTouchY = y;
		mLastPointerCount = count;
		return true;
	}
}
