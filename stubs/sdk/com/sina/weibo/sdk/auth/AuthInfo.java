// Stand-in for Sina's Weibo SDK: the app's key, redirect URL and scope, handed to the Weibo screen.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class AuthInfo {
	private Bundle mAuthBundle = new Bundle();

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		mAuthBundle.putString("appKey", appKey);
		mAuthBundle.putString("redirectUri", redirectUrl);
		mAuthBundle.putString("scope", scope);
	}

	public Bundle getAuthBundle() {
		return mAuthBundle;
	}
}
