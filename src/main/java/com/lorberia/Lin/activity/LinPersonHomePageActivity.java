/*
 * Shows the signed-in user's profile page: a header with avatar, blurred avatar background,
 * nickname, gender/constellation and signature, above three tabs (messages, posts, participations)
 * that swap fragments in one container. onCreate first fills the header from the local LinUserInfo
 * singleton. It then starts background threads that mark everything read and fetch user and post
 * details. Those threads post status strings to the main-thread handler, which refreshes the
 * header or tab counts or shows a toast. The activity registers itself with LinActivityManager on
 * create and removes itself on back.
 */
package com.lorberia.Lin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinFragmentActivity;
import com.lorberia.Lin.fragment.LinMessageFragment;
import com.lorberia.Lin.fragment.LinParticipateFragment;
import com.lorberia.Lin.fragment.LinPostFragment;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.info.LinUserStateInfo;
import com.lorberia.Lin.tool.LinActivityManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.image.AsynImageLoader;

// 个人首页
public class LinPersonHomePageActivity extends LinFragmentActivity {
	
	/**
	 * Key passed to setActivityName and used to push and remove this activity in
	 * LinActivityManager, so onCreate and startFinish must use the same string.
	 */
	private String activity_name = "personHomePage_activity";
	
	private ImageView bgAvatarImageView;
	private ImageView avatarImageView;
	private TextView nicknameTextView;
	private TextView genderConstellationTextView;
	private TextView signatureTextView;
	
	private TextView messageTextView;
	private TextView postsTextView;
	private TextView takePartInTextView;
	/**
	 * tabTextViews, bottomViews and fragments share one index order: 0 messages, 1 posts, 2
	 * participations. The click listener and setFragmentSelected rely on that order.
	 */
	private TextView[] tabTextViews;
	private View messageBottomView;
	private View postsBottomView;
	private View takePartInBottomView;
	private View[] bottomViews;
	private LinMessageFragment messageFragment;
	private LinPostFragment postsFragment;
	private LinParticipateFragment participateFragment;
	private Fragment[] fragments;
	/**
	 * Index of the visible tab; init sets it to 0 and only setFragmentSelected changes it.
	 */
	private int currentIndex;
	
	/**
	 * Set once the handler has routed to login; after that, every later reply from the fetch
	 * threads is ignored.
	 */
	public boolean isFinishing = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() adds fresh fragments, so the fragment manager restores none from a saved state.
        super.onCreate(null);
        setActivityName(activity_name);
        setContentView(R.layout.activity_person_home_page);
        
        init();
        // init must run first, since setUIInfo and the handler write into views that init looks
        // up.
        markAllAsRead();
        getLocalData();
        getUserInfoFromService();
        
