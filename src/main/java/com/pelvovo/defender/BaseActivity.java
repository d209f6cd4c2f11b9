package com.pelvovo.defender;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.view.MyProgressDialog;

/**
 * Base of the app's screens: a shared progress dialog, toasts and access to the signed-in user.
 * Subclasses call initInfo, initView and setupWidgets themselves after setContentView.
 */
public abstract class BaseActivity extends AppCompatActivity {

	private MyProgressDialog progressDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = MyProgressDialog.createDialog(this);
	}

	/**
	 * 初始化数据
	 */
	protected abstract void initInfo();

	/**
	 * 初始化控件
	 */
	protected abstract void initView();

	/**
	 * 设置控件内容和监听
	 */
	protected abstract void setupWidgets();

	public void showDialog() {
		progressDialog.show();
	}

	/**
	 * May be called from a worker thread: Dialog.dismiss posts itself to the dialog's thread.
	 */
	public void dismissDialog() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public boolean isDialogShowing() {
		return progressDialog.isShowing();
	}

	/**
	 * Shows a short toast; empty text shows nothing.
	 */
	protected void toast(CharSequence content) {
		if (!TextUtils.isEmpty(content)) {
			Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
		}
	}

	public App getApp() {
		return (App) getApplication();
	}

	/**
	 * 当前登录的用户
	 */
	public User getCurrentUser() {
		return getApp().getCurrentUser();
	}
}
