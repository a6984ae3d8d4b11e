/*
 * Builds share requests for two SDKs: QQ and QZone take a Bundle of the QQ share keys and report
 * through an IUiListener, while the WeChat chat and moments shares go through one webpage message
 * builder that differs only in the target scene. The caller passes an already created Tencent or
 * IWXAPI; nothing here creates or registers them.
 */
package cn.lannedor.flygift.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Sharing a web page to QQ, QZone, a WeChat chat or WeChat moments, and asking WeChat for a login
 * code (answered by WXEntryActivity).
 */
public class ShareUtil {

	/** The QQ SDK's share keys (QQShare / QzoneShare constants). */
	private static final String KEY_TYPE = "req_type";
	private static final String KEY_TITLE = "title";
	private static final String KEY_SUMMARY = "summary";
	private static final String KEY_TARGET_URL = "targetUrl";
	private static final String KEY_IMAGE_URL = "imageUrl";
	private static final int TYPE_DEFAULT = 1;

	/** WeChat limits a thumb to 32 KB; 150 px keeps it well below that. */
	private static final int THUMB_SIZE = 150;

	public static void send2QQ(Tencent tencent, Activity activity, String title, String summary, String url,
			String imgUrl, IUiListener listener) {
		Bundle params = new Bundle();
		params.putInt(KEY_TYPE, TYPE_DEFAULT);
		params.putString(KEY_TITLE, title);
		params.putString(KEY_SUMMARY, summary);
		params.putString(KEY_TARGET_URL, url);
		params.putString(KEY_IMAGE_URL, imgUrl);
		// Without a listener, BaseUiListener is used, so the outcome is only logged.
		tencent.shareToQQ(activity, params, listener == null ? new BaseUiListener() : listener);
	}

	public static void send2QZone(Tencent tencent, Activity activity, String title, String summary, String url,
			String imgUrl, IUiListener listener) {
		Bundle params = new Bundle();
		params.putInt(KEY_TYPE, TYPE_DEFAULT);
		params.putString(KEY_TITLE, title);
		params.putString(KEY_SUMMARY, summary);
		params.putString(KEY_TARGET_URL, url);
		// QZone takes a list of image urls
		ArrayList<String> imgs = new ArrayList<String>();
		// A null image url leaves the list empty instead of holding a null entry.
		if (imgUrl != null) {
			imgs.add(imgUrl);
		}
		params.putStringArrayList(KEY_IMAGE_URL, imgs);
		tencent.shareToQzone(activity, params, listener == null ? new BaseUiListener() : listener);
	}

	public static void send2WX(IWXAPI api, String title, String desc, String url, Bitmap thumb) {
		sendWebPage(api, title, desc, url, thumb, SendMessageToWX.Req.WXSceneSession);
	}

	public static void send2WXCircle(IWXAPI api, String title, String desc, String url, Bitmap thumb) {
		sendWebPage(api, title, desc, url, thumb, SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * The state string goes out with the request and comes back with WeChat's answer, so the
	 * receiver can tell that the answer belongs to this login.
	 */
	public static void getAuthCode(IWXAPI api) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "flygift_login";
		api.sendReq(req);
	}

	private static void sendWebPage(IWXAPI api, String title, String desc, String url, Bitmap thumb, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		if (thumb != null) {
			// The thumb is forced to 150 by 150, so a non-square image is stretched; without a
			// thumb the message goes out with none.
			Bitmap scaled = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
			msg.thumbData = toByteArray(scaled);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag differs from one millisecond to the next; WeChat returns it with the
		// answer to this request.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	private static byte[] toByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80 drops any transparency and keeps the bytes small.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
