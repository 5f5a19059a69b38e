/*
 * Shows nearby posts as moving bullets over a pull-to-refresh scroll view, at most MAX_POST at
 * once. On create it draws bullets from posts cached in shared preferences, fetches user info on a
 * worker thread and starts locating; a successful fix triggers a fetch of nearby posts whose
 * result replaces both the cache and the shown posts. Worker threads post their status string to
 * one main-thread handler, which dispatches on it. When there are more posts than bullets, a
 * bullet that finishes its run is refilled with the next post from postsDataArray, tracked by
 * readyToFire.
 */
package com.lorberia.Lin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.gps.LinBaiduGPSManager;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.post.LinPostBullet;
import com.lorberia.Lin.tool.LinActivityManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinSharedPre;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.image.AsynImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinSquareActivity extends LinActivity {
	private PullToRefreshScrollView scrollLayout;
	private LinearLayout wrapper;
	private ImageView addComment;
	private ImageView avatarImageView;
	private TextView notifTv;
	private ArrayList<LinPostBullet> bullets;
	/**
	 * Post entries shown or queued; each is an object with "content" and a comma-separated "d"
	 * string, and bullets are built from it by index.
	 */
	private JSONArray postsDataArray = new JSONArray();
	/**
	 * Index of the next post to load into a bullet that finishes its run, wrapping to 0 past the
	 * end; -1 turns recycling off, which holds while fewer than MAX_POST bullets exist, so each
	 * new post gets its own bullet.
	 */
	private int readyToFire = 0;
	
	/**
	 * True after a pull to refresh, telling resetPosts to drop all bullets before drawing the new
	 * posts; initialLocate sets it false for the first fetch.
	 */
	private Boolean resetBullets = false;
	private String activity_name = "square_activity";
	/**
	 * Request codes that tell onActivityResult whether a result comes from post creation or from
	 * post detail.
	 */
	private final int ADD_COMMENT_CODE = 3452;
	private final int COMMENT_DETAIL_CODE = 2354;
	/**
	 * At most this many bullets exist; posts beyond it are shown by recycling finished bullets.
	 */
	public static final int MAX_POST = 5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_square);
		setActivityName(activity_name);
		addComment = findViewById(R.id.addComment);
		avatarImageView = findViewById(R.id.avatarImageView);
		
		wrapper = findViewById(R.id.bulletWrapper);
		notifTv = findViewById(R.id.notifTv);
		addComment.setOnClickListener(clickHandler);
		avatarImageView.setOnClickListener(clickHandler);
		getUserInfo();
		getLastPosts();
		initialLocate();
		scrollLayout = findViewById(R.id.scrollLayout);
		scrollLayout.setRefreshableViewBackgroudTransparency();
		scrollLayout.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		scrollLayout.getLoadingLayoutProxy(false,true).setPullLabel(getString(R.string.pull_to_load));
		scrollLayout.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		scrollLayout.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load_message));
		
		scrollLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull while a locate or fetch is in progress is ignored; stopRefresh clears the
				// flag on fetch success, fetch failure or GPS timeout.
				if (!scrollLayout.getIsRefreshing()) {
					scrollLayout.setIsRefreshing(true);
					resetBullets = true;
					startLocate();
				}
			}
        });
		LinActivityManager.getInstance().pushActivity(activity_name, this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (this.bullets != null) {
			// Bullets animate only while the screen is visible; onResume restarts them.
			stopAnimation();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.bullets != null) {
			int len = bullets.size();
			for (int i = 0; i < len; i++) {
				LinPostBullet bullet = bullets.get(i);
				bullet.resumeAnimation();
			}
			// Each return to the screen re-reads the unread count and redraws the avatar.
			initNotifInfo();
			setAvatar();
		}
	}
	
	@Override
	public void onDestroy() {
	  super.onDestroy();
	  // Pairs with the registration made in initialLocate during onCreate.
	  unregisterReceiver(receiver);
	  // Ends the relocating that a failed locate starts again.
	  LinBaiduGPSManager.getInstance().stopLocate();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context ctx, Intent intent) {
        	// A GPS_TIME_OUT broadcast only ends the refresh spinner; the failure callback
        	// registered in startLocate keeps locating.
        	stopRefresh();
        }
    };
	
	private void initialLocate() {
		resetBullets = false;
        startLocate();
		IntentFilter locatefailfilter = new IntentFilter();
        locatefailfilter.addAction(LinStatus.GPS_TIME_OUT);
        registerReceiver(receiver, locatefailfilter);
	}
	
	private void startLocate() {
		// On a fix, locating stops and the nearby-posts fetch starts; its status comes back
		// through the handler.
		LinBaiduGPSManager.getInstance().registerReceiveLocationOK(new Runnable() {
			@Override
			public void run() {
				LinBaiduGPSManager.getInstance().stopLocate();
				initPostRequest();
			}
		});
		LinBaiduGPSManager.getInstance().registerReceiveLocationFailed(new Runnable() {
			@Override
			public void run() {
				// A failed attempt simply starts another.
				LinBaiduGPSManager.getInstance().startLocate();
			}
		});
		LinBaiduGPSManager.getInstance().startLocate();
	}
	
	/**
	 * 停止动画效果
	 */
	private void stopAnimation() {
		int len = bullets.size();
		for (int i = 0; i < len; i++) {
			LinPostBullet bullet = bullets.get(i);
			bullet.stopAnimation();
		}
	}
	
	/**
	 * 获取上次的帖子
	 */
	private void getLastPosts() {
		bullets = new ArrayList<LinPostBullet>();
		String str = LinSharedPre.getSharePreStr(this, LinSharedPre.KEY_NEARBY_POSTS);
		// The cache is used only when it holds something other than empty or "0"; otherwise the
		// screen waits for the first fetch.
		if (str != null && !str.isEmpty() && !str.equals("0")) {
			initPosts(str);
		} else {
			// No posts yet: recycling is off, so a new post gets a bullet of its own.
			readyToFire = -1;
			LinToast.getInstance().show("正在定位中...");
		}
	}
	
	private void getUserInfo() {
		Thread thread = new Thread(new Runnable() { 
	        @Override 
	        public void run() { 
	        	// The returned status string goes into msg.obj, which the handler compares against
	        	// LinStatus constants.
	        	String res = LinHttpManager.getInstance().getUserInfo(LinUserInfo.getInstance().getAccessToken());
	        	Message msg = handler.obtainMessage();
		        msg.obj = res;
		        handler.sendMessage(msg);
	        }
		});
		thread.start();
	}
	
	/**
	 * 发送获取周围人新鲜事的请求
	 */
	private void initPostRequest() {
		Thread thread = new Thread(new Runnable() { 
	        @Override 
	        public void run() { 
	        	String res = LinHttpManager.getInstance().fetchNearbyPosts(LinSquareActivity.this);
	        	Message msg = handler.obtainMessage();
		        msg.obj = res;
		        handler.sendMessage(msg);
	        }
		});
		thread.start();
	}
	
	private void initNotifInfo() {
		Thread thread = new Thread(new Runnable() { 
	        @Override 
	        public void run() { 
	        	String res = LinHttpManager.getInstance().getNotifyInfo();
	        	Message msg = handler.obtainMessage();
		        msg.obj = res;
		        handler.sendMessage(msg);
	        }
		});
		thread.start();
	}
	
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {
        	// When gotoLoginActivity() returns true, the incoming message is not dispatched and
        	// this screen is finished.
        	if (gotoLoginActivity()) {
				LinLog.log("activity", "LinSquareActivity gotoLoginActivity msg.obj = " + msg.obj.toString());
				finishThis();
			} else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_POSTS_OK)) {
        		// The posts body is read from the HTTP manager's stored response, not from the
        		// message, and is then cached for the next launch.
        		resetPosts(LinHttpManager.getInstance().getResStr());
        		LinSharedPre.putSharePre(LinSquareActivity.this, LinSharedPre.KEY_NEARBY_POSTS, 
        				LinHttpManager.getInstance().getResStr());
        		stopRefresh();
            } else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_POSTS_FAILED) || 
            		String.valueOf(msg.obj).equals(LinStatus.FETCH_POSTS_EXCEPTION) || 
            		String.valueOf(msg.obj).equals(LinStatus.GPS_TIME_OUT)) {
            	LinToast.getInstance().show("获取弹幕消息失败");
            	stopRefresh();
            } else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_MSG_NOTIF_OK)) {
            	// The message list arrives in the message's data bundle under BUNDLE_KEY_RESULT,
            	// not in obj.
            	parseMsgNotif(msg.getData().getString(LinHttpManager.BUNDLE_KEY_RESULT));
            } else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_MSG_NOTIF_FAILED)) {
            	
            } else if (String.valueOf(msg.obj).equals(LinStatus.FETCH_MSG_NOTIF_EXCEPTION)) {
            	
            } else if (String.valueOf(msg.obj).equals(LinStatus.GET_USER_INFO_OK)) {
            	setAvatar();
            } else if (String.valueOf(msg.obj).equals(LinStatus.GET_USER_INFO_FAILED)) {
            	
            } else if (String.valueOf(msg.obj).equals(LinStatus.GET_USER_INFO_EXCEPTION)) {
            	
            } else if (String.valueOf(msg.obj).equals(LinStatus.GET_NOTIFY_INFO_OK)) {
            	// The unread count is read from the user-info singleton.
            	parseNotifInfo(LinUserInfo.getInstance().getUnreadCount());
            } else if (String.valueOf(msg.obj).equals(LinStatus.GET_NOTIFY_INFO_FAILED)) {
            	
            } else if (String.valueOf(msg.obj).equals(LinStatus.GET_NOTIFY_INFO_EXCEPTION)) {
            	
            }
        }  
	};
	
	private void parseMsgNotif(String str) {
		try {
			JSONObject data = new JSONObject(str);
			JSONArray messages = data.getJSONArray("messages");
			int count = messages.length();
			// Badge rule: more than 9 shows "9+", 1 to 9 shows the number (4 shows "4"), and 0
			// hides it while keeping its space; a body without a "messages" array is only logged.
			if (count > 9) {
				notifTv.setText("9+");
				notifTv.setVisibility(View.VISIBLE);
			} else if (count > 0) {
				notifTv.setText(count + "");
				notifTv.setVisibility(View.VISIBLE);
			} else {
				notifTv.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			LinLog.log("activity", "LinPostDetailActivity parseMsgNotif Exception: " + e.getMessage());
		}
		
	}
	
	private void parseNotifInfo(int unreadCount) {
		// Same badge rule, taken from a count instead of a message array; a negative count also
		// hides it.
		if (unreadCount > 9) {
			notifTv.setText("9+");
			notifTv.setVisibility(View.VISIBLE);
		} else if (unreadCount > 0) {
			notifTv.setText(unreadCount + "");
			notifTv.setVisibility(View.VISIBLE);
		} else {
			notifTv.setVisibility(View.INVISIBLE);
		}
	}
	
	private View.OnClickListener clickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.addComment:
					Intent intent_create_post = new Intent(LinSquareActivity.this, LinPostCreateActivity.class);
					startActivityForResult(intent_create_post, ADD_COMMENT_CODE);
					break;
				case R.id.avatarImageView:
					// Opening the personal page clears the badge here without waiting for a new
					// count.
					notifTv.setVisibility(View.INVISIBLE);
					Intent intent_person_page = new Intent(LinSquareActivity.this, LinPersonHomePageActivity.class);
					startActivity(intent_person_page);
					break;
			}
		}
	};
	
	/**
	 * 初始化弹幕
	 * @param str
	 */
	private void initPosts(String str) {
		try {
			postsDataArray = new JSONArray(str);
			// Example: 8 cached posts give bullets for posts 0 to 4 and leave readyToFire at 5, so
			// the first recycled bullet shows post 5; 3 posts give three bullets and turn
			// recycling off.
			int len = Math.min(MAX_POST, postsDataArray.length());
			for (int i = 0; i < len; i++) {
				// The index advances even when addBullet fails to parse that post and adds
				// nothing.
				addBullet(readyToFire++);
			}
			if (readyToFire < MAX_POST) {
				readyToFire = -1;
			}
		}
		catch (JSONException e) {
			LinLog.log("activity", "LinSquareActivity initPosts JSONException " + e.getMessage());
		}
	}
	
	private void resetPosts(String str) {
		// On a pull-refresh every bullet is stopped and removed first; otherwise existing bullets
		// keep their text and only the missing ones are added.
		if (resetBullets && bullets != null) {
			int len = bullets.size();
			for (int i = 0; i < len; i++) {
				LinPostBullet bullet = bullets.get(i);
				bullet.stopAnimation();
				wrapper.removeView(bullet);
			}
			bullets = new ArrayList<LinPostBullet>();
			readyToFire = 0;
		}
		try {
			postsDataArray = new JSONArray(str);
			readyToFire = bullets.size();
			int size = bullets.size();
			int len = Math.min(MAX_POST, postsDataArray.length());
			// Example without reset: 2 bullets and 6 new posts add bullets for posts 2, 3 and 4,
			// bringing readyToFire to 5.
			for (int i = size; i < len; i++) {
				addBullet(readyToFire++);
			}
			// Recycling restarts at post 0; with fewer than MAX_POST bullets it is off, as in initPosts.
			readyToFire = readyToFire < MAX_POST ? -1 : 0;
		}
		catch (JSONException e) {
			LinLog.log("activity", "LinSquareActivity resetPosts JSONException " + e.getMessage());
		}
	}
	
	private LinPostBullet addBullet(int pos) {
		LinPostBullet bullet = null;
		try {
			// A post lacking "content" or "d", or a pos past the array's end, leaves no bullet and
			// makes this return null.
			JSONObject data = (JSONObject)postsDataArray.get(pos);
			String content = data.getString("content");
			String desc = data.getString("d");
			bullet = new LinPostBullet(this, null); 
			bullet.setWindowManager(getWindowManager());
			bullet.setTextPost(content, desc);
			// Called when this bullet finishes its run: with recycling on, the first bullet
			// flagged as resetting gets the post at readyToFire, which then advances; past the
			// array's end it wraps to 0 first.
			bullet.registerBulletChanging(new Runnable() {
				@Override
				public void run() {
					if (readyToFire >= 0) {
						int len = bullets.size();
						if (readyToFire >= postsDataArray.length()) {
							readyToFire = 0;
						}
						for (int i = 0; i < len; i++) {
							LinPostBullet bullet = bullets.get(i);
							if (bullet.getIsResetting() == true) {
								try {
									JSONObject data = (JSONObject)postsDataArray.get(readyToFire++);
									String content = data.getString("content");
									String desc = data.getString("d");
									bullet.setTextPost(content, desc);
								}
								catch (JSONException e) {
									LinLog.log("activity", "LinSquareActivity set bullet JSONException " + e.getMessage());
								}
								// Only one bullet is refilled per call.
								break;
							}
						}
					}
				}
			});
			bullet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LinPostBullet blt = (LinPostBullet)view;
					// Only a tap that the bullet reports as on its text opens the detail screen,
					// and the bullet is marked read first.
					if (blt.getIsTextClicked()) {
						blt.setIsRead(true);
						Intent intent = new Intent();
		        		intent.setClass(LinSquareActivity.this, LinPostDetailActivity.class);
		        		intent.putExtra("post_id", blt.getPostId());
		        		intent.putExtra("creator_id", blt.getCreatorId());
		        		intent.putExtra("content", blt.getContent());
		        		intent.putExtra("dist", blt.getDistStr());
		        		// The detail screen's like result comes back under COMMENT_DETAIL_CODE.
		        		startActivityForResult(intent, COMMENT_DETAIL_CODE);
					}
				}
			});
			bullets.add(bullet);
			wrapper.addView(bullet);
			// Each new bullet starts moving as soon as it is added.
			bullet.resumeAnimation();
		}
		catch (JSONException e) {
			LinLog.log("activity", "LinSquareActivity addBullet JSONException " + e.getMessage());
		}
		return bullet;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		if (resultCode == RESULT_OK) {
	    	if (requestCode == ADD_COMMENT_CODE) {
	    		String str = intent.getStringExtra("postdata");
	    		try {
		    		JSONObject res = new JSONObject(str);
		    		JSONObject data = new JSONObject();
		    		JSONObject content = res.getJSONObject("content");
					JSONObject danmaku_attr = res.getJSONObject("danmaku_attr");
					JSONArray loc = res.getJSONArray("loc");
					data.put("content", content.get("words"));
					// Builds the same "d" shape a fetched post has: pid, color, orbit, 21, the
					// second then the first loc value, 0, create_at and creator_id.
					data.put("d", res.get("pid") + "," + danmaku_attr.get("color") + "," + danmaku_attr.get("orbit") + ",21," + loc.getDouble(1) + "," + loc.getDouble(0) + ",0," + 
							res.get("create_at") + "," + res.get("creator_id"));
					// With recycling off the post is appended and gets its own bullet;
					// bullets.size() is its index only while every post has a bullet. Reaching
					// MAX_POST leaves readyToFire at that index, turning recycling on from that
					// post.
					if (readyToFire == -1) {
						postsDataArray.put(data);
						readyToFire = bullets.size();
						addBullet(readyToFire);
						if (bullets.size() < MAX_POST) {
							readyToFire = -1;
						}
					} else {
						// With recycling on, the new post overwrites the entry queued next, so the
						// next bullet to finish shows it in place of the queued post.
						postsDataArray.put(readyToFire, data);
					}
	    		}
	    		catch (JSONException e) {
	    			LinLog.log("activity", "LinSquareActivity onActivityResult JSONException " + e.getMessage());
	    		}
	    	} else if (requestCode == COMMENT_DETAIL_CODE) {
	    		int likedata = intent.getIntExtra("likedata", 0);
	    		String postid = intent.getStringExtra("postid");
	    		// A positive likedata grows the bullet's text by 2, a negative one shrinks it by
	    		// 2, and zero changes nothing; a post with no bullet is ignored.
	    		if (likedata > 0) {
	    			LinPostBullet bullet = getBulletByPid(postid);
	    			if (bullet != null) {
	    				bullet.setFontSize(bullet.getFontSize() + 2.0f);
	    			}
	    		} else if (likedata < 0) {
	    			LinPostBullet bullet = getBulletByPid(postid);
	    			if (bullet != null) {
	    				bullet.setFontSize(bullet.getFontSize() - 2.0f);
	    			}
	    		}
	    	}
	    }
	}
	
	private LinPostBullet getBulletByPid(String pid) {
		LinPostBullet bullet = null;
		int len = bullets.size();
		for (int i = 0; i < len; i++) {
			LinPostBullet candidate = bullets.get(i);
			// Returns the first bullet whose post id matches, or null when none does.
			if (candidate.getPostId().equals(pid)) {
				bullet = candidate;
				break;
			}
		}
		return bullet;
	}
	
	public void changeBullet() {
		
	}
	
	private void setAvatar() {
		LinLog.log("activity", "lin square: getAvatarUrl = " + LinUserInfo.getInstance().getAvatarurl());
		AsynImageLoader.getInstance().showImageAsyn(avatarImageView, 
				LinUserInfo.getInstance().getAvatarurl(), R.drawable.default_avatar);
	}

	public void stopRefresh() {
		// Clears both this screen's flag checked in onRefresh and the library's refreshing state.
		scrollLayout.setIsRefreshing(false);
		scrollLayout.onRefreshComplete();
	}
}
