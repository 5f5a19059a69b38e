/*
 * show puts the default image on the view at once and records the url for that view. A new thread
 * then reads the cached file or downloads it into the cache, decodes it and, for the blur variant,
 * blurs it. The result is posted to the main thread and set only if the view still wants that url.
 * When context is set, each image shown also sends the SET_AVATAR_OK broadcast.
 */
package com.lorberia.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lorberia.Lin.media.LinMediaManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images by url: the default at once, then the cached file or a download into the cache.
 */
public class AsynImageLoader {
	static AsynImageLoader mInstance;
	static final Object mInstanceSync = new Object();
	
	public static final String CACHE_DIR = LinMediaManager.dirPath;
	private static final int BLUR_RADIUS = 12;
	
	public Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	// the url each view was last asked for; used on the main thread only
	private Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();
	
	private AsynImageLoader(){}
	
	public static AsynImageLoader getInstance()
	{
		synchronized (mInstanceSync)
		{
			if (mInstance != null)
			{
				return mInstance;
			}
			else
			{
				mInstance = new AsynImageLoader();
			}
			return mInstance;
		}
	}
	
	public void showImageAsyn(ImageView imageView, String url, int defaultResId) {
		show(imageView, url, defaultResId, false);
	}
	
	public void showGaussianBlurImageAsyn(ImageView imageView, String url, int defaultResId) {
		show(imageView, url, defaultResId, true);
	}
	
	private void show(final ImageView imageView, final String url, int defaultResId, final boolean blur) {
		imageView.setImageResource(defaultResId);
		// The url is recorded even when it is null or empty, so an older load still running for
		// this view finds a different url and is dropped.
		viewUrls.put(imageView, url);
		if (url == null || url.length() == 0) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = loadBitmap(url);
				if (loaded == null) return;
				final Bitmap bitmap = blur ? gaussianBlur(loaded) : loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a view asked for url A, then B; if A finishes last, the map
						// holds B and A's bitmap is discarded.
						if (!url.equals(viewUrls.get(imageView))) return;
						imageView.setImageBitmap(bitmap);
						if (context != null) context.sendBroadcast(new Intent(LinStatus.SET_AVATAR_OK));
					}
				});
			}
		}).start();
	}
	
	private Bitmap loadBitmap(String url) {
		File file = ImageFileUtil.getCacheFile(url);
		if (!file.exists()) {
			// downloads into a file of this thread's own, renamed onto the cache file once complete
			File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
			try {
				InputStream is = new URL(url).openStream();
				OutputStream os = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) > 0) os.write(buffer, 0, n);
				os.close();
				is.close();
				part.renameTo(file);
			} catch (IOException e) {
				LinLog.log(LinLog.LOG_IMAGE, "AsynImageLoader download IOException: " + e.getMessage());
				// On a read or write error nothing is shown, the default image stays, and a later
				// request tries the download again.
				part.delete();
				return null;
			}
		}
		// A file that does not decode gives null, and the view keeps its default image.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		LinLog.log(LinLog.LOG_IMAGE, "AsynImageLoader url = " + url + ", bitmap = " + bitmap);
		return bitmap;
	}
	
	private Bitmap gaussianBlur(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float[] kernel = new float[2 * BLUR_RADIUS + 1];
		float sum = 0;
		for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
			// Weights follow exp(-i²/(2σ²)) with σ = 12/3 = 4, since 4.5/144 = 1/32. The outermost
			// weight is exp(-4.5), about 0.011 of the centre's, before the division below makes
			// all weights sum to one.
			kernel[i + BLUR_RADIUS] = (float)Math.exp(-4.5 * i * i / (BLUR_RADIUS * BLUR_RADIUS)); // sigma = radius / 3
			sum += kernel[i + BLUR_RADIUS];
		}
		for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		blurRows(pixels, transposed, w, h, kernel);
		// The first pass blurs rows into the transposed array. The second blurs that array's rows,
		// which are the original columns, and transposes them back into pixels.
		blurRows(transposed, pixels, h, w, kernel);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
	
	// blurs each row of in (w x h) and writes it as a column of out (h x w)
	private static void blurRows(int[] in, int[] out, int w, int h, float[] kernel) {
		int r = kernel.length / 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float a = 0, red = 0, green = 0, blue = 0;
				for (int k = -r; k <= r; k++) {
					// Indexes past either end are clamped, so the edge pixel repeats: at x = 0, k
					// = -3 reads pixel 0 of the row.
					int p = in[y * w + Math.min(w - 1, Math.max(0, x + k))];
					float f = kernel[k + r];
					// The unsigned shift keeps alpha in 0..255; the other channels are masked
					// instead.
					a += f * (p >>> 24);
					red += f * (p >> 16 & 0xff);
					green += f * (p >> 8 & 0xff);
					blue += f * (p & 0xff);
				}
				out[x * h + y] = Math.round(a) << 24 | Math.round(red) << 16 | Math.round(green) << 8 | Math.round(blue);
			}
		}
	}
}
