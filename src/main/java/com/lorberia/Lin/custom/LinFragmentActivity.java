/*
 * Fragment-holding screen with the same behaviour as LinActivity: lifecycle lines logged under the
 * name from setActivityName, and the 401 check and finish-all handed to LinActivity's static
 * helpers.
 */
package com.lorberia.Lin.custom;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorberia.Lin.tool.LinLog;

/**
 * LinActivity for screens that hold fragments.
 */
public class LinFragmentActivity extends FragmentActivity {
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
	
	/**
	 * True only when the last request ended with 401, in which case the stored code is reset to 0.
	 */
	public boolean gotoLoginActivity() {
		return LinActivity.gotoLoginActivity(this);
	}
	
	public void finishThis() {
		LinActivity.finishThis(this);
	}
}
