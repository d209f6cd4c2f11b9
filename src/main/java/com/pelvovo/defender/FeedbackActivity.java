/*
 * Lets the signed-in user send a written suggestion, with an optional email address. The confirm
 * button runs sendFeedback, which checks the text and builds a form of user id, suggestion, device
 * description and email. It posts that form over HTTPS on a worker thread. A non-empty reply goes
 * through a Handler to the main thread, where ret 0 shows a thank-you toast and closes the screen.
 */
package com.pelvovo.defender;

import android.os.Build;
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
import android.widget.Toast;

import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈界面
 */
public class FeedbackActivity extends BaseActivity{
	
	protected static final int SEND_FEEDBACK = 1;
	private ImageView back;
	private TextView title;
	private EditText etFeedback;
	private EditText etEmail;
	private Button btnConfirm;
	/**
	 * Read from the current user in initInfo and sent as the "userid" form field.
	 */
	private int userid;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		userid = getCurrentUser().getUserId();
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		etFeedback = (EditText) findViewById(R.id.et_feedback);
		etEmail = (EditText) findViewById(R.id.et_email);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
		title.setText("意见反馈");
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}
	
	protected void sendFeedback() {
		// Surrounding whitespace is dropped first, so text made only of spaces counts as empty and
		// is rejected with a toast.
		String suggestion = etFeedback.getText().toString().trim();
		if(TextUtils.isEmpty(suggestion)){
			Toast.makeText(FeedbackActivity.this, "反馈意见不能为空", Toast.LENGTH_SHORT).show();
		}else{
			// The email is not checked; an empty one is sent as an empty field.
			String email = etEmail.getText().toString().trim();
			final String requestURL = getFeedbackURL();
			final HashMap<String, String> postDataParams = new HashMap<String, String>();
			// Example: manufacturer "Maker", model "M1" and release "7.0" give "Maker-M1_7.0_",
			// with a trailing underscore.
			String deviceName = Build.MANUFACTURER+"-"+Build.MODEL+"_"+Build.VERSION.RELEASE+"_";
			postDataParams.put("userid", String.valueOf(userid));
			postDataParams.put("suggestion", suggestion);
			postDataParams.put("deviceinfo", deviceName);
			postDataParams.put("email", email);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = HttpUtils.doHttpsPost(requestURL, postDataParams, FeedbackActivity.this);
					// Empty replies never reach the Handler, so nothing is shown for them.
					if(!TextUtils.isEmpty(result)){
						Message msg = new Message();
						msg.what = SEND_FEEDBACK;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Built on the main thread, so the toast and finish run there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_FEEDBACK:
				String result = (String) msg.obj;
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject json = new JSONObject(result);
						int ret = json.getInt("ret");
						// Any other ret, or a reply that is not valid JSON, leaves the screen open
						// with the entered text still in place.
						if(ret==0){
							Toast.makeText(FeedbackActivity.this, "您的反馈已提交，我们会尽快处理，感谢您的支持", Toast.LENGTH_SHORT).show();
							finish();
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
	
	private String getFeedbackURL(){
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app");
		builder.append("/v1");
		builder.append("/sysusers");
		builder.append("/suggestion");
		return builder.toString();
	}
}
