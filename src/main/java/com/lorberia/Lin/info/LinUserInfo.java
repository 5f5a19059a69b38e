/*
 * Holds the user's profile, tokens, location and server-fetched text in one in-memory singleton
 * shared across the app. store() copies a fixed subset into JSON and hands it to LinStoreInfo,
 * which writes it on its own thread; init() reads that JSON back and sets only the keys present.
 * Counts, messages, published posts, participates, the unread count, qiniuToken and needDownAvatar
 * are never persisted, so they return to their defaults after a restart. toString builds a JSON
 * view that also includes the three counts.
 */
package com.lorberia.Lin.info;

import com.lorberia.Lin.tool.LinLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存储用于本地用户登录后琐碎的动态信息
 * 				nickname，			birth_year，birth_month, birth_day
 * 				gender，			signature,
 * 				accessToken,		messages (通知消息)
 * 				participate_count,		publish_count, 
 * 				message_count,		longitude, latitude
 */
public class LinUserInfo {

	static LinUserInfo mInstance = null;
	final static Object mInstanceSync = new Object();
	
	private LinUserInfo(){}
	
	public static LinUserInfo getInstance()
	{
		synchronized(mInstanceSync) {
			if( mInstance != null )
				return mInstance;
			mInstance = new LinUserInfo();
		}
		return mInstance;
	}

	/**
	 * A plain public flag with no accessor; store() and toString both leave it out.
	 */
	public boolean needDownAvatar = false;
//---------------------------------------------------
	private String avatarurl = "";
	
	public void setAvatarurl( String avatarurl )
	{
		this.avatarurl = avatarurl;
	}
	
	public String getAvatarurl()
	{
		return this.avatarurl;
	}
//---------------------------------------------------
	private int constellation = -1;
	
	public void setConstellation( int constellation )
	{
		this.constellation = constellation;
	}
	
	public int getConstellation()
	{
		return this.constellation;
	}
//---------------------------------------------------
	private int gender = -1;
	
	public void setGender( int gender )
	{
		this.gender = gender;
	}
	
	public int getGender()
	{
		return this.gender;
	}
//--------------------------------------------------
    private String nickname = "";
	
	public void setNickname( String nickname )
	{
		this.nickname = nickname;
	}
	
	public String getNickname()
	{
		return this.nickname;
	}
//--------------------------------------------------
	private int participate_count = 0;
	
	public void setParticipateCount( int count )
	{
		this.participate_count = count;
	}
	
	public int getParticipateCount()
	{
		return this.participate_count;
	}
//--------------------------------------------------
	private int publish_count = 0;
	
	public void setPublishCount(int count)
	{
		this.publish_count = count;
	}
	
	public int getPublishCount()
	{
		return this.publish_count;
	}
//--------------------------------------------------
	
	private int message_count = 0;
	
	public void setMessageCount( int count )
	{
		this.message_count = count;
	}
	
	public int getMessageCount()
	{
		return this.message_count;
	}

//--------------------------------------------------	
    private String signature = "";
	
	public void setSignature( String signature )
	{
		this.signature = signature;
	}
	
	public String getSignature()
	{
		return this.signature;
	}
//------------------------------------------------
	private String user_id;
	
	public void setUserId( String user_id )
	{
		this.user_id =user_id;
	}
	
	public String getUserId()
	{
		return this.user_id;
	}
//-----------------------------------------------
	private int birth_year = -1;
	public void setBirthYear( int birth_year )
	{
		this.birth_year = birth_year;
	}
	
	public int getBirthYear()
	{
		return this.birth_year;
	}
	
	private int birth_month = -1;
	public void setBirthMonth( int birth_month )
	{
		this.birth_month = birth_month;
	}
	
	public int getBirthMonth()
	{
		return this.birth_month;
	}
	
	private int birth_day = -1;
	public void setBirthDay( int birth_day )
	{
		this.birth_day = birth_day;
	}
	
	public int getBirthDay()
	{
		return this.birth_day;
	}
//-------------------------------------------------
	private String accessToken = "";
	
	public void setAccessToken( String accessToken )
	{
		this.accessToken = accessToken;
	}
	
	public String getAccessToken()
	{
		return this.accessToken;
	}
//-------------------------------------------------
	private long tokenExpires;
	
	public long getTokenExpires() {
		return tokenExpires;
	}

	public void setTokenExpires(long tokenExpires) {
		this.tokenExpires = tokenExpires;
	}
//-------------------------------------------------
	private String qiniuToken;
	public void setQiniuToken(String qiniuToken){
		this.qiniuToken = qiniuToken;
	}
	
	public String getQiniuToken(){
		return this.qiniuToken;
	}
//-------------------------------------------------
	private double longitude;

	
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
//-------------------------------------------------
	private double latitude;

	
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * Sets both coordinates in memory only; unlike MyLocationListener, it does not call store().
	 */
	public void setPosition( double longitude, double latitude )
	{
		setLongitude(longitude);
		setLatitude(latitude);
	}
//-------------------------------------------------
	private String messages;
	
	public void setMessages( String messages )
	{
		this.messages = messages;
	}
	
	public String getMessages()
	{
		return this.messages;
	}
	
	public void clearMessages()
	{
		this.messages = "";
	}
	
//--------------------------------------------------
	private String published_posts;
	
	/**
	 * null until first set, and clearPublishedPosts leaves ""; LinPostFragment.updatePostList
	 * treats both as no data.
	 */
	public void setPublishedPosts( String published_posts )
	{
		this.published_posts = published_posts;
	}
	
	public String getPublishedPosts()
	{
		return this.published_posts;
	}
	
