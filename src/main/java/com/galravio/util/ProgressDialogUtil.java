package com.galravio.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravio.vm_xlyk.R;

/**
 * 加载进度Dialog封装的类
 *
 */
public class ProgressDialogUtil extends Dialog {

	/**
	 * One dialog is shared by all callers. It keeps the context of the show() call that created it
	 * until dismissDialog clears it or a later show() finds it no longer showing.
	 */
	private static ProgressDialogUtil dialog;

	public ProgressDialogUtil(Context context) {
		super(context);
	}

	public ProgressDialogUtil(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public ProgressDialogUtil(Context context, int theme) {
		super(context, theme);
	}

	public static ProgressDialogUtil show(Context context, String message, boolean cancleable, DialogInterface.OnDismissListener onDismissListener) {

		// A dialog that is still showing is reused, so a second show() only updates its text and
		// cancelable flag, even when called with another context. One that was dismissed or
		// cancelled is built again with the caller's context.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new ProgressDialogUtil(context, R.string.place_invitation);
		}
		dialog.setTitle("");
		dialog.setCancelable(cancleable);
		dialog.setOnDismissListener(onDismissListener);
		dialog.setContentView(R.layout.progress_dialog);
		ImageView mIvLoading = (ImageView) dialog.findViewById(com.galravio.vm_xbtvps.R.id.progress_dialog_iv);
		TextView mTvContent = (TextView) dialog.findViewById(com.galravio.vm_xbtvps.R.id.progress_dialog_message_tv);
		mTvContent.setText(message);
		// The image background must be an AnimationDrawable, otherwise this cast throws.
		AnimationDrawable ad = (AnimationDrawable) mIvLoading.getBackground();
		ad.start();
		dialog.show();
		return dialog;
	}

	public static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field makes the next show() build a new dialog with the caller's
			// context.
			dialog = null;
		}
	}
}
