/*
 * Shared settings and message keys for the app: a debug switch, string keys that each name one
 * outcome of a request, activity request codes and a stored density. Every field is public static
 * and none is final, so any class can read or reassign them at runtime.
 */
package com.lorberia.Lin.tool;

public class LinStatus {
	
	/**
	 * LinLog.log returns at once while this is false, so no log files are written.
	 */
	public static boolean DEBUG = false; // 是否调试模式，关闭LOG与打印
	
	/**
	 * Each operation has three keys: one for success, one for a failed result and one for a thrown
	 * exception. Every key string in this class differs from the others, so a receiver can tell
	 * outcomes apart by value alone.
	 */
	public static String GET_USER_INFO_OK = "get_user_info_ok";
	public static String GET_USER_INFO_FAILED = "get_user_info_failed";
	public static String GET_USER_INFO_EXCEPTION = "get_user_info_exception";
	
	public static String UPDATE_USER_INFO_OK = "update_user_info_ok";
	public static String UPDATE_USER_INFO_FAILED = "update_user_info_failed";
	public static String UPDATE_USER_INFO_EXCEPTION = "update_user_info_exception";
	
	public static String QQ_LOGIN_OK = "qq_login_ok";
	public static String QQ_LOGIN_FAILED = "qq_login_failed";
	public static String QQ_LOGIN_EXCEPTION = "qq_login_exception";
	
	public static String WEIBO_LOGIN_OK = "weibo_login_ok";
	public static String WEIBO_LOGIN_FAILED = "weibo_login_failed";
	public static String WEIBO_LOGIN_EXCEPTION = "weibo_login_exception";
	
	/**
	 * Each key's value is its field name in lower case, e.g. FETCH_MSG_NOTIF_OK holds
	 * "fetch_msg_notif_ok". Keeping to that rule when adding keys keeps them unique.
	 */
	public static String FETCH_MSG_NOTIF_OK = "fetch_msg_notif_ok";
	public static String FETCH_MSG_NOTIF_FAILED = "fetch_msg_notif_failed";
	public static String FETCH_MSG_NOTIF_EXCEPTION = "fetch_msg_notif_exception";
	
	/**
	 * These and the FETCH_POSTS keys below are separate groups with separate values.
	 */
	public static String GET_POSTS_INFO_OK = "get_posts_info_ok";
	public static String GET_POSTS_INFO_FAILED = "get_posts_info_failed";
	public static String GET_POSTS_INFO_EXCEPTION = "get_posts_info_exception";
	
	public static String CREATE_POST_OK = "create_post_ok";
	public static String CREATE_POST_FAILED = "create_post_failed";
	public static String CREATE_POST_EXCEPTION = "create_post_exception";

	public static String FETCH_POSTS_OK = "fetch_posts_ok";
	public static String FETCH_POSTS_FAILED = "fetch_posts_failed";
	public static String FETCH_POSTS_EXCEPTION = "fetch_posts_exception";
	
	public static String MARK_POST_AS_READ_OK = "mark_post_as_read_ok";
	public static String MARK_POST_AS_READ_FAILED = "mark_post_as_read_failed";
	public static String MARK_POST_AS_READ_EXCEPTION = "mark_post_as_read_exception";
	
	public static String MARK_ALL_AS_READ_OK = "mark_all_as_read_ok";
	public static String MARK_ALL_AS_READ_FAILED = "mark_all_as_read_failed";
	public static String MARK_ALL_AS_READ_EXCEPTION = "mark_all_as_read_exception";
		
	public static String FETCH_POST_DETAIL_OK = "fetch_post_detail_ok";
	public static String FETCH_POST_DETAIL_FAILED = "fetch_post_detail_failed";
	public static String FETCH_POST_DETAIL_EXCEPTION = "fetch_post_detail_exception";
	
	public static String FETCH_LIKE_STATUS_OK = "fetch_like_status_ok";
	public static String FETCH_LIKE_STATUS_FAILED = "fetch_like_status_failed";
	public static String FETCH_LIKE_STATUS_EXCEPTION = "fetch_like_status_exception";
	
