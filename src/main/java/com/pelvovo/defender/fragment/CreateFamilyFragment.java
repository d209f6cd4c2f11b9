/*
 * Lets a user create a family from a name plus an optional address and house number. The confirm
 * button runs validate, and then sendCreateFamilyRequest posts the fields from a worker thread and
 * passes the reply to handler. On ret 0 the handler turns the data object into a Family marked as
 * default with authority 1, sets it as the current user's default family, adds it to the user's
 * families, starts MainActivity and calls exit on App. Any other reply only shows a toast.
 */
package com.pelvovo.defender.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvovo.defender.MainActivity;
import com.pelvovo.defender.R;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFamilyFragment extends Fragment{
	private EditText etFamilyName;
	private EditText etFamilyAddress;
	private EditText etHouseNum;
	private Button btnConfirm;
	/**
	 * Message code shared by the worker thread and handler for the create reply.
	 */
	protected static final int CREATE_RESULT = 0;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_family_fragment, null);
		initView(view);
		setupWidgets();
		return view;
	}
	private void initView(View view) {
		etFamilyName = (EditText) view.findViewById(R.id.et_family_name);
		etFamilyAddress = (EditText) view.findViewById(R.id.et_family_address);
		etHouseNum = (EditText) view.findViewById(R.id.et_house_num);
		btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
	}
	private void setupWidgets() {
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validate()){
					sendCreateFamilyRequest();
				}
			}
		});
	}
	private void sendCreateFamilyRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = getUrl();
				// The fields are read and trimmed when the thread runs, not when the button is
				// pressed.
				int userid = ((App)getActivity().getApplication()).getCurrentUser().getUserId();
				String homename = etFamilyName.getText().toString().trim();
				String homeaddress = etFamilyAddress.getText().toString().trim();
				String houseNumber = etHouseNum.getText().toString().trim();
				HashMap<String, String> postDataParams = new HashMap<String, String>();
				postDataParams.put("userid",String.valueOf(userid));
				postDataParams.put("homename",homename);
				// Address and house number are sent only when non-empty, while userid and homename
				// are always sent.
				if(!TextUtils.isEmpty(homeaddress))
				postDataParams.put("address",homeaddress);
				if(!TextUtils.isEmpty(houseNumber))
				postDataParams.put("houseNum",houseNumber);
				String result = HttpUtils.doPost(url, postDataParams);
				// An empty response is sent too, so the handler tells the user.
				Message msg = new Message();
				msg.what = CREATE_RESULT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * It is built with the default constructor as a field, so messages are handled on the looper
	 * of the thread that created the fragment.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATE_RESULT:
				String result = (String) msg.obj;
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						int ret = json.getInt("ret");
						// Only ret 0 counts as success, and any other code logs the raw reply and
						// shows a failure toast.
						if (ret == 0) {
							JSONObject familyJson = json.getJSONObject("data");
							Family defaultFamily = getFamily(familyJson);
							// Authority and the default flag are set here because getFamily reads
							// neither from the reply.
							defaultFamily.setAuthority(1);
							defaultFamily.setIsdefault(1);
							((App)getActivity().getApplication()).getCurrentUser().setDefaultFamily(defaultFamily);
							((App)getActivity().getApplication()).getCurrentUser().getFamilies().add(defaultFamily);
							Intent intent = new Intent(getActivity(), MainActivity.class);
							getActivity().startActivity(intent);
							((App)getActivity().getApplication()).exit();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									toast("创建家庭成功");
								}
							});
						}else{
							Log.e("result", result);
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									toast("创建家庭失败");
								}
							});
						}
					} catch (JSONException e) {
						// A reply that is not JSON, or that lacks ret or data, ends in the
						// request-failed toast.
						e.printStackTrace();
						toast("请求失败");
					}
				} else {
					toast("请求失败");
				}
			}
		}
		// Maps deviceNum, defense, homeid, adminuserNum, homename and commonuserNum onto a Family,
		// and returns null if the object is null or any of these keys is missing or has the wrong
		// type.
		private Family getFamily(JSONObject familyJson) {
			if (familyJson != null) {
				try {
					Family family = new Family();
					int deviceNum = familyJson.getInt("deviceNum");
					int defenseMode = familyJson.getInt("defense");
					String homeid = familyJson.getString("homeid");
					int adminuserNum =   familyJson.getInt("adminuserNum");
					String homeName = familyJson.getString("homename");
					int commonuserNum = familyJson.getInt("commonuserNum");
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
	};
	/**
	 * Only the family name is required, and it is trimmed before the check, so a name made only of
	 * spaces is rejected with a toast.
	 */
	private boolean validate() {
		boolean valid = true;
		if(TextUtils.isEmpty(etFamilyName.getText().toString().trim())){
			toast("家庭名称不能为空");
			valid=false;
		}
		return valid;
	}

	private void toast(CharSequence content) {
		Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Unlike the alarm log URL this one has no trailing question mark, because the fields are
	 * handed to HttpUtils.doPost as a map.
	 */
	private String getUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.alarm-service.example/api");
		sb.append("/v1");
		sb.append("/homes");
		sb.append("/create");
		return sb.toString();
	}
}
