/*
 * Shows the current user's default family (name, id, address, house number) and lets a user whose
 * authority is 1 edit the name, address or house number through a text dialog. Confirming a
 * non-empty value stores it in a field and posts it, with the family id, to one shared update URL
 * on a background thread. A non-empty response goes to the main-thread handler, tagged with the
 * matching MODIFY_ constant. Only when the JSON "ret" is 0 does the handler copy the stored field
 * into the family object and its label. onCreate must run initInfo before setupWidgets, because
 * setupWidgets reads family and familyId.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.ScreenUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener{
	private TextView tvFamilyName,tvFamilyId,tvQRcode,tvAddress,tvHouseNum;
	private ImageView back;
	private TextView title;
	private User user;
	private Family family;
	/**
	 * Defaults to 3, so with no current user isAdmin is false and every edit click only shows the
	 * permission toast.
	 */
	private int authority = 3;
	private String familyId;
	private String familyName,address,houseNum;
	
	/**
	 * Tags on handler messages that tell which of the three requests a response answers; each
	 * modify method sends its own tag.
	 */
	protected static final int MODIFY_FAMILY_NAME = 1;
	protected static final int MODIFY_ADDRESS = 2;
	protected static final int MODIFY_HOUSE_NUMBER = 3;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		// With no current user, family and familyId stay null; setupWidgets then leaves the labels
		// unfilled and the QR screen receives a null id.
		user = getCurrentUser();
		if(user!=null){
			family = user.getDefaultFamily();
			familyId = family.getFamilyId();
			authority = user.getDefaultFamily().getAuthority();
		}
	}
	
	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		tvFamilyName = (TextView) findViewById(R.id.tv_family_name);
		tvFamilyId = (TextView) findViewById(R.id.tv_family_id);
		tvQRcode = (TextView) findViewById(R.id.tv_my_qrcode);
		tvAddress = (TextView) findViewById(R.id.tv_family_address);
		tvHouseNum = (TextView) findViewById(R.id.tv_house_num);
	}
	
	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		title.setText("个人中心");
		if(family!=null){
			tvFamilyName.setText(family.getFamilyName());
			tvFamilyId.setText(familyId);
			tvAddress.setText(family.getAddress());
			tvHouseNum.setText(family.getHouseNum());
		}
		tvFamilyName.setOnClickListener(this);
		tvAddress.setOnClickListener(this);
		tvHouseNum.setOnClickListener(this);
		tvQRcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent toQRcode = new Intent(PersonalCenterActivity.this,QRcodeActivity.class);
				// The QR screen receives the family id under the "familyId" extra.
				toQRcode.putExtra("familyId", familyId);
				startActivity(toQRcode);
			}
		});
	}
	
	private boolean isAdmin(){
		return authority==1;
	}
	
	@Override
	public void onClick(View v) {
		
		//屏幕宽度，用于输入框内边距
		int width = ScreenUtils.getScreenWidth(this);
		
		// For a non-admin, a click on any of the three labels shows only the toast and opens no
		// dialog.
		if(isAdmin()){
			switch (v.getId()) {
			case R.id.tv_family_name:
				final EditText etFamilyName = new EditText(PersonalCenterActivity.this);
				etFamilyName.setTextSize(18);
				etFamilyName.setPadding(width/15, 0, 0, 0);
				etFamilyName.setHint("请输入家庭名称");
				etFamilyName.setBackground(null);
				new AlertDialog.Builder(PersonalCenterActivity.this)
				.setTitle("修改家庭名称")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed text is kept in the field so the handler can apply it after
						// a successful reply; for example, "  Home " becomes "Home". Text that is
						// empty after trimming shows a toast and sends no request.
						familyName = etFamilyName.getText().toString().trim();
						if(TextUtils.isEmpty(familyName)){
							Toast.makeText(PersonalCenterActivity.this, "家庭名称不能为空", Toast.LENGTH_SHORT).show();
						}else{
							modifyFamilyName(familyName);
						}
					}
				})
				.setView(etFamilyName)
				.create()
				.show();
				break;
			case R.id.tv_family_address:
				final EditText etAddress = new EditText(PersonalCenterActivity.this);
				etAddress.setTextSize(18);
				etAddress.setPadding(width/15, 0, 0, 0);
				etAddress.setHint("请输入家庭地址");
				etAddress.setBackground(null);
				new AlertDialog.Builder(PersonalCenterActivity.this)
				.setTitle("修改家庭地址")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same flow as the family name: the trimmed address is kept for the
						// handler, and empty input is refused locally.
						address = etAddress.getText().toString().trim();
						if(TextUtils.isEmpty(address)){
							Toast.makeText(PersonalCenterActivity.this, "家庭地址不能为空", Toast.LENGTH_SHORT).show();
						}else{
							modifyAddress(address);
						}
					}
				})
				.setView(etAddress)
				.create()
				.show();
				break;
			case R.id.tv_house_num:
				final EditText etHouseNum = new EditText(PersonalCenterActivity.this);
				etHouseNum.setTextSize(18);
				etHouseNum.setPadding(width/15, 0, 0, 0);
				etHouseNum.setHint("请输入家庭门牌号");
				etHouseNum.setBackground(null);
				new AlertDialog.Builder(PersonalCenterActivity.this)
				.setTitle("修改家庭门牌号")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same flow again for the house number, which is sent under the
						// "housecode" key.
						houseNum = etHouseNum.getText().toString().trim();
						if(TextUtils.isEmpty(houseNum)){
							Toast.makeText(PersonalCenterActivity.this, "门牌号不能为空", Toast.LENGTH_SHORT).show();
						}else{
							modifyHouseNum(houseNum);
						}
					}
				})
				.setView(etHouseNum)
				.create()
				.show();
				break;
	
			default:
				break;
			}
		}else{
			Toast.makeText(PersonalCenterActivity.this, "权限不足，无法操作", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage may update views. It applies
	 * whatever value the field holds when the reply arrives, not a copy carried with the request.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			// Every sender puts the raw response string in obj; an empty or null string skips all
			// handling.
			String result = (String) msg.obj;
			if(!TextUtils.isEmpty(result)){
				switch (what) {
				case MODIFY_FAMILY_NAME:
					try {
						// Success is ret == 0. Any other value logs the raw response and shows a
						// failure toast. A missing or non-integer "ret" throws JSONException, and
						// "请求失败" is shown.
						int ret = new JSONObject(result).getInt("ret");
						if(ret==0){
							family.setFamilyName(familyName);
							tvFamilyName.setText(familyName);
							Toast.makeText(PersonalCenterActivity.this, "家庭名称修改成功", Toast.LENGTH_SHORT).show();
						}else{
							Log.e("result", result);
							Toast.makeText(PersonalCenterActivity.this, "家庭名称修改失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PersonalCenterActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
					}
					break;
				// The address reply follows the same ret rule as the name: only 0 updates the
				// family object and then the label.
				case MODIFY_ADDRESS:
					try {
						int ret = new JSONObject(result).getInt("ret");
						if(ret==0){
							family.setAddress(address);
							tvAddress.setText(address);
							Toast.makeText(PersonalCenterActivity.this, "家庭地址修改成功", Toast.LENGTH_SHORT).show();
						}else{
							Log.e("result", result);
							Toast.makeText(PersonalCenterActivity.this, "家庭地址修改失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PersonalCenterActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
					}
					break;
				// The house-number reply uses the same rule, writing houseNum into the family and
				// its label on ret 0.
				case MODIFY_HOUSE_NUMBER:
					try {
						int ret = new JSONObject(result).getInt("ret");
						if(ret==0){
							family.setHouseNum(houseNum);
							tvHouseNum.setText(houseNum);
							Toast.makeText(PersonalCenterActivity.this, "家庭门牌号修改成功", Toast.LENGTH_SHORT).show();
						}else{
							Log.e("result", result);
							Toast.makeText(PersonalCenterActivity.this, "家庭门牌号修改失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PersonalCenterActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
					}
					break;
	
				default:
					break;
				}
			}
		};
	};
	
	/**
	 * Builds the form body from homeid and housecode, then runs the HTTPS post on a new thread so
	 * the main thread never blocks. The result reaches the UI only through the handler.
	 */
	protected void modifyHouseNum(String houseNum) {
		final String requestURL = getModifyURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("homeid", familyId);
		postDataParams.put("housecode", houseNum);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtils.doHttpsPost(requestURL, postDataParams,PersonalCenterActivity.this);
				// An empty or null response sends no message, so the user sees no toast at all for
				// that attempt.
				if(!TextUtils.isEmpty(result)){
					Message msg = new Message();
					msg.what = MODIFY_HOUSE_NUMBER;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Same pattern as modifyHouseNum, with the new value under the "address" key and replies
	 * tagged MODIFY_ADDRESS.
	 */
	protected void modifyAddress(String address) {
		final String requestURL = getModifyURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("homeid", familyId);
		postDataParams.put("address", address);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtils.doHttpsPost(requestURL, postDataParams,PersonalCenterActivity.this);
				if(!TextUtils.isEmpty(result)){
					Message msg = new Message();
					msg.what = MODIFY_ADDRESS;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Same pattern again, with the value under "homename" and replies tagged MODIFY_FAMILY_NAME.
	 */
	protected void modifyFamilyName(String familyName) {
		final String requestURL = getModifyURL();
		final HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("homeid", familyId);
		postDataParams.put("homename", familyName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpUtils.doHttpsPost(requestURL, postDataParams,PersonalCenterActivity.this);
				if(!TextUtils.isEmpty(result)){
					Message msg = new Message();
					msg.what = MODIFY_FAMILY_NAME;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * All three edits post to this one endpoint and differ only in which body key carries the new
	 * value.
	 */
	private String getModifyURL() {
		final StringBuilder sb = new StringBuilder();
		sb.append("https://www.appserver.example/service")
		  .append("/v1")
		  .append("/homes")
		  .append("/update");
		return sb.toString();
	}
}
