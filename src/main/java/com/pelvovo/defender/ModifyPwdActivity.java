/*
 * Runs the password change screen. The onCreate template calls initInfo, then initView, then
 * setupWidgets. The confirm button reads the three fields and validates them. It then posts the
 * current user's name with MD5 hashes of the old and new passwords over HTTPS on a worker thread.
 * The anonymous handler on the main thread parses the reply: ret 0 shows a success toast and
 * closes the screen; any other ret shows the text for errcode.
 */
package com.pelvovo.defender;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.MD5;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends BaseActivity {
	protected static final int MODIFY_PWD = 1;
	private EditText etRawPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;
	private Button btnConfirm;
	private String rawPwd;
	private String newPwd;
	private String confirmPwd;
	private User user;
	private ImageView back;
	private TextView title;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modity_pwd);
		initInfo();
		initView();
		setupWidgets();

	}

	@Override
	protected void initInfo() {
		// The user's name is sent in the request, so it must be set before the confirm button can
		// be tapped.
		user = getCurrentUser();
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		etRawPassword = (EditText) findViewById(R.id.et_raw_pwd);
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
		title.setText("修改密码");

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendModifyPwdRequest();
			}
		});
	}

	protected void sendModifyPwdRequest() {
		final String requestURL = getModifyPwdURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		// The trimmed values are stored in fields before validate because validate reads those
		// fields, not the views.
		rawPwd = etRawPassword.getText().toString().trim();
		newPwd = etNewPassword.getText().toString().trim();
		confirmPwd = etConfirmPassword.getText().toString().trim();
		// A new password of "abc12345" (8 characters) passes the length rule; "abc1234" (7) fails
		// it.
		if (validate()) {
			postDataParams.put("name", user.getUsername());
			postDataParams.put("oldpwd", MD5.getMD5(rawPwd));
			postDataParams.put("newpwd", MD5.getMD5(newPwd));
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = HttpUtils.doHttpsPost(requestURL, postDataParams, ModifyPwdActivity.this);
					// An empty reply sends no message, so the screen stays as it is with no
					// feedback.
					if (!TextUtils.isEmpty(result)) {
						Message msg = new Message();
						msg.what = MODIFY_PWD;
						msg.obj = result;
						handler.sendMessage(msg);
						Log.e("result", result);
					}
					Log.e("result", String.valueOf(result));
				}
			}).start();
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs on
	 * the main looper and may touch views and call finish.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
				case MODIFY_PWD:
					String result = (String) msg.obj;
					if (!TextUtils.isEmpty(result)) {
						Log.e("handler.result", result);
						JSONObject json = null;
						try {
							json = new JSONObject(result);
							int ret = json.getInt("ret");
							if (ret == 0) {
								Toast.makeText(ModifyPwdActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								// errcode is read only when ret is non-zero. Every non-zero ret,
								// whatever its kind, is mapped through getResultErrorInfo.
								int errorCode = json.getInt("errcode");
								Toast.makeText(ModifyPwdActivity.this, ResultCode.getResultErrorInfo(errorCode), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
			}

		}
	};

	/**
	 * Checks run in order: old password empty, new password empty, new password shorter than 8,
	 * confirmation not equal. Only the first failure is shown. Lengths count trimmed text.
	 */
	private boolean validate() {
		boolean flag = false;
		if (TextUtils.isEmpty(rawPwd)) {
			Toast.makeText(this, "原密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(newPwd)) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (newPwd.length() < 8) {
			Toast.makeText(this, "密码不能少于8位", Toast.LENGTH_SHORT).show();
		} else if (!newPwd.equals(confirmPwd)) {
			Toast.makeText(this, "两次密码不匹配", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取修改密码URL
	 *
	 * @return URL
	 */
	private String getModifyPwdURL() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://service.example/api");
		sb.append("/v1");
		sb.append("/sysusers");
		sb.append("/chgpwd");
		return sb.toString();
	}
}
