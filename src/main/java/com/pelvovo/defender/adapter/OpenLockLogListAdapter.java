/*
 * ListView adapter over OpenlockLogEntity records, one row per lock opening, with the opener, the
 * opening method and the time. The method code is turned into text by the entity's static lookup,
 * and the time is shown as stored. The list is kept by reference, and rows are reused through a
 * ViewHolder stored as the view's tag.
 */
package com.pelvovo.defender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovo.defender.R;
import com.pelvovo.defender.entity.OpenlockLogEntity;

import java.util.ArrayList;

/**
 * 开锁日志列表的适配器，每行显示开锁人、开锁方式和开锁时间
 */
public class OpenLockLogListAdapter extends BaseAdapter {

	private ArrayList<OpenlockLogEntity> list;
	private Context context;

	public OpenLockLogListAdapter(ArrayList<OpenlockLogEntity> list, Context context) {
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
		// The id is only the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = null;
		// No row to reuse: inflate one and cache its three TextViews in the tag.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.openlock_log_item, null);

			holder = new ViewHolder();
			holder.tvOpenName = (TextView) v.findViewById(R.id.tv_open_name);
			holder.tvOpenMode = (TextView) v.findViewById(R.id.tv_open_mode);
			holder.tvOpenTime = (TextView) v.findViewById(R.id.tv_open_time);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		OpenlockLogEntity entity = list.get(position);
		holder.tvOpenName.setText(entity.getLockOpener());
		// The numeric mode is turned into display text by OpenlockLogEntity's lookup.
		holder.tvOpenMode.setText(OpenlockLogEntity.getOpenLockStringByType(entity.getOpenlockMode()));
		// The time string is shown unchanged; no formatting happens here.
		holder.tvOpenTime.setText(entity.getTime());
		return v;
	}

	private static final class ViewHolder {
		TextView tvOpenName, tvOpenMode, tvOpenTime;
	}
}
