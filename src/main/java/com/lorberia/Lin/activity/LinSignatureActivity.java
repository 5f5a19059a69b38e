/*
 * Lets the user edit a signature passed in the starting intent's "signature" extra, showing how
 * many characters remain under a limit read from a string resource. A text watcher updates the
 * remaining count on every edit, and the button writes the edited text back under the same extra
 * and returns it as the result; leaving by back or by the back method returns no result.
 */
package com.lorberia.Lin.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorberia.Lin.R;
import com.lorberia.Lin.custom.LinActivity;

public class LinSignatureActivity extends LinActivity {
	private Button modifySignatureButton;
	private EditText signatureEditText;
	private TextView signatureLengthTextView;
	private int maxLength;
	private String activity_name = "lin_signature_activity";
	private TextWatcher textWatcher  = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Remaining is the limit minus the current length; with a limit of 30 and 12
			// characters typed it shows 18.
			signatureLengthTextView.setText(String.valueOf(maxLength - s.length()));
		}
	};
	private View.OnClickListener clicker = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The launching intent itself is returned, so any other extras the caller put in come
			// back along with the signature.
			getIntent().putExtra("signature", signatureEditText.getText().toString());
			setResult(RESULT_OK, getIntent());
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityName(activity_name);
		setContentView(R.layout.activity_signature);
		init();
	}
	
	private void init() {
		modifySignatureButton = findViewById(R.id.modifySignatureButton);
		signatureEditText = findViewById(R.id.signatureEditText);
		signatureLengthTextView = findViewById(R.id.signatureLengthTextView);
		
		signatureEditText.setText(getIntent().getStringExtra("signature"));
		// Places the cursor after the prefilled text so typing appends to it.
		signatureEditText.setSelection(signatureEditText.getText().length());
		signatureEditText.addTextChangedListener(textWatcher);
		modifySignatureButton.setOnClickListener(clicker);
		maxLength = Integer.parseInt(getResources().getString(R.string.signature_max_length));
		// The prefilled text was set before the watcher was attached, so the first count is
		// computed here.
		signatureLengthTextView.setText(String.valueOf(maxLength - signatureEditText.getText().length()));
	}
	
	public void back(View view) {
		finish();
	}
	
	@Override
    public void onBackPressed() {
		// Finishes without setResult, so the caller sees RESULT_CANCELED.
		finish();
	}
}
