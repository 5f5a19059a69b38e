/*
 * Tests the post detail screen against the stub server: its header fields, the comment list, like
 * and dislike votes, the comment box, pull-to-refresh paging, and the result handed back on
 * leaving. Setup goes straight through LinHttpManager: posts, comments and votes are made as
 * different users, switched with LinTestApp.user and use. open then starts the screen with the
 * intent extras it reads, and waitFor polls the views while data loads. The helpers read text
 * views and the adapter of the pull-to-refresh list, whose count includes a header and a footer
 * row.
 */
package com.lorberia.Lin;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorberia.Lin.activity.LinPostDetailActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.post.LinPostComment;
import com.lorberia.Lin.tool.LinStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinPostDetailTest {
	/**
	 * Toast shown when a second vote is tried on a post that already has one from this user.
	 */
	private static final String VOTED = "您已点过赞或踩";

	@Before
	public void setUp() throws Exception {
		LinTestApp.boot();
	}

	private static JSONObject post(String content) throws Exception {
		// createPost leaves the server's reply in getResStr, parsed here for pid and create_at.
		assertEquals(LinStatus.CREATE_POST_OK, LinHttpManager.getInstance().createPost(LinTestApp.app(), content));
		return new JSONObject(LinHttpManager.getInstance().getResStr());
	}

	private static LinPostDetailActivity open(String pid, String content) {
		// creator_id is empty and dist is a fixed "1.5km". The test checks dist is shown
		// unchanged, while the creator's name must come from loading.
		return Robolectric.buildActivity(LinPostDetailActivity.class, new Intent().putExtra("post_id", pid)
				.putExtra("creator_id", "").putExtra("content", content).putExtra("dist", "1.5km")).setup().get();
	}

	private static String text(LinPostDetailActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static ListView list(LinPostDetailActivity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.commentListView)).getRefreshableView();
	}

	// rows without the header and footer
	private static int rows(LinPostDetailActivity screen) {
		// The adapter count includes the header and the footer, so 12 comments give a count of 14
		// and this returns 12.
		return list(screen).getAdapter().getCount() - 2;
	}

	private static String row(LinPostDetailActivity screen, int position) {
		// Position 0 is the header, so the first comment is at position 1.
		return ((LinPostComment) list(screen).getAdapter().getItem(position)).getContent();
	}

	private static int unread() {
		// Refreshes the unread count in LinUserInfo from the server for the current user.
		assertEquals(LinStatus.GET_NOTIFY_INFO_OK, LinHttpManager.getInstance().getNotifyInfo());
		return LinUserInfo.getInstance().getUnreadCount();
	}

	private static void pull(LinPostDetailActivity screen, int from, int to) {
		PullToRefreshListView view = (PullToRefreshListView) screen.findViewById(R.id.commentListView);
		ListView list = view.getRefreshableView();
		// the user scrolls to the end the pull starts from
		while (list.canScrollVertically(from > to ? 1 : -1)) list.scrollListBy(from > to ? 50 : -50);
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// A down at y=from, then a move and an up at y=to, all at x=50; for example, 300 to
			// 100 is an upward drag of 200 px.
			view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], 50, i == 0 ? from : to, 0));
		}
	}

	// The detail shown, the post read, one vote with a fix, a comment on top, the vote handed back
	@Test
	public void detailIsReadVotedOnceAndCommented() throws Exception {
		String[] poster = LinTestApp.user("poster");
		Location fix = LinTestApp.fix();
		// setPosition takes longitude first.
		LinUserInfo.getInstance().setPosition(fix.getLongitude(), fix.getLatitude());
		JSONObject post = post("hello detail");
		String pid = post.getString("pid");
		// Switches to a new user whose comment gives the poster one unread notice; use(poster)
		// switches back.
		LinTestApp.user("reader");
		LinHttpManager.getInstance().createPostComment(LinTestApp.app(), "first", pid);
		LinTestApp.use(poster);
		assertEquals(1, unread());

		LinPostDetailActivity screen = open(pid, "hello detail");
		// The creator's name and the first comment page arrive after the screen opens, so both are
		// waited for.
		LinTestApp.waitFor(() -> "poster".equals(text(screen, R.id.creatorName)) && rows(screen) == 1);
		assertEquals("hello detail", text(screen, R.id.contentTxt));
		assertEquals("1.5km", text(screen, R.id.distTv));
		// create_at is read as ms since the epoch and shown in local time, to the minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(post.getLong("create_at"))),
				text(screen, R.id.createAt));
		assertEquals("顶0", text(screen, R.id.like));
		assertEquals("踩0", text(screen, R.id.dislike));
		assertEquals("first", row(screen, 1));
		// Opening the detail clears the poster's unread notice on the server.
		LinTestApp.waitFor(() -> unread() == 0);

		screen.findViewById(R.id.likeBtn).performClick();
		LinTestApp.waitFor(() -> "顶1".equals(text(screen, R.id.like)));
		assertEquals("踩0", text(screen, R.id.dislike));
		screen.findViewById(R.id.dislikeBtn).performClick();
		// After one vote, the other button is refused at once with a toast, without waiting for
		// the server.
		assertEquals(VOTED, ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.inputText)).setText("mine");
		screen.findViewById(R.id.sendCommentBtn).performClick();
		// The new comment goes to the top, at row 1 above "first", and the input box is cleared.
		LinTestApp.waitFor(() -> rows(screen) == 2);
		assertEquals("mine", row(screen, 1));
		assertEquals("first", row(screen, 2));
		assertEquals("", text(screen, R.id.inputText));
		// The server also lists the newest comment first, matching the list order.
		LinHttpManager.getInstance().fetchPostComment(LinTestApp.app(), pid, 0, 10);
		assertEquals("mine", new JSONObject(LinHttpManager.getInstance().getResStr()).getJSONArray("comments")
				.getJSONObject(0).getString("text"));

		screen.back(null);
		assertTrue(screen.isFinishing());
		// likedata is 1 after a like, -1 after a dislike (next test), and 0 when no vote was made
		// on this screen.
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("likedata", 0));
		assertEquals(pid, shadowOf(screen).getResultIntent().getStringExtra("postid"));
	}

	// One vote a user a post: without a fix the time-out still votes; a vote already on the server
	// (status 1 or 2) locks both buttons when the screen opens again.
	@Test
	public void oneVoteWithoutAFixAndAfterAVoteOnTheServer() throws Exception {
		LinTestApp.user("author");
		LinUserInfo.getInstance().setPosition(-100.5, -40.5);
		String pid = post("vote me").getString("pid");
		String[] liker = LinTestApp.user("liker");
		// The liker votes over HTTP, so the disliker's screen loads a like count of 1 from the
		// server.
		assertEquals(LinStatus.LIKE_POST_OK, LinHttpManager.getInstance().likePost(LinTestApp.app(), pid));
		String[] disliker = LinTestApp.user("disliker");

		LinPostDetailActivity screen = open(pid, "vote me");
		LinTestApp.waitFor(() -> "顶1".equals(text(screen, R.id.like)));
		screen.findViewById(R.id.dislikeBtn).performClick();
		LinTestApp.waitFor(() -> "踩1".equals(text(screen, R.id.dislike)));
		screen.findViewById(R.id.likeBtn).performClick();
		assertEquals(VOTED, ShadowToast.getTextOfLatestToast());
		screen.back(null);
		assertEquals(-1, shadowOf(screen).getResultIntent().getIntExtra("likedata", 0));

		for (String[] voter : new String[][] {liker, disliker}) {
			LinTestApp.use(voter);
			LinPostDetailActivity again = open(pid, "vote me");
			// The vote already on the server decides which button shows its "on" background.
			int on = voter == liker ? R.drawable.like_on : R.drawable.dislike_on;
			int button = voter == liker ? R.id.likeBtn : R.id.dislikeBtn;
			LinTestApp.waitFor(() -> shadowOf(again.findViewById(button).getBackground()).getCreatedFromResId() == on);
			again.findViewById(R.id.likeBtn).performClick();
			assertEquals(VOTED, ShadowToast.getTextOfLatestToast());
			again.findViewById(R.id.dislikeBtn).performClick();
			assertEquals(VOTED, ShadowToast.getTextOfLatestToast());
			again.back(null);
			// The default of 9 makes a missing extra fail; 0 means no new vote from this screen.
			assertEquals(0, shadowOf(again).getResultIntent().getIntExtra("likedata", 9));
		}
		LinHttpManager.getInstance().fetchPostDetail(LinTestApp.app(), pid);
		JSONObject detail = new JSONObject(LinHttpManager.getInstance().getResStr());
		// One like and one dislike remain, so the locked taps changed nothing on the server.
		assertEquals(1, detail.getInt("likes_count"));
		assertEquals(1, detail.getInt("dislikes_count"));
	}

	// A vote the server refuses (one given elsewhere since the screen opened) leaves both
	// buttons open: each tap sends again
	@Test
	public void refusedVoteLeavesVotingOpen() throws Exception {
		LinTestApp.user("refused");
		Location fix = LinTestApp.fix();
		LinUserInfo.getInstance().setPosition(fix.getLongitude(), fix.getLatitude());
		String pid = post("refuse me").getString("pid");
		LinPostDetailActivity screen = open(pid, "refuse me");
		// Waiting for the empty-comments label means the first load has finished before the like
		// is sent outside the screen.
		LinTestApp.waitFor(() -> screen.findViewById(R.id.noCommentTxt).getVisibility() == View.VISIBLE);
		// The same user likes through LinHttpManager, so the open screen still shows no vote while
		// the server already has one.
		assertEquals(LinStatus.LIKE_POST_OK, LinHttpManager.getInstance().likePost(LinTestApp.app(), pid));
		// Each button is tapped twice; a second refused toast shows the buttons stayed open after
		// the first refusal.
		for (int button : new int[] {R.id.likeBtn, R.id.likeBtn, R.id.dislikeBtn, R.id.dislikeBtn}) {
			// Counting toasts first makes the wait need a new toast, not the earlier one with the
			// same text.
			int shown = ShadowToast.shownToastCount();
			String refused = button == R.id.likeBtn ? "点赞提交失败" : "点踩提交失败";
			screen.findViewById(button).performClick();
			LinTestApp.waitFor(() -> ShadowToast.shownToastCount() > shown
					&& refused.equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	// Comment pages of 10: pull up appends the next page, pull down reloads the first, an empty
	// page keeps the list.
	@Test
	public void commentsPageByTen() throws Exception {
		LinTestApp.user("talked");
		LinUserInfo.getInstance().setPosition(-101.5, -41.5);
		String pid = post("talk").getString("pid");
		LinTestApp.user("talker");
		// Twelve comments: a first page of 10, plus 2.
		for (int i = 1; i <= 12; i++) {
			LinHttpManager.getInstance().createPostComment(LinTestApp.app(), "c" + i, pid);
		}
		LinPostDetailActivity screen = open(pid, "talk");
		LinTestApp.waitFor(() -> rows(screen) == 10);
		// Newest first, so rows 1 to 10 hold c12 down to c3.
		assertEquals("c12", row(screen, 1));
		assertEquals("c3", row(screen, 10));
		// A pull up from the bottom appends the next page, c2 and c1.
		pull(screen, 300, 100);
		LinTestApp.waitFor(() -> rows(screen) == 12);
		assertEquals("c1", row(screen, 12));
		// A pull down from the top reloads page one, dropping the two appended rows.
		pull(screen, 100, 300);
		LinTestApp.waitFor(() -> rows(screen) == 10);
		assertEquals("c12", row(screen, 1));
		pull(screen, 300, 100);
		LinTestApp.waitFor(() -> rows(screen) == 12);
		// The third page is empty, so a toast shows and the list keeps its 12 rows.
		pull(screen, 300, 100);
		LinTestApp.waitFor(() -> "没有更多信息了!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(screen));
	}
}
