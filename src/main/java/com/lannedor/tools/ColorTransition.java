package com.lannedor.tools;

/**
 * Colour blending for animations.
 */
public class ColorTransition {

	/**
	 * The ARGB colour at fraction (0 = from, 1 = to) of the way between two colours.
	 */
	public static int interpolateColor(int from, int to, float fraction) {
		int a = blend((from >> 24) & 0xff, (to >> 24) & 0xff, fraction);
		int r = blend((from >> 16) & 0xff, (to >> 16) & 0xff, fraction);
		int g = blend((from >> 8) & 0xff, (to >> 8) & 0xff, fraction);
		int b = blend(from & 0xff, to & 0xff, fraction);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int blend(int from, int to, float fraction) {
		return Math.round(from + (to - from) * fraction);
	}
}