	public void clearPublishedPosts()
	{
		this.published_posts = "";
	}
	
//--------------------------------------------------
	private String participates;
	
	public void setParticipates( String participates )
	{
		this.participates = participates;
	}
	
	public String getParticipates()
	{
		return this.participates;
	}
	
	public void clearParticipates()
	{
		this.participates = "";
	}
	
//-------------------------------------------------	
	private int unreadCount = 0;
	
	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
//--------------------------------------------------
	/**
	 * 把用户信息存到SharedPreferences
	 */
	public void store()
	{		
		// A fresh object is built on each call, so the queued write holds a snapshot that later
		// field changes do not touch.
		JSONObject userInfoJSON = new JSONObject();
		try {
			userInfoJSON.put("nickname", this.nickname);
			userInfoJSON.put("gender", this.gender);
			userInfoJSON.put("birth_year", this.birth_year);
			userInfoJSON.put("birth_month", this.birth_month);
			userInfoJSON.put("birth_day", this.birth_day);
			userInfoJSON.put("constellation", this.constellation);
			userInfoJSON.put("signature", this.signature);
			userInfoJSON.put("user_id", this.user_id);
			userInfoJSON.put("accessToken", this.accessToken);
			userInfoJSON.put("tokenExpires", this.tokenExpires);
			userInfoJSON.put("longitude", this.longitude);
			userInfoJSON.put("latitude", this.latitude);
			userInfoJSON.put("avatarurl", this.avatarurl);
			LinLog.log("activity","LinUserInfo store() json: " + userInfoJSON.toString());
		} catch (JSONException e) {
			// If a put throws, the keys after it are missing but the partial object is still
			// stored: org.json rejects NaN, so a NaN longitude leaves longitude, latitude and
			// avatarurl out.
			LinLog.log("activity","LinUserInfo store error: " + e.getMessage());
		}
		// Returns before the data is written; LinStoreInfo commits on its worker thread.
		LinStoreInfo.getInstance().storeUserInfo(userInfoJSON);
	}
	
	/**
	 * 读取存储的用户信息
	 */
	public void init() throws  JSONException
	{
		// getUserInfo returns an empty object when nothing is stored or no context is set, and
		// then no field changes; a key of the wrong type makes getInt or getString throw
		// JSONException out of init.
		JSONObject userInfoJSON = LinStoreInfo.getInstance().getUserInfo();
		
		LinLog.log("activity","LinUserInfo resolve : " + userInfoJSON.toString());
		
		if( userInfoJSON.has("avatarurl") )
			LinUserInfo.getInstance().setAvatarurl(userInfoJSON.getString("avatarurl"));
		if( userInfoJSON.has("constellation"))
			LinUserInfo.getInstance().setConstellation(userInfoJSON.getInt("constellation"));
		if( userInfoJSON.has("gender") )
			LinUserInfo.getInstance().setGender(userInfoJSON.getInt("gender"));
		if( userInfoJSON.has("nickname") )
			LinUserInfo.getInstance().setNickname(userInfoJSON.getString("nickname"));
		// Birth values are read from the flat birth_year, birth_month and birth_day keys that
		// store() writes.
		if( userInfoJSON.has("birth_year") )
			LinUserInfo.getInstance().setBirthYear(userInfoJSON.getInt("birth_year"));
		if( userInfoJSON.has("birth_month"))
			LinUserInfo.getInstance().setBirthMonth(userInfoJSON.getInt("birth_month"));
		if( userInfoJSON.has("birth_day"))
			LinUserInfo.getInstance().setBirthDay(userInfoJSON.getInt("birth_day"));
		if( userInfoJSON.has("signature") )
			LinUserInfo.getInstance().setSignature(userInfoJSON.getString("signature"));
		if( userInfoJSON.has("user_id"))
			LinUserInfo.getInstance().setUserId(userInfoJSON.getString("user_id"));
		if( userInfoJSON.has("accessToken"))
			LinUserInfo.getInstance().setAccessToken(userInfoJSON.getString("accessToken"));
		if( userInfoJSON.has("tokenExpires"))
			LinUserInfo.getInstance().setTokenExpires(Long.parseLong(userInfoJSON.getString("tokenExpires")));
		if( userInfoJSON.has("longitude"))
			LinUserInfo.getInstance().setLongitude(Double.parseDouble(userInfoJSON.getString("longitude")));
		if( userInfoJSON.has("latitude"))
			LinUserInfo.getInstance().setLatitude(Double.parseDouble(userInfoJSON.getString("latitude")));
	}
	
	/**
	 * 转为字符串
	 */
	@Override
	public String toString()
	{
		// Unlike store(), this view includes the three counts; messages, posts and participates
		// are left out.
		JSONObject jo = new JSONObject();
		try {
			jo.put("avatarurl", this.avatarurl);
			jo.put("constellation", this.constellation);
			jo.put("gender", this.gender);
			jo.put("nickname", this.nickname);
			jo.put("participate_count", this.participate_count);
			jo.put("publish_count", this.publish_count);
			jo.put("message_count", this.message_count);
			jo.put("signature", this.signature);
			jo.put("user_id", this.user_id);
			jo.put("birth_year", this.birth_year);
			jo.put("birth_month", this.birth_month);
			jo.put("birth_day", this.birth_day);
			jo.put("accessToken", this.accessToken);
			jo.put("tokenExpires", this.tokenExpires);
			jo.put("longitude", this.longitude);
			jo.put("latitude", this.latitude);
			jo.put("avatarurl", this.avatarurl);
		} catch (JSONException e) {
			LinLog.log("activity","LinUserInfo.toString error: " + e.getMessage());
		}
	
		return jo.toString();
	}
}
