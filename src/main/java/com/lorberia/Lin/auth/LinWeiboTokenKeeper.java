/*
 * Saves a Weibo OAuth token's uid, token string and expiry time into the private preferences file
 * "lin_weibo_token"; commit() writes synchronously, so the values are stored when writeAccessToken
 * returns.
 */
package com.lorberia.Lin.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博授权的uid、token和过期时间
 */
public class LinWeiboTokenKeeper {
	private static final String PREFERENCES_NAME = "lin_weibo_token";
	
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		sp.edit().putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putLong("expires_in", token.getExpiresTime())
				.commit();
	}
}
