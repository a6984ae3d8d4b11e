/*
 * Vertical scrolling menu of coloured bars built from a ColorBarAdapter, with staggered enter
 * animations and a simultaneous exit animation. setAdapter adds one child per item, uses the item
 * index as the view id and prebuilds the animator arrays in initAnim, so setAnimatorLister must be
 * called before it to take effect. playEnterAnim scrolls toward the selected item and starts each
 * enter set. A tap highlights the bar, runs playExitAnim and reports the index to the item
 * listener.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.ColorBarAdapter;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class ColorBarView extends ScrollView {
    
    /**
     * Delay in ms between the starts of successive items' enter animations.
     */
    private static final int SPACE_ITEM=130;
    private static final int EXIT_DURATION=200;
    private static final int ENTER_DURATION=400;
    private static final int EXTRA_SIZE=15;

    private ColorBarAdapter mAdapter=null;

    /**
     * Animation
     */
    private AnimatorSet[] mEnterSet=null;
    /**
     * Indexed like the container's children; both arrays are built in initAnim and stay null until
     * setAdapter has been called.
     */
    private AnimatorSet[] mExitSet=null;
    private AnimatorSet mChoiceSet=null;
    private Animator.AnimatorListener  mAnimatorLister = null;
    /**
     * Layout
     */
    private LinearLayout mContainer=null;

    /**
     * Listener
     */
    private onItemClickListener mItemClickListener =null;

    /**
     * The tapped view's id is its item index, set in setAdapter. The previous selection is reset
     * to normal text on white before the tapped bar takes its item colour with white text; the
     * adapter's selected position is read here but not changed.
     */
    View.OnClickListener listener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id=v.getId();
            if(id!=mAdapter.getSelectPosition()&&mAdapter.getSelectPosition()!=-1){
                TextView tv= (TextView) mContainer.getChildAt(mAdapter.getSelectPosition());
                tv.setTextColor(getResources().getColor(R.color.textColor));
                tv.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            TextView tv= (TextView) mContainer.getChildAt(id);
            tv.setBackgroundColor(mAdapter.getItem(id).bgColor);
            tv.setTextColor(getResources().getColor(android.R.color.white));
            playExitAnim();
            if(mItemClickListener !=null){
                mItemClickListener.onItemClickListener(ColorBarView.this,id);
            }
        }
    };

    public ColorBarView(Context context) {
        this(context,null);
    }

    public ColorBarView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ColorBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContainer=new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        // Rows go into this inner layout because a ScrollView hosts a single direct child.
        addView(mContainer,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(onItemClickListener listener){
        mItemClickListener =listener;
    }

    public void setAnimatorLister(Animator.AnimatorListener listener){
        mAnimatorLister = listener;
    }

    public void setAdapter(ColorBarAdapter adapter){
        if(adapter!=null){
            mAdapter =adapter;
            // Old rows are removed so that a repeated call rebuilds the list instead of appending
            // to it.
            mContainer.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i,null,this);
                view.setId(i);
                view.setOnClickListener(listener);
                mContainer.addView(view);
            }

            initAnim();
        }
    }

    public ColorBarAdapter getAdapter(){
        return mAdapter;
    }

    private void stopEnterAnim(){
        for (int i = 0; i < mEnterSet.length; i++) {
            mEnterSet[i].cancel();
        }
    }

    private void initAnim(){
        // Enter sets are staggered by index: with 4 items they start at 0, 130, 260 and 390 ms and
        // each runs 400 ms, so the last one finishes at 790 ms.
        mEnterSet =new AnimatorSet[mContainer.getChildCount()];
        mExitSet=new AnimatorSet[mContainer.getChildCount()];

        for (int i = 0; i < mContainer.getChildCount(); i++) {
            // Hardware layers let the alpha, scale and translation animations run on a cached
            // layer of each bar.
            mContainer.getChildAt(i).setLayerType(View.LAYER_TYPE_HARDWARE,null);
            mEnterSet[i]=getEnterAnimSet(mContainer.getChildAt(i),mAdapter.getItem(i).width);
            mEnterSet[i].setStartDelay(i*SPACE_ITEM);
        }

        for (int i = mContainer.getChildCount()-1; i>=0; i--) {
            mContainer.getChildAt(i).setLayerType(View.LAYER_TYPE_HARDWARE,null);
            mExitSet[i]=getExitAnimSet(mContainer.getChildAt(i),mAdapter.getItem(i).width);
            // All exit sets start together with equal 200 ms durations, so the listener on the
            // last item's set marks the end of the whole exit.
            if(i == mAdapter.getCount()-1&&mAnimatorLister!=null){
                mExitSet[i].addListener(mAnimatorLister);
            }
        }
    }

    private AnimatorSet getEnterAnimSet(View view,int width){
        AnimatorSet set=new AnimatorSet();
        ObjectAnimator alpha=ObjectAnimator.ofFloat(view,"alpha",0.1f,1f);
        // Items end shifted right by their item width in dp; the exit set starts from that same
        // offset and slides them back to 0.
        ObjectAnimator tranX=ObjectAnimator.ofFloat(view,"translationX",0f,
                WidgetUtil.dp2pxFloat(getContext(),width));
        ObjectAnimator scaleX=ObjectAnimator.ofFloat(view,"scaleX",2.5f,1.f);
        ObjectAnimator scaleY=ObjectAnimator.ofFloat(view,"scaleY",2.5f,1.f);
        // Starting 100 dp lower at 2.5 times scale and alpha 0.1, each bar drops into place while
        // shrinking and fading in.
        ObjectAnimator tranY=ObjectAnimator.ofFloat(view,"translationY",WidgetUtil.dp2pxFloat(getContext(),100),0f);
        set.play(alpha).with(tranX).with(tranY).with(scaleX).with(scaleY);
        set.setDuration(ENTER_DURATION);
        return set;
    }

    private AnimatorSet getExitAnimSet(View view,int width){
        AnimatorSet set=new AnimatorSet();
        ObjectAnimator alpha=ObjectAnimator.ofFloat(view,"alpha",1.f,0.f);
        ObjectAnimator tranX=ObjectAnimator.ofFloat(view,"translationX",WidgetUtil.dp2pxFloat(getContext(),width),0f);
        set.play(alpha).with(tranX);
        set.setDuration(EXIT_DURATION);
        return set;
    }

    public void playEnterAnim(){
        // With a selected item the menu scrolls toward it; with no selection (-1) it returns to
        // the top.
        if(mAdapter.getSelectPosition()>-1){
            View view=mContainer.getChildAt(mAdapter.getSelectPosition());
            if(view!=null){
                Rect rect=new Rect();
                view.getGlobalVisibleRect(rect);
                // scrollBy is relative, so the offset adds to the current scroll position.
                // Position 3 scrolls by 3 * dp2pxFloat(64).
                scrollBy(0,(int)(mAdapter.getSelectPosition()*WidgetUtil.dp2pxFloat(getContext(),64)));
                DLog.i("view top : "+rect.top);
            }

        }else{
            scrollTo(0,0);
        }

        // Requires setAdapter to have run first, since mEnterSet is built there.
        for (int i = 0; i < mEnterSet.length; i++) {
            View view=mContainer.getChildAt(i);
            if(view!=null){
                view.clearAnimation();
            }

            mEnterSet[i].start();
        }
    }

    public void playExitAnim(){
        // Enter sets still running are cancelled first so they do not compete with the exit
        // animators over the same properties.
        stopEnterAnim();
        for (int i = 0; i < mExitSet.length; i++) {
            mExitSet[i].start();
        }
    }

    public static interface onItemClickListener{
        public abstract void onItemClickListener(ColorBarView view, int position);
    }

}
