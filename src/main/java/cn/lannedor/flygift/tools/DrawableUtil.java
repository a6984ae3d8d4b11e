package cn.lannedor.flygift.tools;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtil {

	/**
	 * Selector: the second drawable while pressed, selected or checked (a tab's current indicator,
	 * a list's chosen row), the first one otherwise.
	 */
	public static Drawable getStateListDrawable(Drawable normal, Drawable selected) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
		drawable.addState(new int[]{android.R.attr.state_selected}, selected);
		drawable.addState(new int[]{android.R.attr.state_checked}, selected);
		drawable.addState(new int[]{}, normal);
		return drawable;
	}

	/**
	 * Text colours by state: pressed (or selected), focused, disabled, and normal for the rest.
	 */
	public static ColorStateList createColorStateList(int normal, int pressed, int focused, int unable) {
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_selected},
				new int[]{android.R.attr.state_focused},
				new int[]{-android.R.attr.state_enabled},
				new int[]{}
		};
		int[] colors = new int[]{pressed, pressed, focused, unable, normal};
		return new ColorStateList(states, colors);
	}

	/**
	 * Tints an icon: every pixel takes the colour and keeps its own alpha, so a shape drawn on a
	 * transparent background comes out in that colour. The source is left as it is.
	 */
	public static Bitmap translatBitmap(Bitmap src, int color) {
		if (src == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return result;
	}
}
