/*
 * Shows a full-screen dimmed popup with two lists side by side: the left one lists the keys of a
 * map, and the right one lists the strings stored under the key tapped on the left. The
 * constructor inflates the layout and builds default rotate animations for an indicator view. The
 * caller then calls setParentAdapter to fill the left list and showPopupWindow to open the popup.
 * Tapping a left row fills the right list through setSubAdapter; tapping a right row reports the
 * selected key and the right-row index to the ItemSelectListener. Dismissing rotates the indicator
 * back and clears isShow, so the next show runs again.
 */
package com.lannedor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannedor.lib.R;
import com.lannedor.tools.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DoubleListPopupWindow extends PopupWindow{

	private Context mCxt = null;
	private Animation mStartAnimation,mEndAnimation;
	private View mIndicator = null;
	private View mView = null;
	/**
	 * Keys become left rows and values become right rows; the map is read again on every left tap,
	 * not copied.
	 */
	private HashMap<String, ArrayList<String>> mData = null;
	/**
	 * Set by showPopupWindow and cleared by dimissAnimation, so a second show while the popup is
	 * open does nothing.
	 */
	private boolean isShow = false;
	private ListView mParentListView = null;
	private ListView mSubListView = null;
	private ParentAdapter mParentAdapter = null;
	private SubAdapter mSubAdapter = null;
	/**
	 * Row height for both lists, starting at 42 dp; the constructor turns it into pixels, e.g. 84
	 * on a screen with density 2.0.
	 */
	private int mItemHeight = 42;
	/**
	 * Both lists belong to the window and are handed to the adapters; they are refilled in place
	 * so each adapter keeps reading the same list object.
	 */
	private ArrayList<String> mParentList = new ArrayList<String>();
	private ArrayList<String> mSubList = new ArrayList<String>();
	private ItemSelectListener mListener = null;
	public DoubleListPopupWindow(Context context,View indicator,HashMap<String, ArrayList<String>> data,ItemSelectListener listener){
		mListener = listener;
		mCxt = context;
		mIndicator = indicator;
		mData = data;
		// applyDimension returns a float, and the cast drops the fraction.
		mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,mItemHeight, mCxt.getResources().getDisplayMetrics());
		initPopupWindow();
	}
	
	/**
	 * The constructor has already installed the default rotations, so a setter called after
	 * construction replaces them; passing null turns that animation off, because the show and
	 * dismiss paths check for null.
	 */
	public DoubleListPopupWindow setIndStartAnim(Animation anim){
		mStartAnimation = anim;
		return this;
	}
	public DoubleListPopupWindow setIndEndAnim(Animation anim){
		mEndAnimation = anim;
		return this;
	}
	
	private void initPopupWindow(){

		// Turns the indicator half a turn around its centre; fillAfter keeps it at 180 degrees
		// while open, and the end animation turns it back.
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
		// A translucent black background dims the screen around the lists.
		ColorDrawable dw = new ColorDrawable(0x99000000);
		super.setBackgroundDrawable(dw);
		
		mView = LayoutInflater.from(mCxt).inflate(R.layout.layout_double_list_popupwindow, null);
		
		mParentListView = (ListView) mView.findViewById(R.id.lv_double_parent_list);
		mSubListView = (ListView) mView.findViewById(R.id.lv_double_sub_list);
		
		super.setContentView(mView);
		// Receives only touches the lists do not consume and consumes all of them; a lift there
		// closes the popup.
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
	
	/**
	 * The first call with a non-null map builds the left rows from the key set, in HashMap
	 * iteration order, and empties the right list. Later calls only redraw, so keys added to mData
	 * afterwards do not appear. With a null map nothing is created, and the next call tries again.
	 */
	public void setParentAdapter(){
		
		if(mParentAdapter == null){
			
			if(mData != null){
				
				mParentList.clear();
				
				Set<Map.Entry<String, ArrayList<String>>> sets = mData.entrySet();
				Iterator<Map.Entry<String, ArrayList<String>>> iter = sets.iterator();
				while(iter.hasNext()){
					mParentList.add(iter.next().getKey());
				}
				
				mParentAdapter = new ParentAdapter(mParentList);
				mParentListView.setAdapter(mParentAdapter);
				
				mParentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						
						// Tapping the left row that is already selected is ignored, which keeps
						// the right list and its selection.
						if(mParentAdapter.getSeletion() != position){
							// The row item is the key string, so this fetches that key's list from
							// the map.
							ArrayList<String> list = mData.get(parent.getAdapter().getItem(position));
							mParentAdapter.setSeletion(position);
							mParentAdapter.notifyDataSetChanged();
							setSubAdapter(list);
						}
					}
				});
				
				// Dropping the sub adapter makes the first left tap create a fresh SubAdapter.
				mSubAdapter = null;
				mSubListView.setAdapter(null);
				
			}
		}else{
			mParentAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Copies the strings into mSubList; a null list keeps the previous rows. An existing adapter
	 * has its selection cleared to -1 before it redraws, and the click listener is set again on
	 * each call.
	 */
	public void setSubAdapter(ArrayList<String> list){
		if(list != null){
			mSubList.clear();
			for(String str : list){
				mSubList.add(str);
			}
		}
		if(mSubAdapter == null){
			mSubAdapter = new SubAdapter(mSubList);
			mSubListView.setAdapter(mSubAdapter);
		}else{
			mSubAdapter.setSeletion(-1);
			mSubAdapter.notifyDataSetChanged();
		}
		
		mSubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mSubAdapter.setSeletion(position);
				if(mListener != null){
					// Reports the key of the selected left row together with the position tapped
					// in the right list.
					mListener.onItemSelect((String)mParentAdapter.getItem(mParentAdapter.getSeletion()),position);
				}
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
	
	/**
	 * Animates the indicator, shows the popup below it and calls update(). isShow stops a second
	 * call from replaying the animation.
	 */
	public void showPopupWindow(){
		
		if(!isShow){
			DLog.i("show popup window !");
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
	
	/**
	 * Clears isShow even when there is no indicator or no end animation.
	 */
	private void dimissAnimation(){
		
		isShow = false;
		if(mIndicator != null && mEndAnimation != null){
			DLog.i("dimiss popup window !");
			mIndicator.clearAnimation();
			mIndicator.startAnimation(mEndAnimation);
		}
	}
	
	/**
	 * Builds each left row as a TextView created in code; selection is -1 when no row is selected
	 * and otherwise picks the row drawn with the darker background.
	 */
	public class ParentAdapter extends BaseAdapter{
		
		private ArrayList<String> data = null;
		private int selection = -1;
		
		public ParentAdapter(ArrayList<String> list){
			data = list;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; nothing here reads the ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

				TextView tv = null;
				
				if(convertView == null){
					
					tv = new TextView(mCxt);
					
					// The TextView is itself the row and is stored as its own tag, so a recycled
					// row is fetched back from the tag.
					convertView = tv;
					tv.setBackgroundColor(Color.parseColor("#eff2f4"));
					tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
					convertView.setTag(tv);
					
				}else{
					tv = (TextView) convertView.getTag();
				}
				
				// Both branches set the colour because a recycled row may still show another row's
				// highlight.
				if(selection == position){
					tv.setBackgroundColor(Color.parseColor("#e3e1df"));
				}else{
					tv.setBackgroundColor(Color.parseColor("#eff2f4"));
				}
				
				tv.setText(data.get(position));
				
			return convertView;
		}
		
		public void setSeletion(int position){
			selection = position;
		}
		
		public int getSeletion(){
			return selection;
		}
	}
	
	/**
	 * Works like ParentAdapter, but its unselected rows are white.
	 */
	public class SubAdapter extends BaseAdapter{
		private ArrayList<String> data = null;
		private int selection = -1;
		public SubAdapter(ArrayList<String> list){
			data = list;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			
			if(convertView == null){
				
				tv = new TextView(mCxt);
				
				convertView = tv;
				tv.setBackgroundColor(Color.parseColor("#ffffff"));
				tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
				convertView.setTag(tv);
				
			}else{
				tv = (TextView) convertView.getTag();
			}
			
			if(selection == position){
				tv.setBackgroundColor(Color.parseColor("#e3e1df"));
			}else{
				tv.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			
			tv.setText(data.get(position));
			
			return convertView;
		}
		
		public void setSeletion(int position){
			selection = position;
		}
		
		public int getSeletion(){
			return selection;
		}
	}
	
	/**
	 * group is the selected left key, and subSelection is an index into that key's list.
	 */
	public interface ItemSelectListener{
		void onItemSelect(String group , int subSelection);
	}
}
