/*
 * Lets the user compose a post of at most MAX_POST_LEN characters and send it. A TextWatcher cuts
 * overlong input, updates a counter and toggles the placeholder and send button. Sending runs
 * createPost on a background thread behind a progress dialog. The main-thread handler then either
 * returns the server response to the caller with RESULT_OK, shows a failure toast, or closes for
 * login.
 */
package com.lorberia.Lin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;
import com.lorberia.Lin.http.LinHttpManager;
import com.lorberia.Lin.tool.LinStatus;
import com.lorberia.Lin.tool.LinToast;

public class LinPostCreateActivity extends LinActivity {
	private String activity_name = "add_comment";
	private EditText txt_post;
	private TextView pholder;
	private TextView add_post_len_txt;
	private Button send_btn;
	private ProgressDialog proDialog;
	private final int MAX_POST_LEN = 70;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setActivityName(activity_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_create);
		init();
	}

	private void init() {
		txt_post = findViewById(R.id.txt_post);
		pholder = findViewById(R.id.pholder);
		add_post_len_txt = findViewById(R.id.add_post_len_txt);
		send_btn = findViewById(R.id.sendButton);
		// Hidden until there is text; afterTextChanged keeps it visible only while the field is
		// non-empty.
		send_btn.setVisibility(View.INVISIBLE);
		txt_post.addTextChangedListener(textWatcher);
		send_btn.setOnClickListener(clickHandler);
	}

	private void sendPost() {
		proDialog = ProgressDialog.show(LinPostCreateActivity.this, "正在发送",
				"请稍等...");
		new Thread() {
			@Override
			public void run() {
				// 获取发送返回值
				String res = LinHttpManager.getInstance().createPost(
						LinPostCreateActivity.this, txt_post.getText().toString());

				Message msg = handler.obtainMessage();
				msg.obj = res;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		// Example: pasting 72 characters cuts the text to the first 70 and puts the cursor at 70.
		// The setText call fires the watcher again, but by then the length is 70 and nothing more
		// is cut.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 超出长度时截断并把光标移到末尾
			String str = txt_post.getText().toString();
			int len = str.length();
			if(len>MAX_POST_LEN)
			{
				String newStr = str.substring(0, MAX_POST_LEN);
				txt_post.setText(newStr);
				txt_post.setSelection(MAX_POST_LEN);
			}
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		public void afterTextChanged(Editable s) {
			int count = txt_post.getText().length();
			// The counter reads e.g. "12/70"; the placeholder and send button are always in
			// opposite visibility states.
			send_btn.setVisibility(count>0?View.VISIBLE:View.INVISIBLE);
			pholder.setVisibility(count>0?View.INVISIBLE:View.VISIBLE);
			add_post_len_txt.setText(count + "/" + MAX_POST_LEN);
		}
	};
	
	private View.OnClickListener clickHandler = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sendButton:
				sendPost();
				break;
			default:
				break;
			}
			
		}
	};
	
	// 处理发送结果，并提示用户是否发送成功
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 隐藏进度条
			proDialog.dismiss();
			
			// The dialog is dismissed for every reply before this check. The create-post status
			// codes are compared only when login routing does not apply.
			if (gotoLoginActivity()) {
				finishThis();
			}
			else if (String.valueOf(msg.obj).equals(LinStatus.CREATE_POST_OK)) {
				Intent intent = new Intent();
				intent.setClass(LinPostCreateActivity.this, LinSquareActivity.class);
				// The caller receives, under the "postdata" extra, the raw response string held by
				// LinHttpManager. The intent only carries the result back; it starts nothing here.
				intent.putExtra("postdata", LinHttpManager.getInstance().getResStr());
				
				LinPostCreateActivity.this.setResult(RESULT_OK, intent);
				LinPostCreateActivity.this.finish();
			}
			else if (String.valueOf(msg.obj).equals(LinStatus.CREATE_POST_FAILED) ||
					String.valueOf(msg.obj).equals(LinStatus.CREATE_POST_EXCEPTION)) {
				LinToast.getInstance().show("创建弹幕消息失败");
			}
		}
	};

	// 点击返回按钮
	public void back(View view) {
		finish();
	}
}
