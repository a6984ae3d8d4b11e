package cn.lannedor.flygift.tools;

import android.app.Activity;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Hands an order to WeChat pay. The answer comes back to WXPayEntryActivity, which broadcasts
 * "cn.lannedor.flygift.user.weixin_pay".
 */
public class WeixinPayUtil {

	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final String PARTNER_ID = "YOUR_WEIXIN_PARTNER_ID";
	private static final String API_KEY = "YOUR_WEIXIN_API_KEY";

	private IWXAPI mApi = null;

	public WeixinPayUtil(Activity activity) {
		mApi = WXAPIFactory.createWXAPI(activity, APP_ID, true);
		mApi.registerApp(APP_ID);
	}

	/**
	 * The order number is the prepay id; the description and the amount go along in extData, which
	 * WeChat gives back with its answer.
	 */
	public void pay(String orderInfo, float price, String intro) {
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.partnerId = PARTNER_ID;
		req.prepayId = orderInfo;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = UUID.randomUUID().toString().replace("-", "");
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.extData = intro + " " + FloatUtil.getToDecimals(price);
		req.sign = sign("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + API_KEY);
		mApi.sendReq(req);
	}

	/**
	 * Upper-case MD5 hex of the sorted parameter string.
	 */
	private String sign(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
