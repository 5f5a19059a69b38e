// Stand-in for Sina's Weibo SDK: the token of a Weibo sign-in, read from the authorisation's answer.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mUid;
	private String mToken;
	private long mExpiresTime;

	// expires_in is in seconds, as a string or a number.
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.mUid = bundle.getString("uid");
		token.mToken = bundle.getString("access_token");
		token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(String.valueOf(bundle.get("expires_in"))) * 1000;
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	@Override
	public String toString() {
		return "uid: " + mUid + ", expires_time: " + mExpiresTime;
	}
}
