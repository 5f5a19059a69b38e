package com.lorberia.Lin.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorberia.Lin.activity.LinLoginActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.tool.LinActivityManager;
import com.lorberia.Lin.tool.LinLog;

/**
 * Base of the app's screens: logs the lifecycle under the screen's name and sends the user back to
 * the login screen when the service refuses the token.
 */
public class LinActivity extends Activity {
	private String activity_name = "";
	
	public void setActivityName(String activity_name) {
		this.activity_name = activity_name;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinLog.log(LinLog.LOG_ACTIVITY, activity_name + " onCreate");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LinLog.log(LinLog.LOG_ACTIVITY, activity_name + " onDestroy");
	}
	
	public boolean gotoLoginActivity() {
		return gotoLoginActivity(this);
	}
	
	public void finishThis() {
		finishThis(this);
	}
	
	/**
	 * 401 is the service's answer to a missing, unknown or expired token. The code is cleared and
	 * the login screen opened, unless the screen is already finishing (it has opened one).
	 */
	static boolean gotoLoginActivity(Activity activity) {
		if (LinHttpManager.getInstance().getErrorCode() != 401)
			return false;
		LinHttpManager.getInstance().setErrorCode(0);
		if (!activity.isFinishing())
			activity.startActivity(new Intent(activity, LinLoginActivity.class));
		return true;
	}
	
	/**
	 * Finishes this screen and, as log-out does, every screen LinActivityManager tracks.
	 */
	static void finishThis(Activity activity) {
		activity.finish();
		LinActivityManager.getInstance().clearActivity();
	}
}
