/*
 * Binds a list of alarm log entries to list rows, each showing the alarm type text, the alarm time
 * and an icon picked from the entry's type code. A row is inflated only when no recycled view is
 * offered; the ViewHolder stored as the view's tag caches the three child views, so reused rows
 * skip the lookups.
 */
package com.pelvovo.defender.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.defender.R;
import com.pelvovo.defender.common.AlarmType;
import com.pelvovo.defender.entity.AlarmLogEntity;

import java.util.ArrayList;

public class AlarmLogListAdapter extends BaseAdapter {

	private ArrayList<AlarmLogEntity> list;
	private Context context;

	public AlarmLogListAdapter(ArrayList<AlarmLogEntity> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids follow the index rather than the entry.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = null;
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.alarm_log_item, null);

			holder = new ViewHolder();
			holder.tvAlarmType = (TextView) v.findViewById(R.id.tv_alarm_type);
			holder.tvAlarmTime = (TextView) v.findViewById(R.id.tv_alarm_time);
			holder.ivAlarmType = (ImageView) v.findViewById(R.id.iv_alarm_type_pic);
			v.setTag(holder);
		} else {
			v = convertView;
			// A recycled row is expected to have been inflated by this method, so its tag is a
			// ViewHolder.
			holder = (ViewHolder) v.getTag();
		}
		// The label and the icon are both keyed on the same type code, through AlarmType and
		// getImageResourceByType.
		holder.tvAlarmType.setText(AlarmType.getAlarmType(list.get(position).getAlarmLogType()));
		holder.tvAlarmTime.setText(list.get(position).getAlarmTime());
		holder.ivAlarmType.setImageResource(getImageResourceByType(list.get(position).getAlarmLogType()));
		Log.e("type", AlarmType.getAlarmType(list.get(position).getAlarmLogType()));
		Log.e("time", list.get(position).getAlarmTime());
		return v;
	}

	private int getImageResourceByType(int type) {
		// Any code not matched below keeps this default icon; for example FIRE gives
		// ic_alarm_fire, while an unlisted code gives ic_alarm_default.
		int imgRes = R.drawable.ic_alarm_default;
		switch (type) {
		case AlarmLogEntity.POWERLOW:
			imgRes = R.drawable.ic_alarm_lowpower;
			break;
		case AlarmLogEntity.VIOUNLOCK:
			imgRes = R.drawable.ic_alarm_shake;
			break;
		case AlarmLogEntity.IRINTRUSION:
			imgRes = R.drawable.ic_alarm_invade;
			break;
		case AlarmLogEntity.FIRE:
			imgRes = R.drawable.ic_alarm_fire;
			break;
		case AlarmLogEntity.GASLEAK:
			imgRes = R.drawable.ic_alarm_gas;
			break;
		case AlarmLogEntity.WATERRUN:
			imgRes = R.drawable.ic_alarm_flood;
			break;

		default:
			break;
		}
		return imgRes;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	private static final class ViewHolder {
		TextView tvAlarmType, tvAlarmTime;
		ImageView ivAlarmType;
	}
}
