/*
 * Turns an order into the string Alipay's mobile payment takes. getOrderInfo joins quoted
 * key=value pairs holding the merchant fields, the notify URL and fixed service settings. sign
 * signs that text with SHA1withRSA using the PKCS#8 key, and getPayInfo appends the URL-encoded
 * signature and the sign type. The single instance holds nothing but constants.
 */
package cn.lannedor.flygift.tools;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Builds the signed order string that Alipay's PayTask.pay takes.
 */
public class CommonAlipayHelper {

	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	private static final String SELLER = "YOUR_ALIPAY_SELLER";
	private static final String RSA_PRIVATE = "YOUR_ALIPAY_RSA_PRIVATE_KEY";
	private static final String NOTIFY_URL = "http://shop.api.example/index.php?m=Gift&a=payNotify";

	private static CommonAlipayHelper mInstance = null;

	private CommonAlipayHelper() {
	}

	/**
	 * synchronized, so two threads never each create an instance.
	 */
	public static synchronized CommonAlipayHelper getInstance() {
		if (mInstance == null) {
			mInstance = new CommonAlipayHelper();
		}
		return mInstance;
	}

	/**
	 * orderId is the app's order number; a null body repeats the subject.
	 */
	public String getPayInfo(String orderId, String subject, String body, float price) {
		// The exact text that is signed is the text returned before the sign.
		String orderInfo = getOrderInfo(orderId, subject, body == null ? subject : body, price);
		String sign = sign(orderInfo);
		try {
			// URL encoding turns Base64's "+", "/" and "=" into percent escapes. A null signature
			// is sent as an empty sign.
			sign = URLEncoder.encode(sign == null ? "" : sign, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
	}

	private String getOrderInfo(String orderId, String subject, String body, float price) {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(PARTNER).append("\"");
		sb.append("&seller_id=\"").append(SELLER).append("\"");
		sb.append("&out_trade_no=\"").append(orderId).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		// The price is formatted by FloatUtil.getToDecimals before quoting.
		sb.append("&total_fee=\"").append(FloatUtil.getToDecimals(price)).append("\"");
		sb.append("&notify_url=\"").append(NOTIFY_URL).append("\"");
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		sb.append("&it_b_pay=\"30m\"");
		sb.append("&return_url=\"m.alipay.com\"");
		return sb.toString();
	}

	/**
	 * RSA-SHA1 over the order string with the merchant key, Base64; null when the key is unusable.
	 */
	private String sign(String content) {
		try {
			// Any failure in decoding, key building or signing lands in the catch and makes the
			// method return null.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 on one line, so no line break enters the order string.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
