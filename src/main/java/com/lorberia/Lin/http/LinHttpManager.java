/*
 * Wraps the service's REST endpoints in one shared object. Each request method builds its URL from
 * the prefix chosen at construction, sends the request on a new DefaultHttpClient, and reads the
 * whole body as UTF-8 before it checks whether the status is 200. Most calls send a bearer token:
 * some take it as an argument, and others read the one that qqLogin or weiboLogin stored in
 * LinUserInfo, so those only succeed after a login. Successful replies for the profile, counters,
 * login, lists and upload token are copied into the LinUserInfo singleton. Failed replies go
 * through setErrorCode. The fields resStr and error_code are shared by every call and overwritten
 * by later ones, so callers read them right after the call they care about.
 */
package com.lorberia.Lin.http;

import android.content.Context;
import android.os.Bundle;

import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinStatus;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client for the service's REST API. Each public request method blocks until the
 * response body is read, so it must run off the main thread. It returns one LinStatus constant as
 * a String, the OK, FAILED or EXCEPTION variant for that call. The raw body of a call whose caller
 * reads it is left in resStr; getUserInfo, getNotifyInfo and markPostAsRead, whose screens run
 * them beside such a call, keep theirs local. On a non-200 reply the server's error_code is left
 * in error_code.
 */
public final class LinHttpManager {

	/**
	 * Set once inside getInstance while the lock is held, then returned by every later call.
	 */
	static LinHttpManager mInstance;
	/**
	 * Lock object for getInstance. It is a separate final object so it exists before any instance
	 * does.
	 */
	static final Object mInstanceSync = new Object();

	public static final String BUNDLE_KEY_RESULT = "res";

	/**
	 * Built once in the constructor and never changed afterwards. Each method joins its endpoint
	 * path to it by string concatenation. For example, the product default plus "/v1/posts" gives
	 * productURL followed by "/v1/posts".
	 */
	private StringBuffer serviceURLPrefix = new StringBuffer();
	private String sandboxURL = "https://sandbox.service.example";
	private String productURL = "https://api.service.example";

	/**
	 * Holds the body of the most recent call that assigns it, on a 200 reply or otherwise. If a
	 * call throws before the body is read, for example on a network failure, this keeps the
	 * earlier call's body. It is null until the first such call.
	 */
	private String resStr;
	private Bundle bundle;
	/**
	 * Starts at 0. It is replaced only when a non-200 body holds an integer error_code, or when
	 * setErrorCode(int) is called. Nothing resets it on success, so a code can outlive the call
	 * that set it.
	 */
	private int error_code = 0;

	/**
	 * Sent as the bucket query parameter by getQiniuToken.
	 */
	private String bucket;

	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private LinHttpManager() {
		// The system property lin.service.url, when set, is the base URL; else LinStatus.DEBUG picks
		// it. Every endpoint path below is appended to this prefix, so switching builds switches all
		// requests at once.
		if (LinStatus.DEBUG) {
			serviceURLPrefix.append(System.getProperty("lin.service.url", sandboxURL));
			bucket = "lin-dev";
		} else {
			serviceURLPrefix.append(System.getProperty("lin.service.url", productURL));
			bucket = "lin-dev";
		}
	}

	/**
	 * The null check and the creation both run under mInstanceSync, so threads that call at the
	 * same moment share one instance. The price is that every call takes the lock. The final
	 * return reads a field that is already set by that point.
	 */
	public static LinHttpManager getInstance() {
		synchronized (mInstanceSync) {
			if (mInstance != null) {
				return mInstance;
			} else {
				mInstance = new LinHttpManager();
			}
		}
		return mInstance;
	}

	public String getUId(String device_id) {
		return "";
	}

	public String getDistance(int k) {
		return "";
	}

