package com.lannedor.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts. Every time is in milliseconds.
 */
public class TimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String getDateTextByFormat(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * How long ago: "just now" under a minute, then minutes, hours and days (under 30 days), and
	 * the date after that. A time in the future counts as "just now".
	 */
	public static String getLessDateTime(long millis) {
		long diff = System.currentTimeMillis() - millis;
		if (diff < MINUTE) {
			return "just now";
		} else if (diff < HOUR) {
			return (diff / MINUTE) + " min ago";
		} else if (diff < DAY) {
			return (diff / HOUR) + " h ago";
		} else if (diff < 30 * DAY) {
			return (diff / DAY) + (diff < 2 * DAY ? " day ago" : " days ago");
		}
		return getDateTextByFormat("yyyy-MM-dd", millis);
	}

	/**
	 * The time of day of a timeline post, e.g. "14:05". The post's day and month are shown
	 * separately.
	 */
	public static String getTimeLineFormat(long millis) {
		return getDateTextByFormat("HH:mm", millis);
	}

	/**
	 * Whole calendar days between today and the day of millis, as a distance (never negative).
	 */
	public static int getDistanceDay(long millis) {
		long today = startOfDay(System.currentTimeMillis());
		long day = startOfDay(millis);
		return (int) Math.abs(Math.round((day - today) / (double) DAY));
	}

	private static long startOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
