/*
 * Static helpers that read, write and clear string values in a named SharedPreferences file, using
 * SP_DEFAULT when no file name is given.
 */
package com.lorberia.Lin.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class LinSharedPre {
	// 默认shared preference
	public static final String SP_DEFAULT = "sp_default";
	// 区别开第三方登陆所得到的信息,独立保存
	public static final String KEY_LOGIN_QQ = "key_login_qq";
	public static final String KEY_LOGIN_WEIBO = "key_login_weibo";
	// 附近的帖子信息
	public static final String KEY_NEARBY_POSTS = "key_nearby_posts";
	
	/**
	 * Delegates to the three-argument form with SP_DEFAULT.
	 */
	public static String getSharePreStr(Context mContext, String strField) {
    	return LinSharedPre.getSharePreStr(mContext, strField, SP_DEFAULT);
    }
	
	public static String getSharePreStr(Context mContext, String strField, String spName) {
    	SharedPreferences sharedPreferences = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
    	// A missing key yields the string "0", not null.
    	String strResult = sharedPreferences.getString(strField, "0");
    	return strResult;
    }
	
	public static void putSharePre(Context mContext, String strField, String strValue) {
		putSharePre(mContext, strField, strValue, SP_DEFAULT);
    }
	
	public static void putSharePre(Context mContext, String strField, String strValue, String spName) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
		// commit writes synchronously, and its boolean result is ignored here.
		sharedPreferences.edit().putString(strField, strValue).commit();
    }
	
	public static void clear(Context mContext) {
		clear(mContext, SP_DEFAULT);
    }
	
	public static void clear(Context mContext, String spName) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
		// Removes every key in that one file; other preference files are untouched.
		sharedPreferences.edit().clear().commit();
    }
	
}
