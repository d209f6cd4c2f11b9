/*
 * Sends a request to join a household, made of its id and a verification message. The id field may
 * be filled in from the "familyid" intent extra. On confirm, validate checks both fields, then a
 * worker thread posts the home id, the current user's name and the message over HTTPS. The worker
 * calls the Handler's handleMessage directly, so that method runs on the worker thread and wraps
 * its UI work in runOnUiThread. Success shows a toast and closes the screen; failure shows the
 * text ResultCode gives for the errcode.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.defender.app.App;
import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入家庭界面
 */
public class JoinFamilyActivity extends BaseActivity implements View.OnClickListener{
	
	protected static final int JOIN_FAMILY_REQUEST = 1;
	private ImageView back;
	private TextView title;
	private EditText etFamilyId;
	private EditText etVerifyInfo;
	private Button btnConfirm;
	/**
	 * Current user from the App object; its username is sent with the join request.
	 */
	private User user;
	private String familyid;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_family);
		initInfo();
		initView();
		setupWidgets();
	}
	@Override
	protected void initInfo() {
		user = ((App)getApplication()).getCurrentUser();
		((App)getApplication()).addActivity(this);
		Intent intent = getIntent();
		// If the extra is missing, familyid stays null and setupWidgets leaves the id field blank.
		if(intent!=null){
			familyid = intent.getStringExtra("familyid");
		}
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		etFamilyId = (EditText) findViewById(R.id.et_family_id);
		etVerifyInfo = (EditText) findViewById(R.id.et_verify_info);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(this);
		title.setText("加入家庭");
		btnConfirm.setOnClickListener(this);
		if(familyid!=null){
			etFamilyId.setText(familyid);
			// Puts the cursor after the filled-in id, so typing continues from its end.
			etFamilyId.setSelection(familyid.length());
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			sendJoinFamilyRequest();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	private void sendJoinFamilyRequest(){
		// Nothing is sent unless both fields are non-empty; validate shows the toast for the
		// problem it finds.
		if(validate()){
			final String requestURL = getJoinFamilyURL();
			final HashMap<String, String> postDataParams = new HashMap<String, String>();
			postDataParams.put("homeid", etFamilyId.getText().toString().trim());
			postDataParams.put("username", user.getUsername());
			postDataParams.put("authinfo", etVerifyInfo.getText().toString().trim());
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = HttpUtils.doHttpsPost(requestURL, postDataParams, JoinFamilyActivity.this);
					Message msg = new Message();
					msg.what = JOIN_FAMILY_REQUEST;
					msg.obj = result;
					// handleMessage is called directly rather than through sendMessage, so it runs
					// on this worker thread instead of the main one.
					handler.handleMessage(msg);
				}
			}).start();
		}
	}
	
	/**
	 * The family id is checked first, so when both fields are empty only the family id message is
	 * shown.
	 */
	private boolean validate(){
		boolean flag = false;
		if(TextUtils.isEmpty(etFamilyId.getText().toString())){
			toast("家庭ID不能为空");
		}else if(TextUtils.isEmpty(etVerifyInfo.getText().toString())){
			toast("验证消息不能为空");
		}else{
			flag = true;
		}
		return flag;
	}
		
	/**
	 * Because it is called straight from the worker thread, each UI call below is posted with
	 * runOnUiThread; an empty or null reply is ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case JOIN_FAMILY_REQUEST:
				String result = (String) msg.obj;
				if(!TextUtils.isEmpty(result)){
					try {
						final JSONObject jsonObject = new JSONObject(result);
						int ret = jsonObject.getInt("ret");
						// errcode is read before ret is checked; a reply without it reads as 0.
						final int errcode = jsonObject.optInt("errcode");
						if(ret==0){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toast("请求发送成功，请耐心等待管理员处理");
									finish();
								}
							});
						}else{
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toast(ResultCode.getFamilyErrorInfo(errcode));
								}
							});
							Log.e("result", result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private String getJoinFamilyURL(){
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app");
		builder.append("/v1");
		builder.append("/homes");
		builder.append("/join");
		return builder.toString();
	}

}
