/*
 * Robolectric tests of the person home page screen and its post list adapter. Each test boots
 * LinTestApp, then uses LinHttpManager calls to LinTestApp's server to create users, posts,
 * comments, likes and profile changes. It then opens LinPersonHomePageActivity and waits for its
 * views to show the expected text. The adapter test builds post entities directly and drives
 * getView to check the date header that appears once per day.
 */
package com.lorberia.Lin;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorberia.Lin.activity.LinPersonHomePageActivity;
import com.lorberia.Lin.activity.LinPostDetailActivity;
import com.lorberia.Lin.adapter.LinPostListAdapter;
import com.lorberia.Lin.entity.LinPostEntity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinHomePageTest {

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	/**
	 * Creates a post as the current user at a fixed position and returns the id the server put
	 * under "pid" in its reply.
	 */
	private static String post(String content) throws Exception {
		LinUserInfo.getInstance().setPosition(-110.5, -45.5);
		assertEquals(LinStatus.CREATE_POST_OK, LinHttpManager.getInstance().createPost(LinTestApp.app(), content));
		return new JSONObject(LinHttpManager.getInstance().getResStr()).getString("pid");
	}

	private static LinPersonHomePageActivity open() {
		return Robolectric.buildActivity(LinPersonHomePageActivity.class).setup().get();
	}

	private static String text(LinPersonHomePageActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static ListView list(LinPersonHomePageActivity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	private static void waitForRows(LinPersonHomePageActivity screen, int id, int rows) throws Exception {
		// Two of the list adapter's rows are not posts; data starts at position 1, as the clicks
		// and getItem(1) below use. findViewById can return null until that list is in the view
		// hierarchy.
		LinTestApp.waitFor(() -> screen.findViewById(id) != null && list(screen, id).getAdapter().getCount() - 2 == rows);
	}

	/**
	 * Fetches notifications as the current user and returns the unread count stored from the
	 * reply.
	 */
	private static int unread() {
		assertEquals(LinStatus.GET_NOTIFY_INFO_OK, LinHttpManager.getInstance().getNotifyInfo());
		return LinUserInfo.getInstance().getUnreadCount();
	}

	// Profile from the server, blurred avatar, counts, all read, the three tabs, a tap opens the post
	@Test
	public void homePageShowsProfileCountsAndTabs() throws Exception {
		// neighbour posts; homer posts, comments on neighbour's post and sets profile fields and a
		// 5 x 3 avatar file; visitor then comments on and likes homer's post, which leaves homer
		// with two unread notifications.
		LinTestApp.user("neighbour");
		String theirs = post("their post");
		String[] me = LinTestApp.user("homer");
		String mine = post("my post");
		LinHttpManager.getInstance().createPostComment(LinTestApp.app(), "on theirs", theirs);
		File avatar = File.createTempFile("avatar", ".png");
		// The avatar url is a file: URI, which java.net.URL can open, so the loader's download
		// path runs without a network.
		ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", avatar);
		assertEquals(LinStatus.UPDATE_USER_INFO_OK, LinHttpManager.getInstance().updateUserInfo(new JSONObject()
				.put("signature", "hi there").put("constellation", 0).put("avatarurl", avatar.toURI().toString()), me[1]));
		LinTestApp.user("visitor");
		LinHttpManager.getInstance().createPostComment(LinTestApp.app(), "nice", mine);
		LinHttpManager.getInstance().likePost(LinTestApp.app(), mine);
		LinTestApp.use(me);
		assertEquals(2, unread());
		// The local values are made wrong so that the checks below can only pass with data fetched
		// from the server.
		LinUserInfo.getInstance().setNickname("stale");
		LinUserInfo.getInstance().setSignature("");

		LinPersonHomePageActivity screen = open();
		LinTestApp.waitFor(() -> "hi there".equals(text(screen, R.id.signatureTextView))
				&& "2\n消息".equals(text(screen, R.id.messageTextView)));
		assertEquals("homer", text(screen, R.id.nicknameTextView));
		assertEquals("♂ 男 | 摩羯 ♑", text(screen, R.id.genderConstellationTextView));
		assertEquals("1\n发布", text(screen, R.id.postsTextView));
		assertEquals("1\n参与", text(screen, R.id.takePartInTextView));
		ImageView background = (ImageView) screen.findViewById(R.id.bgAvatarImageView);
		// Width 5 matches the 5 x 3 avatar written above, so the loaded image has replaced the
		// default.
		LinTestApp.waitFor(() -> background.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == 5);
		// The test expects opening the page to mark the notifications read, so the count falls to
		// zero.
		LinTestApp.waitFor(() -> unread() == 0);

		waitForRows(screen, R.id.messageListView, 2);
		// Position 1 is the first message row; the intent it starts must carry homer's post id and
		// text.
		list(screen, R.id.messageListView).performItemClick(null, 1, 0);
		Intent detail = LinTestApp.started(LinPostDetailActivity.class);
		assertEquals(mine, detail.getStringExtra("post_id"));
		assertEquals("my post", detail.getStringExtra("content"));

		screen.findViewById(R.id.postsTextView).performClick();
		waitForRows(screen, R.id.postListView, 1);
		assertEquals("my post", ((LinPostEntity) list(screen, R.id.postListView).getAdapter().getItem(1)).text);

		screen.findViewById(R.id.takePartInTextView).performClick();
		waitForRows(screen, R.id.participateListView, 1);
		// The participation tab lists neighbour's post, which homer commented on.
		list(screen, R.id.participateListView).performItemClick(null, 1, 0);
		detail = LinTestApp.started(LinPostDetailActivity.class);
		assertEquals(theirs, detail.getStringExtra("post_id"));
		assertEquals("their post", detail.getStringExtra("content"));
	}

	// Recreated with its saved state (a rotation), the home page shows one message list; a
	// message fetch failing after the user left is dropped
	@Test
	public void recreatedShowsOneListAndLeftDropsAFailedFetch() throws Exception {
		LinTestApp.signIn("rotated");
		ActivityController<LinPersonHomePageActivity> controller = Robolectric.buildActivity(LinPersonHomePageActivity.class).setup();
		// recreate destroys the activity and builds a new one from its saved state; one child in
		// fragmentContainer means the fragment was not added a second time.
		controller.recreate();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragmentContainer)).getChildCount());

		// With an unknown token, the message fetch the new screen starts fails.
		LinUserInfo.getInstance().setAccessToken("no-such-token");
		PullToRefreshListView messages;
		// Holding the server's lock keeps it from answering until the block ends, by which time
		// the activity is destroyed.
		synchronized (LinTestApp.server) { // the server answers once the screen is gone
			controller = Robolectric.buildActivity(LinPersonHomePageActivity.class).setup();
			messages = (PullToRefreshListView) controller.get().findViewById(R.id.messageListView);
			controller.pause().stop().destroy();
		}
		// The test passes once the list leaves its refreshing state after the late failure reaches
		// the destroyed screen.
		LinTestApp.waitFor(() -> !messages.getIsRefreshing());
	}

	// Gender and constellation: each alone without the separator, none gives an empty text
	@Test
	public void genderAndConstellationText() throws Exception {
		String[] me = LinTestApp.user("zodiac");
		// Gender 2 gives "♀ 女" and constellation 11 gives "射手 ♐"; a -1 leaves that part out, and
		// two -1s leave the text empty.
		int[][] cases = {{2, -1}, {-1, 11}, {-1, -1}};
		String[] texts = {"♀ 女", "射手 ♐", ""};
		for (int i = 0; i < cases.length; i++) {
			assertEquals(LinStatus.UPDATE_USER_INFO_OK, LinHttpManager.getInstance().updateUserInfo(new JSONObject()
					.put("gender", cases[i][0]).put("constellation", cases[i][1]), me[1]));
			LinPersonHomePageActivity screen = open();
			String expected = texts[i];
			// Waiting for the message count as well matters most in the empty case, where the text
			// view would match before any profile data arrived.
			LinTestApp.waitFor(() -> expected.equals(text(screen, R.id.genderConstellationTextView))
					&& text(screen, R.id.messageTextView).endsWith("消息"));
			assertEquals(expected, text(screen, R.id.genderConstellationTextView));
		}
	}

	// Published posts' date header: shown on the first row and when the date changes, kept in
	// place but hidden for the same date, shown again on a recycled row
	@Test
	public void postListShowsTheDateOncePerDay() throws Exception {
		// GregorianCalendar months count from 0, so 7 is August ("08月") and 6 is July ("07月"); the
		// first two posts share 20 August.
		long[] times = {new GregorianCalendar(2015, 7, 20, 13, 30).getTimeInMillis(),
				new GregorianCalendar(2015, 7, 20, 9, 5).getTimeInMillis(),
				new GregorianCalendar(2015, 6, 3, 22, 0).getTimeInMillis()};
		ArrayList<LinPostEntity> posts = new ArrayList<LinPostEntity>();
		for (long time : times) {
			LinPostEntity post = new LinPostEntity();
			post.create_at = time;
			post.createTimeAllType();
			posts.add(post);
		}
		LinPostListAdapter adapter = new LinPostListAdapter(LinTestApp.app());
		adapter.setPostList(posts);
		FrameLayout parent = new FrameLayout(LinTestApp.app());
		// A null convertView makes the adapter inflate a new row.
		View first = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, first.findViewById(R.id.dateMonthTextView).getVisibility());
		assertEquals("08月", ((TextView) first.findViewById(R.id.dateMonthTextView)).getText().toString());
		assertEquals("20日", ((TextView) first.findViewById(R.id.dateDayTextView)).getText().toString());
		assertEquals("13:30", ((TextView) first.findViewById(R.id.createAtTextView)).getText().toString());
		View second = adapter.getView(1, null, parent);
		assertEquals(View.INVISIBLE, second.findViewById(R.id.dateMonthTextView).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.dateDayTextView).getVisibility());
		// Passing the second row back as convertView checks that a recycled row whose header was
		// hidden shows it again for a new date.
		View third = adapter.getView(2, second, parent);
		assertTrue(third == second);
		assertEquals(View.VISIBLE, third.findViewById(R.id.dateMonthTextView).getVisibility());
		assertEquals(View.VISIBLE, third.findViewById(R.id.dateDayTextView).getVisibility());
		assertEquals("07月", ((TextView) third.findViewById(R.id.dateMonthTextView)).getText().toString());
		assertEquals("03日", ((TextView) third.findViewById(R.id.dateDayTextView)).getText().toString());
	}
}
