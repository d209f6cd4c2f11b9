/*
 * Lets the signed-in user turn on property binding for their default family and bind it to a
 * property account. Each button press validates both fields. It then either posts the typed house
 * number to the family update endpoint and, once that answers with "ret" 0, posts the binding, or
 * it posts the binding straight away. Both requests run on worker threads and hand their raw
 * responses to MyHandler on the main thread. A successful binding saves the account name and an
 * opened flag under per-user preference keys, which readTenementConfig reads the next time the
 * screen opens.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.PreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableTenementActivity extends BaseActivity {

	/**
	 * Message codes that tell MyHandler which request a response belongs to; each worker thread
	 * sets one of them as msg.what.
	 */
	private static final int UPDATE_HOUSENUM = 1;
	private static final int AUTH_TENEMENT = 2;
	private ImageView back;
	private TextView title;
	private ToggleButton tbOpenTenement;
	private LinearLayout llAuth;
	private EditText etHouseNum;
	private EditText etTenementAccount;
	private Button btnAuthTenement;
	private MyHandler handler;
	private User user;
	/**
	 * This is set only by the toggle listener. Authorization first sends the house number when the
	 * family has none, or when the number typed differs from it.
	 */
	private boolean isHasHouseNum = false;
	/**
	 * houseNum and tenementName hold the trimmed field values from the last button press, and the
	 * request bodies read them from these fields, so both must be set before authorization runs.
	 */
	private String houseNum;
	private String tenementName;
	/**
	 * Loaded from preferences before the views exist; it decides the toggle's initial state and
	 * whether the auth panel starts visible.
	 */
	private boolean isTenementOpened = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enable_tenement);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		// The handler is built here on the main thread, so it delivers to the main looper and
		// handleMessage can update views and show toasts.
		handler = new MyHandler(this);
		user = getCurrentUser();
		readTenementConfig();

	}

	/**
	 * Keys are suffixed with the username, so each account on the device keeps its own setting:
	 * for user "alice" the flag key is "is_tenement_openedalice". The saved account name is read
	 * only when that flag is true.
	 */
	private void readTenementConfig() {
		isTenementOpened = PreferenceUtil.getBooleanValue("is_tenement_opened"
				+ user.getUsername(), this);
		if (isTenementOpened) {
			tenementName = PreferenceUtil.getStringValue("tenement_name"
					+ user.getUsername(), this);

		}
	}

	/**
	 * Turns the raw responses posted by the worker threads into toasts, stored state or the next
	 * request; an empty response, invalid JSON or a missing integer "ret" is dropped without
	 * telling the user.
	 */
	private final class MyHandler extends Handler {

		private WeakReference<EnableTenementActivity> weakReference;
		private EnableTenementActivity activity;

		public MyHandler(EnableTenementActivity tenementActivity) {
			weakReference = new WeakReference<EnableTenementActivity>(
					tenementActivity);
			activity = weakReference.get();

		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case UPDATE_HOUSENUM:
				String resultHouseNum = (String) msg.obj;
				if (!TextUtils.isEmpty(resultHouseNum)) {
					try {
						JSONObject jObject = new JSONObject(resultHouseNum);
						int ret = jObject.getInt("ret");
						if (ret == 0) {
							// Binding runs only after the house number update has answered with
							// "ret" 0.
							new Thread(new Runnable() {

								@Override
								public void run() {
									activity.authTenement();
								}
							}).start();
						} else {
							// Any nonzero "ret" from the house number update ends the chain here,
							// so the binding request is never sent.
							activity.toast("物业授权失败");
							Log.e("result", resultHouseNum);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case AUTH_TENEMENT:
				String resultAuthTenement = (String) msg.obj;
				if (!TextUtils.isEmpty(resultAuthTenement)) {
					try {
						JSONObject jObject = new JSONObject(resultAuthTenement);
						int ret = jObject.getInt("ret");
						if (ret == 0) {
							activity.toast("物业授权成功");
							// These two writes are what readTenementConfig reads next time; they
							// happen only on success, so a failed binding leaves the previously
							// stored state as it was.
							PreferenceUtil.setStringValue("tenement_name"
									+ activity.user.getUsername(),
									activity.tenementName, activity);
							PreferenceUtil
									.setBooleanValue("is_tenement_opened"
											+ activity.user.getUsername(),
											true, activity);

						} else {
							activity.toast("物业授权失败");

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

	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		tbOpenTenement = (ToggleButton) findViewById(R.id.tb_isenable);
		etHouseNum = (EditText) findViewById(R.id.et_house_number);
		etTenementAccount = (EditText) findViewById(R.id.et_tenement_account);
		btnAuthTenement = (Button) findViewById(R.id.btn_authorization);
		llAuth = (LinearLayout) findViewById(R.id.ll_auth);

	}

	@Override
	protected void setupWidgets() {
		// Fills the fields only from values initInfo already loaded; the toggle listener refills
		// them from the default family and preferences whenever it turns on.
		if (!TextUtils.isEmpty(houseNum)) {
			etHouseNum.setText(houseNum);
		}

		if (!TextUtils.isEmpty(tenementName)) {
			etTenementAccount.setText(tenementName);
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title.setText("物业授权");
		tbOpenTenement
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							showAuthLayout();

							// The house number comes from the default family. When that family
							// already has one and it is not edited, authorization skips the update
							// step.
							houseNum = user.getDefaultFamily().getHouseNum();
							if (!TextUtils.isEmpty(houseNum)) {
								etHouseNum.setText(houseNum);
								isHasHouseNum = true;

							} else {
								isHasHouseNum = false;
							}

							tenementName = PreferenceUtil.getStringValue(
									"tenement_name" + user.getUsername(),
									EnableTenementActivity.this);
							if (!TextUtils.isEmpty(tenementName)) {
								etTenementAccount.setText(tenementName);
							}
						} else {
							// Turning the toggle off only hides the panel; it neither clears the
							// stored flag nor sends any request.
							hideAuthLayout();
						}
					}
				});

		// setChecked calls the listener only when the state really changes, so the explicit show
		// or hide below keeps the panel in step with the stored flag even when the listener does
		// not fire.
		tbOpenTenement.setChecked(isTenementOpened);
		if (isTenementOpened) {
			showAuthLayout();
		} else {
			hideAuthLayout();
		}

		btnAuthTenement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both values are trimmed, so a field holding only spaces counts as empty; the
				// house number is checked first, and each press shows at most one toast.
				houseNum = etHouseNum.getText().toString().trim();
				tenementName = etTenementAccount.getText().toString().trim();
				if (TextUtils.isEmpty(houseNum)) {
					toast("门牌号不能为空");
				} else if (TextUtils.isEmpty(tenementName)) {
					toast("物业账号不能为空");
				} else {
					authorization();
				}
			}
		});
	}

	/**
	 * 物业授权
	 */
	protected void authorization() {
		//如果没有门牌号，先更新门牌号
		if (!isHasHouseNum || !houseNum.equals(user.getDefaultFamily().getHouseNum())) {
			// Example: the default family has house number "12A" and the toggle found it, so
			// isHasHouseNum is true. Pressing with "12A" typed goes to authTenement directly,
			// while "12B", or a family with no number, goes through updateHouseNum first. houseNum
			// is non-empty here because the click handler checks it first.
			updateHouseNum();
		} 
		//如果有门牌号直接授权
		else {
			authTenement();
		}

	}

	/**
	 * Posts the default family's id and tenementName to the bind endpoint; tenementName is read
	 * when the worker thread runs, not when this method is called. The result is always posted as
	 * AUTH_TENEMENT, and the handler ignores an empty one.
	 */
	private void authTenement() {
		String requestURL = getAuthTenementUrl();
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> postDataParams = new HashMap<String, String>();
				postDataParams.put("homeid", user.getDefaultFamily()
						.getFamilyId());
				postDataParams.put("prptname", tenementName);
				String result = HttpUtils.doHttpsPost(requestURL,
						postDataParams, EnableTenementActivity.this);

				Message msg = new Message();
				msg.what = AUTH_TENEMENT;
				msg.obj = result;
				Log.e("data", postDataParams.toString());
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Joins fixed path segments onto the service base to form the bind endpoint; nothing in it
	 * depends on the user or the family.
	 */
	private String getAuthTenementUrl() {
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app").append("/v1")
				.append("/homes").append("/bindProperty");
		return builder.toString();
	}

	/**
	 * 先更新门牌号、才能和物业绑定
	 */
	private void updateHouseNum() {
		// Unlike authTenement, this method builds the body before the thread starts, so the body
		// carries houseNum as it was at the press.
		String requestURL = getUpdateFamilyURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("homeid", user.getDefaultFamily().getFamilyId());
		postDataParams.put("housecode", houseNum);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = HttpUtils.doHttpsPost(requestURL,
						postDataParams, EnableTenementActivity.this);

				Message msg = new Message();
				msg.what = UPDATE_HOUSENUM;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();

	}

	private String getUpdateFamilyURL() {
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app").append("/v1")
				.append("/homes").append("/update");
		return builder.toString();
	}

	private void hideAuthLayout() {
		llAuth.setVisibility(View.GONE);
	}

	private void showAuthLayout() {
		llAuth.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
