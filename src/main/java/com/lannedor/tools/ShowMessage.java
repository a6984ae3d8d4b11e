package com.lannedor.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Toasts and simple alert dialogs.
 */
public class ShowMessage {

	public static void toastMsg(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toastMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A dialog with an OK and a cancel button. The listener gets BUTTON_POSITIVE for OK and
	 * BUTTON_NEGATIVE for cancel. iconId is shown only when it is positive; callers pass -1.
	 */
	public static void showDialog(Context context, int iconId, String title, String msg,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (iconId > 0) {
			builder.setIcon(iconId);
		}
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.show();
	}

	/**
	 * A dialog with an OK button only, which just closes it.
	 */
	public static void showDialogOnlyComfirm(Context context, int iconId, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (iconId > 0) {
			builder.setIcon(iconId);
		}
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
