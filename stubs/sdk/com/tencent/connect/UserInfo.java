// Stand-in for Tencent's QQ SDK: the QQ profile that came with the authorisation's answer
// (nickname, gender "男"/"女", figureurl_2).
package com.tencent.connect;

import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the profile from the token's bundle, where the SDK requests it from QQ's servers.
 */
public class UserInfo {
	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(IUiListener listener) {
		Bundle answer = mToken.getAnswer();
		if (answer.getString("nickname") == null) {
			listener.onError(new UiError("no profile in the answer"));
			return;
		}
		Map<String, Object> profile = new HashMap<String, Object>();
		profile.put("nickname", answer.getString("nickname"));
		profile.put("gender", answer.getString("gender"));
		profile.put("figureurl_2", answer.getString("figureurl_2"));
		listener.onComplete(new JSONObject(profile));
	}
}
