/*
 * Shows a full-screen dimmed popup holding one ListView, which uses the caller's adapter and
 * item-click listener, below an indicator view. showPopupWindow refreshes the adapter, rotates the
 * indicator and drops the popup down once per opening. Dismissing, also triggered by a lift the
 * list does not consume, rotates the indicator back and clears isShow.
 */
package com.lannedor.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lannedor.lib.R;
import com.lannedor.tools.DLog;

public class ListPopupWindow extends PopupWindow{

	private Context mCxt = null;
	private View mIndicator = null;
	private View mView = null;
	private BaseAdapter mAdapter = null;
	private Animation mStartAnimation,mEndAnimation;
	private AdapterView.OnItemClickListener mListener = null;
	private ListView mListView = null;
	/**
	 * Guards showPopupWindow against running twice while open; dimissAnimation clears it.
	 */
	private boolean isShow = false;
	
	public ListPopupWindow(Context context,View indicator,BaseAdapter adapter,AdapterView.OnItemClickListener listener){
		mListener = listener;
		mCxt = context;
		mIndicator = indicator;
		mAdapter = adapter;
		initPopupWindow();
	}
	
	/**
	 * Overrides the default set in the constructor; null turns the animation off.
	 */
	public ListPopupWindow setIndStartAnim(Animation anim){
		mStartAnimation = anim;
		return this;
	}
	
	public ListPopupWindow setIndEndAnim(Animation anim){
		mEndAnimation = anim;
		return this;
	}
	
	private void initPopupWindow(){

		mStartAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mStartAnimation.setDuration(300);
		mStartAnimation.setRepeatCount(0);
		mStartAnimation.setFillAfter(true);

		mEndAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mEndAnimation.setDuration(300);
		mEndAnimation.setRepeatCount(0);
		mEndAnimation.setFillAfter(true);
		
		super.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		super.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// The translucent black background dims the screen outside the list.
		ColorDrawable dw = new ColorDrawable(0x99000000);
		super.setBackgroundDrawable(dw);
		
		mView = LayoutInflater.from(mCxt).inflate(R.layout.layout_list_popupwindow, null);
		mListView = (ListView) mView.findViewById(R.id.lv_list_popup_window);
		
		super.setContentView(mView);
		
		mListView.setAdapter(mAdapter);
		// Item taps go only to the caller's listener; the popup does not close on them.
		mListView.setOnItemClickListener(mListener);
		
		// Receives only touches the list does not consume; a lift there closes the popup.
		mView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					dismiss();
				}
				return true;
			}
		});
		
	}
	
	@Override
	public void dismiss() {
		try{
			super.dismiss();
			dimissAnimation();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void showPopupWindow(){
		
		if(!isShow){
			DLog.i("show popup window !");
			// Redraws the list so changes made to the adapter's data while hidden show up when it
			// opens.
			if(mAdapter != null) mAdapter.notifyDataSetChanged();
			if(mIndicator != null && mStartAnimation != null){
				mIndicator.clearAnimation();
				mIndicator.startAnimation(mStartAnimation);
			}
			isShow = true;
			// Drops down below the indicator; without one, the caller shows it.
			if(mIndicator != null) showAsDropDown(mIndicator);
			update();
		}
	}
	
	private void dimissAnimation(){
		
		// Cleared even without an indicator, so a later show works.
		isShow = false;
		if(mIndicator != null && mEndAnimation != null){
			DLog.i("dimiss popup window !");
			mIndicator.clearAnimation();
			mIndicator.startAnimation(mEndAnimation);
		}
	}
}
