/*
 * Main screen shown after login. It builds a grid of function entries from the default family's
 * devices, which are fetched on a background thread and applied on the main thread by MyHandler.
 * Grid taps start a remote unlock over HTTP, either directly for one lock or through a popup list
 * for several. They can also start a Bluetooth unlock through the bound UartService, whose GATT
 * broadcasts trigger sending the encrypted open command and scheduling a disconnect. onCreate has
 * to run initInfo first, since it creates the handler, items, adapter, user and family that the
 * later steps read; onDestroy unregisters what initInfo registered.
 */
package com.pelvovo.defender;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.defender.adapter.MainGridViewAdapter;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.entity.MainFuncItem;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.BLECryptoHelper;
import com.pelvovo.defender.utils.PreferenceUtil;
import com.pelvovo.defender.utils.TextUtil;
import com.pelvovo.defender.view.MyProgressDialog;
import com.pelvovo.defender.view.SlidingMenu;
import com.nordicsemi.nrfUARTv2.UartService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序入口
 * 
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Passed as the camera_request_type extra in addDevice so the capture screen knows the scan is
	 * for a new device.
	 */
	public static final String ADD_ACCESSARY = "add_accessary";
	public static final String ADD_DEVICE = "add_device";
	private static final String TAG = "MainActivity";
	/**
	 * Message code whose obj is the raw openlock response string, which may be null; MyHandler
	 * shows success or the mapped error.
	 */
	protected static final int REMOTE_UNLOCK = 7;
	protected static final int DISCOVER_BTDEVICE = 5;
	protected static final int DISCONNECT_UARTSERVICE = 4;
	/**
	 * Message code whose obj is the device-list JSON for the default family, consumed by MyHandler
	 * to rebuild the grid.
	 */
	protected static final int REFRESH_ITEM = 8;
	protected static final int GET_DEVICE_INFO = 6;
	protected static final int BT_CONNECTED = 2;
	//bluetooth蓝牙低功耗控制序列连接服务时长
	protected static final long UARTDISCONNECT_TIME = 10000;
	private static final boolean IS_OLD_VERSION = false;

	// 退出时间
	private long exitTime = 0;
	private SlidingMenu slidingMenu;
	private TextView firstPage;
	private TextView tvUsername;
	private TextView tvNoDevice;
	private TextView menuAddDevice;
	private RelativeLayout rlPersonalCenter;

	private GridView gvMain;
	private ArrayList<MainFuncItem> items;
	private MainGridViewAdapter adapter;
	private ImageView ivUglyDesign;
	private LinearLayout llMain;
	private PopupWindow wifiPopupWindow;
	private User user;
	private ArrayAdapter<String> popupWifiListAdapter;
	private ArrayList<String> popupWifiListString;
	private ListView popupWifiListView;
	private View wifiOpenlockPopupView;
	private Family family;
	private int windowWidth;
	private TextView tvExit;
	private ImageView ivExit;
	private TextView tvSetting;
	private ImageView ivSetting;
	private TextView deviceList;
	private MyHandler handler;
	private MyProgressDialog progress;
	private RelativeLayout toFamilyGroup;
	private ImageView ivMainAd;
	private BluetoothAdapter btAdapter;
	private UartService mService=null;
	/**
	 * Set true only by the SERVICES_DISCOVERED broadcast and false by DISCONNECTED;
	 * bluetoothOpenLock uses it to choose between writing at once and connecting first.
	 */
	private boolean isUARTServiceOn = false;
	/**
	 * Stored lock MAC without colons, set in bluetoothOpenLock before a connect and passed to
	 * BLECryptoHelper in btOpenLock.
	 */
	private String lockMacAddress="";
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// Must precede setupWidgets, which reads user and family and binds the adapter created
		// here.
		initInfo();//初始化信息
		initView();//初始化控件
		setupWidgets();// 设定控件属性
		/*
		* 重新刷新主界面功能
		* */
		refreshCurrentMainItem();
	}

	/**
	 * Clears the grid items at once, then fetches the family's devices in the background; the grid
	 * is rebuilt only when MyHandler handles REFRESH_ITEM, and a null response leaves it empty.
	 */
	private void refreshCurrentMainItem() {
		items.clear();
		// The user's default family is read again here, so after a family switch the request
		// and the rebuilt grid use the new default family.
		family = user.getDefaultFamily();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads the family field when the thread runs, which is the family just assigned
				// above.
				String result = HttpUtils.doGet(getDeviceInfoUrl(family.getFamilyId()));
				if (result != null) {
					Message msg = new Message();
					msg.what = REFRESH_ITEM;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}



	private void initInfo() {
		//获取蓝牙适配器
		btAdapter = BluetoothAdapter.getDefaultAdapter();

		progress = MyProgressDialog.createDialog(this);// 创建进度条对话框
		handler = new MyHandler(this);// 创建Handler
		items = new ArrayList<>();// 创建GridView数据源
		adapter = new MainGridViewAdapter(this, items);

		user = ((App) getApplication()).getCurrentUser();// 获取当前登录的用户
		family = user.getDefaultFamily();

		// 获取屏幕分辨宽度
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		windowWidth = metric.widthPixels;
		// 设定推送的别名和标签
		Set<String> tags = new HashSet<>();
		tags.add(family.getFamilyId());
		JPushInterface.setAliasAndTags(this, user.getUserId() + "", tags);
		//如果是api18及以上则启动蓝牙服务
		if (Build.VERSION.SDK_INT >= 18){
			Intent bindIntent = new Intent(this, UartService.class);
			bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			//注册接收服务运行状况的广播
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
			intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
			LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, intentFilter);
		}
		// Both receivers listen on the in-process LocalBroadcastManager, so only broadcasts sent
		// through it in this app reach them.
		LocalBroadcastManager.getInstance(this).registerReceiver(addDeviceSuccessReceiver,new IntentFilter("com.pelvovo.defender.action.ADD_DEVICE_SUCCESS"));
		LocalBroadcastManager.getInstance(this).registerReceiver(switchFamilyReceiver, new IntentFilter("com.pelvovo.defender.FamilyDetailActivity.SET_DEFAULT_FAMILY"));
	}
