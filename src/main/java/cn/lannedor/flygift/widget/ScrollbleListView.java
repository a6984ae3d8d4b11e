package cn.lannedor.flygift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView for use inside a ScrollView or another list's row: it measures all its rows and takes
 * their full height, so it never scrolls by itself.
 */
public class ScrollbleListView extends ListView {

	public ScrollbleListView(Context context) {
		super(context);
	}

	public ScrollbleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollbleListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
