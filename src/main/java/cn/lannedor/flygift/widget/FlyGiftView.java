/*
 * Builds a vertical accordion of question rows from a FlyGiftInfo, one SubFlyGiftView per title,
 * and steps the user through them. Answering a row opens the next row with that answer's follow-up
 * options. When no follow-up remains, every row's answer is passed to the completion listener.
 * Rows are created only once a measured height leaves room for content. The shared animation
 * listener toggles isFinished, so taps and answers are ignored while a row switch animates, and it
 * records which row is open.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import cn.lannedor.flygift.bean.FlyGiftInfo;
import cn.lannedor.flygift.bean.QuestenInfo;
import cn.lannedor.flygift.bean.QuestenOptions;

import com.lannedor.tools.DLog;
import cn.lannedor.flygift.tools.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class FlyGiftView extends LinearLayout {
    private FlyGiftInfo mInfo = null;
    private int mWidth = 0, mHeight = 0;
    private int mContentHeight = 0;
    /**
     * Child index of the expanded row. It is updated only when a switch animation finishes, copied
     * from mClickPosition, which holds the row being opened.
     */
    private int mOpenPosition = 0;
    private int mClickPosition = 0;
    private AccelerateDecelerateInterpolator mInterpolator = null;
    /**
     * True when no row switch is animating; both input handlers check it first.
     */
    private boolean isFinished = true;
    private onCompleteListener onCompleteListener = null;

    /**
     * 现在选择的答案列表
     */
    private ArrayList<QuestenOptions> mSelectList = null;

    public FlyGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
	super(context, attrs, defStyleAttr);
	setOrientation(VERTICAL);
    }

    public FlyGiftView(Context context) {
	this(context, null);
    }

    public FlyGiftView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
	super.onFinishInflate();
	// Deferred with post so it runs after the current message. If setData has not supplied info
	// yet, or mHeight is still 0, the content height does not exceed 1 and no rows are built.
	post(new Runnable() {

	    @Override
	    public void run() {
		initTitles();
	    }
	});
    }

    public void setCompleteListener(onCompleteListener listener) {
	onCompleteListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	// Takes the spec size whatever the mode; mHeight feeds the content-height split in initTitles.
	mWidth = MeasureSpec.getSize(widthMeasureSpec);
	mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Rows are built from the info only when none exist yet. If rows already exist, initTitles
     * just resizes them.
     */
    public void setData(FlyGiftInfo info, ArrayList<QuestenOptions> selectList) {
	mInfo = info;
	mSelectList = selectList;
	initTitles();
	invalidate();
    }

    /**
     * Restores saved answers: row 0 gets the top-level questions, and row i gets the options of
     * the answer chosen in row i-1. The last answered row is then opened with its answer shown.
     * For example, two saved answers fill rows 0 and 1 and open row 1, passing null as the row to
     * close.
     */
    private void setSelectState() {
	if (mSelectList != null) {
	    for (int i = 0; i < mSelectList.size(); i++) {
		SubFlyGiftView subFlyGiftView = (SubFlyGiftView) getChildAt(i);
		if (i == 0) {
		    subFlyGiftView.setOptionList(mInfo.questions);
		} else {
		    subFlyGiftView.setOptionList(mSelectList.get(i - 1).options);
		}
	    }
	    int size = mSelectList.size() - 1;
	    if (size >= 0) {
		mClickPosition = size;
		SubFlyGiftView subFlyGiftView = (SubFlyGiftView) getChildAt(mClickPosition);
		subFlyGiftView.setReady(true);
		subFlyGiftView.setAnswer(mSelectList.get(size));
		SubFlyGiftView.switchAnima(subFlyGiftView, null, animalistener);
	    }
	}
    }

    /**
     * Also clears saved selections, so after the rebuild the delayed open shows row 0 instead of
     * restoring answers.
     */
    public void reset() {
	mOpenPosition = 0;
	mClickPosition = 0;
	mSelectList = null;
	removeAllViews();
	initTitles();
	invalidate();
    }

    /**
     * Worked example: a view 1000 px tall with 3 titles at density 2 reserves 3 × 146 px, leaving
     * 562 px of content height.
     */
    private void initTitles() {
	if (mInfo != null) {
	    // Each title reserves WidgetUtil.dp2pxFloat(getContext(), 73); the rest of the height is shared
	    // by the open row's content.
	    mContentHeight = (int) (mHeight - mInfo.titles.size() * WidgetUtil.dp2pxFloat(getContext(), 73));
	}
	// Rows are built only when none exist and there is room for content. Every later call takes
	// the else branch and just resizes the existing rows to the new content height.
	if (getChildCount() == 0 && mContentHeight > 1) {
	    mInterpolator = new AccelerateDecelerateInterpolator();
	    if (mInfo != null && mContentHeight > 0 && mInfo.titles != null) {
		for (int i = 0; i < mInfo.titles.size(); i++) {
		    addTitle(i, mInfo.titles.get(i));
		}
	    }
	    if (getChildCount() > 0) {
		// 500 ms after the rows are added, row 0 opens with the top-level questions if there are
		// no saved selections. Otherwise the saved state is restored.
		postDelayed(new Runnable() {

		    @Override
		    public void run() {
			if (mSelectList == null || mSelectList.size() == 0) {
			    SubFlyGiftView subFlyGiftView = (SubFlyGiftView) getChildAt(0);
			    mOpenPosition = 0;
			    subFlyGiftView.setReady(true);
			    SubFlyGiftView.switchAnima(subFlyGiftView, null, animalistener);
			    subFlyGiftView.setOptionList(mInfo.questions);
			} else {
			    setSelectState();
			}
		    }
		}, 500);
	    }
	} else {
	    for (int i = 0; i < getChildCount(); i++) {
		SubFlyGiftView view = (SubFlyGiftView) getChildAt(i);
		view.setHeight(mContentHeight);
	    }
	}
    }

    /**
     * The view id equals both the child index and the insertion index. The click and answer
     * handlers rely on this to map a view back to its position. A saved answer at this index is
     * shown and marks the row ready.
     */
    private void addTitle(int id, QuestenInfo info) {
	SubFlyGiftView subView = new SubFlyGiftView(getContext(), info, mContentHeight);
	subView.setId(id);
	subView.setOnClickListener(titleClickListener);
	subView.setAnswerCallBack(callBack);
	if (mSelectList != null && mSelectList.size() > id) {
	    QuestenOptions answerOptions = mSelectList.get(id);
	    subView.setAnswer(answerOptions);
	    subView.setReady(true);
	}
	addView(subView, id);
    }

    /**
     * Marks every row after id as not ready, so those rows cannot be reopened by a title tap until
     * answered again. When id is the last row, the loop does nothing.
     */
    private void resetAsnwer(int id) {
	int childCount = getChildCount();
	if (id + 1 < childCount) {
	    for (int i = id + 1; i < childCount; i++) {
		((SubFlyGiftView) getChildAt(i)).setReady(false);
	    }
	}
    }

    /**
     * Called when row id is answered. If the answer brought follow-up options and a later row
     * exists, row id+1 receives them and opens, closing the open row. Otherwise the rows' answers
     * are collected in order and handed to the completion listener. An empty follow-up list
     * therefore completes the flow even before the last row.
     */
    SubFlyGiftView.OnAnswerCallBack callBack = new SubFlyGiftView.OnAnswerCallBack() {

	@Override
	public void callBack(int id, List<QuestenOptions> list) {
	    if (isFinished) {
		if (list != null && list.size() > 0 && id < getChildCount() - 1) {
		    mClickPosition = id + 1;
		    if (mOpenPosition != mClickPosition) {
			SubFlyGiftView clickView = (SubFlyGiftView) getChildAt(mClickPosition);
			if (clickView != null) {
			    clickView.setReady(true);
			    clickView.setOptionList(list);
			    if (mOpenPosition != mClickPosition) {
				SubFlyGiftView.switchAnima(clickView, (SubFlyGiftView) getChildAt(mOpenPosition), animalistener);
			    }
			}
		    }
		} else {
		    ArrayList<QuestenOptions> alist = new ArrayList<QuestenOptions>();
		    for (int i = 0; i < getChildCount(); i++) {
			SubFlyGiftView view = (SubFlyGiftView) getChildAt(i);
			alist.add(view.getAnswer());
		    }
		    if (onCompleteListener != null) {
			onCompleteListener.complete(alist);
		    }
		    DLog.i("play....");
		}
	    }
	}
    };

    /**
     * A title tap clears readiness for all rows after the tapped row, even when no switch follows.
     * It then opens the tapped row only if that row is ready and not already open.
     */
    View.OnClickListener titleClickListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	    if (isFinished) {
		int id = v.getId();
		mClickPosition = id;
		resetAsnwer(mClickPosition);
		SubFlyGiftView clickView = (SubFlyGiftView) getChildAt(mClickPosition);
		if (mOpenPosition != mClickPosition && clickView.getReady()) {
		    SubFlyGiftView.switchAnima(clickView, (SubFlyGiftView) getChildAt(mOpenPosition), animalistener);
		}
	    }
	}
    };

    /**
     * onStar blocks input and invalidates the rows after the target. onFinish re-enables input and
     * makes the target the open row.
     */
    SubFlyGiftView.OnAnimaListener animalistener = new SubFlyGiftView.OnAnimaListener() {

	@Override
	public void onStar() {
	    isFinished = false;
	    resetAsnwer(mClickPosition);
	}

	@Override
	public void onFinish() {
	    isFinished = true;
	    mOpenPosition = mClickPosition;
	}
    };

    public interface onCompleteListener {
	public void complete(ArrayList<QuestenOptions> list);
    }
}
