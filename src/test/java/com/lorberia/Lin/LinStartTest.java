/*
 * Covers app start-up and process-wide behaviour. This includes the splash screen's delayed choice
 * between login and square, the jump to login when the server refuses a token, the
 * uncaught-exception handling set up by LinApplication.onCreate, and profile persistence through
 * LinUserInfo.store() across a simulated restart. The splash delay is advanced with ShadowLooper,
 * while results of the app's background work are awaited with LinTestApp.waitFor.
 */
package com.lorberia.Lin;

import android.app.Activity;

import com.lorberia.Lin.activity.LinLoginActivity;
import com.lorberia.Lin.activity.LinSplashActivity;
import com.lorberia.Lin.activity.LinSquareActivity;
import com.lorberia.Lin.app.LinApplication;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinStoreInfo;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinActivityManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinStartTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	// After 3 s the splash goes to the login screen without a token, to the square with one;
	// a splash left during the delay opens nothing
	@Test
	public void splashGoesToLoginWithoutTokenAndToSquareWithOne() throws Exception {
		Robolectric.buildActivity(LinSplashActivity.class).setup();
		// Drops any start recorded before this splash, so the checks below see only what this one
		// starts.
		shadowOf(LinTestApp.app()).clearNextStartedActivities();
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(LinTestApp.app()).getNextStartedActivity());
		// Nothing starts at 2.9 s. Another 100 ms brings the delay to 3 s and opens login, since
		// no one is signed in.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(LinLoginActivity.class.getName(),
				shadowOf(LinTestApp.app()).getNextStartedActivity().getComponent().getClassName());

		LinTestApp.signIn("start");
		Robolectric.buildActivity(LinSplashActivity.class).setup();
		// Once signed in, the same 3 s delay leads to the square.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(LinSquareActivity.class.getName(),
				shadowOf(LinTestApp.app()).getNextStartedActivity().getComponent().getClassName());

		long now = System.currentTimeMillis();
		// An expiry 1 ms in the past makes the token count as expired even though one is present.
		LinUserInfo.getInstance().setTokenExpires(now - 1);
		LinUserInfo.getInstance().store();
		// Waits until LinStoreInfo holds the expired time, so the next splash sees it.
		LinTestApp.waitFor(() -> LinStoreInfo.getInstance().getUserInfo().optLong("tokenExpires") < now);
		Robolectric.buildActivity(LinSplashActivity.class).setup();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(LinLoginActivity.class.getName(),
				shadowOf(LinTestApp.app()).getNextStartedActivity().getComponent().getClassName());

		shadowOf(LinTestApp.app()).clearNextStartedActivities();
		ActivityController<LinSplashActivity> left = Robolectric.buildActivity(LinSplashActivity.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Backing out and destroying within the delay means nothing has been started after the
		// full 3 s.
		assertNull(shadowOf(LinTestApp.app()).getNextStartedActivity());
	}

	// A request refused for its token sends the screen to the login screen, once
	@Test
	public void refusedTokenOpensLoginAndFinishesTheScreen() throws Exception {
		LinUserInfo.getInstance().setAccessToken("no-such-token");
		LinSquareActivity square = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
		// The square's request with the unknown token is refused, and the screen finishes itself.
		LinTestApp.waitFor(square::isFinishing);
		LinTestApp.started(LinLoginActivity.class);
		// Going to login consumed the error code.
		assertEquals(0, LinHttpManager.getInstance().getErrorCode());
		// a later refusal reaching the finishing screen opens no second login screen
		LinHttpManager.getInstance().getUserInfo("no-such-token");
		// The refusal sets the code again, and the call reports true and clears it.
		assertTrue(square.gotoLoginActivity());
		assertEquals(0, LinHttpManager.getInstance().getErrorCode());
		assertNull(shadowOf(LinTestApp.app()).getNextStartedActivity());
	}

	// An uncaught exception goes to the crash log, then to the handler it replaced
	@Test
	public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The recording handler is installed before onCreate, so it is the handler the app's own
		// handler later hands exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		// Crash logging is checked with DEBUG on. The finally block restores it and the previous
		// default handler so later tests are unaffected.
		LinStatus.DEBUG = true;
		try {
			((LinApplication) LinTestApp.app()).onCreate();
			Thread thread = new Thread(() -> {
				// A lambda has no this of its own, so hashCode() is the test instance's, making
				// the message unique to this run.
				throw new IllegalStateException("crash-" + hashCode());
			});
			thread.start();
			// join() returns after the thread has died, which happens after its uncaught-exception
			// handler has run.
			thread.join();
			assertEquals("crash-" + hashCode(), handedOn[0].getMessage());
			String log = new String(Files.readAllBytes(new File(LinLog.LOG_PATH + "/log/crash.log").toPath()));
			// The log holds the exception's class name followed by its message.
			assertTrue(log.contains("IllegalStateException: crash-" + hashCode()));
		} finally {
			LinStatus.DEBUG = false;
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	// What the last store() saves, init() reads back at the next launch, birthdate included
	@Test
	public void storedProfileIsReadBackAfterRestart() throws Exception {
		String uid = LinTestApp.signIn("kept");
		LinUserInfo info = LinUserInfo.getInstance();
		info.setNickname("kept");
		info.setSignature("hello");
		info.setConstellation(3);
		info.setBirthYear(1990);
		info.setBirthMonth(3);
		// Days 28 down to 7 give many stores in a row; the last one, day 7, must be the one that
		// remains.
		for (int day = 28; day >= 7; day--) {
			info.setBirthDay(day);
			info.store();
		}
		LinTestApp.waitFor(() -> LinStoreInfo.getInstance().getUserInfo().optInt("birth_day") == 7);
		Thread.sleep(300); // an earlier snapshot written late would land by now
		// boot() clears the in-memory user, so every value checked below must come back from
		// storage.
		LinTestApp.boot();
		info = LinUserInfo.getInstance();
		assertEquals(uid, info.getUserId());
		assertEquals("kept", info.getNickname());
		assertEquals("hello", info.getSignature());
		assertEquals(3, info.getConstellation());
		assertEquals(1990, info.getBirthYear());
		assertEquals(3, info.getBirthMonth());
		assertEquals(7, info.getBirthDay());
	}
}
