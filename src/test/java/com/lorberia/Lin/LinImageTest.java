/*
 * Exercises the image loader against a local HTTP server that serves a generated 40x40 PNG, red on
 * the left half and blue on the right. Each test starts a server with serve and takes a fresh url
 * from url. start asks the loader to show that url in a new ImageView and checks that the default
 * avatar is already set when the call returns. shown then polls until a bitmap not made from that
 * resource has replaced it. The first test checks pixels, the cache file, a show served from cache
 * and a blurred variant; the second holds the response half-sent while two views ask for it.
 */
package com.lorberia.Lin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorberia.image.AsynImageLoader;
import com.lorberia.image.ImageFileUtil;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinImageTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	// Default at once, then the download, cached; the cache serves the next show; a blurred variant
	@Test
	public void showsDefaultThenDownloadCachedAndBlurredVariant() throws Exception {
		byte[] png = png();
		HttpServer http = serve(exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		String url = url(http);

		ImageView view = show(url, false);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Columns 19 and 20 sit either side of the red/blue edge at x=20, so a shifted or scaled
		// bitmap fails one of these checks.
		assertEquals(Color.RED, shown.getPixel(19, 20));
		assertEquals(Color.BLUE, shown.getPixel(20, 20));
		// The cache file must hold exactly the bytes served, not a re-encoded copy of the bitmap.
		assertArrayEquals(png, Files.readAllBytes(ImageFileUtil.getCacheFile(url).toPath()));

		// With the server stopped, the next show can only succeed from the cache file.
		http.stop(0);
		Bitmap cached = ((BitmapDrawable) show(url, false).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, cached.getPixel(20, 20));
		Bitmap blurred = ((BitmapDrawable) show(url, true).getDrawable()).getBitmap();
		// The blur keeps the 40-pixel width, but at the edge columns red and blue mix, so neither
		// pure colour is left there.
		assertEquals(40, blurred.getWidth());
		assertNotEquals(Color.RED, blurred.getPixel(19, 20));
		assertNotEquals(Color.BLUE, blurred.getPixel(20, 20));
	}

	// An image still downloading is never read half-written: two shows of its url meanwhile both get it whole
	@Test
	public void showsWholeImageToTwoViewsWhileItDownloads() throws Exception {
		byte[] bytes = png();
		// partSent opens once half the body is flushed, and rest holds back the second half, so
		// the test can act while the download is midway.
		CountDownLatch partSent = new CountDownLatch(1);
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer http = serve(exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream body = exchange.getResponseBody();
			body.write(bytes, 0, bytes.length / 2);
			body.flush();
			partSent.countDown();
			try {
				rest.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Sends the remaining bytes; length/2 rounds down, so for an odd length this second
			// part is one byte longer.
			body.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
			exchange.close();
		});
		String url = url(http);
		// Taken before any show. The wait below accepts any file in the cache directory whose name
		// starts with this file's name, so a partly written file with that prefix also counts.
		File cache = ImageFileUtil.getCacheFile(url);

		ImageView first = start(url, false);
		// The second view starts only after half the body was sent and a file named after the
		// cache file exists, so it lands while the first download is still running.
		LinTestApp.waitFor(() -> partSent.getCount() == 0
				&& cache.getParentFile().list((dir, name) -> name.startsWith(cache.getName())).length > 0);
		ImageView second = start(url, false);
		rest.countDown();
		for (ImageView view : new ImageView[] {first, second}) {
			Bitmap shown = ((BitmapDrawable) shown(view).getDrawable()).getBitmap();
			// Row 39 is the last row of the image, so its pixels depend on data near the end of
			// the file.
			assertEquals(Color.RED, shown.getPixel(19, 39));
			assertEquals(Color.BLUE, shown.getPixel(20, 39));
		}
		http.stop(0);
	}

	// a 40x40 PNG, red on the left half, blue on the right
	private static byte[] png() {
		Bitmap sharp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		sharp.eraseColor(Color.RED);
		for (int x = 20; x < 40; x++) for (int y = 0; y < 40; y++) sharp.setPixel(x, y, Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the pixels.
		sharp.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private static HttpServer serve(HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port on loopback; a backlog of 0 takes the system
		// default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With the default executor, handlers run on the server's dispatcher thread, so a handler
		// blocked on a latch would stall any other request.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", handler);
		http.start();
		return http;
	}

	private static String url(HttpServer http) {
		// System.nanoTime gives each call a path not used before, so no earlier cache file matches
		// the new url.
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/avatar" + System.nanoTime() + ".png";
	}

	private static ImageView show(String url, boolean blur) throws Exception {
		return shown(start(url, blur));
	}

	private static ImageView start(String url, boolean blur) {
		ImageView view = new ImageView(LinTestApp.app());
		if (blur) AsynImageLoader.getInstance().showGaussianBlurImageAsyn(view, url, R.drawable.default_avatar);
		else AsynImageLoader.getInstance().showImageAsyn(view, url, R.drawable.default_avatar);
		// The default avatar must already be set when the show call returns, before any download
		// has finished.
		assertEquals(R.drawable.default_avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
		return view;
	}

	private static ImageView shown(ImageView view) throws Exception {
		// The download is done when the drawable is a BitmapDrawable no longer created from the
		// default resource.
		LinTestApp.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.default_avatar);
		return view;
	}
}
