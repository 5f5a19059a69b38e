// Stand-in for Tencent's QQ SDK: QQ sign-in. login opens the QQ authorisation screen
// (ACTION_LOGIN) for a result; onActivityResult hands that screen's answer to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
	public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
	public static final int REQUEST_LOGIN = 11101;

	private IUiListener mListener;
	private QQToken mQQToken;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		mListener = listener;
		activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("scope", scope), REQUEST_LOGIN);
	}

	// RESULT_OK with an openid: onComplete with the answer's extras; no openid: onError; else onCancel.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_LOGIN) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			mListener.onCancel();
			return;
		}
		Bundle extras = data == null ? null : data.getExtras();
		if (extras == null || extras.getString("openid") == null) {
			mListener.onError(new UiError("no openid in the answer"));
			return;
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		for (String key : extras.keySet()) {
			answer.put(key, extras.get(key));
		}
		mQQToken = new QQToken(extras);
		mListener.onComplete(new JSONObject(answer));
	}

	public QQToken getQQToken() {
		return mQQToken;
	}
}
