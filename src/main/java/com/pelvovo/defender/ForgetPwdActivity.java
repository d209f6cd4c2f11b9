/*
 * Starts password recovery from an account name the user types. The next-step button trims the
 * input and classifies it as an email address, a phone number or neither. For an email or phone
 * number it posts the account to the forgot-password endpoint on a worker thread, adding an
 * isemail flag for email. The Handler uses the message code to tell which branch sent the request.
 * For email it shows a dialog that closes the screen when confirmed; for phone it passes the
 * "data" value and the account to SetNewPwdActivity.
 */
package com.pelvovo.defender;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码进行操作
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Message codes for the Handler; they record which branch made the request, since both post to
	 * the same URL.
	 */
	protected static final int FORGET_MAIL_AUTH = 1;
	protected static final int FORGET_PHONE_AUTH = 2;
	/**
	 * 手机认证
	 */
	private static final int PHONE_FORMAT = 0;
	/**
	 * 邮箱认证
	 */
	private static final int MAIL_FORMAT = 1;
	/**
	 * 非法格式
	 */
	private static final int ILLEGAL_FORMAT = 2;
	private ImageView back;
	private EditText etAccount;
	private Button btnNextStep;
	/**
	 * Set on each next-step click and read later by the Handler when it passes the account to
	 * SetNewPwdActivity.
	 */
	private String account;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		etAccount = (EditText) findViewById(R.id.et_account);
		btnNextStep = (Button) findViewById(R.id.btn_next_step);
	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_next_step:
			account = etAccount.getText().toString().trim();
			if(TextUtils.isEmpty(account)){
				Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
			}else{
				// checkType returns only one of the three format constants, so the switch covers
				// every outcome.
				int format = checkType(account);
				switch (format) {
				case PHONE_FORMAT:
					sendForgetAuthRequest(account, PHONE_FORMAT);
					break;
				case MAIL_FORMAT:
					sendForgetAuthRequest(account, MAIL_FORMAT);
					break;
				case ILLEGAL_FORMAT:
					Toast.makeText(this, "账号不合法", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Both branches post "name"; only email adds isemail=1, and the message code chosen here is
	 * what lets the Handler tell the replies apart.
	 */
	private void sendForgetAuthRequest(String account, int type){
		final String requestURL = getForgetAuthURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("name", account);
		if(type==MAIL_FORMAT){
			postDataParams.put("isemail", String.valueOf(1));
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = HttpUtils.doHttpsPost(requestURL, postDataParams, ForgetPwdActivity.this);
					// Empty replies are dropped here, so nothing is shown for them.
					if(!TextUtils.isEmpty(result)){
						Message msg = new Message();
						msg.what = FORGET_MAIL_AUTH;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = HttpUtils.doHttpsPost(requestURL, postDataParams, ForgetPwdActivity.this);
					if(!TextUtils.isEmpty(result)){
						Message msg = new Message();
						msg.what = FORGET_PHONE_AUTH;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Built on the main thread, so the dialogs, toasts and activity start below run there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			String result = (String) msg.obj;
			if(!TextUtils.isEmpty(result)){
				switch (what) {
				case FORGET_MAIL_AUTH:
					try {
						JSONObject json = new JSONObject(result);
						int ret = json.getInt("ret");
						if(ret==0){
							AlertDialog dialog = new AlertDialog.Builder(ForgetPwdActivity.this)
							.setTitle("邮箱密码找回")
							.setMessage("邮件已发送至您的邮箱，请根据邮件中的提示进行操作")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).create();
							dialog.show();
						}else{
							Toast.makeText(ForgetPwdActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case FORGET_PHONE_AUTH:
					try {
						JSONObject json = new JSONObject(result);
						Log.e("result", result);
						int ret = json.getInt("ret");
						if(ret==0){
							// getString throws if "data" is absent, which lands in the catch; an
							// empty "data" string leaves this screen as it is.
							String data = json.getString("data");
							if(!TextUtils.isEmpty(data)){
								Intent toPhoneForget = new Intent(ForgetPwdActivity.this, SetNewPwdActivity.class);
								toPhoneForget.putExtra("data", data);
								toPhoneForget.putExtra("account", account);
								startActivity(toPhoneForget);
								// The recovery screen takes over, so this one finishes.
								finish();
							}
						}else{
							// Any non-zero ret on the phone path is shown as an unknown account,
							// whatever errcode the server returns.
							Toast.makeText(ForgetPwdActivity.this, "账号不存在", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Email is tried first, then phone. Example: "13812345678" fails the email pattern because it
	 * has no '@', matches the phone pattern and gives PHONE_FORMAT; "abc" matches neither and
	 * gives ILLEGAL_FORMAT.
	 */
	private int checkType(String account){
		return matchMail(account) ? MAIL_FORMAT
				: matchPhone(account) ? PHONE_FORMAT : ILLEGAL_FORMAT;
	}
	
	private boolean matchMail(String account){
		boolean isMatched;
		String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(account);
		isMatched = matcher.matches();
		return isMatched;
	}
	
	/**
	 * Public and static, so it can be called without an instance.
	 */
	public static boolean matchPhone(String account){
		boolean isMatched;
		// Matches exactly 11 digits starting with 13, 15, 17 or 18. Example: "17012345678"
		// matches, while "14012345678" (wrong prefix) and "1381234567" (10 digits) do not.
		String check = "^(13[0-9]|15[0-9]|18[0-9]|17[0-9])\\d{8}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(account);
		isMatched = matcher.matches();
		return isMatched;
	}
	
	private String getForgetAuthURL(){
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app");
		builder.append("/v1");
		builder.append("/sysusers");
		builder.append("/forgetpwdauth");
		return builder.toString();
	}
}