	public static String LIKE_POST_OK = "like_post_ok";
	public static String LIKE_POST_FAILED = "like_post_failed";
	public static String LIKE_POST_EXCEPTION = "like_post_exception";

	public static String DISLIKE_POST_OK = "dislike_post_ok";
	public static String DISLIKE_POST_FAILED = "dislike_post_failed";
	public static String DISLIKE_POST_EXCEPTION = "dislike_post_exception";
	
	public static String FETCH_POST_COMMENT_OK = "fetch_post_comment_ok";
	public static String FETCH_POST_COMMENT_FAILED = "fetch_post_comment_failed";
	public static String FETCH_POST_COMMENT_EXCEPTION = "fetch_post_comment_exception";
	
	public static String CREATE_POST_COMMENT_OK = "create_post_comment_ok";
	public static String CREATE_POST_COMMENT_FAILED = "create_post_comment_failed";
	public static String CREATE_POST_COMMENT_EXCEPTION = "create_post_comment_exception";
	
	public static String GET_QINIU_TOKEN_OK = "get_qiniu_token_ok";
	public static String GET_QINIU_TOKEN_FAILED = "get_qiniu_token_failed";
	public static String GET_QINIU_TOKEN_EXCEPTION = "get_qiniu_token_exception";
	
	public static String UPLOAD_AVATAR_OK = "upload_avatar_ok";
	public static String UPLOAD_AVATAR_FAILED = "upload_avatar_failed";
	public static String UPLOAD_AVATAR_EXCEPTION = "upload_avatar_exception";
	
	public static String UPLOAD_AVATAR_URL_OK = "upload_avatar_url_ok";
	public static String UPLOAD_AVATAR_URL_FAILED = "upload_avatar_url_failed";
	public static String UPLOAD_AVATAR_URL_EXCEPTION = "upload_avatar_url_exception";
	
	public static String FETCH_MESSAGE_OK = "fetch_message_ok";
	public static String FETCH_MESSAGE_FAILED = "fetch_message_failed";
	public static String FETCH_MESSAGE_EXCEPTION = "fetch_message_exception";
	
	public static String FETCH_PUBLISHED_POST_OK = "fetch_published_post_ok";
	public static String FETCH_PUBLISHED_POST_FAILED = "fetch_published_post_failed";
	public static String FETCH_PUBLISHED_POST_EXCEPTION = "fetch_published_post_exception";
	
	public static String FETCH_PARTICIPATES_OK = "fetch_participates_ok";
	public static String FETCH_PARTICIPATES_FAILED = "fetch_participates_failed";
	public static String FETCH_PARTICIPATES_EXCEPTION = "fetch_participates_exception";
	
	public static String GET_NOTIFY_INFO_OK = "get_notify_info_ok";
	public static String GET_NOTIFY_INFO_FAILED = "get_notify_info_failed";
	public static String GET_NOTIFY_INFO_EXCEPTION = "get_notify_info_exception";
	
	/**
	 * The request codes 1, 2 and 4 are distinct, so a returned result can be matched to the
	 * request that started it.
	 */
	public static int REQUEST_CAPTURE = 1;
	public static int REQUEST_PICK = 2;
	
	/**
	 * Unlike the lowercase keys, this and GPS_TIME_OUT hold Chinese message text.
	 */
	public static String UPLOADING_AVATAR = "正在上传头像";
	/**
	 * Has no FAILED or EXCEPTION partner, unlike the grouped keys.
	 */
	public static String SET_AVATAR_OK = "set_avatar_ok";
	
	/**
	 * Not set in this class; it stays 0.0f until other code assigns it.
	 */
	public static float scaledDesity;
	
	public static String GPS_TIME_OUT = "GPS定位超时";
	
	/**
	 * Value 4 does not clash with REQUEST_CAPTURE or REQUEST_PICK.
	 */
	public static int REQUEST_MODIFY_SIGNATURE = 4; // 修改个性签名的activity，请求码
	
}
