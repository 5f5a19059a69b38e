// Stand-in for Tencent's QQ SDK: the listener that gets the answer of a QQ request.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
