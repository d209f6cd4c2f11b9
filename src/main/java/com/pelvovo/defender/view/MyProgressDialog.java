package com.pelvovo.defender.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.pelvovo.defender.R;

/**
 * 加载中进度对话框
 */
public class MyProgressDialog extends Dialog {

	private MyProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Creates the dialog with the progress_dialog layout; touching outside it does not close it.
	 */
	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progress_dialog);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