	/**
	 * Gives the raw body from the latest call that wrote resStr, which may be a failed reply. Read
	 * it before any other request on this instance overwrites it.
	 */
	public String getResStr() {
		return resStr;
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Sends GET /v1/users with the caller's token. On a 200 reply it parses the body and copies
	 * the fields that are present into LinUserInfo through setUserInfo. The body stays in a local
	 * variable, so resStr is unchanged.
	 */
	public String getUserInfo(String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/users");
		LinLog.log("http", "getUserInfo url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status check because both branches need it: the success
			// branch parses it, and the failure branch logs it and pulls error_code from it.
			String str = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				// A 200 reply whose body is not a JSON object throws here and ends in the
				// JSONException branch, not the failure branch.
				JSONObject userInfoJSON = new JSONObject(str);
				result.append(LinStatus.GET_USER_INFO_OK);
				setUserInfo(userInfoJSON);
				LinLog.log("http", "getUserInfo: ok");
			} else {
				result.append(LinStatus.GET_USER_INFO_FAILED);
				LinLog.log("http", "getUserInfo: failed: "
						+ response.getStatusLine().toString() + " " + str);
				setErrorCode(str);
			}
		} catch (JSONException je) {
			result.append(LinStatus.GET_USER_INFO_EXCEPTION);
			LinLog.log("http", "getUserInfo: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.GET_USER_INFO_EXCEPTION);
			LinLog.log("http", "getUserInfo: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Sends GET /v1/users/postsinfo with the caller's token. On a 200 reply it stores the
	 * participate, publish and message counters in LinUserInfo through setPostsInfo.
	 */
	public String getPostsInfo(String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/users/postsinfo");
		LinLog.log("http", "getPostsInfo url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// The body goes into resStr before the status is checked, so getResStr returns it on a
			// failed reply too.
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				JSONObject postsInfoJSON = new JSONObject(resStr);
				result.append(LinStatus.GET_POSTS_INFO_OK);
				setPostsInfo(postsInfoJSON);
				LinLog.log("http", "getPostsInfo: ok");
			} else {
				result.append(LinStatus.GET_POSTS_INFO_FAILED);
				LinLog.log("http", "getPostsInfo: failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.GET_POSTS_INFO_EXCEPTION);
			LinLog.log("http", "getPostsInfo: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.GET_POSTS_INFO_EXCEPTION);
			LinLog.log("http", "getPostsInfo: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * POSTs the caller's JSON to /v1/users. A 200 reply is treated as the updated profile and
	 * copied into LinUserInfo, so any field the reply leaves out keeps its old local value.
	 */
	public String updateUserInfo(JSONObject updateInfoJSON, String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/users");
		LinLog.log("http", "updateUserInfo url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			// This header declares UTF-8 to match the charset given to StringEntity, so the server
			// decodes non-ASCII characters in the body correctly.
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization", "Bearer " + token);
			// A null updateInfoJSON throws NullPointerException at this toString call. The general
			// catch turns that into the EXCEPTION status.
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				JSONObject userInfoJSON = new JSONObject(resStr);
				result.append(LinStatus.UPDATE_USER_INFO_OK);
				setUserInfo(userInfoJSON);
				LinLog.log("http", "updateUserInfo: ok");
			} else {
				result.append(LinStatus.UPDATE_USER_INFO_FAILED);
				LinLog.log("http", "updateUserInfo: failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.UPDATE_USER_INFO_EXCEPTION);
			LinLog.log("http", "updateUserInfo: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.UPDATE_USER_INFO_EXCEPTION);
			LinLog.log("http", "updateUserInfo: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Uses the same endpoint, headers and reply handling as updateUserInfo. It differs only in the
	 * status constants it returns and part of its log text, so the JSON passed in decides which
	 * profile fields change.
	 */
	public String uploadAvatarUrl(JSONObject updateInfoJSON, String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/users");
		LinLog.log("http", "uploadAvatarUrl url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization", "Bearer " + token);
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				JSONObject userInfoJSON = new JSONObject(resStr);
				result.append(LinStatus.UPLOAD_AVATAR_URL_OK);
				setUserInfo(userInfoJSON);
				LinLog.log("http", "uploadAvatar: ok");
			} else {
				result.append(LinStatus.UPLOAD_AVATAR_URL_FAILED);
				LinLog.log("http", "uploadAvatar: failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.UPLOAD_AVATAR_URL_EXCEPTION);
			LinLog.log("http", "updateUserInfo: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.UPLOAD_AVATAR_URL_EXCEPTION);
			LinLog.log("http", "updateUserInfo: exception: " + e.getMessage());
		}
		return result.toString();
	}

	public String signupAccount(String name) {
		return "";
	}

	public String login(String name) {
		return "";
	}

	public String refreshAccessToken(String name) {
		return "";
	}

	/**
	 * POSTs the caller's login JSON to /v1/auth/qq with no Authorization header, since this call
	 * is the one that obtains a token. On a 200 reply it stores the user id, the access token and
	 * an expiry time in LinUserInfo, then persists them.
	 */
	public String qqLogin(JSONObject loginJSON, Context context) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/auth/qq");

		StringBuffer result = new StringBuffer();
		try {
			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.setEntity(new StringEntity(loginJSON.toString(), "UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				JSONObject postJson = new JSONObject(resStr);
				// getString throws if "user" or "token" is missing. The setters run in order, so a
				// reply that has "user" but no "token" still updates the user id, and store is
				// never reached.
				LinUserInfo.getInstance().setUserId(postJson.getString("user"));
				LinUserInfo.getInstance().setAccessToken(
						postJson.getString("token"));
				LinUserInfo.getInstance().setTokenExpires(
						System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000);
				LinLog.log("activity", "LinHttpManager qq");
				// store runs only after the id, token and expiry have all been set, so this path
				// persists the three values together.
				LinUserInfo.getInstance().store();
				result.append(LinStatus.QQ_LOGIN_OK);

				LinLog.log("http", "qqLogin: " + postJson.getString("user"));
			} else {
				result.append(LinStatus.QQ_LOGIN_FAILED);
				LinLog.log("http", "qqLogin failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);

			}
		} catch (JSONException je) {
			result.append(LinStatus.QQ_LOGIN_EXCEPTION);
			LinLog.log("http", "qqLogin: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.QQ_LOGIN_EXCEPTION);
			LinLog.log("http", "qqLogin: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Follows the same flow as qqLogin but posts to /v1/auth/weibo. It stores the same three
	 * values in the same order and then persists them.
	 */
	public String weiboLogin(JSONObject loginJSON, Context context) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/auth/weibo");

		StringBuffer result = new StringBuffer();
		try {
			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.setEntity(new StringEntity(loginJSON.toString(), "UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// resStr keeps the login reply, including the token, until the next call overwrites
			// it.
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				JSONObject postJson = new JSONObject(resStr);
				LinUserInfo.getInstance().setUserId(postJson.getString("user"));
				LinUserInfo.getInstance().setAccessToken(
						postJson.getString("token"));
				LinUserInfo.getInstance().setTokenExpires(
						System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000);
				LinLog.log("activity", "LinHttpManager weibo");				
				LinUserInfo.getInstance().store();
				result.append(LinStatus.WEIBO_LOGIN_OK);
				LinLog.log("http", "weiboLogin ok: " + postJson.getString("user"));
			} else {
				result.append(LinStatus.WEIBO_LOGIN_FAILED);
				LinLog.log("http", "weiboLogin failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.WEIBO_LOGIN_EXCEPTION);
			LinLog.log("http", "weiboLogin: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.WEIBO_LOGIN_EXCEPTION);
			LinLog.log("http", "weiboLogin: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Takes no token argument and reads the access token from LinUserInfo, so a login must have
	 * stored one first. On a 200 reply it reads notify_count as an int into setUnreadCount.
	 */
	public String getNotifyInfo() {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/users/notifyinfo");
		LinLog.log("http", "getNotifyInfo url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			LinLog.log("activity",
					"LinSquareActivity LinHttpManager getNotifyInfo()");
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			String str = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				// If notify_count is missing or not an int, the JSONException falls into the
				// single catch below. The caller then gets the EXCEPTION status, not FAILED.
				JSONObject unreadJSON = new JSONObject(str);
				LinUserInfo.getInstance().setUnreadCount(
						unreadJSON.getInt("notify_count"));
				result.append(LinStatus.GET_NOTIFY_INFO_OK);
				LinLog.log("http", "getNotifyInfo ok");
			} else {
				result.append(LinStatus.GET_NOTIFY_INFO_FAILED);
				LinLog.log("http", "getNotifyInfo failed: "
						+ response.getStatusLine().toString() + " " + str);
				setErrorCode(str);
			}
		} catch (Exception e) {
			result.append(LinStatus.GET_NOTIFY_INFO_EXCEPTION);
			LinLog.log("http", "getNotifyInfo: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Builds the post body from the caller's content, two fixed values, and the current latitude,
	 * longitude and user id in LinUserInfo, then POSTs it to /v1/posts with the stored access
	 * token.
	 */
	public String createPost(Context context, String content) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts");
		LinLog.log("http", "createPost url = " + url);

		StringBuffer result = new StringBuffer();
		JSONObject updateInfoJSON = new JSONObject();
		try {
			updateInfoJSON.put("content", content);
			// The hex literal is sent as the plain JSON number 16777215.
			updateInfoJSON.put("dcolor", 0xffffff);
			updateInfoJSON.put("dorbit", 1);
			// The location is read at the moment of the call, so the post carries whatever
			// LinUserInfo holds then.
			updateInfoJSON.put("lat", LinUserInfo.getInstance().getLatitude());
			updateInfoJSON.put("lon", LinUserInfo.getInstance().getLongitude());
			updateInfoJSON.put("uid", LinUserInfo.getInstance().getUserId());

			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			String str = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				// resStr is assigned only on a 200 reply. After a failed createPost, getResStr
				// still returns an earlier call's body, and the failure body is seen only by
				// setErrorCode.
				resStr = str;
				result.append(LinStatus.CREATE_POST_OK);
				LinLog.log("http", "createPost: ok");
			} else {
				result.append(LinStatus.CREATE_POST_FAILED);
				LinLog.log("http", "createPost failed: "
						+ response.getStatusLine().toString() + " " + str);
				setErrorCode(str);
			}
		} catch (JSONException je) {
			result.append(LinStatus.CREATE_POST_EXCEPTION);
			LinLog.log("http", "createPost: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.CREATE_POST_EXCEPTION);
			LinLog.log("http", "createPost: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * POSTs to /v1/comments/markallasread with no body and only the Authorization header. Only the
	 * status decides the result, though the reply is still kept in resStr.
	 */
	public String markAllAsRead() {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/comments/markallasread");
		LinLog.log("http", "markAllCommentsAsRead url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.MARK_ALL_AS_READ_OK);
				LinLog.log("http", "markAllAsRead: ok");
			} else {
				result.append(LinStatus.MARK_ALL_AS_READ_FAILED);
				LinLog.log("http", "markAllAsRead failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.MARK_ALL_AS_READ_EXCEPTION);
			LinLog.log("http", "markAllAsRead: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * POSTs {"pid": pid} to /v1/comments/markasread with the stored access token. Only the status
	 * decides the result.
	 */
	public String markPostAsRead(Context context, String pid) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/comments/markasread");
		LinLog.log("http", "markPostAsRead url = " + url);

		StringBuffer result = new StringBuffer();
		JSONObject updateInfoJSON = new JSONObject();
		try {
			updateInfoJSON.put("pid", pid);

			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			String str = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.MARK_POST_AS_READ_OK);
				LinLog.log("http", "markPostAsRead: ok");
			} else {
				result.append(LinStatus.MARK_POST_AS_READ_FAILED);
				LinLog.log("http", "markPostAsRead failed: "
						+ response.getStatusLine().toString() + " " + str);
				setErrorCode(str);
			}
		} catch (JSONException je) {
			result.append(LinStatus.MARK_POST_AS_READ_EXCEPTION);
			LinLog.log("http", "markPostAsRead: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.MARK_POST_AS_READ_EXCEPTION);
			LinLog.log("http", "markPostAsRead: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Sends GET /v1/posts/{pid} with the stored access token and leaves the reply in resStr for
	 * the caller to parse. For example, pid "abc" gives the prefix plus "/v1/posts/abc".
	 */
	public String fetchPostDetail(Context context, String pid) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts");
		LinLog.log("http", "fetchPostDetail url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			// pid is appended without URL encoding. A pid containing characters that are illegal
			// in a URI makes the URI constructor below throw, and the call returns the EXCEPTION
			// status.
			url.append("/" + pid);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.FETCH_POST_DETAIL_OK);
				LinLog.log("http", "fetchPostDetail ok");
			} else {
				result.append(LinStatus.FETCH_POST_DETAIL_FAILED);
				LinLog.log("http", "fetchPostDetail failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_POST_DETAIL_EXCEPTION);
			LinLog.log("http", "fetchPostDetail: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Sends GET /v1/posts/status with pid and the stored user id as query parameters and the
	 * stored access token. The reply is left in resStr.
	 */
	public String fetchLikeStatus(Context context, String pid) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts/status");
		LinLog.log("http", "fetchPostDetail url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			// Neither query value is encoded. A null user id is appended as the text "null".
			url.append("?pid=" + pid);
			url.append("&uid=" + LinUserInfo.getInstance().getUserId());
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.FETCH_LIKE_STATUS_OK);
				LinLog.log("http", "fetchLikeStatus ok");
			} else {
				result.append(LinStatus.FETCH_LIKE_STATUS_FAILED);
				LinLog.log("http", "fetchLikeStatus failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_LIKE_STATUS_EXCEPTION);
			LinLog.log("http", "fetchLikeStatus: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Sends GET /v1/posts with location and paging parameters taken from LinUserInfo. This request
	 * sends no Authorization header. For example, lat 1.5 and lon 2.5 give
	 * "?dist=0&lat=1.5&lon=2.5&limit=10&uid=...&timestamp=..." after the prefix.
	 */
	public String fetchNearbyPosts(Context context) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts");
		LinLog.log("http", "fetchNearbyPosts url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			// dist and limit are fixed at 0 and 10, so each call asks for at most ten posts by
			// this URL. Callers cannot change them.
			url.append("?dist=" + 0);
			url.append("&lat=" + LinUserInfo.getInstance().getLatitude());
			url.append("&lon=" + LinUserInfo.getInstance().getLongitude());
			url.append("&limit=" + 10);
			url.append("&uid=" + LinUserInfo.getInstance().getUserId());
			// The current time in milliseconds is appended, so the request URL differs on every
			// call made in a different millisecond.
			url.append("&timestamp=" + System.currentTimeMillis());

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// The raw list reply stays in resStr. Nothing here parses it, so a malformed 200 body
			// still returns OK.
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.FETCH_POSTS_OK);
				LinLog.log("http", "fetchPosts: ok");
			} else {
				result.append(LinStatus.FETCH_POSTS_FAILED);
				LinLog.log("http", "fetchPosts failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_POSTS_EXCEPTION);
			LinLog.log("http", "fetchPosts: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * POSTs pid, the stored user id and the current latitude and longitude to /v1/posts/likes with
	 * the stored access token.
	 */
	public String likePost(Context context, String pid) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts/likes");
		LinLog.log("http", "likePost url = " + url);

		StringBuffer result = new StringBuffer();
		JSONObject updateInfoJSON = new JSONObject();
		try {
			updateInfoJSON.put("pid", pid);
			updateInfoJSON.put("uid", LinUserInfo.getInstance().getUserId());
			updateInfoJSON.put("lat", LinUserInfo.getInstance().getLatitude());
			updateInfoJSON.put("lon", LinUserInfo.getInstance().getLongitude());

			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));

			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// On success the reply is kept in resStr for the caller. The method itself reads
			// nothing from it.
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.LIKE_POST_OK);
				LinLog.log("http", "likePost: ok");
			} else {
				result.append(LinStatus.LIKE_POST_FAILED);
				LinLog.log("http", "likePost failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.LIKE_POST_EXCEPTION);
			LinLog.log("http", "likePost: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.LIKE_POST_EXCEPTION);
			LinLog.log("http", "likePost: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Does the same as likePost but posts to /v1/posts/dislikes and returns the DISLIKE_POST
	 * constants.
	 */
	public String dislikePost(Context context, String pid) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts/dislikes");
		LinLog.log("http", "dislikePost url = " + url);

		StringBuffer result = new StringBuffer();
		JSONObject updateInfoJSON = new JSONObject();
		try {
			updateInfoJSON.put("pid", pid);
			updateInfoJSON.put("uid", LinUserInfo.getInstance().getUserId());
			updateInfoJSON.put("lat", LinUserInfo.getInstance().getLatitude());
			updateInfoJSON.put("lon", LinUserInfo.getInstance().getLongitude());

			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));

			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.DISLIKE_POST_OK);
				LinLog.log("http", "dislikePost: ok");
			} else {
				result.append(LinStatus.DISLIKE_POST_FAILED);
				LinLog.log("http", "dislikePost failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.DISLIKE_POST_EXCEPTION);
			LinLog.log("http", "dislikePost: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.DISLIKE_POST_EXCEPTION);
			LinLog.log("http", "dislikePost: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Sends GET /v1/comments for one post, one page at a time. For example, from 20 and limit 10
	 * give "?pid=...&offset=20&limit=10&timestamp=...". The reply is left in resStr.
	 */
	public String fetchPostComment(Context context, String pid, int from,
			int limit) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/comments");
		LinLog.log("http", "fetchPostComment url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			url.append("?pid=" + pid);
			url.append("&offset=" + from);
			url.append("&limit=" + limit);
			// As in fetchNearbyPosts, the millisecond timestamp makes every call's URL different.
			url.append("&timestamp=" + System.currentTimeMillis());
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				result.append(LinStatus.FETCH_POST_COMMENT_OK);
				LinLog.log("http", "fetchPostComment: ok");
			} else {
				result.append(LinStatus.FETCH_POST_COMMENT_FAILED);
				LinLog.log("http", "fetchPostComment: failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_POST_COMMENT_EXCEPTION);
			LinLog.log("http", "fetchPostComment: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * POSTs pid, the current latitude and longitude, and the comment text to /v1/comments with the
	 * stored access token. Unlike likePost, the body carries no user id.
	 */
	public String createPostComment(Context context, String text, String pid) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/comments");
		LinLog.log("http", "createPostComment url = " + url);

		StringBuffer result = new StringBuffer();
		JSONObject updateInfoJSON = new JSONObject();
		try {
			updateInfoJSON.put("pid", pid);
			updateInfoJSON.put("lat", LinUserInfo.getInstance().getLatitude());
			updateInfoJSON.put("lon", LinUserInfo.getInstance().getLongitude());
			updateInfoJSON.put("text", text);

			HttpPost request = new HttpPost(new URI(url.toString()));
			HttpClient client = new DefaultHttpClient();
			request.addHeader("Content-Type", "application/json;charset=utf-8");
			request.addHeader("Authorization",
					"Bearer " + LinUserInfo.getInstance().getAccessToken());
			request.setEntity(new StringEntity(updateInfoJSON.toString(),
					"UTF-8"));
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// The reply goes into resStr whatever the status, so on success the caller can read
			// whatever the server returns for the new comment.
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");

			if (200 == statusCode) {
				result.append(LinStatus.CREATE_POST_COMMENT_OK);
				LinLog.log("http", "createPostComment: ok");
			} else {
				result.append(LinStatus.CREATE_POST_COMMENT_FAILED);
				LinLog.log("http", "createPostComment failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.CREATE_POST_COMMENT_EXCEPTION);
			LinLog.log("http", "createPostComment: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.CREATE_POST_COMMENT_EXCEPTION);
			LinLog.log("http", "createPostComment: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Builds the full URL with offset, limit and timestamp before the try block, and uses the
	 * caller's token. On a 200 reply it hands the unparsed body to LinUserInfo.setMessages, so no
	 * JSON error can arise here.
	 */
	public String fetchMessage(int from, int limit, String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/comments/messages?offset=" + from
				+ "&limit=" + limit + "&timestamp=" + System.currentTimeMillis());
		LinLog.log("http", "fetchMessage url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				// The same string also stays in resStr. LinUserInfo and getResStr therefore agree
				// until the next call changes resStr.
				LinUserInfo.getInstance().setMessages(resStr);
				result.append(LinStatus.FETCH_MESSAGE_OK);
				LinLog.log("http", "fetchMessage ok");
			} else {
				result.append(LinStatus.FETCH_MESSAGE_FAILED);
				LinLog.log("http", "fetchMessage failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_MESSAGE_EXCEPTION);
			LinLog.log("http", "fetchMessage exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Follows the same pattern as fetchMessage against /v1/posts/publishes. On a 200 reply it
	 * stores the raw body through setPublishedPosts.
	 */
	public String fetchPublishedPost(int from, int limit, String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/posts/publishes?offset=" + from
				+ "&limit=" + limit + "&timestamp=" + System.currentTimeMillis());
		LinLog.log("http", "fetchPublishedPost url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				LinUserInfo.getInstance().setPublishedPosts(resStr);
				result.append(LinStatus.FETCH_PUBLISHED_POST_OK);
				LinLog.log("http", "fetchPublishedPosts ok");
			} else {
				result.append(LinStatus.FETCH_PUBLISHED_POST_FAILED);
				LinLog.log("http", "fetchPublishedPosts failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_PUBLISHED_POST_EXCEPTION);
			LinLog.log("http", "fetchPublishedPosts exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Follows the same pattern as fetchMessage against /v1/comments/participates. On a 200 reply
	 * it stores the raw body through setParticipates.
	 */
	public String fetchParticipates(int from, int limit, String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/comments/participates?offset=" + from
				+ "&limit=" + limit + "&timestamp=" + System.currentTimeMillis());
		LinLog.log("http", "fetchMessage url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 body is kept here as well as being passed to setErrorCode, so the caller
			// can inspect the server's full reply.
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				LinUserInfo.getInstance().setParticipates(resStr);
				result.append(LinStatus.FETCH_PARTICIPATES_OK);
				LinLog.log("http", "fetchParticipates ok");
			} else {
				result.append(LinStatus.FETCH_PARTICIPATES_FAILED);
				LinLog.log("http", "fetchParticipates failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (Exception e) {
			result.append(LinStatus.FETCH_PARTICIPATES_EXCEPTION);
			LinLog.log("http", "fetchParticipates exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Copies each profile key into LinUserInfo only when it is present, so a partial reply updates
	 * only those fields. A present key with the wrong type, such as "gender":"x", throws
	 * JSONException to the caller. Fields copied before that key stay set and later ones are
	 * skipped.
	 */
	private void setUserInfo(JSONObject json) throws JSONException {
		if (json.has("avatarurl"))
			LinUserInfo.getInstance().setAvatarurl(json.getString("avatarurl"));
		if (json.has("constellation"))
			LinUserInfo.getInstance().setConstellation(
					json.getInt("constellation"));
		if (json.has("gender"))
			LinUserInfo.getInstance().setGender(json.getInt("gender"));
		if (json.has("nickname"))
			LinUserInfo.getInstance().setNickname(json.getString("nickname"));
		// birthday is a nested object whose parts are each optional. For example,
		// {"birthday":{"year":2000}} sets only the year and leaves month and day as they were. A
		// birthday value that is not an object throws.
		if (json.has("birthday")) {
			JSONObject jo = json.getJSONObject("birthday");
			if (jo.has("year")) {
				LinUserInfo.getInstance().setBirthYear(jo.getInt("year"));
			}
			if (jo.has("month")) {
				LinUserInfo.getInstance().setBirthMonth(jo.getInt("month"));
			}
			if (jo.has("day")) {
				LinUserInfo.getInstance().setBirthDay(jo.getInt("day"));
			}
		}
		if (json.has("signature"))
			LinUserInfo.getInstance()
					.setSignature(json.getString("signature"));
		// This key replaces the user id stored at login when the profile reply carries one.
		if (json.has("user_id"))
			LinUserInfo.getInstance().setUserId(json.getString("user_id"));
	}

	/**
	 * Applies the same present-only rule to the three counters. A counter that is not an int
	 * throws JSONException back to getPostsInfo.
	 */
	private void setPostsInfo(JSONObject json) throws JSONException {
		if (json.has("participate_count"))
			LinUserInfo.getInstance().setParticipateCount(
					json.getInt("participate_count"));
		if (json.has("publish_count"))
			LinUserInfo.getInstance().setPublishCount(
					json.getInt("publish_count"));
		if (json.has("message_count"))
			LinUserInfo.getInstance()
					.setMessageCount(json.getInt("message_count"));
	}

	/**
	 * Sends GET /v1/qntoken with the configured bucket as a query parameter and the caller's
	 * bearer token. On a 200 reply it stores the reply's "token" string in LinUserInfo, separate
	 * from the access token used to authorize this request.
	 */
	public String getQiniuToken(String token) {
		StringBuffer url = new StringBuffer();
		url.append(serviceURLPrefix + "/v1/qntoken?bucket=" + bucket);
		LinLog.log("http", "getQiniuToken url = " + url);

		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(new URI(url.toString()));
			request.addHeader("Authorization", "Bearer " + token);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			resStr = EntityUtils.toString(response.getEntity(), "utf-8");
			if (200 == statusCode) {
				JSONObject qiniuTokenJSON = new JSONObject(resStr);
				result.append(LinStatus.GET_QINIU_TOKEN_OK);
				LinUserInfo.getInstance().setQiniuToken(
						qiniuTokenJSON.getString("token"));
				LinLog.log("http", "getQiniuToken: ok");
			} else {
				result.append(LinStatus.GET_QINIU_TOKEN_FAILED);
				LinLog.log("http", "getQiniuToken: failed: "
						+ response.getStatusLine().toString() + " " + resStr);
				setErrorCode(resStr);
			}
		} catch (JSONException je) {
			result.append(LinStatus.GET_QINIU_TOKEN_EXCEPTION);
			LinLog.log("http", "getQiniuToken: json exception: " + je.getMessage());
		} catch (Exception e) {
			result.append(LinStatus.GET_QINIU_TOKEN_EXCEPTION);
			LinLog.log("http", "getQiniuToken: exception: " + e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Pulls error_code from a failure body. For example, {"error_code":1002} sets 1002. A body
	 * that is not JSON, or that has no integer error_code, is caught here, its stack trace is
	 * printed, and error_code keeps its previous value.
	 */
	private void setErrorCode(String body) {
		try {
			JSONObject j = new JSONObject(body);
			error_code = j.getInt("error_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets callers set the code directly. Setting it to 0 before a request means a nonzero value
	 * afterwards came from a failure that happened later.
	 */
	public void setErrorCode(int errCode) {
		error_code = errCode;
	}

	/**
	 * Returns the last code that was set, which may come from a failure earlier than the latest
	 * call, because success never resets it.
	 */
	public int getErrorCode() {
		return error_code;
	}
}
