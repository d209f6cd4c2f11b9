/*
 * Shows one of the signed-in user's families, chosen by the "family_index" extra. The screen is
 * filled first from the locally held Family and then refreshed from the server's family info. A
 * tap on the set-default text runs a chain through one main-thread handler: it posts the new
 * default, and on "ret" 0 it fetches that family's device list on a fresh thread. Once the list
 * parses, it stores the devices, moves the isdefault flag among the user's families, makes this
 * family the user's default and announces the change with a local broadcast. Every network call
 * runs on its own thread and reports back only through handler messages.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyDetailActivity extends BaseActivity {
	/**
	 * msg.what codes: SET_DEFAULT_FAMILY and GET_FAMILY_DEVICE_INFO are the two steps of the
	 * set-default chain, and GET_FAMILY_INFO is the display refresh.
	 */
	protected static final int SET_DEFAULT_FAMILY = 1;

	protected static final int GET_FAMILY_INFO = 2;

	private static final int GET_FAMILY_DEVICE_INFO = 3;

	private ImageView back;
	private TextView title;
	private TextView tvSetDefaultFamily;

	private User user;

	private String familyId;

	private Family family;
	private TextView tvFamilyName;
	private TextView tvFamilyAddress;
	private TextView tvHouseNum;
	private TextView tvDefenceMode;
	/**
	 * Copied from the family in initInfo; only the value 1 keeps the family member row visible.
	 */
	private int authority;
	private TextView tvFamilyMember;
	private RelativeLayout rlFamilyMember;
	private View topLine;
	private View bottomLine;
	private TextView tvTenementAccount;
	/**
	 * Action of the local broadcast sent after a new default family has been stored, for receivers
	 * registered with LocalBroadcastManager.
	 */
	public static final String ACTION_SET_DEFAULT_FAMILY = "com.pelvovo.defender.FamilyDetailActivity.SET_DEFAULT_FAMILY";
	/**
	 * Created with the activity on the main thread, so every case runs on the main looper and can
	 * update views directly; a response that is empty, not JSON or without "ret" is skipped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SET_DEFAULT_FAMILY:
				String result = (String) msg.obj;
				if (!TextUtils.isEmpty(result)) {
					Log.e("result", result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int ret = jsonObject.getInt("ret");
						if (ret == 0) {
							// Local state changes only after the device list arrives; if the
							// device fetch returns an empty result, no message is sent and the
							// families, default and broadcast stay as they were.
							new Thread(new Runnable() {

								@Override
								public void run() {
									String devicesResultInfo = HttpUtils
											.doGet(getFamilyDeviceInfoUrl(familyId));
									Log.e("deviceURL",
											getFamilyDeviceInfoUrl(familyId));
									if (!TextUtils.isEmpty(devicesResultInfo)) {
										Message deviceMsg = new Message();
										deviceMsg.what = GET_FAMILY_DEVICE_INFO;
										deviceMsg.obj = devicesResultInfo;
										handler.sendMessage(deviceMsg);
										Log.e("devicesResultInfo",
												devicesResultInfo);
									}
								}
							}).start();

						} else {
							Log.e("set_default_error", result);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			case GET_FAMILY_INFO:
				String familyResult = (String) msg.obj;
				if (!TextUtils.isEmpty(familyResult)) {
					try {
						JSONObject jObject = new JSONObject(familyResult);
						int rtn = jObject.getInt("ret");
						if (rtn == 0) {
							// getString and getInt throw when a key is missing, so a response
							// lacking any of these five fields skips every update and the locally
							// filled values stay on screen.
							JSONObject data = jObject.getJSONObject("data");
							String homename = data.getString("homename");
							String address = data.getString("address");
							String houseNum = data.getString("houseNum");
							String tenementName = data.getString("prptname");
							int defense = data.getInt("defense");
							tvFamilyName.setText(homename);
							tvFamilyAddress.setText(address);
							tvHouseNum.setText(houseNum);
							tvTenementAccount.setText(tenementName);
							// The defence mode is shown as the raw integer the server returns.
							tvDefenceMode.setText(String.valueOf(defense));
						} else {
							Log.e("familyResult", familyResult);

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case GET_FAMILY_DEVICE_INFO:
				String devicesInfo = (String) msg.obj;
				if (!TextUtils.isEmpty(devicesInfo)) {
					try {
						JSONObject json = new JSONObject(devicesInfo);
						int ret = json.getInt("ret");
						if (ret == 0) {
							ArrayList<Device> devices = new ArrayList<Device>();
							// A family without devices comes back with "data": null, which gives
							// an empty device list.
							JSONArray jsonDevices = json.optJSONArray("data");
							// Each entry must carry deviceid, devicename and devicetype; one
							// malformed entry throws and abandons the whole update, including the
							// toast and the broadcast.
							for (int i = 0; jsonDevices != null && i < jsonDevices.length(); i++) {
								JSONObject jsonDevice = jsonDevices
										.getJSONObject(i);
								Device device = new Device();
								device.setDeviceId(jsonDevice
										.getString("deviceid"));
								device.setName(jsonDevice
										.getString("devicename"));
								device.setType(jsonDevice
										.getInt("devicetype"));
								devices.add(device);
							}
							family.setDevices(devices);
							toast("设置默认家庭成功");
							// Example: families A, B and C with B shown here: B gets isdefault 1
							// and A and C get 0, matched by family id.
							for (Family fy : user.getFamilies()) {
								if (!fy.getFamilyId().equals(
										family.getFamilyId())) {
									fy.setIsdefault(0);
								} else {
									fy.setIsdefault(1);
								}
							}
							user.setDefaultFamily(family);
							LocalBroadcastManager lbm = LocalBroadcastManager
									.getInstance(FamilyDetailActivity.this);
							// The broadcast goes out last, after the user object already holds the
							// new default, so receivers that read the user see the updated state.
							lbm.sendBroadcast(new Intent(
									ACTION_SET_DEFAULT_FAMILY));

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_detail);
		initInfo();
		// Without a signed-in user there is no family to show.
		if (family == null) {
			finish();
			return;
		}
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		// The index is a position in the user's family list, as passed by the list screen; a
		// missing extra selects the first family.
		int index = getIntent().getIntExtra("family_index", 0);
		user = getCurrentUser();
		if (user != null) {
			family = user.getFamilies().get(index);
			familyId = family.getFamilyId();
			authority = family.getAuthority();
		}
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		tvSetDefaultFamily = (TextView) findViewById(R.id.tv_set_default_family);
		tvFamilyName = (TextView) findViewById(R.id.tv_family_name);
		tvFamilyAddress = (TextView) findViewById(R.id.tv_family_address);
		tvHouseNum = (TextView) findViewById(R.id.tv_house_num);
		tvDefenceMode = (TextView) findViewById(R.id.tv_defence_mode);
		tvTenementAccount = (TextView) findViewById(R.id.tv_tenement_account);
		tvFamilyMember = (TextView) findViewById(R.id.tv_family_member);
		rlFamilyMember = (RelativeLayout) findViewById(R.id.rl_family_member);
		topLine = findViewById(R.id.view_top_line);
		bottomLine = findViewById(R.id.view_bottom_line);

	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FamilyDetailActivity.this.finish();
			}
		});
		title.setText("家庭详细信息");
		tvFamilyName.setText(family.getFamilyName());
		tvFamilyAddress.setText(family.getAddress());
		tvHouseNum.setText(family.getHouseNum());
		tvFamilyMember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FamilyDetailActivity.this,
						FamilyMemberActivity.class);
				intent.putExtra("family_id", family.getFamilyId());
				startActivity(intent);
			}
		});

		/**
		 * 调用服务器接口设置默认家庭
		 */
		tvSetDefaultFamily.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setDefaultFamily(user.getUserId(), family.getFamilyId());
			}
		});

		//仅有主账号权限才有，添加成员选项
		if (authority != 1) {
			// The two divider lines around the member row are hidden together with it.
			rlFamilyMember.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
			bottomLine.setVisibility(View.GONE);
		}

		// The server refresh starts only after the views show the local values, so the screen is
		// filled at once and then overwritten when the info response arrives.
		getFamilyInfo();
	}

	private String getSetFamilyURL() {
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app").append("/v1")
				.append("/sysusers").append("/setdefaulthome");
		return builder.toString();
	}

	/**
	 * The request runs on a new thread, and its outcome comes back as a SET_DEFAULT_FAMILY
	 * message; the user id is sent as its decimal string, so 7 becomes "7".
	 */
	private void setDefaultFamily(int userid, String familyId) {
		String requestURL = getSetFamilyURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("userid", String.valueOf(userid));
		postDataParams.put("homeid", familyId);
		Log.e("setDefaultFamily", requestURL);
		Log.e("setDefaultFamily", String.valueOf(userid));
		Log.e("setDefaultFamily", familyId);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = HttpUtils
						.doHttpsPost(requestURL, postDataParams,
								FamilyDetailActivity.this);
				Message msg = new Message();
				msg.what = SET_DEFAULT_FAMILY;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void getFamilyInfo() {
		String requestURL = getFamilyInfoUrl();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// No parameter map is passed because the family id already travels in the query
				// string built by getFamilyInfoUrl.
				String result = HttpUtils.doHttpsGet(requestURL, null,
						FamilyDetailActivity.this);
				Message msg = new Message();
				msg.what = GET_FAMILY_INFO;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Example: familyId "42" gives a path ending in /homes/info?homeid=42; the id is appended as
	 * it is, without URL encoding.
	 */
	private String getFamilyInfoUrl() {
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app").append("/v1")
				.append("/homes").append("/info").append("?homeid=")
				.append(familyId);
		Log.e("url", builder.toString());
		return builder.toString();
	}

	/**
	 * Takes the id as a parameter rather than reading the field; for "42" the path ends in
	 * /devices/home/42. This endpoint is fetched with HttpUtils.doGet rather than the HTTPS
	 * helpers the other calls use.
	 */
	private String getFamilyDeviceInfoUrl(String familyId) {
		return "https://api.service.example/app" + "/v1" + "/devices" + "/home"
				+ "/" + familyId;
	}

}
