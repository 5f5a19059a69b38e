/*
 * Drives the square screen under Robolectric. Its flying post bullets are filled first from the
 * nearby-posts cache in shared preferences, then from the server once a location fix exists. Tests
 * also cover pull-down refresh, location time-out, the header avatar and unread badge, the new
 * post screen and bullet recycling. Helpers create posts and comments through LinHttpManager as
 * the current user, seed the cache, read bullet contents from bulletWrapper's children in order,
 * and feed touch events and draw calls straight to views. Checks that depend on the app's
 * background work go through LinTestApp.waitFor, which idles the main looper until the condition
 * holds or ten seconds pass.
 */
package com.lorberia.Lin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorberia.Lin.activity.LinPostCreateActivity;
import com.lorberia.Lin.activity.LinPostDetailActivity;
import com.lorberia.Lin.activity.LinSquareActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.post.LinPostBullet;
import com.lorberia.Lin.tool.LinSharedPre;
import com.lorberia.Lin.tool.LinStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import lin.stub.LinStubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinSquareTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	// Cached posts fly at once; the fix fetches posts (5 bullets at most) and caches them;
	// a pull down refreshes; a tap on a bullet's text opens the detail, whose like (its result
	// extras, as its back() sets them) grows that bullet
	@Test
	public void squareShowsCachedThenNearbyPostsRefreshesAndAVoteResizesTheTappedBullet() throws Exception {
		LinTestApp.signIn("square");
		place(LinTestApp.fix());
		List<String> pids = new ArrayList<String>();
		// Seven posts, more than the five bullets, so the rewritten cache can be shown to hold
		// every fetched post and not just those on screen.
		for (int i = 0; i < 7; i++) pids.add(post("post " + i));
		cache(2);
		Activity square = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
		// Before any fetch returns, the first two bullets already show the cached posts in cache
		// order.
		assertEquals(Arrays.asList("cached 0", "cached 1"), contents(square).subList(0, 2));

		LinTestApp.waitFor(() -> contents(square).size() == 5);
		// The two cached bullets keep their content, while bullets 2 to 4 take fetched posts 2 to
		// 4, the same positions in the fetched list.
		assertEquals(Arrays.asList("cached 0", "cached 1", "post 2", "post 3", "post 4"), contents(square));
		// Waiting until no entry says "cached" shows the stored list has been replaced by the
		// fetched one.
		LinTestApp.waitFor(() -> !LinSharedPre.getSharePreStr(square, "key_nearby_posts").contains("cached"));
		JSONArray cached = new JSONArray(LinSharedPre.getSharePreStr(square, "key_nearby_posts"));
		for (int i = 0; i < 7; i++) assertEquals("post " + i, cached.getJSONObject(i).getString("content"));

		PullToRefreshScrollView scroll = square.findViewById(R.id.scrollLayout);
		// A 200-pixel pull down from y 100 starts the refresh.
		drag(scroll, 100, 300);
		assertTrue(scroll.getIsRefreshing());
		LinTestApp.waitFor(() -> contents(square).get(0).equals("post 0"));
		// Refresh replaces every bullet, the cached ones included, with fetched posts 0 to 4.
		assertEquals(Arrays.asList("post 0", "post 1", "post 2", "post 3", "post 4"), contents(square));
		assertFalse(scroll.getIsRefreshing());
		// The pull header, the first child inside the scroll view's content, is hidden again once
		// the refresh ends.
		assertEquals(View.GONE, ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).getVisibility());

		LinPostBullet bullet = bullet(square, 3);
		// Both fields are private and are read by reflection. The text starts at tx and spans
		// textLength, so the two taps land 5 pixels before the text and at its middle.
		float tx = (Float) field(bullet, "tx");
		float textLength = (Float) field(bullet, "textLength");
		tap(bullet, tx - 5);
		// A tap outside the text starts nothing.
		assertNull(shadowOf(square).getNextStartedActivityForResult());
		tap(bullet, tx + textLength / 2);
		ShadowActivity.IntentForResult detailIntent = shadowOf(square).getNextStartedActivityForResult();
		assertEquals(LinPostDetailActivity.class.getName(), detailIntent.intent.getComponent().getClassName());
		assertEquals(pids.get(3), detailIntent.intent.getStringExtra("post_id"));
		assertEquals("post 3", detailIntent.intent.getStringExtra("content"));

		assertEquals(21f, bullet.getFontSize(), 0);
		// The result carries likedata 1 and the post id. Only the bullet showing that post grows
		// from 21 to 23, while bullet 2 stays at 21.
		shadowOf(square).receiveResult(detailIntent.intent, Activity.RESULT_OK,
				new Intent().putExtra("likedata", 1).putExtra("postid", pids.get(3)));
		assertEquals(23f, bullet.getFontSize(), 0);
		assertEquals(21f, bullet(square, 2).getFontSize(), 0);
	}

	// With no fix the 3 s location time-out toasts and ends a pull-down refresh
	@Test
	public void locationTimeOutToastsAndEndsTheRefresh() throws Exception {
		LinTestApp.signIn("timeout");
		Activity square = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
		// With no fix yet, the square shows the locating toast as soon as it starts.
		assertEquals("正在定位中...", ShadowToast.getTextOfLatestToast());
		PullToRefreshScrollView scroll = square.findViewById(R.id.scrollLayout);
		drag(scroll, 100, 300);
		assertTrue(scroll.getIsRefreshing());
		// Here the refresh is ended by the location time-out, since no fix arrives; waitFor lets
		// real time pass while idling the main looper.
		LinTestApp.waitFor(() -> !scroll.getIsRefreshing());
		assertEquals("定位超时，请重新定位", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).getVisibility());
		// With no cache seeded and no fix, no bullet is made.
		assertEquals(0, contents(square).size());
	}

	// The avatar comes from getUserInfo; the badge shows unread messages: exact to 9, then
	// "9+", hidden at 0
	@Test
	public void headerShowsServerAvatarAndUnreadBadge() throws Exception {
		File png = File.createTempFile("avatar", ".png");
		png.deleteOnExit();
		// A 7 by 5 image; a width of 7 later proves the avatar shown is this file.
		ImageIO.write(new java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		String url = png.toURI().toString();
		String[] poster = LinTestApp.user("poster");
		assertEquals(LinStatus.UPLOAD_AVATAR_URL_OK, LinHttpManager.getInstance()
				.uploadAvatarUrl(new JSONObject().put("avatarurl", url), poster[1]));
		// The local avatar is blanked, so the shown image and the URL checked below can only come
		// from the server's profile.
		LinUserInfo.getInstance().setAvatarurl("");
		place(LinTestApp.fix());
		String pid = post("my post");
		// user() signs the commenter in, so the comments come from someone other than the post's
		// author.
		String[] commenter = LinTestApp.user("commenter");
		comment(pid, 9);
		// The square opens as the poster, who has 9 unread comments.
		LinTestApp.use(poster);

		ActivityController<LinSquareActivity> controller = Robolectric.buildActivity(LinSquareActivity.class).setup();
		ImageView avatar = controller.get().findViewById(R.id.avatarImageView);
		TextView badge = controller.get().findViewById(R.id.notifTv);
		LinTestApp.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 7);
		assertEquals(url, LinUserInfo.getInstance().getAvatarurl());
		LinTestApp.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// Up to 9 the badge shows the exact count.
		assertEquals("9", badge.getText().toString());

		LinTestApp.use(commenter);
		comment(pid, 1);
		LinTestApp.use(poster);
		// The tenth comment is picked up on resume, where the square reads the count again and
		// shows "9+".
		controller.pause().resume();
		LinTestApp.waitFor(() -> badge.getText().toString().equals("9+"));

		assertEquals(LinStatus.MARK_ALL_AS_READ_OK, LinHttpManager.getInstance().markAllAsRead());
		controller.pause().resume();
		// After marking all as read, the count of 0 hides the badge with INVISIBLE rather than
		// GONE.
		LinTestApp.waitFor(() -> badge.getVisibility() == View.INVISIBLE);
	}

	// The new post screen counts to 70, cuts longer text, hides send while empty; send creates
	// the post and the square (3 cached posts) gets it as a new bullet
	@Test
	public void newPostIsCutAtSeventyCreatedAndAddedToTheSquare() throws Exception {
		LinTestApp.signIn("author");
		cache(3);
		Activity square = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
		// The add button opens the new post screen for a result. Building that screen from the
		// same intent runs it as the square started it.
		square.findViewById(R.id.addComment).performClick();
		ShadowActivity.IntentForResult createIntent = shadowOf(square).getNextStartedActivityForResult();
		Activity create = Robolectric.buildActivity(LinPostCreateActivity.class, createIntent.intent).setup().get();
		EditText text = create.findViewById(R.id.txt_post);
		TextView counter = create.findViewById(R.id.add_post_len_txt);
		View send = create.findViewById(R.id.sendButton);
		// Send is hidden while the text is empty and shown once there is text.
		assertEquals(View.INVISIBLE, send.getVisibility());
		text.setText("hello");
		// The counter shows the current length against the limit of 70.
		assertEquals("5/70", counter.getText().toString());
		assertEquals(View.VISIBLE, send.getVisibility());
		text.setText("");
		assertEquals(View.INVISIBLE, send.getVisibility());
		String long80 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()_+-=[]";
		text.setText(long80);
		String cut = long80.substring(0, 70);
		// Text past 70 characters is cut, so the field holds exactly the first 70 and the counter
		// is full.
		assertEquals(cut, text.getText().toString());
		assertEquals("70/70", counter.getText().toString());

		send.performClick();
		// The screen finishes after the create request, so the test waits for that instead of
		// checking at once.
		LinTestApp.waitFor(create::isFinishing);
		// The result extra postdata holds the created post's JSON, whose content.words is the cut
		// text.
		JSONObject created = new JSONObject(shadowOf(create).getResultIntent().getStringExtra("postdata"));
		assertEquals(cut, created.getJSONObject("content").getString("words"));
		// Reading the post back from the server confirms the cut text was stored, not the longer
		// one.
		LinHttpManager.getInstance().fetchPostDetail(square, created.getString("pid"));
		assertEquals(cut, new JSONObject(LinHttpManager.getInstance().getResStr()).getJSONObject("content").getString("words"));

		// The create screen's own result intent goes back to the square, which appends the post as
		// a fourth bullet after the three cached ones.
		shadowOf(square).receiveResult(createIntent.intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		assertEquals(Arrays.asList("cached 0", "cached 1", "cached 2", cut), contents(square));
		assertEquals(created.getString("pid"), bullet(square, 3).getPostId());
	}

	// Recycling: with fewer than MAX_POST cached posts a bullet that flew off is not refilled;
	// with more, the bullets take the next posts in turn, a new post taking the next turn
	@Test
	public void bulletsRecycleOnlyWhenMorePostsThanBullets() throws Exception {
		LinTestApp.signIn("recycler");
		cache(3);
		Activity few = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
		// With three cached posts, fewer than MAX_POST, a bullet that flies off ends up resetting
		// and no bullet changes its post.
		fly(bullet(few, 0));
		assertTrue(bullet(few, 0).getIsResetting());
		assertEquals(Arrays.asList("cached 0", "cached 1", "cached 2"), contents(few));

		cache(8);
		// boot() restarts after the cache is reseeded with 8 posts, so the next square reads the
		// larger cache.
		LinTestApp.boot();
		Activity many = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
		// Only MAX_POST bullets are made, although eight posts are cached.
		assertEquals(LinSquareActivity.MAX_POST, contents(many).size());
		added(many, "newest");
		// With all MAX_POST bullets in use, a new post gets no bullet of its own.
		assertEquals(LinSquareActivity.MAX_POST, contents(many).size());
		fly(bullet(many, 1));
		// The first bullet to fly off after that takes the new post.
		assertEquals("newest", bullet(many, 1).getContent());
		fly(bullet(many, 4));
		fly(bullet(many, 0));
		fly(bullet(many, 2));
		// Bullet 3 never flew and keeps cached 3. Bullets 4, 0 and 2 took the next posts in the
		// order they flew, wrapping from cached 7 back to cached 0.
		assertEquals(Arrays.asList("cached 7", "newest", "cached 0", "cached 3", "cached 6"), contents(many));
	}

	// With fewer than MAX_POST posts a new post gets a bullet of its own, made before the first
	// fix or after a fetch, and no post is lost (a server of its own holds only these posts)
	@Test
	public void newPostGetsItsOwnBulletBeforeTheFirstFixAndAfterAFewPosts() throws Exception {
		// Port 0 lets the system pick a free port. This server holds no posts from other tests, so
		// only this test's posts are near the fix.
		LinStubServer own = LinStubServer.start(0);
		// Switching before signIn makes the user exist only on this server.
		useServer(own.url());
		try {
			LinTestApp.signIn("few");
			Activity square = Robolectric.buildActivity(LinSquareActivity.class).setup().get();
			// Before any fix, an added post gets a bullet of its own.
			added(square, "first");
			assertEquals(Arrays.asList("first"), contents(square));

			place(LinTestApp.fix());
			post("near");
			drag(square.findViewById(R.id.scrollLayout), 100, 300);
			LinTestApp.waitFor(() -> contents(square).get(0).equals("near"));
			added(square, "second");
			// The refresh put the fetched post first and kept the added one after it. A second
			// added post takes a third bullet, since there are still fewer than MAX_POST posts.
			assertEquals(Arrays.asList("near", "first", "second"), contents(square));
		} finally {
			// Restores the shared server for later tests and clears the manager again, before
			// stopping this one.
			useServer(LinTestApp.server.url());
			own.stop();
		}
	}

	/**
	 * Points the app's service URL at another server. Setting the property is not enough once a
	 * manager exists, so the static mInstance is cleared by reflection and a later getInstance()
	 * finds no manager.
	 */
	private static void useServer(String url) throws Exception {
		System.setProperty("lin.service.url", url);
		Field instance = LinHttpManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Creates a post as the new post screen does and hands it back to the square.
	 */
	private static void added(Activity square, String text) throws Exception {
		// The postdata extra is the createPost response body, in the form the new post screen
		// returns.
		post(text);
		square.findViewById(R.id.addComment).performClick();
		shadowOf(square).receiveResult(shadowOf(square).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("postdata", LinHttpManager.getInstance().getResStr()));
	}

	private static void place(Location fix) {
		// setPosition takes longitude first, then latitude.
		LinUserInfo.getInstance().setPosition(fix.getLongitude(), fix.getLatitude());
	}

	private static String post(String text) throws Exception {
		assertEquals(LinStatus.CREATE_POST_OK, LinHttpManager.getInstance().createPost(LinTestApp.app(), text));
		// Returns the id of the created post, read from the response body.
		return new JSONObject(LinHttpManager.getInstance().getResStr()).getString("pid");
	}

	private static void comment(String pid, int count) {
		for (int i = 0; i < count; i++) {
			// Each comment is made as the current user, and every one must succeed.
			assertEquals(LinStatus.CREATE_POST_COMMENT_OK,
					LinHttpManager.getInstance().createPostComment(LinTestApp.app(), "comment " + i, pid));
		}
	}

	/**
	 * Stores posts "cached 0".. as the square's cache of nearby posts.
	 */
	private static void cache(int count) throws Exception {
		JSONArray posts = new JSONArray();
		for (int i = 0; i < count; i++) {
			// By the field order LinRulesTest reads, each description has id c<i>, size 21,
			// position 0,0, not viewed, and creator nobody.
			posts.put(new JSONObject().put("content", "cached " + i).put("d", "c" + i + ",16777215,1,21,0,0,0,0,nobody"));
		}
		// Written under the key the square reads its nearby posts from, so it must be called
		// before the square is built.
		LinSharedPre.putSharePre(LinTestApp.app(), "key_nearby_posts", posts.toString());
	}

	private static LinPostBullet bullet(Activity square, int index) {
		// Bullets are bulletWrapper's children, by index.
		return (LinPostBullet) ((ViewGroup) square.findViewById(R.id.bulletWrapper)).getChildAt(index);
	}

	private static List<String> contents(Activity square) {
		List<String> contents = new ArrayList<String>();
		ViewGroup wrapper = square.findViewById(R.id.bulletWrapper);
		// Contents in child order, which is bullet order.
		for (int i = 0; i < wrapper.getChildCount(); i++) contents.add(bullet(square, i).getContent());
		return contents;
	}

	/**
	 * Draws frames until the bullet has flown past its end.
	 */
	private static void fly(LinPostBullet bullet) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		String before = bullet.getContent();
		// Stops when the bullet starts resetting or shows another post. The cap of 100000 frames
		// ends the loop if neither happens, leaving the caller's assertions to fail.
		for (int i = 0; i < 100000 && !bullet.getIsResetting() && before.equals(bullet.getContent()); i++) {
			bullet.draw(canvas);
		}
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static void tap(View view, float x) {
		touch(view, MotionEvent.ACTION_DOWN, x, 10);
		touch(view, MotionEvent.ACTION_UP, x, 10);
		// Idling the main looper runs anything the tap posted, such as starting the detail screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void drag(View view, float fromY, float toY) {
		// Down, one move and up at x 50; with the tests' values of 100 and 300 this is a 200-pixel
		// pull.
		touch(view, MotionEvent.ACTION_DOWN, 50, fromY);
		touch(view, MotionEvent.ACTION_MOVE, 50, toY);
		touch(view, MotionEvent.ACTION_UP, 50, toY);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time is 0 and meta state 0, with the current uptime as event time.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}
}
