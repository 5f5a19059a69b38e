/*
 * Loads the image whose path arrives in the "file_path" extra, shrinks it so its longer side is at
 * most 2048 px, turns it upright from its EXIF orientation and shows it in a CropView. Pressing OK
 * takes the cropped region, scales it to 200×200 and writes it as JPEG at quality 80 to
 * LinMediaManager.tempFileName. RESULT_OK with the starting intent is set only when that write
 * succeeds. Cancel, a missing path or a decode failure just finish with no result. The source and
 * display bitmaps are kept in fields so onDestroy can recycle them.
 */
package com.lorberia.Lin.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.media.LinMediaManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.crop.bettycc.cropimage.library.CropView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LinImageCropActivity extends LinActivity {
	
	private CropView mCropView;
	/**
	 * JPEG quality passed to Bitmap.compress, on its 0–100 scale.
	 */
	private int compressRatio = 80;
	/**
	 * Upper bound in pixels for the longer side of the displayed bitmap; a 4000×3000 photo gets
	 * scale 2048/4000 = 0.512 and becomes 2048×1536.
	 */
	private int maxSize = 2048;
	private TextView cropOKTextView;
	private TextView cropCancelTextView;
	private Bitmap cropViewBitmap;
	private Bitmap fileInBitmap;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_crop_image);
		mCropView = findViewById(R.id.crop);
		// Without the extra the activity finishes before any result is set, so the caller sees a
		// cancelled result.
		String file_path = getIntent().getStringExtra("file_path");
		if (file_path == null) {
			LinLog.log("image", "file_path = " + file_path);
			finishThisActivity();
			return;
		} else {
			LinLog.log("image", "file_path = " + file_path);
		}
		// read file
		try {
			// decodeStream returns null for data it cannot decode; that case and every caught
			// error leave fileInBitmap null and fall into the toast-and-finish branch below.
			FileInputStream fis = new FileInputStream(new File(file_path));
			fileInBitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			LinLog.log("activity", "LinImageCropActivity FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			LinLog.log("activity", "LinImageCropActivity IOException: " + e.getMessage());
		} catch (OutOfMemoryError e) {
			LinLog.log("activity", "LinImageCropActivity OutOfMemoryError: " + e.getMessage());
		}
		
		if (fileInBitmap != null) {
			// Only the resized and rotated copy is shown; fileInBitmap stays in its field until
			// onDestroy recycles it.
			cropViewBitmap = resizeBitmap(fileInBitmap, file_path);
			mCropView.setImageBitmap(cropViewBitmap);
			// init
			cropOKTextView = findViewById(R.id.cropOKTextView);
			cropCancelTextView = findViewById(R.id.cropCancelTextView);
			// set listener
			cropOKTextView.setOnClickListener(clickListener);
			cropCancelTextView.setOnClickListener(clickListener);
		} else {
	        LinToast.getInstance().show("获取图片失败，请重新选择");
			LinLog.log("image", "fileInBitmap = " + fileInBitmap);
			finishThisActivity();
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (recycleBitmap(cropViewBitmap, "cropViewBitmap")) {
			LinLog.log("bug", "clear cropViewBitmap");
		}
		if (recycleBitmap(fileInBitmap, "fileInBitmap")) {
			LinLog.log("bug", "clear fileInBitmap");
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.cropCancelTextView:
					finish();
					break;
				case R.id.cropOKTextView:
					cropImage();
					break;
				default:
					break;
			}
		}
	};
	
	private void cropImage() {
		Bitmap bitmap = mCropView.getCropedBitmap();
		if (bitmap != null) {
			// small() recycles the cropped bitmap it is given and returns a new 200×200 one.
			Bitmap smalledBitmap = small(bitmap);
			boolean written = writeBitmapToFile(smalledBitmap, new File(LinMediaManager.tempFileName));
			recycleBitmap(smalledBitmap, "smalledBitmap");
			// Only a written file is a result; a failed write leaves the crop cancelled.
			if (written) setResult(RESULT_OK, getIntent());
		} else {
	        LinToast.getInstance().show("获取图片失败，请重新选择");
		}
        finishThisActivity();
	}
	
	/**
	 * Builds a single matrix, scale first and then rotation via postRotate, and applies it in one
	 * filtered createBitmap call over the whole source. For a 3000×4000 photo tagged 90°, scale is
	 * 2048/4000 = 0.512, giving 1536×2048, which the rotation turns into 2048×1536. Images within
	 * 2048 px get rotation only.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap, String file_path) {
        Bitmap resizeBmp;
        Matrix matrix = new Matrix();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        
        if (w > maxSize || h > maxSize) {
        	float scale;
        	if (w >= h) {
        		scale = (float)maxSize / w;
        	} else {
        		scale = (float)maxSize / h;
        	}
        	matrix.postScale(scale, scale);
        }
    	
        setRotateDegree(matrix, file_path);
        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        return resizeBmp;
	}
	
	/**
	 * Only the three pure rotation tags are mapped; mirrored or undefined orientations, and files
	 * whose EXIF cannot be read (IOException, logged), leave the matrix unchanged.
	 */
	private void setRotateDegree(Matrix matrix, String file_path) {
		ExifInterface exif = null;
		try {
		    exif = new ExifInterface(file_path);
		} catch (IOException e) {
			LinLog.log("activity", "LinImageCropActivity exif = null: " + e.getMessage());
		    exif = null;
		}
		if (exif != null) {
		    // 读取图片中相机方向信息
		    int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		            ExifInterface.ORIENTATION_UNDEFINED);
		    int digree = 0;
		    switch (ori) {
		    case ExifInterface.ORIENTATION_ROTATE_90:
		        digree = 90;
		        break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		        digree = 180;
		        break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
		        digree = 270;
		        break;
		    }
		    if (digree != 0) {
		        // 旋转图片
		        matrix.postRotate(digree);
		    }
		}
	}
	
	/**
	 * Scales each axis on its own to exactly 200 px, so a non-square crop is stretched: 400×300
	 * gets scale factors 0.5 and about 0.667. The input bitmap is recycled before returning.
	 */
	private Bitmap small(Bitmap smallBitmap) {
		Matrix matrix = new Matrix();
		int w = smallBitmap.getWidth();
		int h = smallBitmap.getHeight();
		// 计算缩放比例
		matrix.setScale(200.0F / w, 200.0F / h);
		Bitmap resizeBmp = Bitmap.createBitmap(smallBitmap, 0, 0, w, h, matrix, true);
		recycleBitmap(smallBitmap, "smallBitmap");
		return resizeBmp;
	}
	
	/**
	 * Returns the result of compress; an exception while opening or closing the file returns false
	 * and skips the recycle below.
	 */
	private boolean writeBitmapToFile(Bitmap fileOutBitmap, File file) {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			boolean written = fileOutBitmap.compress(Bitmap.CompressFormat.JPEG, compressRatio, fileOutputStream);
			fileOutputStream.close();
			recycleBitmap(fileOutBitmap, "fileOutBitmap");
			return written;
		} catch (FileNotFoundException e) {
			LinLog.log("activity", "LinImageCropActivity FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			LinLog.log("activity", "LinImageCropActivity IOException: " + e.getMessage());
		}
		return false;
	}
	
    private void finishThisActivity() {
        finish();
    }
    
    /**
     * Returns whether a bitmap was given and recycled; null is a no-op that returns false.
     */
    private boolean recycleBitmap(Bitmap bitmap, String bitmapName) {
    	boolean res = false;
		if (bitmap != null) {
			LinLog.log("bug", bitmapName + " = " + bitmap);
			bitmap.recycle();
			res = true;
		}
		return res;
    }
}
