/*
 * Runs once at launch to set up the app's shared singletons (system info, location, stored and
 * user info, toasts, media, image loader) and to record the font scale. After a fixed delay it
 * opens either the login screen or the main square. The delay is a handler message sent from
 * onCreate; when it arrives, gotoNextActivity checks the saved access token and its expiry and
 * finishes this screen. The singletons get the application context, which stays valid after this
 * activity finishes.
 */
package com.lorberia.Lin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.gps.LinBaiduGPSManager;
import com.lorberia.Lin.info.LinStoreInfo;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.media.LinMediaManager;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinSysInfo;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.image.AsynImageLoader;

import org.json.JSONException;

public class LinSplashActivity extends LinActivity {
	private ImageView splashView;
	private String activity_name = "splash_activity";
	/**
	 * Delay in milliseconds before leaving the splash: 3000 gives three seconds.
	 */
	private long delayTime = 3000;
	private Animation.AnimationListener listener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			gotoNextActivity();
		}
	};
	
	/**
	 * Created on the main thread, so handleMessage runs there and may start activities; any
	 * message it receives triggers the hand-off.
	 */
	private Handler handler = new Handler() {
		@Override  
	    public void handleMessage(Message msg) {
			gotoNextActivity();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setActivityName(activity_name);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getDPI();
        initLinSysInfo();
        initBaiduGPS();
        initLinUserInfo();
        initLinToast();
        initLinMedia();
        initAsynImageLoader();
        delayLoad();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left during the delay opens no next screen.
		handler.removeMessages(0);
	}
	
	private void delayLoad() {
		// what = 0 matches the removeMessages(0) in onDestroy, which cancels this pending
		// hand-off.
		handler.sendEmptyMessageDelayed(0, delayTime);
	}
	
	private void initLinSysInfo() {
		LinSysInfo.getInstance().init();
	}
	
	private void initBaiduGPS() {
		LinBaiduGPSManager.getInstance().initBaiduLocation(getApplicationContext());
	}
	
	private void initLinUserInfo() {
		// The stored-info singleton is set up before the user info is loaded; a JSON failure in
		// that load is only logged and the splash goes on.
		LinStoreInfo.getInstance().init(this.getApplicationContext());
		try {
			LinUserInfo.getInstance().init();
		}
		catch (JSONException e) {
			LinLog.log("activity", "LinSplashActivity initLinUserInfo JSONException: " + e.getMessage());
		}
	}
	
	private void initLinToast() {
		LinToast.getInstance().init(getApplicationContext());
	}
	
	private void initLinMedia() {
		LinMediaManager.getInstance().init();
	}
	
	private void initAsynImageLoader() {
		AsynImageLoader.getInstance().context = this.getApplicationContext();
	}
	
	private void getDPI() {
		DisplayMetrics metric = getResources().getDisplayMetrics();
		LinStatus.scaledDesity = metric.scaledDensity;  // 屏幕密度（字体缩放）
	}
	
	private void playAnimation() {
	}
	
	private void gotoNextActivity() {
		Intent intent = new Intent();
		String token = LinUserInfo.getInstance().getAccessToken();
		LinLog.log("activity", "LinSplashActivity token = " + token);
		long expires = LinUserInfo.getInstance().getTokenExpires();
		long time = System.currentTimeMillis();
		// Expiry is compared with currentTimeMillis, so it is read as epoch milliseconds: an empty
		// token or an expiry 1000 ms before now goes to login, while an expiry still in the future
		// goes to the square.
		if ("".equals(token) || expires < time) {
			intent.setClass(LinSplashActivity.this, LinLoginActivity.class);
			intent.putExtra("intentfrom", "splash_activity");
		} else {
			intent.setClass(LinSplashActivity.this, LinSquareActivity.class);
			intent.putExtra("intentfrom", "splash_activity");
		}
		startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
	}
}
