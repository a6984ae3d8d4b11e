/*
 * A plain View that keeps only the three-argument inflation constructor and adds no behaviour of
 * its own.
 */
package cn.lannedor.flygift.widget.index;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FancyCenterView extends View {

	public FancyCenterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
}
