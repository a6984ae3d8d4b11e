package com.lannedor.tools;

import java.util.regex.Pattern;

/**
 * Input checks.
 */
public class TextVerify {

	// The dial code is chosen apart from the number, so any number of 6 to 15 digits passes
	// (e.g. "13800138000").
	private static final Pattern MOBILE = Pattern.compile("^\\d{6,15}$");

	public static boolean isMobile(String text) {
		return text != null && MOBILE.matcher(text).matches();
	}
}
