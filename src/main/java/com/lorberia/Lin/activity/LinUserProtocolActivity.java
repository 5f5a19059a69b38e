/*
 * Shows the user agreement. On creation the screen sets its layout, then init points a WebView at
 * the agreement URL taken from string resources. A WebViewClient shows a loading progress overlay
 * when a page starts and cancels it when the page finishes. Error and link handling fall through
 * to the default client. Both the back button and back(View) simply finish the activity.
 */
package com.lorberia.Lin.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.walnutlabs.android.ProgressHUDManager;

/**
 * 用户协议
 * 
 */
public class LinUserProtocolActivity extends LinActivity{

	private String activity_name="lin_user_protocol_activity";
	private WebView userProtocolWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setActivityName(activity_name);
		this.setContentView(R.layout.activity_user_protocol_1);
		
		// init must follow setContentView, because it looks up the WebView in the inflated layout.
		init();
		
	}
	
	private void init(){
		
		userProtocolWebView=findViewById(R.id.userProtocolWebView);
		userProtocolWebView.getSettings().setJavaScriptEnabled(true);
		
		// The client is set before loadUrl, so the first page load already raises the progress
		// overlay.
		userProtocolWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				ProgressHUDManager.getInstance().showProgressHUD(LinUserProtocolActivity.this, 
						getResources().getString(R.string.loading_user_protocol));
			}


			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ProgressHUDManager.getInstance().cancelProgressHUD();
			}


			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			
		});
		userProtocolWebView.loadUrl(this.getResources().getString(
				R.string.url_user_protocol));
		
		
		
	}
	
	
	/**
	 * 返回键事件
	 * @param view
	 */
	public void back(View view){
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
