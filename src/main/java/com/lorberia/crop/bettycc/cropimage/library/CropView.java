/*
 * The view sizes a square frame from its own dimensions, fits each new bitmap so that it covers
 * the frame, and shades everything outside the frame. Touches go to a ScaleDragDetector, whose
 * drag and pinch callbacks change mMatrix. keepFrameCovered then pulls the image back so the frame
 * stays inside it. getCropedBitmap maps the frame back through the same matrix to cut the chosen
 * square from the bitmap.
 */
package com.lorberia.crop.bettycc.cropimage.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorberia.crop.uk.co.senab.photoview.gestures.GestureDetector;
import com.lorberia.crop.uk.co.senab.photoview.gestures.OnGestureListener;
import com.lorberia.crop.uk.co.senab.photoview.gestures.ScaleDragDetector;

/**
 * Shows a bitmap under a square crop frame; the user drags and pinches the image, which always
 * covers the frame.
 */
public class CropView extends ImageView implements OnGestureListener {
	private static final float FRAME_MARGIN_DP = 20;
	private final Matrix mMatrix = new Matrix();
	private final RectF mFrame = new RectF();
	private final Paint mFramePaint = new Paint();
	private final GestureDetector mGestureDetector;
	private Bitmap mBitmap;
	
	public CropView(Context context) {
		this(context, null);
	}
	
	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the view draw with whatever matrix is passed to setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mGestureDetector = new ScaleDragDetector(context);
		mGestureDetector.setOnGestureListener(this);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: a 1080 x 1920 view at density 3 has 60 px margins, so side = 960 and the frame
		// is (60, 480, 1020, 1440). A view smaller than 40 dp gives a negative side and an empty
		// frame, and fitImage then does nothing.
		float side = Math.min(w, h) - 2 * FRAME_MARGIN_DP * getResources().getDisplayMetrics().density;
		mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		fitImage();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// The DIFFERENCE clip leaves the frame untouched while the half-transparent black fill
		// darkens the rest.
		canvas.clipRect(mFrame, Region.Op.DIFFERENCE);
		canvas.drawColor(0x80000000);
		canvas.restore();
		canvas.drawRect(mFrame, mFramePaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a bitmap, events are not consumed and the detector never sees them, which also
		// keeps keepFrameCovered from running on a null bitmap.
		return mBitmap != null && mGestureDetector.onTouchEvent(event);
	}
	
	@Override
	public void onDrag(float dx, float dy) {
		mMatrix.postTranslate(dx, dy);
		keepFrameCovered();
	}
	
	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
	}
	
	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		keepFrameCovered();
	}
	
	public Bitmap getCropedBitmap() {
		if (mBitmap == null) return null;
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		// The inverse matrix takes the frame from view pixels to bitmap pixels. After the fit
		// example below, frame (60, 480, 1020, 1440) becomes (100, 0, 900, 800), an 800 x 800
		// crop; intersect trims any rounding past the bitmap's edges.
		RectF source = new RectF(mFrame);
		inverse.mapRect(source);
		Rect crop = new Rect();
		source.round(crop);
		crop.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		// a new bitmap, never the shown one, since the caller recycles it
		Bitmap croped = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
		new Canvas(croped).drawBitmap(mBitmap, crop, new Rect(0, 0, crop.width(), crop.height()), null);
		return croped;
	}
	
	// the smallest scale that covers the frame, centred on it
	private void fitImage() {
		if (mBitmap == null || mFrame.isEmpty()) return;
		// Example: a 1000 x 800 bitmap and a 960 frame give scale max(0.96, 1.2) = 1.2, an image
		// of 1200 x 960, moved by (-60, 480) to centre it on the frame.
		float scale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mFrame.centerX() - scale * mBitmap.getWidth() / 2, mFrame.centerY() - scale * mBitmap.getHeight() / 2);
		setImageMatrix(mMatrix);
	}
	
	private void keepFrameCovered() {
		RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(image);
		float scale = Math.max(mFrame.width() / image.width(), mFrame.height() / image.height());
		if (scale > 1) {
			mMatrix.postScale(scale, scale, mFrame.centerX(), mFrame.centerY());
			image.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(image);
		}
		// the smallest move that puts the frame inside the image
		float dx = Math.max(mFrame.right - image.right, Math.min(mFrame.left - image.left, 0));
		float dy = Math.max(mFrame.bottom - image.bottom, Math.min(mFrame.top - image.top, 0));
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
