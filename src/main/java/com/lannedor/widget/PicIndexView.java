/*
 * Draws a centered row of equal-size page dots, using the selected drawable at the current page
 * and the unselected drawable elsewhere. Spacing, dot size and both drawables come from XML
 * attributes. setTotalPage clamps the current page, and setCurrentPage ignores out-of-range
 * indexes. Each change redraws only through invalidate, and nothing is drawn for one page or
 * fewer.
 */
package com.lannedor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lannedor.lib.R;
import com.lannedor.tools.BitmapUtil;

/**
 * PicIndexView
 */
public class PicIndexView extends View {
	
	private int mCurrentPage = 0;
	private int mTotalPage = 0;

	private Drawable unselectBG = null;
	private Drawable selectBG = null;
	private int space = 8;
	private int size = 16;

	public PicIndexView(Context context) {
		super(context);
	}
	
	public PicIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PicIndexView);
		if(a != null) {
			unselectBG = a.getDrawable(R.styleable.PicIndexView_PIV_unselect_bg);
			selectBG = a.getDrawable(R.styleable.PicIndexView_PIV_select_bg);
			space = a.getDimensionPixelSize(R.styleable.PicIndexView_PIV_item_between_space, space);
			size = a.getDimensionPixelSize(R.styleable.PicIndexView_PIV_item_item_size, size);
		}
	}

	public void setTotalPage(int nPageNum) {
		mTotalPage = nPageNum;
		// Shrinking to zero pages leaves the current page at -1.
		if( mCurrentPage >= mTotalPage )
			mCurrentPage = mTotalPage - 1; 
		invalidate();
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public void setCurrentPage(int nPageIndex) {
		// Indexes outside 0 to total-1 are dropped silently, and an unchanged index skips the
		// redraw.
		if( nPageIndex >= 0 && nPageIndex < mTotalPage ) {
			if( mCurrentPage != nPageIndex ) {
				mCurrentPage = nPageIndex;
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mTotalPage > 1) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
		
			Rect r = new Rect();
			getDrawingRect(r);
			
			int iconWidth = size;
			int iconHeight = size;

			// Example: width 200, three dots of 16 with space 8 makes a row of 48 + 16 = 64, so
			// startX = (200 - 64) / 2 = 68.
			int startX = (r.width() - ((mTotalPage * iconWidth) + (space * (mTotalPage-1)))) / 2;
			int startY = (r.height() - iconHeight) / 2;

			int x = startX;
			int y = startY;
			for( int i = 0; i < mTotalPage; i++ ) {
				Bitmap bmp = BitmapUtil.drawableToBitmap(unselectBG);
				// Only the dot whose index equals the current page uses the selected drawable.
				if( i == mCurrentPage ) 
					bmp = BitmapUtil.drawableToBitmap(selectBG);
				
				Rect r1 = new Rect();
				r1.left = x;
				r1.top = y;
				r1.right = x + iconWidth;
				r1.bottom = y + iconHeight;

				canvas.drawBitmap( bmp, null, r1, paint );
				
				// Steps by size plus space, so in the example the next dot starts at 68 + 24 = 92.
				x += space + iconWidth;
			}	
		}
	}
}
