package cn.lannedor.flygift.tools;

/**
 * One-argument logging under the app's tag. Calls pass a single message, which android.util.Log
 * does not offer; a null message is logged as "null".
 */
public class Log {

	private static final String TAG = "flygift";

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, String.valueOf(msg));
	}
}
