package com.lannedor.widget;

import android.app.Dialog;
import android.content.Context;

import com.lannedor.lib.R;

/**
 * The "loading" dialog shown while a request runs. Back cancels it; a touch outside does not.
 */
public class LoadDialog extends Dialog {

	public LoadDialog(Context context) {
		super(context, R.style.load_dialog);
		setContentView(R.layout.layout_dialog_load);
		setCanceledOnTouchOutside(false);
	}
}
