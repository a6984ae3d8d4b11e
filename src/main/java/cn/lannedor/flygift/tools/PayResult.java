/*
 * Parses the semicolon-separated payment answer into its resultStatus and result values, each
 * taken from inside its braces; other fields such as memo are dropped.
 */
package cn.lannedor.flygift.tools;

import android.text.TextUtils;

/**
 * The Alipay answer string: resultStatus={9000};memo={...};result={...}. "9000" is paid.
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		// Null or empty input leaves both values null.
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus=")) {
				resultStatus = gatValue(resultParam, "resultStatus");
			} else if (resultParam.startsWith("result=")) {
				result = gatValue(resultParam, "result");
			}
		}
	}

	/**
	 * The text between "key={" and the last "}", e.g. "resultStatus={6001}" gives "6001".
	 */
	private String gatValue(String content, String key) {
		String prefix = key + "={";
		int end = content.lastIndexOf("}");
		// A missing prefix or no closing brace after it gives null, while "resultStatus={}" gives
		// an empty string.
		if (!content.startsWith(prefix) || end < prefix.length()) {
			return null;
		}
		return content.substring(prefix.length(), end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
