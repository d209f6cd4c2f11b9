/*
 * Shows the details of the one device passed in the launching Intent under "device", and gives
 * users whose default-family authority is 1 a popup menu to rename or delete it, add an accessory,
 * or reconnect it to Wi-Fi. Each server call runs on a bare thread, then posts a Message to
 * MyHandler whose what field is UPDATE_DEVICE_NAME, DELETE_DEVICE or REFRESH_DEVICE_DATA and whose
 * obj is the response string. The handler reads the JSON "ret" field, then updates the views and
 * the device list held by the shared current user. Wi-Fi reconnection goes through the Esptouch
 * library in EsptouchAsyncTask2, behind a progress dialog. onCreate must run initInfo before
 * initView and setupWidgets, because those read user, device and handler.
 */
package com.pelvovo.defender;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.EspWifiAdminSimple;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.common.DeviceStatus;
import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.PreferenceUtil;
import com.pelvovo.defender.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes that MyHandler switches on; each background request tags its result with one
	 * of them, so they must stay distinct.
	 */
	protected static final int DELETE_DEVICE = 2;
	protected static final int UPDATE_DEVICE_NAME = 1;
	protected static final int REFRESH_DEVICE_DATA = 3;
	private ImageView back;
	private Intent intent;
	TextView tvDeviceName;
	private TextView tvDeviceType;
	private TextView tvFirmwareVersion;
	private TextView tvManufacturer;
	private TextView tvProductmodle;
	private TextView tvSerialCode;
	private LinearLayout llLock;
	private LinearLayout llPeehole;
	private TextView tvLockStatus;
	private TextView tvElectricity;
	private TextView tvInterstatus;
	private TextView tvPeepStatus;
	private TextView tvPeepElectricity;
	private ImageView ivMore;
	/**
	 * Created once in initView and anchored to ivMore; setupWidgets fills it from exactly one menu
	 * resource chosen by the device type.
	 */
	private PopupMenu menu;
	User user;
	Device device;
	/**
	 * Created in initInfo; the three request threads post their results here.
	 */
	private MyHandler handler;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list_detail);
		// initInfo must come first: setupWidgets dereferences user and device, and its refresh
		// request posts to handler.
		initInfo();
		initView();
		setupWidgets();
		
	}
	@Override
	protected void initInfo() {
		// Needed before reconnectNetwork, which prefills the SSID field from it, and before
		// initDevice, which reads the BSSID.
		mWifiAdmin = new EspWifiAdminSimple(this);
		handler=new MyHandler(this);
		intent = getIntent();
		user=((App)getApplication()).getCurrentUser();
		// The activity requires this extra: device is dereferenced on the next line and
		// throughout.
		device=(Device) intent.getSerializableExtra("device");
		Log.e("device", device.toString());
	}
	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		ivMore=(ImageView) findViewById(R.id.iv_more);
		tvDeviceName = (TextView) findViewById(R.id.tv_device_name);
		tvDeviceType = (TextView) findViewById(R.id.tv_device_type);
		tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmwareVersion);
		tvManufacturer = (TextView) findViewById(R.id.tv_manufacturer);
		tvProductmodle = (TextView) findViewById(R.id.tv_productmodel);
		tvSerialCode = (TextView) findViewById(R.id.tv_serialCode);
		llLock=(LinearLayout) findViewById(R.id.ll_type_lock);
		llPeehole=(LinearLayout) findViewById(R.id.ll_type_peephole);
		
		tvLockStatus=(TextView)findViewById(R.id.tv_lockstatus);
		tvElectricity=(TextView)findViewById(R.id.tv_electricity);
		tvInterstatus=(TextView)findViewById(R.id.tv_interstatus);
		tvPeepStatus=(TextView)findViewById(R.id.tv_peepstatus);
		tvPeepElectricity=(TextView)findViewById(R.id.tv_peephole_electricity);
		// The menu has no items yet; setupWidgets inflates them after the device type is known.
		menu = new PopupMenu(DeviceListDetailActivity.this,ivMore);
		
		
	}
	@Override
	protected void setupWidgets() {
		// Only authority 1 shows the more button, and every menu action is reached through it, so
		// other users can only view the details.
		if(user.getDefaultFamily().getAuthority()==1){
			ivMore.setVisibility(View.VISIBLE);
		}else{
			ivMore.setVisibility(View.GONE);
		}
		// PANEL shares the lock menu, with accessory and reconnect entries; any unknown type gets
		// the common menu, which only renames or deletes.
		int type = device.getType();
		switch (type) {
		case Device.LOCK:
			setLockMenu();
			break;
		case Device.PEEPHOLE:
			setPeepholeMenu();
			break;
		case Device.PANEL:
			setLockMenu();
			break;

		default:
			setCommonMenu();
			break;
		
		}
		

		// A PANEL falls to the default branch here, so it hides both typed layouts even though it
		// uses the lock menu.
		showLayoutByDeviceType(device.getType());
		back.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		// Runs last, because the handler writes the response into the views found in initView.
		refreshDeviceDetailInfo();
	}
	private void setCommonMenu(){
		getMenuInflater().inflate(R.menu.device_common_menu, menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete_device:
					showDeleteDeviceDialog();
					break;
				case R.id.menu_modify_devicename:
					modityDeviceName();
					break;
				}
				return false;
			}
		});
	}
	private void setPeepholeMenu(){
		getMenuInflater().inflate(R.menu.device_peephole_menu, menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete_device:
					showDeleteDeviceDialog();
					break;
				case R.id.menu_modify_devicename:
					modityDeviceName();
					break;
				case R.id.menu_reconnect_network:
					reconnectNetwork();
					break;
				}
				return false;
			}
		});
	}
	private void setLockMenu(){
		getMenuInflater().inflate(R.menu.device_lock_menu, menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete_device:
					showDeleteDeviceDialog();
					break;
				case R.id.menu_modify_devicename:
					modityDeviceName();
					break;
				case R.id.menu_add_accessary:
					addAccessary();
					break;
				case R.id.menu_reconnect_network:
					reconnectNetwork();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Only the matching layout is made visible; the other keeps its layout-file visibility, while
	 * the default case hides both.
	 */
	private void showLayoutByDeviceType(int deviceType){
		switch (deviceType) {
		case Device.LOCK:
			llLock.setVisibility(View.VISIBLE);
			break;
		case Device.PEEPHOLE:
			llPeehole.setVisibility(View.VISIBLE);
			break;

		default:
			llLock.setVisibility(View.GONE);
			llPeehole.setVisibility(View.GONE);
			break;
		
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.iv_more:
			popupMenu();
			break;

		default:
			break;
		}

	}
	private void popupMenu(){
		menu.show();
	}
	/**
	 * Sends the default family id and the device id. On ret 0 the handler removes the device from
	 * the family list and closes this screen.
	 */
	private void unbindDevice(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String homeid = user.getDefaultFamily().getFamilyId();
				final String requestURL = getDeleteDeviceUrl();
				Log.e("url", requestURL);
				HashMap<String, String> postDataParams=new HashMap<>();
				postDataParams.put("homeid", homeid);
				postDataParams.put("deviceid", device.getDeviceId());
				final String result = HttpUtils.doPost(requestURL,postDataParams);
				Log.e("result",result);
				Message msg=new Message();
				msg.what=DELETE_DEVICE;
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Fixed endpoint built from path pieces; only the user's confirmation in
	 * showDeleteDeviceDialog leads here.
	 */
	private String getDeleteDeviceUrl(){
		StringBuilder sb=new StringBuilder();
		sb.append("https://www.service.example/app");
		sb.append("/v1");
		sb.append("/devices");
		sb.append("/delete");
		return sb.toString();
		
	}
	/**
	 * The capture screen receives the request type "add_accessary" plus this device's id and type,
	 * so it can link the scanned accessory to it as primary.
	 */
	private void addAccessary(){
		 Intent addAccessary = new Intent(DeviceListDetailActivity.this, MipcaActivityCapture.class);
		 addAccessary.putExtra("camera_request_type", "add_accessary");
		 addAccessary.putExtra("primaryid", device.getDeviceId());
		 addAccessary.putExtra("primarytype", device.getType());
		 startActivity(addAccessary);
	}
	/**
	 * Unlike the other two endpoint builders this one ends in "?", and it is the only URL passed
	 * to doGet.
	 */
	private String getDeviceDetailUrl(){
		StringBuilder sb=new StringBuilder();
		sb.append("https://www.service.example/app");
		sb.append("/v1");
		sb.append("/devices");
		sb.append("/info");
		sb.append("?");
		return sb.toString();
	}
	/**
	 * Sends the device id and numeric type; the handler uses the same type to pick which typed
	 * fields to parse and show.
	 */
	private void refreshDeviceDetailInfo(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String requestURL = getDeviceDetailUrl();
				HashMap<String, String> getDataParams=new HashMap<>();
				getDataParams.put("deviceid", device.getDeviceId());
				getDataParams.put("devicetype", String.valueOf(device.getType()));
				final String result = HttpUtils.doGet(requestURL, getDataParams);
				Message msg=new Message();
				msg.what=REFRESH_DEVICE_DATA;
				msg.obj=result;
				handler.sendMessage(msg);
				Log.e("result", result);
			}
		}).start();
	}
	/**
	 * Written by updataDeviceName before its thread starts and read by the handler on success, so
	 * the label and the lists change only if the server accepted the name.
	 */
	String newDeviceName;
	private String getUpdateDeviceURL(){
		StringBuilder sb=new StringBuilder();
		sb.append("https://www.service.example/app");
		sb.append("/v1");
		sb.append("/devices");
		sb.append("/update");
		return sb.toString();
	}
	/**
	 * The parameters are built on the UI thread and only the request runs on the worker; this call
	 * alone uses doHttpsPost and passes the activity as context.
	 */
	private void updataDeviceName(String deviceName){
		final String requestURL = getUpdateDeviceURL();
		final HashMap<String,String> postDataParams=new HashMap<>();
		postDataParams.put("deviceid", device.getDeviceId());
		postDataParams.put("devicename", deviceName);
		newDeviceName = deviceName;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String result = HttpUtils.doHttpsPost(requestURL, postDataParams,DeviceListDetailActivity.this);
				Message msg=new Message();
				msg.what=UPDATE_DEVICE_NAME;
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}).start();
		
	}
	/**
	 * The hidden flag is passed as the string "YES", which doInBackground turns into true; the
	 * BSSID is that of the network the phone is joined to now.
	 */
	private void initDevice(String wifiName,String password) {
		mWifiAdmin.getWifiConnectedBssid();
		String isSsidHiddenStr = "YES";
		String wifiBSSID = mWifiAdmin.getWifiConnectedBssid();
		new EsptouchAsyncTask2().execute(wifiName, wifiBSSID, password, isSsidHiddenStr);
	}
	EspWifiAdminSimple mWifiAdmin;
	private void reconnectNetwork(){
		// The SSID field is prefilled with the connected network's name and the password field
		// masks its input.
		View view = LayoutInflater.from(this).inflate(R.layout.reconnect_network, null);
		final EditText etWifiName=(EditText)view.findViewById(R.id.et_wifi_name);
		etWifiName.setText(mWifiAdmin.getWifiConnectedSsid());
		final EditText etWifiPassword=(EditText)view.findViewById(R.id.et_wifi_password);
		etWifiPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
		.setTitle("重连网络")
		.setNegativeButton("取消", null)
		.setView(view)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String wifiName = etWifiName.getText().toString().trim();
				String password = etWifiPassword.getText().toString();
				// Both fields are checked after trimming; only the first empty one is reported. The
				// password is sent as typed, since spaces may belong to it.
				if(TextUtils.isEmpty(wifiName)){
					Toast.makeText(DeviceListDetailActivity.this, "WiFi名称不能为空", Toast.LENGTH_SHORT).show();
				}else if(TextUtils.isEmpty(password.trim())){
					Toast.makeText(DeviceListDetailActivity.this, "WiFi密码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					initDevice(wifiName, password);
				}
			}
		}).create().show();
		
	}
	private void modityDeviceName(){
		// The left padding scales with screen width: on a 1080 px screen it is 1080/15 = 72 px.
		final EditText etDeviceName = new EditText(this);
		int width = ScreenUtils.getScreenWidth(this);
		etDeviceName.setTextSize(18);
		etDeviceName.setPadding(width/15, 0, 0, 0);
		etDeviceName.setHint("请输入设备名称");
		etDeviceName.setBackground(null);
		new AlertDialog.Builder(this)
		.setTitle("修改设备名称")
		.setView(etDeviceName)
		.setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String deviceName = etDeviceName.getText().toString().trim();
				// The name is trimmed first, so an entry of only spaces counts as empty and no
				// request is sent.
				if(!TextUtils.isEmpty(deviceName)){
					updataDeviceName(deviceName);
				}else{
					Toast.makeText(DeviceListDetailActivity.this, "设备名称不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		}).create().show();
	}
	private void showDeleteDeviceDialog(){
    	new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定删除该设备？")
		.setNegativeButton("否", null)
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				unbindDevice();
				
			}
		}).create().show();
    }
	
	/**
	 * Parameters, in order: SSID, BSSID, password, and the hidden flag as "YES" or anything else.
	 */
	private class EsptouchAsyncTask2 extends AsyncTask<String, Void, IEsptouchResult> {
		private ProgressDialog mProgressDialog;
		private IEsptouchTask mEsptouchTask;

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(DeviceListDetailActivity.this);
			mProgressDialog.setMessage("初始化设备中，请稍后...");
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling interrupts the provisioning run; mEsptouchTask is only set in
			// doInBackground, so a cancel before then has nothing to stop, hence the null check.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.i(TAG, "progress dialog is canceled");
					if (mEsptouchTask != null) {
						mEsptouchTask.interrupt();
					}
				}
			});
			// A no-op placeholder button that stays disabled during provisioning; onPostExecute
			// enables and relabels it so the user can close the dialog.
			mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "等待...", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mProgressDialog.show();
			// getButton returns the button only after show has built the dialog, so this must
			// follow show.
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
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

			mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden, DeviceListDetailActivity.this);
			// Blocks this background thread until provisioning ends or is interrupted.
			IEsptouchResult result = mEsptouchTask.executeForResult();
			return result;
		}

		@Override
		protected void onPostExecute(IEsptouchResult result) {
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确定");
			// A cancelled run leaves the waiting message in place; otherwise the message reports
			// success or failure from isSuc.
			if (!result.isCancelled()) {
				
				if (result.isSuc()) {
					mProgressDialog.setMessage("设备初始化完成！");
				} else{
					mProgressDialog.setMessage("设备初始化失败！");
				}
			}
		}

		protected static final String TAG = "EsptouchAsyncTask2";
	}
	
	/**
	 * Built in initInfo on the UI thread, so messages are handled on the main looper, and the
	 * runOnUiThread calls below run their bodies at once.
	 */
	static final class MyHandler extends Handler{
		private WeakReference<DeviceListDetailActivity> weakReference;
		DeviceListDetailActivity activity;
		public MyHandler(DeviceListDetailActivity activity){
			weakReference=new WeakReference<>(activity);
			// The activity is read from the reference once here and used directly for all later
			// messages.
			this.activity=weakReference.get();
		}
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			final String result=(String)msg.obj;
			// A null or empty response ends handling with no toast, so a request that got no body
			// shows the user nothing.
			if(TextUtils.isEmpty(result)){
				return;
			}
			switch (what) {
			case UPDATE_DEVICE_NAME:
				if(!TextUtils.isEmpty(result)){
					try {
						final JSONObject jsonObject=new JSONObject(result);
						// A missing or non-integer "ret" throws JSONException, which is only
						// printed; no toast appears and nothing changes.
						int ret = jsonObject.getInt("ret");
						if(ret==0){
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, "设备名称修改成功", Toast.LENGTH_SHORT).show();
									if(!TextUtils.isEmpty(activity.newDeviceName)){
										activity.device.setName(activity.newDeviceName);
										activity.tvDeviceName.setText(activity.newDeviceName);
										// For locks the new name is also stored in preferences
										// under a key made of "bluetooth_bind_lock_name", the
										// username and the family id.
										if(activity.device.getType()==Device.LOCK){
											PreferenceUtil.setStringValue("bluetooth_bind_lock_name"+activity.user.getUsername()+activity.user.getDefaultFamily().getFamilyId(), activity.newDeviceName, activity);
										}
										
										// Every entry with the same id in the shared family list
										// is renamed, so other screens reading the current user
										// see the new name.
										ArrayList<Device> devices = activity.user.getDefaultFamily().getDevices();
										for (Device device : devices) {
											if(device.getDeviceId().equals(activity.device.getDeviceId())){
												device.setName(activity.newDeviceName);
											}
										}
									}
									
								}
							});
						}else{
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, "设备名称修改失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}catch (JSONException e) {
								e.printStackTrace();
							}
				}
				break;
			case DELETE_DEVICE:
				try {
					JSONObject jsonObject=new JSONObject(result);
					int ret = jsonObject.getInt("ret");
					if(ret==0){
						Toast.makeText(activity, "删除设备成功", Toast.LENGTH_SHORT).show();
						// Iterator removal lets matching entries be dropped while looping; all
						// entries with this device id are removed, not just the first.
						ArrayList<Device> devices = activity.user.getDefaultFamily().getDevices();
						Iterator<Device> iterator = devices.iterator();
						while(iterator.hasNext()){
							if(iterator.next().getDeviceId().equals(activity.device.getDeviceId())){
								iterator.remove();
							}
						}
						activity.finish();
					}else{
						// On failure "errcode" is read before the toast; if it is absent the
						// JSONException skips the toast.
						int errorCode = jsonObject.getInt("errcode");
						Log.e("errorCode", String.valueOf(errorCode));
						Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case REFRESH_DEVICE_DATA:
				try {
					JSONObject jsonObject=new JSONObject(result);
					int ret = jsonObject.getInt("ret");
					if(ret==0){
						// Both nested objects are read before posting, so a response missing
						// "data" or "commondevice" updates nothing.
						final JSONObject data=jsonObject.getJSONObject("data");
						final JSONObject commonData=data.getJSONObject("commondevice");
						activity.runOnUiThread(new Runnable() {
							public void run() {
								
								try {
									setTypedValue(activity.device.getType(),data);
									setCommonValue(commonData);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}else{
						Toast.makeText(activity, "请求失败", Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			default:
				break;
			}
			
		}
		/**
		 * Status codes become text through DeviceStatus; battery is shown as an integer with a
		 * percent sign, e.g. 85 becomes "85%". Types other than LOCK and PEEPHOLE set nothing.
		 */
		final void setTypedValue(int type,JSONObject data) throws JSONException{
			switch (type) {
			case Device.LOCK:
				activity.tvLockStatus.setText(DeviceStatus.getDeviceStatus(data.getInt("lockstatus")));
				activity.tvInterstatus.setText(DeviceStatus.getDeviceStatus(data.getInt("interstatus")));
				activity.tvElectricity.setText(data.getInt("electricity") + "%");
				break;
			case Device.PEEPHOLE:
				activity.tvPeepStatus.setText(DeviceStatus.getDeviceStatus(data.getInt("peepstatus")));
				activity.tvPeepElectricity.setText(data.getInt("electricity") + "%");
				break;
			default:
				break;
			}
			
		
		}
		/**
		 * Overwrites the name label with the server's name, so a refresh shows whatever name the
		 * server holds.
		 */
		final void setCommonValue(JSONObject commonData) throws JSONException{
			activity.tvDeviceName.setText(commonData.getString("devicename"));
			activity.tvDeviceType.setText(Device.getTypeName(commonData.getInt("devicetype")));
			activity.tvFirmwareVersion.setText(commonData.getString("firmwareVersion"));
			activity.tvManufacturer.setText(commonData.getString("manufacturer"));
			activity.tvProductmodle.setText(commonData.getString("productmodel"));
			activity.tvSerialCode.setText(commonData.getString("serialCode"));
		}
		/**
		 * Returns one label for 1 and the other label for every other value.
		 */
		private String isInterlockable(int interlockable){
			return interlockable==1?"支持":"不支持";
		}
	}
	
}