//监听蓝牙连接广播

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		// Each action is tested on its own; one intent carries one action, so at most one branch
		// runs.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show();
			}
			
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				Toast.makeText(context,"链接已断开",Toast.LENGTH_SHORT).show();
//				GATT服务器连接已断开
				isUARTServiceOn = false;
				mService.close();
			}
			
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
				Toast.makeText(context,"蓝牙服务已连接",Toast.LENGTH_SHORT).show();
				isUARTServiceOn = true;
				// Services exist only after discovery, so this is the earliest point the open
				// command can be written after a fresh connect.
				btOpenLock();
				// Schedules MyHandler to disconnect the GATT link UARTDISCONNECT_TIME ms (10 s)
				// after the command is sent.
				handler.sendEmptyMessageDelayed(DISCONNECT_UARTSERVICE, UARTDISCONNECT_TIME);
			}
		}
	};

	private BroadcastReceiver addDeviceSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pelvovo.defender.action.ADD_DEVICE_SUCCESS")){
				// Rebuilds from the family's already loaded devices without a network request; the
				// grid shows the change when onResume calls notifyDataSetChanged.
				items.clear();
				assembleItem(user.getDefaultFamily().getAuthority());
			}
		}
	};

	private BroadcastReceiver switchFamilyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pelvovo.defender.FamilyDetailActivity.SET_DEFAULT_FAMILY")){
				refreshCurrentMainItem();
			}
		}
	};

	private void initView() {

		tvExit = (TextView) findViewById(R.id.tv_exit);
		ivExit = (ImageView) findViewById(R.id.iv_exit);
		slidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		firstPage = (TextView) findViewById(R.id.tv_first_page);
		menuAddDevice = (TextView) findViewById(R.id.tv_add_device);

		tvUsername = (TextView) findViewById(R.id.tv_username);
		tvNoDevice = (TextView) findViewById(R.id.tv_no_device);
		gvMain = (GridView) findViewById(R.id.gv_main_function);
		ivUglyDesign = (ImageView) findViewById(R.id.iv_ugly_design);
		llMain = (LinearLayout) findViewById(R.id.ll_main);
		tvSetting = (TextView) findViewById(R.id.tv_setting);
		ivSetting = (ImageView) findViewById(R.id.iv_setting);
		deviceList = (TextView) findViewById(R.id.tv_device_list);
		toFamilyGroup = (RelativeLayout) findViewById(R.id.rl_family_item);
		rlPersonalCenter = (RelativeLayout) findViewById(R.id.rl_personal_center);
		ivMainAd = (ImageView) findViewById(R.id.iv_main_ad);

		wifiOpenlockPopupView = LayoutInflater.from(this).inflate(
				R.layout.wifi_popup_window, null);
		popupWifiListView = (ListView) wifiOpenlockPopupView
				.findViewById(R.id.lv_popup_list); // popuwindow中的lv
		popupWifiListString = new ArrayList<>();
		popupWifiListAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_1, popupWifiListString);

	}

	private void setupWidgets() {

		tvExit.setOnClickListener(this);
		ivExit.setOnClickListener(this);
		firstPage.setOnClickListener(this);
		tvUsername.setText(user.getUsername());

		// 给GridView进行适配
		gvMain.setAdapter(adapter);
		tvNoDevice.setOnClickListener(this);
		menuAddDevice.setOnClickListener(this);
		ivUglyDesign.setOnClickListener(this);
		popupWifiListView.setAdapter(popupWifiListAdapter);// 给popupWifi列表进行适配
		tvSetting.setOnClickListener(this);
		ivSetting.setOnClickListener(this);
		deviceList.setOnClickListener(this);
		toFamilyGroup.setOnClickListener(this);
		rlPersonalCenter.setOnClickListener(this);

		// 权限为3时不显示广告
		if (family.getAuthority() == 3){
			ivMainAd.setVisibility(View.GONE);
		}

		// WIFI选择开门列表listview的item点击事件
		popupWifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Popup rows were filled from this same lock list in the same order, so the
				// clicked position indexes the matching device as long as the default family's
				// devices did not change meanwhile.
				ArrayList<Device> devices = getLockDevices();
				// 点击开锁命令
				openLock(devices.get(position).getDeviceId());
				Log.e("deviceid", devices.get(position).getDeviceId());
				wifiPopupWindow.dismiss();// 关闭popup
			}
		});

		// mainGridView item点击事件
		gvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// Actions are chosen by the visible label, so these strings must match the names
				// set in assembleItem exactly.
				TextView tvContent = (TextView) view
						.findViewById(R.id.tv_main_grid_item);
				String content = tvContent.getText().toString().trim();
				if (content.equals("远程开锁")) {
					remoteUnlock(view);// 远程开锁功能
				} else if (content.equals("蓝牙开锁")) {
					// 蓝牙开锁功能
					bluetoothOpenLock();
				} else if (content.equals("查看日志")) {
					Intent toLog = new Intent(MainActivity.this,
							LogActivity.class);
					startActivity(toLog);
				} else if (content.equals("用户授权")) {
					Intent toAuth = new Intent(MainActivity.this,
							AuthorityLogActivity.class);
					startActivity(toAuth);
				}

			}
		});
	}

	protected String getDeviceInfoURL() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.smartlock.example/service");
		sb.append("/v1");
		sb.append("/devices");
		sb.append("/info");
		sb.append("?");
		return sb.toString().trim();
	}
	
	/**
	 * 得到本机蓝牙mac地址
	 * @return 本机蓝牙MAC地址，获取不到时返回空串
	 */
	private String getBluetoothAddress(){
//通过BluetoothAdapter获取设备的蓝牙MAC地址
    	if (btAdapter!=null){
		// Falls back to an empty string when there is no adapter or it reports no address;
		// otherwise the address is reformatted by TextUtil.parseMacAddress.
		String address = btAdapter.getAddress();
		if (!TextUtils.isEmpty(address)) {
			return TextUtil.parseMacAddress(address);
		}
		else
			return "";
    	}
    	else
			return "";
	}
	
	

	/**
	 * 显示wifi开门的窗口
	 * 
	 * @param devices
	 * 
	 */
	protected void setupWifiPopupWindow(View view, ArrayList<Device> devices) {
		// Rebuilt on each call so row positions line up with the devices list passed in.
		popupWifiListString.clear();
		for (Device device : devices) {
			popupWifiListString.add(device.getName());
			Log.e("device", device.getName());
		}
		popupWifiListAdapter.notifyDataSetChanged();

		// wifi菜单变暗
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the whole activity window to 40% opacity; the dismiss listener below restores 1.0.
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);

		// Popup width is four fifths of the screen, e.g. 1080 px wide gives 864 px.
		wifiPopupWindow = new PopupWindow(wifiOpenlockPopupView,
				windowWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);

		wifiPopupWindow
				.setBackgroundDrawable(new BitmapDrawable()); // 加上这句话点击窗口以外的清理可关闭popuwindow
		wifiPopupWindow.setFocusable(true);
		wifiPopupWindow.setOutsideTouchable(true);

		// popup关闭后返回背景正常亮度
		wifiPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		wifiPopupWindow.showAtLocation(llMain, Gravity.CENTER, 0, 0);
	}

	/**
	 * 开门
	 */
	protected void openLock(final String deviceId) {
		// The message is posted even when the request failed and result is null; the handler then
		// does nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> getDataParams = new HashMap<>();
				// Server expects homeid, deviceid and userid; the numeric user id is sent as a
				// string.
				getDataParams.put("homeid", user.getDefaultFamily()
						.getFamilyId());// 家庭id加入map
				getDataParams.put("deviceid", deviceId);
				getDataParams.put("userid", user.getUserId() + "");
				String result = HttpUtils.doPost(getOpenlockUrl(),
						getDataParams);
				Message msg = new Message();
				msg.what = REMOTE_UNLOCK;
				msg.obj = result;
				if (result != null) {
					Log.e("remoteOpenlock", result);
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private String getOpenlockUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.smartlock.example/service");
		sb.append("/v1");
		sb.append("/devices");
		sb.append("/ctrl");
		sb.append("/openlock");
		return sb.toString();
	}

	// 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back presses are consumed and routed to the double-press exit instead of closing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			exit();
			flag = true;

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 退出程序
	 */
	private void exit() {
		// Example: exitTime 0, press at 10000 ms gives diff 10000 > 2000, so a toast is shown and
		// exitTime becomes 10000; a press at 11500 gives diff 1500, which finishes and ends the
		// process with System.exit(0).
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			/* 如果两次按下的时间差大于2秒则不退出 */
			Toast.makeText(this, "再按一次退出Defender", Toast.LENGTH_SHORT)
					.show();// 显示提示消息
			/* 将系统当前的时间赋值给exitTime */
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Family is re-read on every resume so a default family chosen elsewhere decides whether
		// the empty hint or the grid is shown.
		family = user.getDefaultFamily();
		if (user != null && family != null) {
			if (family.getDeviceNum() == 0) {
				tvNoDevice.setVisibility(View.VISIBLE);
				gvMain.setVisibility(View.GONE);
			} else {
				tvNoDevice.setVisibility(View.GONE);
				gvMain.setVisibility(View.VISIBLE);
			}
		}

		adapter.notifyDataSetChanged();

	}

	/**
	 * 将设备组装成Item
	 * @param authority 权限
	 */
	private void assembleItem(int authority){
		// 根据设备的锁数量加item
		int lockCount = 0;
		// Only the first lock adds the remote and Bluetooth entries; later locks are counted but
		// add nothing, and non-lock types are ignored. E.g. three locks still give one pair.
		for (int i = 0; i < family.getDevices().size(); i++) {
			Device device = family.getDevices().get(i);
			int type = device.getType();
			switch (type) {
				case Device.LOCK:
					lockCount += 1;
					if (lockCount <= 1) {
						MainFuncItem remoteOpenLock = new MainFuncItem();
						remoteOpenLock.setFunctionIcon(R.drawable.remote);
						remoteOpenLock.setFunctionName("远程开锁");

						MainFuncItem btOpenLock = new MainFuncItem();
						btOpenLock.setFunctionIcon(R.drawable.bluetooth);
						btOpenLock.setFunctionName("蓝牙开锁");

						items.add(remoteOpenLock);
						items.add(btOpenLock);
					}
					break;
			}
		}

		Log.e("deviceNum", family.getDeviceNum()+"");
		Log.e("authority", authority+"");
		// Log and authorization entries need at least one device and authority exactly 1. E.g. two
		// locks with authority 1 give four items; with authority 2, two items.
		if (family.getDeviceNum() > 0 && authority == 1) {
			MainFuncItem checkLog = new MainFuncItem();
			checkLog.setFunctionIcon(R.drawable.check_log);
			checkLog.setFunctionName("查看日志");

			MainFuncItem authorize = new MainFuncItem();
			authorize.setFunctionIcon(R.drawable.authority);
			authorize.setFunctionName("用户授权");

			items.add(checkLog);
			items.add(authorize);
		}

	}

	private String getDeviceInfoUrl(String familyId){
		return "https://www.smartlock.example/service" + "/v1" + "/devices" + "/home" + "/" + familyId;
	}
	@Override
	public void onClick(View v) {
		// Image and text views for setting and exit share one action; the empty-device hint and
		// the menu entry both open the scanner.
		switch (v.getId()) {
			case R.id.rl_personal_center:
				Intent toPersonalCenter = new Intent(MainActivity.this,PersonalCenterActivity.class);
				startActivity(toPersonalCenter);
				break;
			case R.id.tv_first_page:
				slidingMenu.toggle();
				break;
			case R.id.rl_family_item:
				toFamilyGroup();
				break;
			case R.id.tv_device_list:
				toDeviceList();
				break;
			case R.id.tv_add_device:
				addDevice();
				break;
			case R.id.iv_setting:
			case R.id.tv_setting:
				toSetting();
				break;
			case R.id.iv_exit:
			case R.id.tv_exit:
				exit();
				break;
			case R.id.tv_no_device:
				addDevice();
				break;
		}
	}

	/**
	 * 进入家庭成员界面
	 */
	private void toFamilyGroup() {
		Intent toFamilyGroup = new Intent(MainActivity.this,
				FamilyGroupActivity.class);
		startActivity(toFamilyGroup);
	}

	/**
	 * 进入设备列表
	 */
	private void toDeviceList() {
		Intent toDeviceList = new Intent(MainActivity.this,
				DeviceListActivity.class);
		startActivity(toDeviceList);
	}

	/**
	 * 设置界面
	 */
	private void toSetting() {
		Intent toSetting = new Intent(MainActivity.this, SettingActivity.class);
		startActivity(toSetting);
	}

	/**
	 * 添加设备
	 */
	private void addDevice() {
		Intent addDevice = new Intent(MainActivity.this,
				MipcaActivityCapture.class);
		addDevice.putExtra("camera_request_type", ADD_DEVICE);
		startActivity(addDevice);
	}

	/**
	 * Constructed in initInfo on the UI thread with the default Handler constructor, so
	 * handleMessage runs on the main looper and can touch views for the background threads.
	 */
	private static final class MyHandler extends Handler {
		private WeakReference<MainActivity> mainWeakReference;
		private MainActivity thisActivity;
		
		public MyHandler(MainActivity mainActivity) {
			mainWeakReference = new WeakReference<>(mainActivity);
			thisActivity = mainWeakReference.get();
    }

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		String result;
		JSONObject jsonObject;
		int ret;
		switch (msg.what) {
			// On ret 0 with real data, replaces the family's devices with the parsed list and
			// rebuilds the grid; data that reads as the string "null" shows a hint instead, and
			// other ret values are ignored.
			case REFRESH_ITEM:
				// 刷新主界面功能项
				try {
					result = (String) msg.obj;
					if (!TextUtils.isEmpty(result)) {
						Log.e("result", result);
						JSONObject resultJson = new JSONObject(result);
						ret = resultJson.getInt("ret");
						switch (ret) {
							case 0:
								// org.json gives the string "null" for a JSON null, so this
								// comparison detects a family with no devices.
								if (!resultJson.getString("data").equals("null")) {
									JSONArray data = resultJson
											.getJSONArray("data");
									// Devices are cleared before parsing, so a parse error caught
									// below leaves the family with no devices.
									thisActivity.family.getDevices().clear();
									thisActivity.family.addDevice(parseDevice(data));
									int authority = thisActivity.family
											.getAuthority();
									thisActivity.assembleItem(authority);
									thisActivity.adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(thisActivity,
											"现在还没有设备，请先添加设备", Toast.LENGTH_SHORT)
											.show();
								}
								break;
						default:
								break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
				break;
			case REMOTE_UNLOCK:
				// 远程开锁
				result = (String) msg.obj;
				if (result != null) {
					Log.e("result", result);
					try {
						jsonObject = new JSONObject(result);
						ret = jsonObject.getInt("ret");
						Log.e("ret", ret + "");
						// ret 0 means opened; ret 6 carries an errcode mapped to a message by
						// ResultCode; any other value gives no feedback.
						if (ret == 0) {
							Toast.makeText(thisActivity, "开锁成功",
									Toast.LENGTH_SHORT).show();
						} else if (ret == 6) {
							int errorCode = jsonObject.getInt("errcode");
							Toast.makeText(
									thisActivity,
									ResultCode.getDeviceErrorInfo(errorCode),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case DISCONNECT_UARTSERVICE:
				//连接服务超过10秒后自动断开
				thisActivity.mService.disconnect();
				break;
			default:
				break;
		}

	}

	/**
	 * Every element must have deviceid, devicename and devicetype; a missing key throws and aborts
	 * the whole list.
	 */
	private ArrayList<Device> parseDevice(JSONArray data) throws JSONException {
		ArrayList<Device> devices = new ArrayList<>();
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				Device device = new Device();
				JSONObject deviceJson = data.getJSONObject(i);
				device.setDeviceId(deviceJson.getString("deviceid"));
				device.setName(deviceJson.getString("devicename"));
				device.setType(deviceJson.getInt("devicetype"));
				devices.add(device);
			}
		}
		return devices;
		
	}

	}

	/**
	 * 获取默认家庭中的锁设备
	 */
	private ArrayList<Device> getLockDevices() {
		// 添加有几把锁
		ArrayList<Device> lockDevices = new ArrayList<>();
		// Keeps the default family's device order; with no user the list is empty.
		if (user != null) {
			ArrayList<Device> devices = user.getDefaultFamily().getDevices();
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getType() == Device.LOCK) {
					lockDevices.add(devices.get(i));
				}
			}
			return lockDevices;
		}
		return lockDevices;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The progress dialog is dismissed whenever the activity leaves the foreground.
		if (progress.isShowing())
		progress.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= 18){
			unbindService(mServiceConnection);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(addDeviceSuccessReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(switchFamilyReceiver);
		// Destroying the main screen also clears the saved login flag and stops push delivery.
		PreferenceUtil.setBooleanValue("is_Login", false, this);
		JPushInterface.stopPush(App.getInstance());
	}

	// 蓝牙串口服务连接
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			//获取UartService对象
			mService = ((UartService.LocalBinder) rawBinder).getService();
			Log.d("mService", "onServiceConnected mService= " + mService);
			if (!mService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
		    }	        
		}

		public void onServiceDisconnected(ComponentName classname) {
	        	mService = null;
	        	
		}
	};

	protected void btOpenLock()
	{
		// Per-family counter kept in preferences, incremented before use and saved before the
		// write; e.g. stored 4 sends 5 and stores 5, so each attempt uses a new value even if the
		// write fails.
		int count = PreferenceUtil
				.getIntValue("open_door_count"+family.getFamilyId(), this);
		Log.e("count", count+"");
		count++;
		BLECryptoHelper helper = new BLECryptoHelper(count,getBluetoothAddress(),lockMacAddress);
		byte[] value  = helper.getCryptoBytes();
		PreferenceUtil
				.setIntValue("open_door_count"+family.getFamilyId(), count, this);
		// Sends the encrypted bytes to the lock over the UART RX characteristic.
		mService.writeRXCharacteristic(value);
	}

	/**
	 * 远程开锁功能
	 * @param view
     */
	private void remoteUnlock(View view) {
		ArrayList<Device> lockDevices = getLockDevices();
		int count = lockDevices.size();
		// One lock opens at once, several show the chooser popup, and zero locks does nothing.
		if (count == 1) {// 如果开锁的锁只有一个，点击直接开锁
			String deviceId = lockDevices.get(0).getDeviceId();
			openLock(deviceId);
		} else if (count > 1) {
			setupWifiPopupWindow(view, lockDevices);
		}
	}

	/*
	*
	* 蓝牙开锁：检查系统版本、功能开关和蓝牙状态后连接锁并发送开锁命令
	*
	* */

	private void bluetoothOpenLock() {
		if (Build.VERSION.SDK_INT < 18) {
			Toast.makeText(this, "您的手机版本太低，不支持低功耗蓝牙，请使用4.3以上系统",Toast.LENGTH_LONG).show();
		} else {
			// The on/off switch is stored per user and per family, keyed by username plus family
			// id.
			boolean isBTFuncOpend = PreferenceUtil.getBooleanValue("is_bluetooth_function_opened"+user.getUsername()+user.getDefaultFamily().getFamilyId(),this);
			if (!isBTFuncOpend){
				Toast.makeText(this,"蓝牙开锁功能未开启，请在设置中开启此功能",Toast.LENGTH_SHORT).show();
			}else{
				// 启用蓝牙
				if (!btAdapter.isEnabled()) {
					Intent openBluetooth = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(openBluetooth,
							4);
				} else {
					// The lock MAC is also stored per user and family, without colons.
					String btmac = PreferenceUtil.getStringValue("lock_btmac"+user.getUsername()+family.getFamilyId(), this);
					lockMacAddress = btmac;
					String realMac = transformBtMac(btmac);
					// A missing or wrongly sized MAC gives null here, and the tap does nothing.
					if (!TextUtils.isEmpty(realMac)){
						if (isUARTServiceOn) {
							btOpenLock();
						} else {
							// Connecting leads to the SERVICES_DISCOVERED broadcast, whose handler
							// then calls btOpenLock.
							mService.connect(realMac);
						}
					}
				}
			}
		}
	}

	/**
	 * 将服务器传回的蓝牙Mac转换成手机能理解的MAC
	 * @param btmac 传回的蓝牙Mac
     */
	private String transformBtMac(String btmac){
		// Only a 12-character value is converted: e.g. "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6",
		// with a colon after every pair except the sixth; anything else returns null.
		if (btmac != null && btmac.length() == 12){
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < btmac.length()/2;i++){
				sb.append(btmac.substring(2*i,(i+1)*2));
				if (i != btmac.length()/2 - 1){
					sb.append(":");
				}
			}
			return sb.toString();
		}
		return null;
	}
}
