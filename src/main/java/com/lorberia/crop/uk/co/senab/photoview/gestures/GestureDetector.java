/*
 * Contract for a detector that takes MotionEvents, reports whether scaling is in progress and
 * notifies an OnGestureListener.
 */
package com.lorberia.crop.uk.co.senab.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
	boolean onTouchEvent(MotionEvent ev);
	boolean isScaling();
	void setOnGestureListener(OnGestureListener listener);
}
