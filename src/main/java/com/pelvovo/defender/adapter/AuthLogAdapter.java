/*
 * Shows authorization requests as rows with a user name, the request info and a state label.
 * setAcceptState sets the label's text, colors and clickability from the entry's result code. Only
 * the approval-status case makes the label a button, and that button reports the row position to
 * the listener set through setOnAgreeClickListener. The listener field is read at click time, so
 * it can be set or removed after the rows are built.
 */
package com.pelvovo.defender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovo.defender.R;
import com.pelvovo.defender.entity.AuthLogEntity;

import java.util.ArrayList;

public class AuthLogAdapter extends BaseAdapter {

	private ArrayList<AuthLogEntity> list;
	private Context context;
	/**
	 * Null until set; a click while it is null does nothing.
	 */
	private OnAgreeClickListener agreeListener;

	public AuthLogAdapter(ArrayList<AuthLogEntity> list, Context context) {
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = null;
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.authority_list_item, null);

			holder = new ViewHolder();
			holder.tvUsername = (TextView) v.findViewById(R.id.tv_username);
			holder.tvAuthinfo = (TextView) v.findViewById(R.id.tv_verify_info);
			holder.tvAcceptState = (TextView) v.findViewById(R.id.tv_accept_state);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		holder.tvUsername.setText(list.get(position).getUserName());
		holder.tvAuthinfo.setText(list.get(position).getAuthinfo());
		// Runs on every bind because a recycled row still carries the look and click handler of
		// its previous state.
		setAcceptState(position, list.get(position).getResult(), holder.tvAcceptState);
		return v;
	}

	private void setAcceptState(final int position, int result, TextView tvAcceptState) {
		switch (result) {
		case AuthLogEntity.APPROVAL_STATUS:
			tvAcceptState.setText("同意");
			tvAcceptState.setTextColor(context.getResources().getColor(R.color.white));
			tvAcceptState.setBackgroundResource(R.drawable.btn_bg);
			tvAcceptState.setEnabled(true);
			// Each bind installs a new handler, so the captured position is the one this row shows
			// now.
			tvAcceptState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (agreeListener != null) {
						agreeListener.agreeClick(position);
					}

				}
			});
			break;
		case AuthLogEntity.AGREE_STATE:
			tvAcceptState.setText("已同意");
			tvAcceptState.setTextColor(context.getResources().getColor(R.color.gray));
			tvAcceptState.setBackgroundResource(R.color.white);
			// Disabling keeps a click handler left over from an earlier approval-status bind from
			// firing.
			tvAcceptState.setEnabled(false);
			break;
		case AuthLogEntity.REFUSED:
			tvAcceptState.setText("已拒绝");
			tvAcceptState.setTextColor(context.getResources().getColor(R.color.gray));
			tvAcceptState.setBackgroundResource(R.color.white);
			tvAcceptState.setEnabled(false);
			break;
		// An unknown code only changes the text; colors, background, enabled state and click
		// handler stay as the recycled row had them.
		default:
			tvAcceptState.setText("同意");
			break;
		}

	}

	private class ViewHolder {
		TextView tvUsername, tvAuthinfo, tvAcceptState;
	}

	public void setOnAgreeClickListener(OnAgreeClickListener listener) {
		agreeListener = listener;
	}

	public void removeOnAgreeClickListener() {
		agreeListener = null;
	}

	/**
	 * The position is an index into the list passed to the constructor.
	 */
	public interface OnAgreeClickListener {
		public void agreeClick(int position);
	}

}