        LinActivityManager.getInstance().pushActivity(activity_name, this);
    }
    
    public void onRestart() {
    	super.onRestart();
    	// Repaints the header from LinUserInfo when the page comes back, without contacting the
    	// server again.
    	getLocalData();
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.avatarImageView:
				Intent intent = new Intent(LinPersonHomePageActivity.this, LinPersonDetailActivity.class);
				LinPersonHomePageActivity.this.startActivity(intent);
				break;
			case R.id.messageTextView:
				// Tapping the tab that is already selected does nothing, because
				// setFragmentSelected compares the index with currentIndex.
				setFragmentSelected(0);
				break;	
			case R.id.postsTextView:
				setFragmentSelected(1);
				break;
			case R.id.takePartInTextView:
				setFragmentSelected(2);
				break;	
			default:
				break;
			}
		}
    	
    };
    
    private void init() {
    	bgAvatarImageView = findViewById(R.id.bgAvatarImageView);
		avatarImageView = findViewById(R.id.avatarImageView);
		nicknameTextView = findViewById(R.id.nicknameTextView);
		genderConstellationTextView = findViewById(R.id.genderConstellationTextView);
		signatureTextView = findViewById(R.id.signatureTextView);
		messageTextView = findViewById(R.id.messageTextView);
		postsTextView = findViewById(R.id.postsTextView);
		takePartInTextView = findViewById(R.id.takePartInTextView);
		tabTextViews = new TextView[] {messageTextView, postsTextView, takePartInTextView};
		messageBottomView = findViewById(R.id.messageBottomView);
		postsBottomView = findViewById(R.id.postsBottomView);
		takePartInBottomView = findViewById(R.id.takePartInBottomView);
		bottomViews = new View[] {messageBottomView, postsBottomView, takePartInBottomView};
		
		currentIndex = 0;
		// Only the first tab starts selected, and its fragment is the only one added in init; the
		// other two are added the first time they are chosen.
		tabTextViews[currentIndex].setSelected(true);
		bottomViews[currentIndex].setSelected(true);
		
		avatarImageView.setOnClickListener(clickListener);
		messageTextView.setOnClickListener(clickListener);
		postsTextView.setOnClickListener(clickListener);
		takePartInTextView.setOnClickListener(clickListener);
		
		messageFragment = new LinMessageFragment();
		postsFragment = new LinPostFragment();
		participateFragment = new LinParticipateFragment();
		fragments = new Fragment[] {messageFragment, postsFragment, participateFragment};
		
		// 默认显示messageFragment
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, messageFragment).show(messageFragment).commit();
    }
    
    private void markAllAsRead() {
    	// Fire-and-forget: the result of markAllAsRead is never reported back to the UI.
    	Thread t = new Thread(new Runnable() {
			public void run() {
				LinHttpManager.getInstance().markAllAsRead();
			}
		});
    	
    	t.start();
    }
    
    // 从本地数据设置ui
    private void getLocalData() {
    	setUIInfo(false);
    }
    
    private void setUIInfo(boolean store_flag) {
    	setAvatarImage();
    	nicknameTextView.setText(LinUserInfo.getInstance().getNickname());
    	
    	// 逐步拼接性别和星座信息
    	StringBuffer gender = new StringBuffer("");
    	// -1 means the field is unset; any other value is used directly as an index into
    	// LinUserStateInfo's string arrays.
    	if (LinUserInfo.getInstance().getGender() != -1) {
    		gender.append(LinUserStateInfo.genders[LinUserInfo.getInstance().getGender()]);
    	}
    	
    	StringBuffer constellation = new StringBuffer("");
    	if (LinUserInfo.getInstance().getConstellation() != -1) {
    		constellation.append(LinUserStateInfo.constellations[LinUserInfo.getInstance().getConstellation()]);
    	}
    	
    	// The separator appears only when both parts exist. Gender alone shows just the gender,
    	// neither shows an empty line, and both show "gender | constellation".
    	if (gender.length() == 0 || constellation.length() == 0) {
    		genderConstellationTextView.setText(gender.append(constellation));
    	}
    	else {
    		genderConstellationTextView.setText(gender.append(" | ").append(constellation));
    	}
    	
    	signatureTextView.setText(LinUserInfo.getInstance().getSignature());
    	
    	// Only the server-success path passes true, which persists the freshly received user info;
    	// local repaints pass false.
    	if (store_flag) {
    		LinLog.log("activity", "LinPersonHomePageActivity setUIInfo");
    		LinUserInfo.getInstance().store();
    	}
    }
    
    // 从服务器获取参数
    private void getUserInfoFromService() {
    	// The two requests run on separate threads, and each posts its status string to the same
    	// handler, so the user-info and posts replies may arrive in either order.
    	Thread t = new Thread(new Runnable() {
			public void run() {
		    	final String res = LinHttpManager.getInstance().getUserInfo(LinUserInfo.getInstance().getAccessToken());
		    	
		    	Message msg = handler.obtainMessage();
				msg.obj = res;
				handler.sendMessage(msg);
			}
		});
    	t.start();
    	
    	Thread t2 = new Thread(new Runnable() {
			public void run() {
		    	final String res = LinHttpManager.getInstance().getPostsInfo(LinUserInfo.getInstance().getAccessToken());
		    	
		    	Message msg = handler.obtainMessage();
				msg.obj = res;
				handler.sendMessage(msg);
			}
		});
    	t2.start();
    }
    
    // 加载头像
    private void setAvatarImage() {
    	LinLog.log("activity", "lin person home page: url = " + LinUserInfo.getInstance().getAvatarurl());
    	AsynImageLoader.getInstance().showImageAsyn(avatarImageView, LinUserInfo.getInstance().getAvatarurl(), R.drawable.default_avatar);
    	AsynImageLoader.getInstance().showGaussianBlurImageAsyn(bgAvatarImageView, LinUserInfo.getInstance().getAvatarurl(), R.drawable.default_avatar);
    }
    
    private void setPostsInfo() {
    	messageTextView.setText(LinUserInfo.getInstance().getMessageCount() + "\n消息");
    	postsTextView.setText(LinUserInfo.getInstance().getPublishCount() + "\n发布");
    	takePartInTextView.setText(LinUserInfo.getInstance().getParticipateCount() + "\n参与");
    	
    }
    
    /**
     * Created on the main thread, so it handles messages there. It matches msg.obj against
     * LinStatus codes to decide which part of the page to update.
     */
    private Handler handler = new Handler () {
    	@Override
		public void handleMessage(Message msg) {
			if (!isFinishing) {
				// The login check comes before the status check, so when it returns true the reply
				// is not applied. The activity closes, and isFinishing blocks the other thread's
				// reply.
				if (gotoLoginActivity()) {
					finishThis();
					LinLog.log("activity", "LinPersonHomePageActivity gotoLoginActivity msg.obj = " + msg.obj.toString());
					isFinishing = true;
				}
				else if(String.valueOf(msg.obj).equals(LinStatus.GET_USER_INFO_OK)) {
					setUIInfo(true);
				}
				else if(String.valueOf(msg.obj).equals(LinStatus.GET_USER_INFO_FAILED) ||
						String.valueOf(msg.obj).equals(LinStatus.GET_USER_INFO_EXCEPTION)) {
					LinToast.getInstance().show("获取用户个人信息失败");
				}
				else if(String.valueOf(msg.obj).equals(LinStatus.GET_POSTS_INFO_OK)) {
					// The counts are read from LinUserInfo; msg.obj carries only the status
					// string.
					setPostsInfo();
				}
				else if(String.valueOf(msg.obj).equals(LinStatus.GET_POSTS_INFO_FAILED) ||
						String.valueOf(msg.obj).equals(LinStatus.GET_POSTS_INFO_EXCEPTION)) {
					LinToast.getInstance().show("获取用户弹幕参数失败");
				}
			}
		}
    };
    
    // 切换fragment
    private void setFragmentSelected(int index) {
    	// Example: going from messages (0) to posts (1) hides fragment 0, adds fragment 1 on its
    	// first visit, shows it, and moves the tab and underline selection to 1.
    	if (currentIndex != index) {
    		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
    		trx.hide(fragments[currentIndex]);
    		
    		if (!fragments[index].isAdded()) {
    			trx.add(R.id.fragmentContainer, fragments[index]);
    		}
    		
    		trx.show(fragments[index]).commit();
    		
    		tabTextViews[currentIndex].setSelected(false);
    		tabTextViews[index].setSelected(true);
    		
    		// Visibility hints let each fragment tell whether it is the one on screen.
    		fragments[currentIndex].setUserVisibleHint(false);
    		fragments[index].setUserVisibleHint(true);
    		currentIndex = index;
    		
    		setBottomViewSelected(currentIndex);
    	}

    }
    
    // 只有当前索引的bottomview为选中状态
    private void setBottomViewSelected(int index) {
    	int len = bottomViews.length;
    	for (int i = 0; i < len; i++) {
    		if (i == index) {
    			bottomViews[i].setSelected(true);
    		}
    		else {
    			bottomViews[i].setSelected(false);
    		}
    	}
    }
    
    // 点击返回
	public void back(View view) {
		startFinish();  // 关闭活动
	}
	
	// 系统返回键
	public void onBackPressed() {
		startFinish();
	}
	
	/**
	 * Undoes the pushActivity from onCreate; both the back button and the system back key end up
	 * here.
	 */
	private void startFinish() {
		finish();
		LinActivityManager.getInstance().removeActivity(activity_name);
	}
}
