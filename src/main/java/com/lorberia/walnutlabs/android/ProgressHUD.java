/*
 * Builds, shows and returns a dialog with no title from the progress_hud layout.
 */
package com.lorberia.walnutlabs.android;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorberia.Lin.R;

/**
 * A dialog with a spinner and a message.
 */
public class ProgressHUD extends Dialog {
	
	private ProgressHUD(Context context) {
		super(context);
	}
	
	public static ProgressHUD show(Context context, CharSequence message, boolean cancelable) {
		ProgressHUD dialog = new ProgressHUD(context);
		// The no-title feature must be requested before setContentView, because Android rejects
		// feature requests once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progress_hud);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
	
	public void setMessage(CharSequence message) {
		TextView messageTextView = findViewById(R.id.message);
		messageTextView.setText(message);
		// A null or empty message hides the text view. setMessage can be called again while the
		// dialog is shown to change the text.
		messageTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}
}
