/*
 * Shows the devices of the signed-in user's default family in a list, and tapping a row opens
 * DeviceListDetailActivity with that Device as the "device" extra. onCreate runs initInfo,
 * initView and setupWidgets in that order, so the list and adapter exist before setupWidgets
 * attaches the adapter. The adapter reads the family's own ArrayList rather than a copy. onResume
 * then asks the ListView to redraw from that list.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.entity.User;

import java.util.ArrayList;

/**
 * 设备列表界面：显示默认家庭的设备，点击进入设备详情
 */
public class DeviceListActivity extends BaseActivity {

	private ImageView back;
	private TextView title;
	private ListView lvDeviceList;
	private User user;
	private ArrayList<Device> devices;
	private DeviceListAdapter adapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		initInfo();
		initView();
		setupWidgets();
	}

	@Override
	protected void initInfo() {
		// Assumes a signed-in user who has a default family, because the next line reads it
		// without a check.
		user = getCurrentUser();
		// 与DeviceListDetailActivity修改的是同一个列表
		devices = user.getDefaultFamily().getDevices();
		adapter = new DeviceListAdapter();
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		lvDeviceList = (ListView) findViewById(R.id.lv_device_list);
	}

	@Override
	protected void setupWidgets() {
		title.setText("设备列表");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter is created in initInfo, so it is ready here; the ListView pulls rows through
		// getCount and getView.
		lvDeviceList.setAdapter(adapter);
		lvDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent toDetail = new Intent(DeviceListActivity.this, DeviceListDetailActivity.class);
				// The position indexes devices directly, since the list has no header rows and the
				// adapter's rows follow the same order.
				toDetail.putExtra("device", devices.get(position));
				startActivity(toDetail);
			}
		});
	}

	/**
	 * 返回时刷新，显示详情界面里的改名和删除
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			// This makes the ListView call getCount and getView again against the shared list, so
			// a removed device drops out and a renamed one shows its new name.
			adapter.notifyDataSetChanged();
		}
	}

	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is only the row position, so it changes when an earlier device is removed and
			// cannot identify a device.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = null;
			// A null convertView means there is no old row to reuse: the row is inflated and its
			// two TextViews are cached in a ViewHolder tag, so reused rows skip findViewById.
			if (convertView == null) {
				v = LayoutInflater.from(DeviceListActivity.this).inflate(R.layout.device_list_item, null);
				holder = new ViewHolder();
				holder.tvDeviceName = (TextView) v.findViewById(R.id.tv_device_name);
				holder.tvDeviceType = (TextView) v.findViewById(R.id.tv_device_type);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			Device device = devices.get(position);
			holder.tvDeviceName.setText(device.getName());
			// The numeric type is turned into display text by Device's own lookup.
			holder.tvDeviceType.setText(Device.getTypeName(device.getType()));
			return v;
		}
	}

	private static final class ViewHolder {
		TextView tvDeviceName, tvDeviceType;
	}
}
