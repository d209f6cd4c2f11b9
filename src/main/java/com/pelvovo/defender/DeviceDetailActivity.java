/*
 * Shows a device scanned from a QR code, registers it with the server, and then uses Esptouch
 * smartconfig to send the phone's WiFi credentials to the device. onCreate runs initInfo, initView
 * and setupWidgets. initInfo splits the scanned "result" string into a two-character type code and
 * a device id. setupWidgets starts addDevice only for the "carmera_intent_type" entry. addDevice
 * posts on a worker thread and hands the reply to MyHandler on the main thread, which records the
 * device in the user's default family, fills the labels and sends a local broadcast. The init
 * button checks the WiFi fields and starts EsptouchAsyncTask2, which runs under its own progress
 * dialog.
 */
package com.pelvovo.defender;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.EspWifiAdminSimple;
import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/* 设备详细信息界面
 * 扫码进入时向服务器添加设备并展示设备信息，
 * 点击初始化按钮时采用smartconfig为设备配置WiFi
 */
public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 *	intentType：界面跳转传递的参数，代表这次跳转是哪里跳转过来的
	 *	content：二维码界面传递过来的信息，前两位数字表示设备类型，其余为deviceId
	 *	type:表示设备类型,"01":门锁,"02":猫眼,"03":网关
	 *	deviceId:表示设备Id
	 */
	EspWifiAdminSimple mWifiAdmin;
	private String deviceId;
	private String type;
	private String intentType;
	
	/**
	 * Extra key holding where the caller came from. Only the value "carmera_intent_type" makes
	 * switchIntentType call addDevice; any other value just shows the screen.
	 */
	public static final String INTENT_TYPE = "intent_type";
	
	/**
	 * Action of the local broadcast that MyHandler sends after the server reports ret 0. Receivers
	 * must register with LocalBroadcastManager to get it.
	 */
	public static final String ACTION_ADD_DEVICE_SUCCESS = "com.pelvovo.defender.action.ADD_DEVICE_SUCCESS";

	
	private ImageView ivBack;
	private TextView tvTitle;
	private Button btnInitDevice;
	private TextView tvDeviceName;
	private TextView tvDeviceId;
	private TextView tvDeviceType;
	private LinearLayout llWifi;
	private EditText etWifiName;
	private EditText etWifiPassword;
	
	/**
	 * Starts from the "save_wifi" preferences and is overwritten by initDevice with what the user
	 * entered; nothing here writes the preferences back.
	 */
	private String wifiName;
	private String wifiPassword;
	private String content;//二维码界面传递过来的完整字符串

	private boolean isFirstInit = true;
	private User user;
	
	/**
	 * Message code that addDevice's worker thread sends and MyHandler switches on.
	 */
	protected static final int ADD_DEVICE = 7;
	private MyHandler handler;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail);
		
		// Order matters: initInfo fills wifiName, wifiPassword and intentType, and initView finds
		// the views; setupWidgets needs both and would fail on null views if run earlier.
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		mWifiAdmin = new EspWifiAdminSimple(this);
		handler = new MyHandler(this);
		user = getApp().getCurrentUser();
		Intent intent = this.getIntent();
		content = intent.getStringExtra("result");
		// Example: "01ABC123" gives type "01" and deviceId "ABC123". A string shorter than two
		// characters throws StringIndexOutOfBoundsException, and a missing extra throws
		// NullPointerException.
		type = content.substring(0, 2);
		deviceId = content.substring(2,content.length());
		System.out.println("type:"+type+",deviceId:"+deviceId);
		intentType = intent.getExtras().getString(INTENT_TYPE);
		
		//读取保存的wifi信息
		SharedPreferences sp = getSharedPreferences("save_wifi", MODE_PRIVATE);
		// Empty-string defaults mean the WiFi fields start blank when nothing was saved.
		wifiName = sp.getString("WifiSSID", "");
		wifiPassword = sp.getString("WifiPassword", "");
	}

	@Override
	protected void initView() {
		ivBack = (ImageView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDeviceName= (TextView) findViewById(R.id.tv_device_name);
		tvDeviceId = (TextView) findViewById(R.id.tv_device_id);
		tvDeviceType = (TextView) findViewById(R.id.tv_device_type);
		llWifi = (LinearLayout) findViewById(R.id.ll_wifi);
		etWifiName = (EditText) findViewById(R.id.et_wifi_ssid);
		etWifiPassword = (EditText) findViewById(R.id.et_wifi_password);
		btnInitDevice = (Button) findViewById(R.id.btn_init_device);
	}

	@Override
	protected void setupWidgets() {
		etWifiName.setText(wifiName);
		etWifiPassword.setText(wifiPassword);
		tvTitle.setText("设备详细信息");
		ivBack.setOnClickListener(this);
		btnInitDevice.setOnClickListener(this);
		switchIntentType();
	}

	private void switchIntentType() {
		// A switch on a String throws NullPointerException when intentType is null.
		switch (intentType) {
		/**
		 * 如果是通过二维码界面来到这里的，跳转数据为carmera_intent_type
		 * 	则通过家庭ID请求网络添加设备，添加成功后显示设备详细信息
		 * 
		 * deviceName的命名格式为:家庭名+"的门锁"+该家庭的门锁数目
		 */
		case "carmera_intent_type":
			addDevice();
			break;

		default:
			break;
		}
	}

	private void addDevice() {
		
		// The dialog opened here is closed by MyHandler through dismissDialog once the reply
		// message arrives.
		showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> postDataParams = new HashMap<>();
				postDataParams.put("homeid", user.getDefaultFamily().getFamilyId());
				postDataParams.put("deviceid",deviceId);
				postDataParams.put("devicetype",type);
				// The name is built before the new device is added to the family list, so its
				// number is the count of existing devices of that type. Example: with two locks
				// already present, a new lock is named family name plus "的门锁2".
				postDataParams.put("devicename", getDeviceName(type));
				String result = HttpUtils.doPost(getAddDeviceUrl(), postDataParams);
				Log.e("result", String.valueOf(result));
				// A failed request or an empty reply is sent too, so the handler closes the dialog for it.
				Message msg  = new Message();
				msg.what = ADD_DEVICE;
				msg.obj = result;
				// handler was created on the main thread in initInfo, so handleMessage can touch
				// the views.
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/*点击初始化设备按钮，先判断wifi有没有信息，然后使用smartconfig配置设备*/
		case R.id.btn_init_device:
			initDevice();
			break;
		/*点击返回按钮，将页面关闭*/
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private void initDevice() {
		// Both fields are trimmed before the check, so whitespace-only input is rejected. The
		// password is sent as typed, since spaces may belong to it.
		if (TextUtils.isEmpty(etWifiName.getText().toString().trim())) {
			Toast.makeText(this, "WiFi名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(etWifiPassword.getText().toString().trim())) {
			Toast.makeText(this, "WiFi密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			mWifiAdmin.getWifiConnectedBssid();
			// "YES" makes doInBackground pass true as the hidden-SSID flag to EsptouchTask.
			String isSsidHiddenStr = "YES";				
			wifiName = etWifiName.getText().toString().trim();
			// BSSID of the access point the phone is connected to now; Esptouch uses it together
			// with the SSID.
			String apBssid = mWifiAdmin.getWifiConnectedBssid();
			wifiPassword = etWifiPassword.getText().toString();
			// The argument order must match the indexes doInBackground reads: SSID, BSSID,
			// password, then the hidden flag.
			new EsptouchAsyncTask2().execute(wifiName, apBssid, wifiPassword,
					isSsidHiddenStr);
		}
	}
	
	// The methods for task of smartconfig
		private class EsptouchAsyncTask2 extends
				AsyncTask<String, Void, IEsptouchResult> {
			protected static final String TAG = "EsptouchAsyncTask2";
			/**
			 * Stays open after the task ends so the user can read the outcome; its positive button
			 * becomes "确定" to close it.
			 */
			private ProgressDialog mProgressDialog;
			/**
			 * Assigned on the background thread but read by the cancel listener on the main
			 * thread. The null check covers a cancel that comes before doInBackground creates the
			 * task.
			 */
			private IEsptouchTask mEsptouchTask;

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(DeviceDetailActivity.this);
				mProgressDialog.setMessage("初始化设备中，请稍后...");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Log.i(TAG, "progress dialog is canceled");
								if (mEsptouchTask != null) {
									mEsptouchTask.interrupt();
								}
							}
						});
				// The button gets a no-op listener and is disabled only after show(), because
				// AlertDialog.getButton returns null before the dialog is created.
				mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "等待...",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				mProgressDialog.show();
				mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(false);
			}

			@Override
			protected IEsptouchResult doInBackground(String... params) {
				String apSsid = params[0];
				String apBssid = params[1];
				String apPassword = params[2];
				String isSsidHiddenStr = params[3];
				boolean isSsidHidden = false;
				if (isSsidHiddenStr.equals("YES")) {
					isSsidHidden = true;
				}
				mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
						isSsidHidden, DeviceDetailActivity.this);
				// Blocks the background thread until a device answers, the attempt fails, or the
				// cancel listener calls interrupt.
				IEsptouchResult result = mEsptouchTask.executeForResult();
				return result;
			}

			@Override
			protected void onPostExecute(IEsptouchResult result) {
				mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setEnabled(true);
				mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setText("确定");
				// After an interrupt the message is left unchanged, but the button was already
				// re-enabled above so the dialog can still be closed.
				if (result.isCancelled()) {
					return;
				}
				if (result.isSuc()) {
					mProgressDialog.setMessage("设备初始化完成！");
				} else {
					mProgressDialog.setMessage("设备初始化失败！");
				}
			}
		}
	
	/**
	 * Endpoint used by addDevice's POST.
	 */
	private String getAddDeviceUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.service.example/api");
		sb.append("/v1");
		sb.append("/devices");
		sb.append("/add");
		return sb.toString();
	}

	/**
	 * Returns "未知设备" for any code other than "01", "02" or "03".
	 */
	private String getDeviceName(String type) {
		ArrayList<Device> devices = user.getDefaultFamily().getDevices();
		int lockCount = getDeviceCount(devices, Device.LOCK);
		int peepholeCount = getDeviceCount(devices, Device.PEEPHOLE);
		int panelCount = getDeviceCount(devices, Device.PANEL);
		switch (type) {
		case "01":
			return user.getDefaultFamily().getFamilyName() + "的门锁" + lockCount;
		case "02":
			return user.getDefaultFamily().getFamilyName() + "的猫眼" + peepholeCount;
		case "03":
			return user.getDefaultFamily().getFamilyName() + "的网关" + panelCount;
		default:
			break;
		}
		return "未知设备";
	}

	/**
	 * Compares against the numeric Device type constants. An empty list gives 0.
	 */
	private int getDeviceCount(ArrayList<Device> devices, int type) {
		int count = 0;
		for (Device device : devices) {
			if (device.getType() == type) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Label for tvDeviceType. It uses the same codes as getDeviceName but without the family name
	 * or count.
	 */
	private String getDeviceTypeName(String type) {
		switch (type) {
		case "01":
			return "门锁";
		case "02":
			return "猫眼";
		case "03":
			return "网关";
		default:
			break;
		}
		return "未知设备";
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive. If the activity is already gone, the message is dropped.
	 */
	private static final class MyHandler extends Handler {
		private WeakReference<DeviceDetailActivity> weakReference;
		public MyHandler(DeviceDetailActivity activity) {
			weakReference = new WeakReference<DeviceDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DeviceDetailActivity activity = weakReference.get();
			if (activity == null) {
				return;
			}
			
			switch (msg.what) {
			
			case ADD_DEVICE:
				String result = (String) msg.obj;
				// A null or empty reply from HttpUtils.doPost counts as a failed request.
				if (!TextUtils.isEmpty(result)) {
					Log.e("result", result);

					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						// getInt throws JSONException when "ret" or "errcode" is missing or not a
						// number; the catch below shows the same "请求失败" toast.
						int ret = jsonObject.getInt("ret");
						if (ret == 0) {
							//添加成功，这里要显示出来
							activity.toast("添加成功");
							//把该设备加入当前家庭
							Device device = new Device();
							device.setDeviceId(activity.deviceId);
							// The second digit of the type code becomes the stored numeric type,
							// so "01" gives 1, "02" gives 2 and "03" gives 3. These are the same
							// values that getDeviceCount matches on.
							device.setType(Integer.parseInt(activity.type.substring(1, 2)));
							device.setName(activity.getDeviceName(activity.type));
							// Adding to the in-memory list makes later getDeviceName calls count
							// this device. Here the name is taken after the add, so the first lock
							// gets the number 1, while the worker thread sent the server the count
							// taken before the add.
							activity.user.getDefaultFamily().getDevices().add(device);
							
							//设置界面数据
							activity.tvDeviceName.setText(device.getName());
							activity.tvDeviceId.setText(activity.deviceId);
							activity.tvDeviceType.setText(activity.getDeviceTypeName(activity.type));
							// The stored device count is kept separately from the list, so it has
							// to be incremented here as well.
							activity.user.getDefaultFamily().setDeviceNum(activity.user.getDefaultFamily().getDeviceNum()+1);
							//设备正常添加后发出广播
							LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
							Intent addDeviceIntent = new Intent(ACTION_ADD_DEVICE_SUCCESS);
							lbm.sendBroadcast(addDeviceIntent);
						} else {
							int errorCode = jsonObject.getInt("errcode");
							activity.toast(ResultCode.getDeviceErrorInfo(errorCode));							
						}
					} catch (JSONException e) {
						e.printStackTrace();
						activity.toast("请求失败");
					}
				} else {
					activity.toast("请求失败");
				}
				
				break;
			}
			// Reached for every message, success or failure, which closes the dialog opened in
			// addDevice.
			activity.dismissDialog();
		}
	}
}
