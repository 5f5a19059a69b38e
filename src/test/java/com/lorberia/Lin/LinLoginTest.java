/*
 * Drives the login screen through QQ and Weibo sign-in, and through its link to the user protocol
 * page. answer clicks a login button, takes the activity that click started for a result, checks
 * its action, and feeds back the given result code and data as the sign-in app would. A successful
 * login is then checked in three places: LinUserInfo in memory, the JSON kept by LinStoreInfo, and
 * the profile the stub server returns through serverProfile. The protocol test calls the
 * WebViewClient's page callbacks itself and watches the ProgressHUDManager flag.
 */
package com.lorberia.Lin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorberia.Lin.activity.LinLoginActivity;
import com.lorberia.Lin.activity.LinSquareActivity;
import com.lorberia.Lin.activity.LinUserProtocolActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinStoreInfo;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.walnutlabs.android.ProgressHUDManager;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinLoginTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	// Clicks a login button and answers the sign-in screen it opens as the user's device would.
	private static void answer(LinLoginActivity login, int button, String action, int result, Intent data) {
		login.findViewById(button).performClick();
		// The assertion on the action fails if the click started something other than the sign-in
		// request.
		Intent ask = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(action, ask.getAction());
		// Delivers the result to the login activity as the framework would, using the same intent
		// the login sent.
		shadowOf(login).receiveResult(ask, result, data);
	}

	// The profile the server holds for the signed-in user, read into a cleared LinUserInfo.
	private static LinUserInfo serverProfile() {
		LinUserInfo user = LinUserInfo.getInstance();
		// Clearing these first means the values checked afterwards can only have come from the
		// server's reply to getUserInfo.
		user.setNickname("");
		user.setAvatarurl("");
		user.setGender(-1);
		assertEquals(LinStatus.GET_USER_INFO_OK, LinHttpManager.getInstance().getUserInfo(user.getAccessToken()));
		return user;
	}

	// A cancelled and a refused QQ login toast and stay; an accepted one stores the user and opens the square
	@Test
	public void qqLoginStoresUserAndOpensSquare() throws Exception {
		LinLoginActivity login = Robolectric.buildActivity(LinLoginActivity.class).setup().get();
		// A cancelled answer carries no data.
		answer(login, R.id.btn_qq, Tencent.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
		assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
		// The openid is empty, so this accepted answer is expected to fail login and leave the
		// screen open.
		Intent qq = new Intent().putExtra("openid", "").putExtra("nickname", "秋秋")
				.putExtra("gender", "男").putExtra("figureurl_2", "http://127.0.0.1/qq.png");
		answer(login, R.id.btn_qq, Tencent.ACTION_LOGIN, Activity.RESULT_OK, qq);
		// The failure toast is polled for rather than asserted at once.
		LinTestApp.waitFor(() -> "QQ登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		// putExtra on the same Intent replaces the empty openid; System.nanoTime makes it a new QQ
		// user on every run.
		answer(login, R.id.btn_qq, Tencent.ACTION_LOGIN, Activity.RESULT_OK,
				qq.putExtra("openid", "qq-login-" + System.nanoTime()));
		LinTestApp.started(LinSquareActivity.class);
		LinTestApp.waitFor(login::isFinishing); // the login's thread finishes it after the start
		String id = LinUserInfo.getInstance().getUserId(), token = LinUserInfo.getInstance().getAccessToken();
		assertFalse(token.isEmpty());
		assertEquals("秋秋", LinUserInfo.getInstance().getNickname());
		// The stored JSON is polled for, since it can lag the in-memory user.
		LinTestApp.waitFor(() -> "秋秋".equals(LinStoreInfo.getInstance().getUserInfo().optString("nickname")));
		JSONObject stored = LinStoreInfo.getInstance().getUserInfo();
		assertEquals(id, stored.getString("user_id"));
		assertEquals(token, stored.getString("accessToken"));
		assertEquals("http://127.0.0.1/qq.png", stored.getString("avatarurl"));
		LinUserInfo server = serverProfile();
		assertEquals(id, server.getUserId());
		assertEquals("秋秋", server.getNickname());
		// The "男" gender sent by QQ reaches the server as 1; Weibo's "f" in the next test becomes
		// 2.
		assertEquals(1, server.getGender());
		assertEquals("http://127.0.0.1/qq.png", server.getAvatarurl());
	}

	// Weibo's token is kept, the Weibo profile becomes the user's, the square opens
	@Test
	public void weiboLoginKeepsTokenAndOpensSquare() throws Exception {
		String uid = "wb" + System.nanoTime();
		// Registers this uid and token on the stub server with a nickname, gender and avatar, so
		// the login's profile fetch has something to return.
		LinTestApp.server.addWeiboUser(uid, "wb-token", "微博林", "f", "http://127.0.0.1/wb.png");
		LinLoginActivity login = Robolectric.buildActivity(LinLoginActivity.class).setup().get();
		long before = System.currentTimeMillis();
		answer(login, R.id.btn_wb, SsoHandler.ACTION_AUTHORIZE, Activity.RESULT_OK, new Intent()
				.putExtra("uid", uid).putExtra("access_token", "wb-token").putExtra("expires_in", "3600"));
		SharedPreferences kept = LinTestApp.app().getSharedPreferences("lin_weibo_token", 0);
		assertEquals(uid, kept.getString("uid", null));
		assertEquals("wb-token", kept.getString("access_token", null));
		// The kept expiry is an absolute time in ms: issue time plus expires_in of 3600 s, which
		// is 3,600,000 ms. Subtracting that gives the issue time, which must fall between before
		// and now.
		long expires = kept.getLong("expires_in", 0) - 3600000;
		// Timing check: if answer began at 1000 ms and returned at 1200 ms, a stored 3,601,100
		// gives 1100, which is inside the window.
		assertTrue(expires >= before && expires <= System.currentTimeMillis());

		LinTestApp.started(LinSquareActivity.class);
		LinTestApp.waitFor(login::isFinishing); // the login's thread finishes it after the start
		assertEquals("微博林", LinUserInfo.getInstance().getNickname());
		LinUserInfo server = serverProfile();
		assertEquals("微博林", server.getNickname());
		assertEquals(2, server.getGender());
		assertEquals("http://127.0.0.1/wb.png", server.getAvatarurl());
	}

	// The user protocol screen loads its page, with the progress HUD from page start to page
	// finish; a page started right after a finish keeps its HUD
	@Test
	public void userProtocolLoadsWithProgressHud() throws Exception {
		LinLoginActivity login = Robolectric.buildActivity(LinLoginActivity.class).setup().get();
		login.findViewById(R.id.userProtocolTextView).performClick();
		Intent intent = LinTestApp.started(LinUserProtocolActivity.class);
		// The started intent only records the request, so the protocol screen is built from it
		// here to run it.
		LinUserProtocolActivity screen = Robolectric.buildActivity(LinUserProtocolActivity.class, intent).setup().get();
		WebView web = (WebView) screen.findViewById(R.id.userProtocolWebView);
		String url = screen.getString(R.string.url_user_protocol);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(ProgressHUDManager.getInstance().isProgressing);
		// The client's callbacks are called directly, in place of real page events from the
		// WebView.
		client.onPageStarted(web, url, null);
		assertTrue(ProgressHUDManager.getInstance().isProgressing);
		client.onPageFinished(web, url);
		assertFalse(ProgressHUDManager.getInstance().isProgressing);
		client.onPageStarted(web, url, null);
		// Running pending main-looper tasks after the second start checks that nothing left queued
		// by the earlier finish turns this HUD off.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ProgressHUDManager.getInstance().isProgressing);
		// Leaves the HUD off, as the earlier finish did.
		client.onPageFinished(web, url);
	}
}
