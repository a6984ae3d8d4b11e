/*
 * Draws a centered row of page-indicator icons, with the current page using the selected drawable
 * and the others the unselected one. Nothing is drawn for fewer than two pages. The gap and the
 * icon sizes come from six styleable attributes read by position. setTotalPage and setCurrentPage
 * change the count and the selection and then trigger a redraw.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lannedor.tools.BitmapUtil;
import cn.lannedor.flygift.user.R;

public class PicIndexView extends View
{
	private int mCurrentPage = 0;
	private int mTotalPage = 0;

	private Drawable unselectBG = null;
	private Drawable selectBG = null;
	private int space = 8;
	private int size = 16;

	private int unselectSize = 0;
	private int selectSize = 0;

	public PicIndexView(Context context)
	{
		super(context);
	}

	public PicIndexView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes are read by index 0 to 5: unselected drawable, selected drawable, gap, icon
		// height, unselected width, selected width. Both widths default to the height.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PicIndexView);
		if (typedArray != null)
		{
			unselectBG = typedArray.getDrawable(0);
			selectBG = typedArray.getDrawable(1);
			space = typedArray.getDimensionPixelSize(2, space);
			size = typedArray.getDimensionPixelSize(3, size);

			unselectSize = typedArray.getDimensionPixelSize(4, size);
			selectSize = typedArray.getDimensionPixelSize(5, size);
		}
	}

	public void setTotalPage(int nPageNum)
	{
		mTotalPage = nPageNum;
		// Keeps the selection inside the new count by moving it to the last page.
		if (mCurrentPage >= mTotalPage)
		{
			mCurrentPage = mTotalPage - 1;
		}
		invalidate();
	}

	public int getCurrentPage()
	{
		return mCurrentPage;
	}

	public void setCurrentPage(int nPageIndex)
	{
		// Out-of-range indexes and the already current index are ignored, so these cases cause no
		// redraw.
		if ((nPageIndex >= 0) && (nPageIndex < mTotalPage) && (mCurrentPage != nPageIndex))
		{
			mCurrentPage = nPageIndex;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mTotalPage > 1)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF000000);

			Rect r = new Rect();
			getDrawingRect(r);

			int iconWidth = unselectSize;
			int iconHeight = size;

			// all unselected icons, one selected icon and the gaps between them
			int totalWidth = (mTotalPage - 1) * iconWidth + selectSize + space * (mTotalPage - 1);

			// Example: 5 pages, unselected width 16, selected width 24 and gap 8 give 4*16 + 24 +
			// 4*8 = 120; in a 200 px wide view the first icon starts at x = 40.
			int x = (r.width() - totalWidth) / 2;
			int y = (r.height() - iconHeight) / 2;

			for (int i = 0; i < mTotalPage; i++)
			{
				Bitmap bmp = BitmapUtil.drawableToBitmap(unselectBG);
				if (i == mCurrentPage)
				{
					iconWidth = selectSize;
					bmp = BitmapUtil.drawableToBitmap(selectBG);
				}
				else
				{
					iconWidth = unselectSize;
				}

				Rect r1 = new Rect();

				r1.left = x;
				r1.top = y;
				r1.right = x + iconWidth;
				r1.bottom = y + iconHeight;
				canvas.drawBitmap(bmp, null, r1, paint);
				// Advances by this icon's own width, so the wider selected icon pushes the icons
				// after it to the right.
				x = x + (space + iconWidth);
			}
		}
	}
}
