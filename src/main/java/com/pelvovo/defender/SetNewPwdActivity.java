/*
 * Takes a new password typed twice, checks it on the device, and on success posts the account,
 * token and MD5 of the password on a worker thread. The worker hands the response string to
 * handler, which runs on the main thread; ret 0 shows a success toast and closes the screen, any
 * other ret shows the errcode's message. The progress dialog is shown before the thread starts and
 * is dismissed by the worker once the request returns, whatever the outcome.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.MD5;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机找回密码：设置新密码。
 * Opened by ForgetPwdActivity with the extras "data" (the server's one-time token) and "account".
 */
public class SetNewPwdActivity extends BaseActivity {

	/**
	 * Message code used to route the response in handler.handleMessage.
	 */
	protected static final int SET_NEW_PWD = 1;
	private ImageView back;
	private TextView title;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	private Button btnConfirm;
	/**
	 * One-time token from ForgetPwdActivity; the server checks it together with the account name.
	 */
	private String token;
	private String account;
	/**
	 * newPwd and confirmPwd are filled by sendSetNewPwdRequest just before validate runs, because
	 * validate takes no arguments and reads these fields.
	 */
	private String newPwd;
	private String confirmPwd;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_new_pwd);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		Intent intent = getIntent();
		token = intent.getStringExtra("data");
		account = intent.getStringExtra("account");
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		etNewPassword = (EditText) findViewById(R.id.et_new_pwd);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_pwd);
		btnConfirm = (Button) findViewById(R.id.btn_confirm_pwd);
	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText("设置新密码");

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSetNewPwdRequest();
			}
		});
	}

	protected void sendSetNewPwdRequest() {
		// Trimming drops leading and trailing spaces, so " abcdefgh " is checked and sent as
		// "abcdefgh".
		newPwd = etNewPassword.getText().toString().trim();
		confirmPwd = etConfirmPassword.getText().toString().trim();
		if (validate()) {
			final String requestURL = getSetNewPwdURL();
			final HashMap<String, String> postDataParams = new HashMap<String, String>();
			postDataParams.put("name", account);
			postDataParams.put("token", token);
			// Only the MD5 hash of the password leaves the device; the plain text stays in newPwd.
			postDataParams.put("pwd", MD5.getMD5(newPwd));
			showDialog();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = HttpUtils.doHttpsPost(requestURL, postDataParams, SetNewPwdActivity.this);
					// Dismissed before the result is posted, so the dialog closes even when
					// nothing is sent to the handler.
					dismissDialog();
					// A failed request (null) sends nothing; the form stays open.
					if (!TextUtils.isEmpty(result)) {
						Message msg = new Message();
						msg.what = SET_NEW_PWD;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	/**
	 * Created with the activity, so toasts and finish() run on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_NEW_PWD:
					String result = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(result);
						// A missing or non-numeric "ret" throws JSONException, which is only
						// printed, so the user sees no message.
						int ret = json.getInt("ret");
						if (ret == 0) {
							toast("密码设置成功");
							finish();
						} else {
							// Every non-zero ret is looked up in the request-error table. For
							// example 30000005 gives "验证信息无效或已过期", while 40000001 falls to that
							// table's default "请求错误".
							int errorCode = json.getInt("errcode");
							toast(ResultCode.getResultErrorInfo(errorCode));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
			}
		}
	};

	private boolean validate() {
		// Checks run in order and stop at the first failure: "abc" fails on length before the
		// match is tested; 7 characters fail and 8 pass.
		boolean flag = false;
		if (TextUtils.isEmpty(newPwd)) {
			toast("新密码不能为空");
		} else if (newPwd.length() < 8) {
			toast("密码不能少于8位");
		} else if (!newPwd.equals(confirmPwd)) {
			toast("两次密码不匹配");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取设置新密码URL
	 *
	 * @return URL
	 */
	private String getSetNewPwdURL() {
		// The URL carries no query; account, token and password travel in the parameter map sent
		// with the request.
		StringBuilder sb = new StringBuilder();
		sb.append("https://api.service.example/app");
		sb.append("/v1");
		sb.append("/sysusers");
		sb.append("/setnewpwd");
		return sb.toString();
	}
}
