/*
 * View helpers: building styled TextViews, sizing a ListView or GridView to the full height of its
 * content by measuring adapter views one by one, turning [f_N] emoticon codes into drawable spans
 * or the word 表情, highlighting a text range, and converting dp to pixels. The height methods set
 * LinearLayout.LayoutParams on the view, with full width and the summed height.
 */
package cn.lannedor.flygift.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.user.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 创建提供API接口的工具类
 */
public final class WidgetUtil {

	/**
	 * 生成type TextView
	 */
	public static TextView getTextView(Context context, int textSize, int textColorID) {
		// textSize is applied in dp; line spacing adds 3 px plus a 1.2 multiplier.
		TextView item = new TextView(context);
		item.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		item.setLineSpacing(3f, 1.2f);
		item.setTextColor(context.getResources().getColor(textColorID));
		item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		return item;
	}

	/**
	 * 根据内容动态设置ListView的高度
	 * 
	 * @param adapter 数据源
	 */
	public static void autoSetListViewHeight(ListView lv, Adapter adapter) {
		int totalHeight = 0;
		if (adapter != null && adapter.getCount() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// 获取 ListView 的每一个子项
				View listItem = adapter.getView(i, null, lv);
				if (listItem != null) {
					// 获取子项的高度，以便确定 ListView 的高度
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
		}
		// Dividers sit between rows, so n rows add n−1 divider heights; e.g. 3 rows of 50 px with
		// 2 px dividers give 154 px.
		totalHeight += lv.getDividerHeight() * (adapter.getCount() - 1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, totalHeight);
		lv.setLayoutParams(params);
	}

	/**
	 * 获取某个位置的ListView的子项的高度
	 * 
	 * @param lv  ListView 对象
	 * @param position 子项位置
	 */
	public static int getListViewItemHeight(ListView lv, int position) {
		// Returns 0 when there is no adapter, the adapter is empty, or the row view is null.
		int height = 0;
		Adapter adapter = lv.getAdapter();
		if (adapter != null && adapter.getCount() > 0) {
			View listItem = adapter.getView(position, null, lv);
			if (listItem != null) {
				listItem.measure(0, 0);
				height = listItem.getMeasuredHeight();
			}
		}
		return height;
	}

	/**
	 * 获取定位滚动到某个位置的ListView的具体高度
	 * 
	 * @param lv ListView 对象
	 * @param position 子项位置
	 */
	public static int getListViewScrollHeightInPostion(ListView lv, int position) {
		// Sums rows 0 to position−1 plus one divider per summed row, which gives the top offset of
		// that row, and also resizes the ListView to that height; e.g. position 2 with 40 px rows
		// and 1 px dividers gives 82.
		int totalHeight = 0;
		Adapter adapter = lv.getAdapter();
		if (adapter != null && adapter.getCount() > 0) {
			for (int i = 0; i < position; i++) {
				View listItem = adapter.getView(i, null, lv);
				if (listItem != null) {
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
		}
		totalHeight += lv.getDividerHeight() * position;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, totalHeight);
		lv.setLayoutParams(params);
		return totalHeight;
	}

	/**
	 * 根据内容动态设置GridView的高度
	 * 
	 * @param numColumns 每行列数
	 * @param verticalSpacing 网格间垂直间距 
	 */
	public static void autoSetGridViewHeight(GridView gv, Adapter adapter, int numColumns, int verticalSpacing) {
		int totalHeight = 0;
		if (adapter != null && adapter.getCount() > 0) {
			// Measures only the first item of each row (indices 0, numColumns, 2·numColumns…) and
			// takes it as that row's height.
			for (int i = 0; i < adapter.getCount(); i += numColumns) {
				// 获取 GridView 的每一个子项
				View gridItem = adapter.getView(i, null, gv);
				if (gridItem != null) {
					// 获取子项的高度，以便确定 GridView 的高度
					gridItem.measure(0, 0);
					totalHeight += gridItem.getMeasuredHeight();
				}
			}
		}
		// Adds spacing for gv.getCount()/numColumns rows as a fraction, then the padding. With 7
		// items in 3 columns, three rows are measured, and 10 px spacing adds 23.33 before the sum
		// is truncated.
		totalHeight = (int) (totalHeight + verticalSpacing * ((float) gv.getCount() / numColumns)) + gv.getPaddingTop() + gv.getPaddingBottom();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, totalHeight);
		gv.setLayoutParams(params);
	}

	/**
	 * 表情代码转换为图片
	 * 
	 * @param content 内容
	 */
	public static SpannableString txtToImg(Context context, String content) {
		SpannableString sb = new SpannableString(content);
		// Matches codes such as [f_12]; stripping the brackets gives the field name f_12, which is
		// looked up by reflection in R.drawable.
		Pattern pt = Pattern.compile("\\[f_\\d+\\]");
		Matcher mt = pt.matcher(content);
		while (mt.find()) {
			String emoji = mt.group();
			int start = mt.start();
			int end = mt.end();
			try {
				Field field = R.drawable.class
						.getDeclaredField(emoji.substring(1,
								emoji.length() - 1));
				int resId = field.getInt(R.drawable.class);
				Drawable emojiImage = context.getResources().getDrawable(resId);
				// A code with no matching drawable throws NoSuchFieldException, which is caught,
				// so that code stays as plain text.
				if (emojiImage != null) {
					emojiImage.setBounds(0, 0, emojiImage.getIntrinsicWidth(),
							emojiImage.getIntrinsicHeight());
					ImageSpan imageSpan = new ImageSpan(emojiImage,
							ImageSpan.ALIGN_BASELINE);
					sb.setSpan(imageSpan, start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
			}
		}
		return sb;
	}

	/**
	 * 表情代码转换为文字
	 * 
	 * @param content 内容
	 */
	public static String emotionsToText(Context context, String content) {

		Pattern pt = Pattern.compile("\\[f_\\d+\\]");
		Matcher mt = pt.matcher(content);
		while (mt.find()) {
			String emoji = mt.group();
			// replace swaps every occurrence of the code at once, while the matcher keeps scanning
			// the original text, so a repeated code only repeats a replace that changes nothing.
			content = content.replace(emoji, "表情");
		}
		return content;
	}

	/**
	 * dp值转换为像素
	 * 
	 * @param dp
	 */
	public static float dp2pxFloat(Context context, int dp) {
		// Returns fractional pixels; dp2px rounds to an int instead.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * 生成高亮显示文本
	 * 
	 * @param text  文本内容
	 * @param start  开始位置
	 * @param end  结束位置
	 * @param highlightColor  高亮颜色
	 */
	public static SpannableString getTextSpan(CharSequence text, int start,
			int end, int highlightColor) {
		SpannableString spannableString = new SpannableString(text);
		ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);
		// EXCLUSIVE_INCLUSIVE extends the highlight to text inserted right after end, but not to
		// text inserted before start.
		spannableString.setSpan(span, start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		return spannableString;
	}

	/**
	 * dp转换为像素
	 * 
	 * @param dpValue dp
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; e.g. 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
