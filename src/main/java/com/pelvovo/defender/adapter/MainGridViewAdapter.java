/*
 * GridView adapter over MainFuncItem objects; each cell shows the item's icon resource and its
 * name. The item list is kept by reference, and cells are reused through a ViewHolder stored as
 * the view's tag. Clicks are handled by the screen that owns the grid, not here.
 */
package com.pelvovo.defender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.defender.R;
import com.pelvovo.defender.entity.MainFuncItem;

import java.util.ArrayList;

/**
 * 主界面功能格子的适配器，每格显示功能图标和名称
 */
public class MainGridViewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's own list; its order is the order of the cells.
	 */
	private ArrayList<MainFuncItem> items;

	public MainGridViewAdapter(Context context, ArrayList<MainFuncItem> items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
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
		// No cell to reuse: inflate one and cache its ImageView and TextView in the tag.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.main_grid_item, null);

			holder = new ViewHolder();
			holder.ivIcon = (ImageView) v.findViewById(R.id.iv_main_grid_item);
			holder.tvName = (TextView) v.findViewById(R.id.tv_main_grid_item);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		// MainActivity的点击事件按tv_main_grid_item的文字分派功能
		holder.ivIcon.setImageResource(items.get(position).getFunctionIcon());
		// The name is set on every bind, so a reused cell never keeps the text of the item it
		// showed before, which the click dispatch relies on.
		holder.tvName.setText(items.get(position).getFunctionName());
		return v;
	}

	private static final class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
	}
}
