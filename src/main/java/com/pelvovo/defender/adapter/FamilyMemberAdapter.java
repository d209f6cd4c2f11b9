/*
 * Lists family members, each row with a delete control. A click on delete posts the family id and
 * the member id to a fixed URL on a new background thread. The response text returns through a
 * Handler in a message that carries the row position. When the response's "ret" is 0, the handler
 * shows a toast and passes the position to the OnButtonClickListener; removing the entry from the
 * list is left to that listener.
 */
package com.pelvovo.defender.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.R;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.Member;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberAdapter extends BaseAdapter {

	private ArrayList<Member> list;
	private Context context;
	private User user;
	private String familyId;
	private OnButtonClickListener onButtonClickListener;

	public FamilyMemberAdapter(ArrayList<Member> list, Context context, String familyId) {
		super();
		this.list = list;
		this.context = context;
		this.familyId = familyId;
		// The current user is read once here and is not refreshed afterwards.
		user = App.getInstance().getCurrentUser();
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
			v = inflater.inflate(R.layout.family_member_item, null);

			holder = new ViewHolder();
			holder.memberName = (TextView) v.findViewById(R.id.tv_member_name);
			holder.delete = (TextView) v.findViewById(R.id.tv_delete_member);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		holder.memberName.setText(list.get(position).getUsername());
		// A new click handler is installed on every bind, so it captures the position this row
		// shows now.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request runs off the main thread; all UI work waits until the Handler
				// receives the result.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						String requestURL = getDeleteUserURL();
						HashMap<String, String> postDataParams = new HashMap<String, String>();
						// The family on screen; the member id is sent as a decimal string.
						postDataParams.put("homeid", familyId);
						postDataParams.put("userid", String.valueOf(list.get(position).getUserid()));
						String result = HttpUtils.doHttpsPost(requestURL, postDataParams, context);
						
						Message msg = new Message();
						msg.what = DELETE_MEMBER;
						// arg1 is the position at click time, not the member id.
						msg.arg1 = position;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		return v;
	}

	protected static final int DELETE_MEMBER = 1;

	/**
	 * A Handler built with no Looper argument is tied to the thread that creates it, so the
	 * adapter must be built on the main thread for the toasts to work.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DELETE_MEMBER:
				String result = (String) msg.obj;
				// An empty or null response is dropped without telling the user; one that is not
				// valid JSON shows a failure toast.
				if (!TextUtils.isEmpty(result)) {
					int position = msg.arg1;
					if (result != null) {
						try {
							JSONObject jsonObj = new JSONObject(result);
							int ret = jsonObj.getInt("ret");
							// For example {"ret":0} gives the success toast and the listener call,
							// while {"ret":1} does nothing; a response with no "ret" key throws
							// and shows the failure toast.
							if (ret == 0) {
								Toast.makeText(context, "移除用户成功", Toast.LENGTH_SHORT).show();
								if (onButtonClickListener != null) {
									onButtonClickListener.onButtonClick(position);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * The URL is built only from fixed segments; the ids travel in the POST body.
	 */
	protected String getDeleteUserURL() {
		StringBuilder builder = new StringBuilder();
		builder.append("https://server.example/app").append("/v1").append("/homes")
				.append("/user").append("/delete");
		return builder.toString();
	}

	/**
	 * The listener is told which position was deleted on the server, and the adapter's own list is
	 * left unchanged.
	 */
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		onButtonClickListener = listener;
	}

	public interface OnButtonClickListener {
		public void onButtonClick(int position);
	}

	private static class ViewHolder {
		TextView memberName, delete;
	}
}
