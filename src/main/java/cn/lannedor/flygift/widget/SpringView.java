package cn.lannedor.flygift.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two circles, head and foot, joined by a waist that narrows as they move apart, like a drop
 * being pulled. The owner moves the points and calls invalidate().
 */
public class SpringView extends View {

	private Paint mPaint = null;
	private Path mPath = null;
	private Point mHeadPoint = null;
	private Point mFootPoint = null;

	public SpringView(Context context) {
		this(context, null);
	}

	public SpringView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPath = new Path();
		mHeadPoint = new Point();
		mFootPoint = new Point();
	}

	public Point getHeadPoint() {
		return mHeadPoint;
	}

	public Point getFootPoint() {
		return mFootPoint;
	}

	public void setIndicatorColor(int color) {
		mPaint.setColor(color);
	}

	/**
	 * The waist: tangent points on each circle perpendicular to the line between the centres,
	 * joined by quadratic curves through the midpoint.
	 */
	private void makePath() {
		float hx = mHeadPoint.getX(), hy = mHeadPoint.getY(), hr = mHeadPoint.getRadius();
		float fx = mFootPoint.getX(), fy = mFootPoint.getY(), fr = mFootPoint.getRadius();
		double angle = Math.atan2(fy - hy, fx - hx);
		float sin = (float) Math.sin(angle);
		float cos = (float) Math.cos(angle);

		float x1 = hx - hr * sin, y1 = hy + hr * cos;
		float x2 = hx + hr * sin, y2 = hy - hr * cos;
		float x3 = fx + fr * sin, y3 = fy - fr * cos;
		float x4 = fx - fr * sin, y4 = fy + fr * cos;
		float cx = (hx + fx) / 2, cy = (hy + fy) / 2;

		mPath.reset();
		mPath.moveTo(x1, y1);
		mPath.quadTo(cx, cy, x4, y4);
		mPath.lineTo(x3, y3);
		mPath.quadTo(cx, cy, x2, y2);
		mPath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		makePath();
		canvas.drawPath(mPath, mPaint);
		canvas.drawCircle(mHeadPoint.getX(), mHeadPoint.getY(), mHeadPoint.getRadius(), mPaint);
		canvas.drawCircle(mFootPoint.getX(), mFootPoint.getY(), mFootPoint.getRadius(), mPaint);
	}
}
