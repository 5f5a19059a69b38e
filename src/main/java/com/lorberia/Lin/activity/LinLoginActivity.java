/*
 * Login screen offering QQ and Weibo sign-in plus a link to the user protocol. Each button starts
 * that SDK's authorization, and onActivityResult forwards results to whichever SDK handler has
 * been created. On success a background thread fetches the user's profile, through the SDK's
 * UserInfo for QQ or a GET on users/show.json for Weibo. It saves the raw JSON to shared
 * preferences and posts nickname, avatar, gender and account id through LinHttpManager. An OK
 * status stores LinUserInfo and opens LinSquareActivity. A rejected login is broadcast as an
 * action that this activity's receiver, registered in onCreate and unregistered in onDestroy,
 * turns into a toast.
 */
package com.lorberia.Lin.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.auth.LinWeiboTokenKeeper;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.info.LinUserInfo;
import com.lorberia.Lin.tool.LinLog;
import com.lorberia.Lin.tool.LinSharedPre;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;
import com.lorberia.walnutlabs.android.ProgressHUDManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LinLoginActivity extends LinActivity {
	private Button btn_qq;
	private Button btn_wb;
	private TextView userProtocolTextView;
	private PopupWindow popupWindow;
 	private String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
	private Tencent mTencent;
	private BaseUiListener loginListener;
	private SsoHandler mSsoHandler;
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * Comma-separated permission list handed to AuthInfo; the last entry has no trailing comma.
	 */
	private static final String WEIBO_SCOPE = 
			"email," +
			"direct_messages_read," +
			"direct_messages_write," +
			"friendships_groups_read," +
			"friendships_groups_write," +
			"statuses_to_me_read,"
			+ "follow_app_official_microblog,"
			+ "invitation_write";
	private static final String WEIBO_SECRET = "YOUR_WEIBO_SECRET";
	private AuthInfo mAuthInfo;
	private Oauth2AccessToken mAccessToken;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	    btn_qq = findViewById(R.id.btn_qq);
	    btn_wb = findViewById(R.id.btn_wb);
	    userProtocolTextView = findViewById(R.id.userProtocolTextView);

	    userProtocolTextView.setOnClickListener(handler);
	    btn_qq.setOnClickListener(handler);
	    btn_wb.setOnClickListener(handler);
	    
		// Must pair with the unregisterReceiver in onDestroy; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		initBroadCastReceiver();
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(mReceiver);
    }
    
	/**
	 * Login failures are detected on background threads; routing them through a broadcast makes
	 * the toast run in onReceive, which a receiver registered without a Handler gets on the main
	 * thread.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LinStatus.QQ_LOGIN_FAILED.equals(action)) {
				LinToast.getInstance().show("QQ登录失败");
			} else if (LinStatus.WEIBO_LOGIN_FAILED.equals(action)) {
				LinToast.getInstance().show("微博登录失败");
			}
		}
	};
    
	private void initBroadCastReceiver() {
		IntentFilter mFilter = new IntentFilter();		
		mFilter.addAction(LinStatus.QQ_LOGIN_FAILED);
		mFilter.addAction(LinStatus.WEIBO_LOGIN_FAILED);
		registerReceiver(mReceiver, mFilter);
	}
	
	/**
	 * Sends a broadcast that carries only the action string.
	 */
	private void dispatchMessage(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	/**
	 * 判断应用是否已经安装
	 */
	boolean checkApkExist(Context context, String packageName) {
		// A null or empty name returns false without a lookup; otherwise the package lookup
		// succeeding means installed, and NameNotFoundException means not.
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
    
	// QQ登录
	private void qqLogin() {
 	    // A new Tencent instance is created on each tap and kept in the field so onActivityResult
 	    // can forward the login result to it.
 	    mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
	    IUiListener loginListener = new BaseUiListener("login");
        mTencent.login(this, "all", loginListener);
	}
	
	// 新浪微博
	private void weiboLogin() {
		// The SsoHandler is kept in a field because SSO results return through onActivityResult
		// and must be passed to authorizeCallBack.
		mAuthInfo = new AuthInfo(this, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
		mSsoHandler = new SsoHandler(LinLoginActivity.this, mAuthInfo);
		mSsoHandler.authorize(new AuthListener());
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // The requestCode is not checked here, so every result goes to whichever SDK handlers
        // exist; each exists only after its button has been tapped once.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mTencent != null) {
	        mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	/**
	 * The scope string picks the branch in onComplete; this class only creates the listener with
	 * "login".
	 */
	private class BaseUiListener implements IUiListener {
		private String scope;
		public BaseUiListener(String scope) {
			this.scope = scope;
		}
		@Override
		public void onComplete(Object response) {
			if (scope == "login") {
                LinLog.log("activity", "LinLoginActivity QQ授权登录成功 " + response.toString());
				// The authorization response carries the openid that is sent to the server below
				// as qq_openId.
				final JSONObject accessInfo = (JSONObject) response;
		        
				// The dialog is dismissed from the inner callbacks: on cancel, on error, after the
				// server call, or when parsing fails.
				final ProgressDialog proDialog = ProgressDialog.show(LinLoginActivity.this, "正在登录", "请稍等...");  
		      	//“正在登录”进度条， 进程一开始就弹出该进度条
				Thread thread = new Thread() {
					public void run() {
						QQToken qqToken = mTencent.getQQToken();
						UserInfo info = new UserInfo(getApplicationContext(), qqToken);
						info.getUserInfo(new IUiListener() {
							@Override
							public void onCancel() {
		        				proDialog.dismiss();
							}

							@Override
							public void onComplete(final Object userresponse) {
								// LinHttpManager.qqLogin returns its status synchronously, so it
								// runs on its own thread rather than inside the SDK callback.
								new Thread() {
									public void run() {
										JSONObject userInfo = (JSONObject)userresponse;
								    	LinSharedPre.putSharePre(LinLoginActivity.this, LinSharedPre.KEY_LOGIN_QQ, userresponse.toString());
										JSONObject infoJSON = new JSONObject();
										try {
											String avatarurl = userInfo.getString("figureurl_2");
											String nickname = userInfo.getString("nickname");
											infoJSON.put("qq_openId", accessInfo.get("openid"));
											infoJSON.put("avatarurl", avatarurl);
								        	// Gender code sent to the server: "男" gives 1, "女"
								        	// gives 2, and any other value, including an empty
								        	// one, gives 0.
								        	int gender = 0;
								        	if ("男".equals(userInfo.getString("gender"))) {
								        		gender = 1;
								        	} else if ("女".equals(userInfo.getString("gender"))) {
								        		gender = 2;
								        	}
											infoJSON.put("gender", gender);
											infoJSON.put("nickname", nickname);
											String res = LinHttpManager.getInstance().qqLogin(infoJSON, LinLoginActivity.this);
											proDialog.dismiss();
											// Only the exact QQ_LOGIN_OK status counts as success;
											// any other string is broadcast as a QQ failure.
											if (res.equals(LinStatus.QQ_LOGIN_OK)) {
								      			LinUserInfo.getInstance().setAvatarurl(avatarurl);
								      			LinUserInfo.getInstance().setNickname(nickname);
							                    LinLog.log("activity", "LinLoginActivity QQ");
							                    // User info is stored before LinSquareActivity
							                    // starts, and this activity finishes so Back does
							                    // not return to the login screen.
							                    LinUserInfo.getInstance().store();
							      				Intent intent = new Intent(LinLoginActivity.this, LinSquareActivity.class);
							      				startActivity(intent);
							      				LinLoginActivity.this.finish();
											} else {
								        		dispatchMessage(LinStatus.QQ_LOGIN_FAILED);
											}
										} catch (JSONException e) {
						                    LinLog.log("activity", "LinLoginActivity 解析QQ登陆信息 JSONException： " + e.getMessage());
							        		proDialog.dismiss();
										}
									}
								}.start();
							}
							@Override
							public void onError(UiError e) {
								proDialog.dismiss();
							}
						});
					}
				};
				thread.start();
		    } else if (scope.equals("get_user_info")) {
                LinLog.log("activity", "LinLoginActivity login" + response.toString());
		    }
		}
		


		@Override
		public void onError(UiError e) {
            LinToast.getInstance().show("授权失败");
		}


		@Override
		public void onCancel() {
            LinToast.getInstance().show("授权取消");
		}
	}
	
	/**
	 * 微博认证授权回调类。
	 * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	 *    该回调才会被执行。
	 * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 */
	class AuthListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {

			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// parseAccessToken builds the token from the bundle; an invalid session skips the
			// profile fetch.
			if (mAccessToken.isSessionValid()) {
				
                LinLog.log("activity", "LinLoginActivity Weibo授权登录成功 " +  mAccessToken.toString());

				// 保存 Token
				LinWeiboTokenKeeper.writeAccessToken(LinLoginActivity.this, mAccessToken);
				
				final ProgressDialog proDialog = ProgressDialog.show(LinLoginActivity.this, "正在登录", "请稍等...");  
		      	//“正在登录”进度条， 进程一开始就弹出该进度条



				Thread thread = new Thread() {
					public void run() {

						StringBuffer url = new StringBuffer();
						// The base URL can be overridden through the system property
						// "lin.weibo.url" and defaults to api.weibo.com; source, access_token and
						// uid are then appended as query parameters.
						url.append(System.getProperty("lin.weibo.url", "https://api.weibo.com") + "/2/users/show.json");
						StringBuffer json = new StringBuffer();

						try {
							url.append("?source=" + WEIBO_APP_KEY);
							url.append("&access_token=" + mAccessToken.getToken());
							url.append("&uid=" + mAccessToken.getUid());				
							HttpClient httpClient = new DefaultHttpClient();
							HttpGet httpGet = new HttpGet(new URI(url.toString()));
							HttpResponse httpResponse = httpClient.execute(httpGet);
							int statusCode = httpResponse.getStatusLine().getStatusCode();
							// A non-200 reply only dismisses the dialog; no failure broadcast or
							// toast follows.
							if (200 == statusCode) {
								String resStr = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
								LinSharedPre.putSharePre(LinLoginActivity.this, LinSharedPre.KEY_LOGIN_WEIBO, resStr);
								JSONObject resObj = new JSONObject(resStr);
								JSONObject infoJSON = new JSONObject();
								try {
									String avatarurl = resObj.getString("avatar_large");
									String nickname = resObj.getString("screen_name");
									infoJSON.put("weibo_uid", mAccessToken.getUid());
									infoJSON.put("avatarurl", avatarurl);
						        	// Weibo reports gender as "m" or "f", mapped to 1 and 2;
						        	// anything else gives 0, matching the QQ encoding.
						        	int gender = 0;
						        	if ("m".equals(resObj.getString("gender"))) {
						        		gender = 1;
						        	} else if ("f".equals(resObj.getString("gender"))) {
						        		gender = 2;
						        	}
									infoJSON.put("gender", gender);
									infoJSON.put("nickname", nickname);
									String res = LinHttpManager.getInstance().weiboLogin(infoJSON, LinLoginActivity.this);
									proDialog.dismiss();
									// Same success rule as the QQ path: only WEIBO_LOGIN_OK stores
									// the user and opens LinSquareActivity.
									if (res.equals(LinStatus.WEIBO_LOGIN_OK)) {
						      			LinUserInfo.getInstance().setAvatarurl(avatarurl);
						      			LinUserInfo.getInstance().setNickname(nickname);
					                    LinLog.log("activity", "LinLoginActivity Weibo");
					                    LinUserInfo.getInstance().store();
					      				Intent intent = new Intent(LinLoginActivity.this, LinSquareActivity.class);
					      				startActivity(intent);
					      				LinLoginActivity.this.finish();
									} else {
						        		dispatchMessage(LinStatus.WEIBO_LOGIN_FAILED);
									}
								} catch (JSONException e) {
				                    LinLog.log("activity", "LinLoginActivity 解析Weibo登陆信息 JSONException： " + e.getMessage());
					        		proDialog.dismiss();
								}

					        	
							} else {
					        	proDialog.dismiss();
							}		
							
								
						} catch (Exception e) {
		                    LinLog.log("activity", "LinLoginActivity Weibo登陆失败 Exception： " + e.getMessage());
			        		proDialog.dismiss();
						}
					}
				};
				thread.start();
			} else {
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
			}
		}

		@Override
		public void onCancel() {
			LinToast.getInstance().show("授权取消");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LinToast.getInstance().show("授权失败: " + e.getMessage());
		}
	}
	
	// 查看用户协议
	private void showUserProtocol () {
		// The protocol is shown in its own activity.
		Intent intent = new Intent(LinLoginActivity.this, LinUserProtocolActivity.class);
		startActivity(intent);
		
	}
	
	/**
	 * Configures the shared popupWindow field, which must be created here before openDialog uses
	 * it. Closing on outside touch depends on a background drawable being set.
	 */
	private void initPopupWindow() {
		// 创建PopupWindow
		popupWindow = new PopupWindow();
		// 设置PopupWindow可获得焦点
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_pixel));
		// 点击外部可关闭
		popupWindow.setOutsideTouchable(true);	
	}
	
	// 用户协议
	private void openDialog() {

		// The protocol layout is inflated without a parent and becomes the popup's content.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.activity_user_protocol, null);
		WebView userProtocolWebView = contentView.findViewById(R.id.userProtocolWebView);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		p.leftMargin = 10;
		p.rightMargin = 10;
		p.topMargin = 60;
		p.bottomMargin = 60;
		// JavaScript is enabled so the protocol page can run its scripts inside the popup.
		userProtocolWebView.getSettings().setJavaScriptEnabled(true);
		userProtocolWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A progress HUD is shown while each page loads and cancelled in onPageFinished.
				ProgressHUDManager.getInstance().showProgressHUD(LinLoginActivity.this, getResources().getString(R.string.loading_user_protocol));
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ProgressHUDManager.getInstance().cancelProgressHUD();
			}
			
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		
		});
		popupWindow.setContentView(contentView);
		// This freshly inflated view only serves as the parent argument for showAtLocation,
		// centring the popup.
		View view = LayoutInflater.from(this).inflate(R.layout.activity_person_detail, null);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	    // The page URL comes from a string resource and is loaded after the popup is on screen.
	    userProtocolWebView.loadUrl(getResources().getString(R.string.url_user_protocol));  
	}
	
	// 登录按钮及用户协议点击监听
	private View.OnClickListener handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks are dispatched by view id; any other view is ignored.
			if(v.getId()==R.id.btn_qq){
				qqLogin();
			} else if(v.getId()==R.id.btn_wb){
				weiboLogin();
			} else if(v.getId()==R.id.userProtocolTextView){
				showUserProtocol();
			}
		}
	};
}
