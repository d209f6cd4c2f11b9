/*
 * Collects a Wi-Fi name, a Wi-Fi password and a home name, then creates the home on the server and
 * makes it the user's default home. The Wi-Fi field is prefilled with the SSID of the current
 * connection. On confirm, blank fields are rejected, a progress dialog is shown and a worker
 * thread posts userid and homename; the reply goes to a static handler that holds the activity
 * weakly and parses it on the main thread. On success the Wi-Fi fields are saved to shared
 * preferences, MainActivity is started and App.exit() is called; ret 3, 4 and 5 close the dialog
 * and toast a message chosen by errcode.
 */
package com.pelvovo.defender;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

import com.pelvovo.defender.app.App;
import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.net.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFamilyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The only message code the handler acts on; other codes are parsed but ignored.
	 */
	protected static final int CREATE_RESULT = 8;
	public static final String WIFI_SSID = "WifiSSID";
	public static final String WIFI_PASSWORD = "WifiPassword";
	/**
	 * Name of the preference file that saveWifi writes WIFI_SSID and WIFI_PASSWORD into.
	 */
	public static final String SAVE_WIFI = "save_wifi";
	private MyHandler handler;
	private ImageView ivBack;
	private TextView title;
	private EditText etWifiPassword;
	private EditText etFamilyName;
	private EditText etWifiName;
	private Button btnConfirm;
	/**
	 * SSID of the current connection without its quotes, or empty when Android reports it as
	 * unknown.
	 */
	private String wifiName ="";
	private static final String TAG="CreateFamilyActivity";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_family);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		// The handler holds this activity weakly, so a reply that arrives after the screen is gone
		// is dropped.
		handler = new MyHandler(this);
		((App) getApplication()).addActivity(this);
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				// getSSID returns the name in double quotes, e.g. "\"Home\"" becomes Home; the
				// unknown value "<unknown ssid>" becomes "unknown ssid" and is blanked below.
				wifiName = ssid.substring(1, ssid.length() - 1);
				if(wifiName.equals("unknown ssid")){
					wifiName = "";
				}
				Log.e("WIFINAME", wifiName);
			}
		}
	}

	@Override
	protected void initView() {
		ivBack = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		etFamilyName = (EditText) findViewById(R.id.et_family_name);
		etWifiName = (EditText) findViewById(R.id.et_wifi_name);
		etWifiPassword = (EditText) findViewById(R.id.et_wifi_password);
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
	}

	@Override
	protected void setupWidgets() {
		etFamilyName.setText(R.string.my_home);// 设置光标位置
		// Moves the cursor to the end of the prefilled home name.
		etFamilyName.setSelection(etFamilyName.getText().toString().length());
		ivBack.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		etWifiName.setText(wifiName);
		title.setText(R.string.create_family);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// This local shadows the field and holds what the user typed, not the detected SSID.
			String wifiName = etWifiName.getText().toString().trim();
			String wifiPassword = etWifiPassword.getText().toString().trim();
			String familyName = etFamilyName.getText().toString().trim();
			// Fields are checked in order Wi-Fi name, password, home name; the first blank one is
			// toasted and nothing is sent. Input is trimmed, so spaces alone count as blank.
			if (TextUtils.isEmpty(wifiName)) {
				toast("Wifi名称不能为空！");
				break;
			}
			if (TextUtils.isEmpty(wifiPassword)) {
				toast("Wifi密码不能为空！");
				break;
			}
			if (TextUtils.isEmpty(familyName)) {
				toast("家庭名称不能为空！");
				break;
			}
			// The Wi-Fi values are not sent to the server; saveWifi reads them from the fields
			// again after a successful reply.
			createFamily(familyName);
			break;
			case R.id.back:
				this.finish();
				break;
		}
	}

	private void createFamily(final String familyName) {

		// On error replies the handler closes this dialog; on success it stays open until
		// onDestroy.
		showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = getUrl();
				int userid = ((App) getApplication()).getCurrentUser().getUserId();
				String homename = etFamilyName.getText().toString().trim();
				final HashMap<String, String> postDataParams = new HashMap<String, String>();
				postDataParams.put("userid", userid + "");
				postDataParams.put("homename", homename);
				// A plain doPost; its string result is handed over unparsed.
				String result = HttpUtils.doPost(url, postDataParams);
				// An empty response is sent too, so the handler closes the dialog.
				Message msg = new Message();
				msg.what = CREATE_RESULT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private String getUrl() {
		return "https://www.service.example/api" + "/v1" + "/homes" + "/create";
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a dialog still open when the screen goes away, as on the success path, which
		// never dismisses it.
		if (isDialogShowing()) {
			dismissDialog();
		}
	}

	/**
	 * Static, so it keeps no strong reference to the activity; the activity is read through the
	 * weak reference at each message.
	 */
	static class MyHandler extends Handler {
		private WeakReference<CreateFamilyActivity> createWeakReference;

		public MyHandler(CreateFamilyActivity createFamilyActivity) {
			createWeakReference = new WeakReference<CreateFamilyActivity>(createFamilyActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CreateFamilyActivity createFamilyActivity = createWeakReference.get();
			if (createFamilyActivity == null) {
				return;
			}
			int msgWhat = msg.what;
			String result = (String) msg.obj;
			// A reply that does not parse, or lacks ret, goes to the catch below and is only
			// printed, leaving the dialog open.
			if(!TextUtils.isEmpty(result)){
			try {
				JSONObject jsonResult = new JSONObject(result);
				int ret = jsonResult.getInt("ret");
				// errcode is read before ret is checked; a response without it reads as 0.
				int errorCode = jsonResult.optInt("errcode");
				switch (msgWhat) {
				case CREATE_RESULT:
					switch (ret) {
					case 0:
						// getFamily returns null when a key is missing; setAuthority then throws,
						// the catch prints it, and none of the success steps run.
						JSONObject familyJson = jsonResult.getJSONObject("data");
						Family defaultFamily = getFamily(familyJson);
						// Both flags are set locally for the creator; the reply does not carry
						// them.
						defaultFamily.setAuthority(1);
						defaultFamily.setIsdefault(1);
						/**
						 * 把新建的家庭设为User的默认家庭
						 */
						((App) createFamilyActivity.getApplication()).getCurrentUser().setDefaultFamily(defaultFamily);
						((App) createFamilyActivity.getApplication()).getCurrentUser().getFamilies().add(defaultFamily);
						// Runs while the activity is still alive, since it reads the Wi-Fi fields
						// through the weak reference.
						saveWifi();
						/**
						 * 创建成功跳转到主页面
						 */
						Intent intent = new Intent(createFamilyActivity, MainActivity.class);
						createFamilyActivity.startActivity(intent);
						/**
						 * 结束程序中其余的Activity
						 */
						((App) createFamilyActivity.getApplication()).exit();
						break;
					case 3:
						createFamilyActivity.dismissDialog();
						Toast.makeText(createFamilyActivity, ResultCode.getResultErrorInfo(errorCode),
								Toast.LENGTH_SHORT).show();
						break;
					case 4:
						createFamilyActivity.dismissDialog();
						Toast.makeText(createFamilyActivity, ResultCode.getServerErrorInfo(errorCode),
								Toast.LENGTH_SHORT).show();
						break;
					case 5:
						createFamilyActivity.dismissDialog();
						Toast.makeText(createFamilyActivity, ResultCode.getFamilyErrorInfo(errorCode),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						// Any other ret is only logged, and the dialog stays open.
						Log.i(TAG, result);
						break;
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		  } else {
			// A null or empty reply closes the dialog and shows a generic failure toast.
			createFamilyActivity.dismissDialog();
			Toast.makeText(createFamilyActivity, "请求失败", Toast.LENGTH_SHORT).show();
		  }
		}
			
			/**
			 * 保存这次设定的WIFI信息
			 */
			private void saveWifi(){
				// Called only from handleMessage after its null check, so the reference still
				// resolves here.
				CreateFamilyActivity createFamilyActivity = createWeakReference.get();
				 SharedPreferences sharedPreferences = createFamilyActivity.getSharedPreferences(SAVE_WIFI, Context.MODE_PRIVATE);
				 SharedPreferences.Editor editor = sharedPreferences.edit();
				 editor.putString(WIFI_SSID, createFamilyActivity.etWifiName.getText().toString().trim());
				 editor.putString(WIFI_PASSWORD, createFamilyActivity.etWifiPassword.getText().toString().trim());
				 // commit() writes synchronously, so the settings are stored before exit() closes
				 // the screens.
				 editor.commit();
			}
			/**
			 * 从返回的JSON中解析家庭信息
			 * 
			 * @param familyJson
			 */
			private Family getFamily(JSONObject familyJson) {
				if (null != familyJson) {
					try {
						Family family = new Family();
						// All six keys must be present; the first missing one throws, and the
						// method returns null.
						int deviceNum = familyJson.getInt("deviceNum");
						int defenseMode = familyJson.getInt("defense");
						String homeid = familyJson.getString("homeid");
						int adminuserNum = familyJson.getInt("adminuserNum");
						String homeName = familyJson.getString("homename");
						int commonuserNum= familyJson.getInt("commonuserNum");
						family.setDeviceNum(deviceNum);
						family.setDefenseMode(defenseMode);
						family.setFamilyId(homeid);
						family.setAdminUserCount(adminuserNum);
						family.setCommonUserCount(commonuserNum);
						family.setFamilyName(homeName);
						return family;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}
	}
