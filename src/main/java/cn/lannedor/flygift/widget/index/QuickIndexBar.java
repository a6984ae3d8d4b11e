package cn.lannedor.flygift.widget.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import com.lannedor.widget.stickylistheaders.ExpandableStickyListHeadersListView;

/**
 * The A-Z (and #) strip beside an indexed list: touching or sliding over a letter scrolls the list
 * to the first row of that letter's section, when the list has one.
 */
public class QuickIndexBar extends View {

	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private Paint mPaint = null;
	private int mTouchIndex = -1;
	private SectionIndexer mIndexer = null;
	private ExpandableStickyListHeadersListView mListView = null;

	public QuickIndexBar(Context context) {
		this(context, null);
	}

	public QuickIndexBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public QuickIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFF666666);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
				getResources().getDisplayMetrics()));
	}

	/**
	 * indexer gives the list's sections (its index letters, in list order) and where each starts.
	 */
	public void setListView(SectionIndexer indexer, ExpandableStickyListHeadersListView listView) {
		mIndexer = indexer;
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellHeight = getCellHeight();
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			float y = cellHeight * i + cellHeight / 2 - (fm.ascent + fm.descent) / 2;
			mPaint.setFakeBoldText(i == mTouchIndex);
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = (int) (event.getY() / getCellHeight());
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			if (index != mTouchIndex) {
				mTouchIndex = index;
				scrollToLetter(LETTERS[index]);
				invalidate();
			}
			setBackgroundColor(0x22000000);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchIndex = -1;
			setBackgroundColor(0x00000000);
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void scrollToLetter(String letter) {
		if (mIndexer == null || mListView == null) {
			return;
		}
		Object[] sections = mIndexer.getSections();
		if (sections == null) {
			return;
		}
		for (int i = 0; i < sections.length; i++) {
			if (letter.equals(String.valueOf(sections[i]))) {
				int position = mIndexer.getPositionForSection(i);
				if (position >= 0) {
					mListView.setSelection(position);
				}
				return;
			}
		}
	}

	private float getCellHeight() {
		return getHeight() / (float) LETTERS.length;
	}
}
