package com.lorberia.Lin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorberia.Lin.activity.LinSplashActivity;
import com.lorberia.Lin.gps.LinBaiduGPSManager;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinStatus;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import lin.stub.LinStubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: one stub server for the JVM with the app's settings pointed at it, the
 * app started as its launcher starts it, a device location fix and waiting for the app's threads.
 */
public class LinTestApp {
	public static final LinStubServer server;
	private static int places = 0;

	static {
		try {
			server = LinStubServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("lin.service.url", server.url());
		System.setProperty("lin.weibo.url", server.url());
		System.setProperty("lin.qiniu.url", "127.0.0.1:" + server.port());
		System.setProperty("lin.media.url", server.url() + "/");
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh process: no user in memory, no pending location, then the splash inits the
	 * singletons as at a launch.
	 */
	public static void boot() throws Exception {
		Field instance = LinUserInfo.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		LinHttpManager.getInstance().setErrorCode(0);
		LinBaiduGPSManager gps = LinBaiduGPSManager.getInstance();
		if (gps.mLocationClient != null) gps.stopLocate();
		gps.registerReceiveLocationOK(null);
		gps.registerReceiveLocationFailed(null);
		org.robolectric.Robolectric.buildActivity(LinSplashActivity.class).setup();
	}

	/**
	 * Signs a new QQ user in through LinHttpManager; returns the user id.
	 */
	public static String signIn(String nickname) throws Exception {
		JSONObject login = new JSONObject().put("qq_openId", "openid-" + (++places) + nickname)
				.put("nickname", nickname).put("gender", 1).put("avatarurl", "");
		assertEquals(LinStatus.QQ_LOGIN_OK, LinHttpManager.getInstance().qqLogin(login, app()));
		return LinUserInfo.getInstance().getUserId();
	}

	/**
	 * Signs a new user in; returns its id and token, for use().
	 */
	public static String[] user(String nickname) throws Exception {
		return new String[] {signIn(nickname), LinUserInfo.getInstance().getAccessToken()};
	}

	/**
	 * Acts as that user again.
	 */
	public static void use(String[] user) {
		LinUserInfo.getInstance().setUserId(user[0]);
		LinUserInfo.getInstance().setAccessToken(user[1]);
	}

	/**
	 * Gives the device a GPS fix at a place of its own, far from other tests' posts.
	 */
	public static Location fix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(10 + (++places) * 0.5);
		fix.setLongitude(100 + places * 0.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		return fix;
	}

	/**
	 * Runs the main looper until the condition holds, while the app's threads do their work.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for the app to start the given screen and returns the intent it used.
	 */
	public static Intent started(Class<? extends Activity> screen) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}
}
