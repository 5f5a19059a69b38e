/*
 * Persists user data through a singleton in the private SharedPreferences file lin_userInfo. init
 * must supply a context first; until then storeUserInfo does nothing and both readers return an
 * empty JSONObject. The full user info is kept as one JSON string under STORE_TAG_USERINFO, while
 * getAccessInfo reads separate keys from the same file.
 */
package com.lorberia.Lin.info;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用SharedPreferences存UserInfo
 */
public class LinStoreInfo {
	
	static LinStoreInfo mInstance = null;
	final static Object mInstanceSync = new Object();
	
	private LinStoreInfo(){
		
	}
	
	private Context ctx;
	
	//用于获取context
	public void init( Context ctx){
		this.ctx = ctx;
	}
	
	public static LinStoreInfo getInstance(){
		synchronized(mInstanceSync){
			if(mInstance != null)
				return mInstance;
			mInstance = new LinStoreInfo();		
		}
		return mInstance;
	}
	
	public static String STORE_TAG_USERINFO = "user_info";
	private String lin_userInfo_sp = "lin_userInfo";
	/**
	 * A single worker thread handles all writes, so a later store never lands before an earlier
	 * one.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	
	/**
	 * 在后台线程中存储用户信息JSON
	 */
	public void storeUserInfo( final JSONObject userInfoJSON )
	{
		if( ctx != null )
		{	
			// The writes run in call order on one thread of their own, so commit blocks that thread
			// and not the caller. The whole user info goes under one key as a JSON string.
			writer.execute(new Runnable(){

				@Override
				public void run() {
					SharedPreferences sp = ctx.getSharedPreferences(lin_userInfo_sp, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					// The object is turned into a string when the task runs, not when
					// storeUserInfo is called.
					editor.putString(STORE_TAG_USERINFO, userInfoJSON.toString());
					editor.commit();
				}
			});
		}
	}
	
	public JSONObject getUserInfo()
	{
		JSONObject userInfoJSON = new JSONObject();
		if(ctx == null) return userInfoJSON;
		// A write still queued on the worker is not visible yet, so a read right after
		// storeUserInfo can return the older value.
		SharedPreferences sp = ctx.getSharedPreferences(lin_userInfo_sp, Context.MODE_PRIVATE);
		try {
			// With nothing stored, the default "" is not valid JSON, so the constructor throws and
			// the empty object created above is returned.
			userInfoJSON = new JSONObject(sp.getString(STORE_TAG_USERINFO, ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfoJSON;
	}
	
	/**
	 * 获取存储的token等信息
	 * 
	 * 包括：user_id, create_at, expired_in, access_token, refresh_token
	 */
	public JSONObject getAccessInfo()
	{
		JSONObject jo = new JSONObject();
		
		if( ctx != null )
		{
			SharedPreferences sp = ctx.getSharedPreferences(lin_userInfo_sp, Context.MODE_PRIVATE);
			String user_id = sp.getString("user_id", "");
			long create_at = sp.getLong("create_at", 0);
			long expires_in = sp.getLong("expires_in", 0);
			String access_token = sp.getString("access_token", "");
			String refresh_token = sp.getString("refresh_token", "");
			
			try
			{
				// Empty strings and zero longs are the defaults for absent keys, so those entries
				// are left out; the stored expires_in value is returned under the key expired_in.
				if(!user_id.equals(""))
					jo.put("user_id", user_id);
				if(create_at != 0)
					jo.put("create_at", create_at);
				if(expires_in != 0)
					jo.put("expired_in", expires_in);
				if(!access_token.equals(""))
					jo.put("access_token", access_token);
				if(!refresh_token.equals(""))
					jo.put("refresh_token", refresh_token);		
			}catch( JSONException e )
			{
				e.printStackTrace();
			}
		}
		
		return jo;
	}
}
