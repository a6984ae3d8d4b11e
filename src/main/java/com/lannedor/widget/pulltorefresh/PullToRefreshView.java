/*
 * Turns a vertical drag at either end of the wrapped list or scroll view into a refresh request.
 * onInterceptTouchEvent watches the touches. Once isRefreshViewScroll finds the content at the
 * matching end, this view takes over the gesture, and onTouchEvent moves the header's top margin
 * by a share of each move, switching the header or footer look as a threshold is crossed. On
 * release it either snaps back, or holds the header or footer in view and calls the listener. New
 * pulls stay off until the matching complete method runs. The header margin is the only position
 * state, and after setup every change goes through setHeaderTopMargin.
 */
package com.lannedor.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannedor.lib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps one AdapterView or ScrollView (declared inside it in a layout). Pulling down at the top
 * of the content reveals a header and, released far enough, refreshes; pulling up at the end
 * reveals a footer and loads more. The header sits above the content with a negative top margin;
 * pulls move that margin, which shifts header, content and footer together. The owner ends a
 * refresh with onHeaderRefreshComplete() / onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Called once for each pull-down released past the threshold. The header stays in the
	 * refreshing state until onHeaderRefreshComplete().
	 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * Set by isRefreshViewScroll when a gesture is taken over and cleared on release. It decides
	 * which end each move drives.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	// Only this share of the finger's travel moves the views.
	private static final float FRICTION = 0.3f;

	private View mHeaderView = null;
	private ImageView mHeaderArrow = null;
	private ProgressBar mHeaderProgress = null;
	private TextView mHeaderHint = null;
	private TextView mHeaderTime = null;
	private PullToListViewFooter mFooterView = null;
	private int mHeaderHeight = 0;
	private int mFooterHeight = 0;

	private AdapterView<?> mAdapterView = null;
	private ScrollView mScrollView = null;

	private int mHeaderState = STATE_NORMAL;
	private int mFooterState = STATE_NORMAL;
	private int mPullState = PULL_NONE;
	private boolean mHeaderEnabled = true;
	/**
	 * Raw screen Y, so the deltas stay right while the children shift under the finger.
	 */
	private float mLastY = 0;
	private final int mTouchSlop;

	private OnHeaderRefreshListener mOnHeaderRefreshListener = null;
	private OnFooterRefreshListener mOnFooterRefreshListener = null;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		addHeaderView();
	}

	private void addHeaderView() {
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.pulltolistview_header, this, false);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.pulltolistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pulltolistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.pulltolistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.pulltolistview_header_time);
		mHeaderHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		// With a negative margin of its full height, the header rests just above this view's top
		// edge. Margin 0 shows all of it.
		params.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added here, after the inflated children, so it sits below the content. The header was
		// already put at index 0 in the constructor, before them.
		mFooterView = new PullToListViewFooter(getContext());
		mFooterHeight = measureHeight(mFooterView);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
		// The loop also sees the header and footer, but only AdapterView and ScrollView children
		// are kept. With several of one kind, the last one wins.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) child;
			} else if (child instanceof ScrollView) {
				mScrollView = (ScrollView) child;
			}
		}
	}

	private int measureHeight(View view) {
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	/**
	 * null turns pulling up off.
	 */
	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * Turns pulling down off for good and hides the header.
	 */
	public void removeHeadView() {
		mHeaderEnabled = false;
		mHeaderView.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		float y = e.getRawY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastY keeps the down point until a pull starts, so the slop is measured from the
			// first touch. Resetting it here means the views move from this point on, not by the
			// slop already travelled.
			if (isRefreshViewScroll(y - mLastY)) {
				mLastY = y;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getRawY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the down event. Later moves then come straight here
			// without the slop test, and with mPullState still PULL_NONE they move nothing.
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = y - mLastY;
			if (mPullState == PULL_DOWN) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP) {
				footerPrepareToRefresh(deltaY);
			}
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		// A cancel ends the gesture the same way a lift does, so a cancelled pull past the
		// threshold still refreshes.
		case MotionEvent.ACTION_CANCEL:
			// Example with a 60 px header and a 50 px footer. A pull-down refreshes once the
			// margin reaches 0, which is 200 px of finger at FRICTION 0.3. A pull-up needs the
			// margin at -110 or below, which is 50 px past rest, about 167 px of finger.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
			} else if (mPullState == PULL_UP) {
				if (Math.abs(topMargin) >= mHeaderHeight + mFooterHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
			}
			mPullState = PULL_NONE;
			break;
		}
		return true;
	}

	/**
	 * Whether a move of deltaY starts a pull: down at the top of the content, up at its end,
	 * while nothing is refreshing and the direction has a listener.
	 */
	private boolean isRefreshViewScroll(float deltaY) {
		// Because refreshing blocks new pulls, each listener is called at most once until its
		// complete method resets the state.
		if (mHeaderState == STATE_REFRESHING || mFooterState == STATE_REFRESHING
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		boolean canPullDown = deltaY > 0 && mHeaderEnabled && mOnHeaderRefreshListener != null;
		boolean canPullUp = deltaY < 0 && mOnFooterRefreshListener != null;
		if (mAdapterView != null) {
			View first = mAdapterView.getChildAt(0);
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// An adapter view with no children counts as at the top. Otherwise its first item must
			// be showing, with its top not above the top padding.
			if (canPullDown && (first == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= mAdapterView.getPaddingTop()))) {
				mPullState = PULL_DOWN;
				return true;
			}
			// This needs a child, so an empty adapter view never starts a pull-up here.
			if (canPullUp && last != null && mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom()) {
				mPullState = PULL_UP;
				return true;
			}
		}
		// Checked after the adapter view, so if both exist, a pull the adapter view refuses can
		// still start here.
		if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			if (canPullDown && mScrollView.getScrollY() == 0) {
				mPullState = PULL_DOWN;
				return true;
			}
			// At the end when the content fits in the visible height plus what is scrolled off the
			// top. For example, content 1000, view 600 and scrollY 400 gives 1000 ≤ 1000.
			if (canPullUp && child != null && child.getMeasuredHeight() <= mScrollView.getHeight() + mScrollView.getScrollY()) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	private void headerPrepareToRefresh(float deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (newTopMargin >= 0 && mHeaderState != STATE_READY) {
			mHeaderHint.setText(R.string.pull_to_refresh_release_label);
			mHeaderArrow.setRotation(180);
			mHeaderState = STATE_READY;
		} else if (newTopMargin < 0 && mHeaderState != STATE_NORMAL) {
			mHeaderHint.setText(R.string.pull_to_refresh_pull_label);
			mHeaderArrow.setRotation(0);
			mHeaderState = STATE_NORMAL;
		}
	}

	private void footerPrepareToRefresh(float deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (Math.abs(newTopMargin) >= mHeaderHeight + mFooterHeight && mFooterState != STATE_READY) {
			mFooterView.ready();
			mFooterState = STATE_READY;
		} else if (Math.abs(newTopMargin) < mHeaderHeight + mFooterHeight && mFooterState != STATE_NORMAL) {
			mFooterView.normal();
			mFooterState = STATE_NORMAL;
		}
	}

	/**
	 * Moves the header margin by a share of deltaY, never back past the resting place of the
	 * current pull, and returns the new margin.
	 */
	private int changingHeaderViewTopMargin(float deltaY) {
		int topMargin = getHeaderTopMargin();
		// The (int) cast truncates toward zero. At -60, a move of +3 (+0.9) gives -59, but a move
		// of -3 (-0.9) leaves -60.
		int newTopMargin = (int) (topMargin + deltaY * FRICTION);
		if (mPullState == PULL_DOWN) {
			// A pull-down never lifts the header back above its rest place, and a pull-up never
			// lets the margin climb above it. So reversing the finger stops at rest.
			newTopMargin = Math.max(-mHeaderHeight, newTopMargin);
		} else if (mPullState == PULL_UP) {
			newTopMargin = Math.min(-mHeaderHeight, newTopMargin);
		}
		setHeaderTopMargin(newTopMargin);
		return newTopMargin;
	}

	private void headerRefreshing() {
		mHeaderState = STATE_REFRESHING;
		setHeaderTopMargin(0);
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.pull_to_refresh_refreshing_label);
		if (mOnHeaderRefreshListener != null) {
			// Called after the state and look have changed, so a listener that completes at once
			// leaves the header reset.
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = STATE_REFRESHING;
		// Keeps the content raised by the footer's height, so the loading footer stays in view.
		setHeaderTopMargin(-(mHeaderHeight + mFooterHeight));
		mFooterView.loading();
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * Ends a pull-down refresh: the header goes back and shows the time of this refresh.
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderArrow.setVisibility(View.VISIBLE);
		mHeaderArrow.setRotation(0);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.pull_to_refresh_pull_label);
		// The time is stamped only when a refresh was running. A call at any other time still
		// resets the header look.
		if (mHeaderState == STATE_REFRESHING) {
			String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date());
			mHeaderTime.setText(getResources().getString(R.string.pull_to_refresh_lasttime) + time);
			mHeaderTime.setVisibility(View.VISIBLE);
		}
		mHeaderState = STATE_NORMAL;
	}

	/**
	 * Ends a pull-up load: the footer goes back out of sight.
	 */
	public void onFooterRefreshComplete() {
		setHeaderTopMargin(-mHeaderHeight);
		mFooterView.normal();
		mFooterState = STATE_NORMAL;
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}
}
