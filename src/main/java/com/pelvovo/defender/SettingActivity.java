/*
 * Settings screen: the shared onClick opens other screens by view id, and a toggle turns Bluetooth
 * unlock on and off. Turning it on picks a lock from the default family's devices and saves the
 * enabled flag, the lock's device id and its name. Turning it off saves only the flag. Every
 * preference key ends with the username plus the family ID, so each user and family pair keeps its
 * own setting.
 */
package com.pelvovo.defender;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	// 以下键都要拼上用户名和家庭ID，与MainActivity的蓝牙开锁读取一致
	private static final String KEY_BT_FUNCTION_OPENED = "is_bluetooth_function_opened";
	/**
	 * Stores the bound lock's device id, which bindLock treats as its Bluetooth address.
	 */
	private static final String KEY_LOCK_BTMAC = "lock_btmac";
	private static final String KEY_BIND_LOCK_NAME = "bluetooth_bind_lock_name";

	private ImageView back;
	private TextView title;
	private TextView tvModifyPwd;
	private TextView tvFeedback;
	private TextView tvAboutUs;
	private TextView tvEnableTenement;
	private ToggleButton tbBluetoothUnlock;
	/**
	 * Read once in initInfo; getKeySuffix and openBluetoothUnlock use this same object.
	 */
	private User user;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		user = getCurrentUser();
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		tvModifyPwd = (TextView) findViewById(R.id.tv_modify_pwd);
		tvFeedback = (TextView) findViewById(R.id.tv_feedback);
		tvAboutUs = (TextView) findViewById(R.id.tv_about_us);
		tvEnableTenement = (TextView) findViewById(R.id.tv_enable_tenement);
		tbBluetoothUnlock = (ToggleButton) findViewById(R.id.tb_bluetooth_unlock);
	}

	@Override
	protected void setupWidgets() {
		title.setText("设置");
		back.setOnClickListener(this);
		tvModifyPwd.setOnClickListener(this);
		tvFeedback.setOnClickListener(this);
		tvAboutUs.setOnClickListener(this);
		tvEnableTenement.setOnClickListener(this);

		// 先显示保存的状态再设监听，避免打开界面时触发绑定
		tbBluetoothUnlock.setChecked(PreferenceUtil.getBooleanValue(KEY_BT_FUNCTION_OPENED + getKeySuffix(), this));
		tbBluetoothUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setChecked(false) calls in openBluetoothUnlock also reach this listener, so a
				// reverted toggle saves the flag as false too.
				if (isChecked) {
					openBluetoothUnlock();
				} else {
					// Turning off keeps the saved lock address and name; only the flag changes.
					PreferenceUtil.setBooleanValue(KEY_BT_FUNCTION_OPENED + getKeySuffix(), false, SettingActivity.this);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Every clickable row shares this handler, and the view id chooses what to open.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_modify_pwd:
			startActivity(new Intent(SettingActivity.this, ModifyPwdActivity.class));
			break;
		case R.id.tv_feedback:
			startActivity(new Intent(SettingActivity.this, FeedbackActivity.class));
			break;
		case R.id.tv_about_us:
			startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
			break;
		case R.id.tv_enable_tenement:
			startActivity(new Intent(SettingActivity.this, EnableTenementActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * 开启蓝牙开锁：没有门锁时恢复关闭，一把锁直接绑定，多把锁让用户选择
	 */
	private void openBluetoothUnlock() {
		final ArrayList<Device> locks = new ArrayList<>();
		// Scans the default family's devices and keeps only those whose type is Device.LOCK, in
		// list order.
		for (Device device : user.getDefaultFamily().getDevices()) {
			if (device.getType() == Device.LOCK) {
				locks.add(device);
			}
		}
		// No locks: the toggle goes back off. One lock: it is bound without asking. Three locks: a
		// dialog lists three names.
		if (locks.size() == 0) {
			toast("当前家庭没有门锁，无法开启蓝牙开锁");
			tbBluetoothUnlock.setChecked(false);
		} else if (locks.size() == 1) {
			bindLock(locks.get(0));
		} else {
			String[] names = new String[locks.size()];
			for (int i = 0; i < locks.size(); i++) {
				names[i] = locks.get(i).getName();
			}
			new AlertDialog.Builder(this)
			.setTitle("选择要绑定的门锁")
			.setItems(names, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into names, built in the same order as locks, so the
					// chosen name maps to the right device.
					bindLock(locks.get(which));
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pressing the negative button does not count as a cancel, so both it and the
					// cancel listener below revert the toggle.
					tbBluetoothUnlock.setChecked(false);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Back or a touch outside the dialog cancels it, and the toggle is turned back
					// off.
					tbBluetoothUnlock.setChecked(false);
				}
			}).create().show();
		}
	}

	/**
	 * 绑定门锁：deviceId即门锁的蓝牙地址(12位十六进制)
	 */
	private void bindLock(Device lock) {
		// The suffix is computed once, so all three keys below use the same user and family.
		String suffix = getKeySuffix();
		PreferenceUtil.setBooleanValue(KEY_BT_FUNCTION_OPENED + suffix, true, this);
		PreferenceUtil.setStringValue(KEY_LOCK_BTMAC + suffix, lock.getDeviceId(), this);
		PreferenceUtil.setStringValue(KEY_BIND_LOCK_NAME + suffix, lock.getName(), this);
		toast("已绑定门锁：" + lock.getName());
	}

	private String getKeySuffix() {
		// Joined with no separator: a username "u1" with family ID 23 gives the suffix "u123".
		return user.getUsername() + user.getDefaultFamily().getFamilyId();
	}
}
