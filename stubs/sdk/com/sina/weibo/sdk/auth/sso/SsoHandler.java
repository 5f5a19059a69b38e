// Stand-in for Sina's Weibo SDK: Weibo sign-in. authorize opens the Weibo authorisation screen
// (ACTION_AUTHORIZE) for a result; authorizeCallBack hands that screen's answer to the listener.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
	public static final int REQUEST_AUTHORIZE = 32973;

	private Activity mActivity;
	private AuthInfo mAuthInfo;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		mActivity = activity;
		mAuthInfo = authInfo;
	}

	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		mActivity.startActivityForResult(new Intent(ACTION_AUTHORIZE).putExtras(mAuthInfo.getAuthBundle()), REQUEST_AUTHORIZE);
	}

	// RESULT_OK: onComplete with the answer's extras (uid, access_token, expires_in); else onCancel.
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_AUTHORIZE) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			mListener.onComplete(data.getExtras());
		} else {
			mListener.onCancel();
		}
	}
}
