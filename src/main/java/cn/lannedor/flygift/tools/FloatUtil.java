package cn.lannedor.flygift.tools;

import java.math.BigDecimal;

/**
 * Money display: a price rounded half up to two decimals, e.g. 12.5 gives "12.50".
 */
public class FloatUtil {

	public static String getToDecimals(double value) {
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
