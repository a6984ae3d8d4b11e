package cn.lannedor.flygift.tools;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ result listener that only logs the outcome; screens override the callbacks they act on.
 */
public class BaseUiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		Log.v("qq complete : " + response);
	}

	@Override
	public void onError(UiError uiError) {
		Log.e("qq error : " + (uiError == null ? null : uiError.errorCode + " " + uiError.errorMessage));
	}

	@Override
	public void onCancel() {
		Log.v("qq cancel");
	}
}
