// Stand-in for Tencent's QQ SDK: the token of a QQ sign-in, holding the authorisation's answer.
package com.tencent.connect.auth;

import android.os.Bundle;

public class QQToken {
	private Bundle mAnswer;

	public QQToken(Bundle answer) {
		mAnswer = answer;
	}

	public Bundle getAnswer() {
		return mAnswer;
	}
}
