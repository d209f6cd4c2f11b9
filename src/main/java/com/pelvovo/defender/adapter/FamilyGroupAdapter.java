/*
 * ListView adapter over a Family list owned by the caller; each row shows the family name and
 * shows the "默认" label only for a family whose isdefault is 1. The list is kept by reference, so
 * the caller's edits show after notifyDataSetChanged. Rows are reused through a ViewHolder stored
 * as the view's tag.
 */
package com.pelvovo.defender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovo.defender.R;
import com.pelvovo.defender.entity.Family;

import java.util.ArrayList;

/**
 * 家庭列表的适配器，默认家庭显示"默认"标记
 */
public class FamilyGroupAdapter extends BaseAdapter {

	/**
	 * The caller's own list, not a copy.
	 */
	private ArrayList<Family> list;
	private Context context;

	public FamilyGroupAdapter(ArrayList<Family> list, Context context) {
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
		// The id is the position, so it is not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = null;
		// No row to reuse: inflate one and cache its TextViews in the tag.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.family_group_item, null);

			holder = new ViewHolder();
			holder.tvFamilyName = (TextView) v.findViewById(R.id.tv_family_name);
			holder.tvDefaultFamily = (TextView) v.findViewById(R.id.tv_default_family);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		Family family = list.get(position);
		holder.tvFamilyName.setText(family.getFamilyName());
		// 复用的行也要重新设定"默认"标记的可见性
		if (family.getIsdefault() == 1) {
			holder.tvDefaultFamily.setVisibility(View.VISIBLE);
		} else {
			holder.tvDefaultFamily.setVisibility(View.GONE);
		}
		return v;
	}

	private static final class ViewHolder {
		TextView tvFamilyName, tvDefaultFamily;
	}
}
