/*
 * Checks rules of the app's core classes against the shared test server from LinTestApp. The rules
 * covered are which HTTP error codes send a screen to login, how a server profile update merges
 * into the local user, how LinMath formats distances, and how LinPost parses its comma-separated
 * description. Each test starts from LinTestApp.boot(), which clears the in-memory user and reruns
 * the splash. Tests that call the server first sign in a new user.
 */
package com.lorberia.Lin;

import com.lorberia.Lin.activity.LinLoginActivity;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.post.LinPost;
import com.lorberia.Lin.tool.LinMath;
import com.lorberia.Lin.tool.LinStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinRulesTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	@Test
	public void errorCodeStaysUntilReplacedAndOnly401SendsToLogin() throws Exception {
		LinHttpManager http = LinHttpManager.getInstance();
		LinTestApp.signIn("rules");
		String token = LinUserInfo.getInstance().getAccessToken();
		assertEquals(LinStatus.FETCH_POST_DETAIL_FAILED, http.fetchPostDetail(LinTestApp.app(), "no-such-post"));
		// A missing post gives 404, which is no reason to log in again, so the screen below
		// declines to go to login.
		assertEquals(404, http.getErrorCode());
		LinActivity screen = Robolectric.buildActivity(LinLoginActivity.class).setup().get();
		assertFalse(screen.gotoLoginActivity());

		assertEquals(LinStatus.GET_USER_INFO_FAILED, http.getUserInfo("no-such-token"));
		// A successful call leaves the 401 from the refused token in place: the code changes only
		// when another error replaces it or gotoLoginActivity consumes it.
		assertEquals(LinStatus.GET_USER_INFO_OK, http.getUserInfo(token));
		assertEquals(401, http.getErrorCode());
		// Only 401 sends to login, and doing so resets the code to 0, so a second call finds
		// nothing to act on.
		assertTrue(screen.gotoLoginActivity());
		assertEquals(0, http.getErrorCode());
		assertFalse(screen.gotoLoginActivity());
	}

	@Test
	public void serverProfileMergesIntoLocalUserWithNestedBirthday() throws Exception {
		LinTestApp.signIn("merge");
		LinUserInfo info = LinUserInfo.getInstance();
		info.setLatitude(12.5);
		JSONObject update = new JSONObject().put("signature", "sig").put("birth_year", 2001)
				.put("birth_month", 12).put("birth_day", 31);
		// The update names only signature and birth fields, so the nickname from sign-in and the
		// latitude set locally must survive the merge.
		assertEquals(LinStatus.UPDATE_USER_INFO_OK, LinHttpManager.getInstance().updateUserInfo(update, info.getAccessToken()));
		assertEquals("sig", info.getSignature());
		assertEquals("merge", info.getNickname());
		assertEquals(2001, info.getBirthYear());
		assertEquals(12, info.getBirthMonth());
		assertEquals(31, info.getBirthDay());
		assertEquals(12.5, info.getLatitude(), 0);
	}

	@Test
	public void distanceIsMetresBelowOneKilometreAndKilometresFromIt() {
		// The expectations follow about 111.2 km per degree of latitude. 0.003° north comes out as
		// 333m, 0.01° as 1.1km with one decimal, and 1° as 111.2km.
		assertEquals("0m", LinMath.getDistanceStr(39.9, 116.4, 39.9, 116.4));
		assertEquals("333m", LinMath.getDistanceStr(39.9, 116.4, 39.903, 116.4));
		assertEquals("1.1km", LinMath.getDistanceStr(39.9, 116.4, 39.91, 116.4));
		assertEquals("111.2km", LinMath.getDistanceStr(39.9, 116.4, 40.9, 116.4));
	}

	@Test
	public void postReadsEveryFieldOfItsDescription() {
		LinPost post = new LinPost();
		// By position the assertions read 0 as post id, 3 as size, 4 as latitude, 5 as longitude,
		// 6 as the viewed flag (1 true, 0 false), 7 as creation time in milliseconds and 8 as
		// creator id.
		post.initPost("hi", "42,16777215,1,25,39.5,116.25,1,1700000000000,7");
		assertEquals("42", post.getPost_id());
		assertEquals("hi", post.getContent());
		assertEquals(25f, post.getSize(), 0);
		assertEquals(39.5, post.getLat(), 0);
		assertEquals(116.25, post.getLon(), 0);
		assertTrue(post.getIs_viewed());
		assertEquals(1700000000000L, post.getCreate_at());
		assertEquals("7", post.getCreator_id());
		post.initPost("hi", "43,0,1,21,0,0,0,1,8");
		assertFalse(post.getIs_viewed());
	}
}
