/*
 * Shows a left icon, swapping it for a focus variant while focused, and a right icon only while
 * there is text; with clean_able set, a lift near the right edge clears the text. The three icons
 * and the flag come from styled attributes in the two attribute constructors; the one-argument
 * constructor leaves all of them unset. Focus changes and text changes both reapply the icons. If
 * left_icon_focus is unset, no left icon shows while focused.
 */
package com.lannedor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lannedor.lib.R;

public class IconEditText extends EditText{
	
	private Drawable leftDrawable = null;
	private Drawable leftDrawable_focus = null;
	private Drawable rightDrawable = null;
	/**
	 * Comes from clean_able and defaults to false, which disables the edge tap.
	 */
	private boolean isCleanText = false;

	public IconEditText(Context contex) {
		super(contex);
		setOnFocusChangeListener(changeListener);
	}
	
	public IconEditText(Context context, AttributeSet attrs){
		
		super(context,attrs);
		setOnFocusChangeListener(changeListener);
		
		TypedArray c = context.obtainStyledAttributes(attrs, R.styleable.IconEditText);
		
		if(c != null){
			
			// A missing resource id leaves that drawable null.
			int lr = c.getResourceId(R.styleable.IconEditText_left_icon, 0);
			if(lr != 0) leftDrawable = getResources().getDrawable(lr);
			
			int lrf = c.getResourceId(R.styleable.IconEditText_left_icon_focus, 0);
			if(lrf != 0) leftDrawable_focus = getResources().getDrawable(lrf);
			
			int rr = c.getResourceId(R.styleable.IconEditText_right_icon, 0);
			if(rr != 0) rightDrawable = getResources().getDrawable(rr);
			
			isCleanText = c.getBoolean(R.styleable.IconEditText_clean_able, false);
			
			c.recycle();
		}
		
		// Starts with the left icon only; the right icon waits until there is text.
		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
	}
	
	public IconEditText(Context context, AttributeSet attrs, int defStyle){
		
		super(context,attrs,defStyle);
		setOnFocusChangeListener(changeListener);
		
		// Unlike the constructor above, this one also applies defStyle as the default style
		// attribute.
		TypedArray c = context.obtainStyledAttributes(attrs, R.styleable.IconEditText, defStyle, 0);
		
		if(c != null){
			
			int lr = c.getResourceId(R.styleable.IconEditText_left_icon, 0);
			if(lr != 0) leftDrawable = getResources().getDrawable(lr);
			
			int lrf = c.getResourceId(R.styleable.IconEditText_left_icon_focus, 0);
			if(lrf != 0) leftDrawable_focus = getResources().getDrawable(lrf);
			
			int rr = c.getResourceId(R.styleable.IconEditText_right_icon, 0);
			if(rr != 0) rightDrawable = getResources().getDrawable(rr);
			
			isCleanText = c.getBoolean(R.styleable.IconEditText_clean_able, false);

			c.recycle();
		}
		
		
		setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,int lengthAfter) {
		
		// The right icon appears while the text is non-empty.
		if(text != null && text.length() > 0){
			setCompoundDrawablesWithIntrinsicBounds(isFocused() ? leftDrawable_focus : leftDrawable, null, rightDrawable, null);
		}else{
			setCompoundDrawablesWithIntrinsicBounds(isFocused() ? leftDrawable_focus : leftDrawable, null, null, null);
		}
		
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	/**
	 * Field initializers run right after super(), so this listener exists before any constructor
	 * body registers it.
	 */
	OnFocusChangeListener changeListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Uses the same rule as onTextChanged: focus picks the left icon, and non-empty text
			// shows the right one.
			setCompoundDrawablesWithIntrinsicBounds(isFocused() ? leftDrawable_focus : leftDrawable, null, getText().length() > 0 ? rightDrawable : null, null);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			int curX = (int) event.getX();
			
			// Tap on the right edge clears the text without popping up the keyboard
			if(curX > getWidth()-48 && !TextUtils.isEmpty(getText()) && isCleanText){
				setText("");
				// Once the text is empty the nested call goes straight to super; with input type
				// TYPE_NULL it does not bring up the keyboard, and the saved type is then
				// restored. The zone is 48 pixels wide, e.g. x above 552 on a 600-pixel-wide
				// field.
				int cacheInputType = getInputType();
				setInputType(InputType.TYPE_NULL);
	            onTouchEvent(event);  
	            setInputType(cacheInputType);  
	            
	            return true;
			}
		}
		
		return super.onTouchEvent(event);
	}
	

}
