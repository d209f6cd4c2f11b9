/*
 * Shows a family's alarm log as a paged list with pull-to-refresh. onCreateView wires up the list,
 * the adapter and a clickable footer, and then setupWidgets fetches page 1. Each fetch runs on a
 * worker thread and hands the raw reply to MyHandler, which parses it, appends the entries to the
 * shared list and advances page. The footer requests the current value of page, while onRefresh
 * clears the list and resets page to 1 before fetching again. Tapping an entry opens
 * AlarmLogDetailActivity with that entity.
 */
package com.pelvovo.defender.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.AlarmLogDetailActivity;
import com.pelvovo.defender.R;
import com.pelvovo.defender.adapter.AlarmLogListAdapter;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.AlarmLogEntity;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmLogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	AlarmLogListAdapter adapter;
	SwipeRefreshLayout swipeRefreshLayout;
	private ListView alarmList;
	/**
	 * MyHandler and onRefresh change this list in place and then notify the adapter, and the item
	 * click handler reads it by the same position.
	 */
	private ArrayList<AlarmLogEntity> list;
	private MyHandler handler;
	protected static final int REQUEST_MORE_LOG = 6;
	private User user;
	private TextView footer;
	/**
	 * Next page to fetch: it starts at 1, rises by one after each ret 0 reply and returns to 1 on
	 * refresh, so after the first load it is 2 and the footer asks for page 2.
	 */
	private int page = 1;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_log, null);
		// initInfo must run first, because setupWidgets uses the adapter and starts a request that
		// needs user and handler.
		initInfo();
		initView(view);
		setupWidgets();
		return view;
	}

	private void initInfo() {
		user = ((App) getActivity().getApplication()).getCurrentUser();
		handler = new MyHandler(this);
		list = new ArrayList<AlarmLogEntity>();
		adapter = new AlarmLogListAdapter(list, getActivity());
	}

	private void initView(View view) {
		alarmList = (ListView) view.findViewById(R.id.lv_alarm_log);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
		footer = new TextView(getActivity());
	}

	private void setupWidgets() {
		alarmList.setAdapter(adapter);
		alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),AlarmLogDetailActivity.class);
				// position indexes list directly because no header view is added, and the entity
				// is passed as the AlarmLogEntity extra.
				intent.putExtra("AlarmLogEntity", list.get(position));
				getActivity().startActivity(intent);
			}
		});
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
		// The footer is one twelfth of the screen height, for example 160 px on a 1920 px screen,
		// and spans the full width.
		footer.setHeight(ScreenUtils.getScreenHeight(getActivity())/12);
		footer.setWidth(ScreenUtils.getScreenWidth(getActivity()));
		footer.setGravity(Gravity.CENTER);
		footer.setText("更多日志");
		footer.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
		footer.setTextColor(getActivity().getResources().getColor(R.color.gray));
		alarmList.addFooterView(footer);
		// The footer loads the next page of the log
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLog(page);
			}
		});
		// The first page loads as soon as the widgets are ready, without a pull gesture.
		requestLog(1);
	}

	/**
	 * Runs the request on a new thread and posts the reply to the handler on the main thread.
	 */
	private void requestLog(final int pageNum) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The URL ends in a question mark, and the default family's homeid and the page
				// number go to HttpUtils.doGet as a separate map.
				String requestURL = getAlarmLogUrl();
				HashMap<String, String> getDataParams = new HashMap<String, String>();
				getDataParams.put("homeid", user.getDefaultFamily().getFamilyId());
				getDataParams.put("page", String.valueOf(pageNum));
				String result = HttpUtils.doGet(requestURL, getDataParams);
				Log.e("result", String.valueOf(result));
				Message msg = new Message();
				msg.what = REQUEST_MORE_LOG;
				msg.obj = result;
				// The result is sent even when it is null or empty, so the handler can report the
				// failure.
				handler.sendMessage(msg);
			}
		}).start();
	}

	private String getAlarmLogUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.alarm-service.example/api");
		sb.append("/v1");
		sb.append("/alarms");
		sb.append("/page");
		sb.append("?");
		return sb.toString();
	}

	@Override
	public void onRefresh() {
		// Clearing and notifying first empties the screen while the spinner runs, and page is
		// reset before the request so the reply counts from page 1.
		list.clear();
		adapter.notifyDataSetChanged();
		page=1;
		requestLog(page);
	}

	/**
	 * Holds the fragment through a weak reference so that a pending reply does not keep a
	 * destroyed fragment alive, and replies that arrive after detachment are dropped.
	 */
	static final class MyHandler extends Handler {
		private WeakReference<AlarmLogFragment> weakReference;
		public MyHandler(AlarmLogFragment fragment) {
			this.weakReference = new WeakReference<AlarmLogFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			final AlarmLogFragment thisFragment = weakReference.get();
			if (thisFragment == null || thisFragment.getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case REQUEST_MORE_LOG:
				String result = (String) msg.obj;
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int ret = jsonObject.getInt("ret");
						// Only ret 0 changes the list. Other codes and parse failures leave the
						// list and page as they were, stop the spinner and say the request failed.
						if (ret == 0) {
							JSONArray entityArray = jsonObject.getJSONArray("data");
							// Unreadable entries are skipped, and an empty data array still gives
							// an empty list, so page advances after every ret 0 reply that carries
							// a data array.
							ArrayList<AlarmLogEntity> entities = getAlarmEntites(entityArray);
							if(entities!=null){								
								thisFragment.list.addAll(entities);
								thisFragment.page++;
							}
							thisFragment.getActivity().runOnUiThread(new Runnable() {
								public void run() {
									thisFragment.adapter.notifyDataSetChanged();
									if (thisFragment.swipeRefreshLayout.isRefreshing()) {
										thisFragment.swipeRefreshLayout.setRefreshing(false);
									}
								}
							});
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				thisFragment.swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(thisFragment.getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Builds one entity per array element from its alarmtype, imgflag, devicename, devicetype,
		 * imguri1 and time keys. An element missing any of these is dropped and the loop goes on,
		 * and a null array gives an empty list.
		 */
		private ArrayList<AlarmLogEntity> getAlarmEntites(JSONArray entityArray) {
			ArrayList<AlarmLogEntity> list = new ArrayList<AlarmLogEntity>();
			if (entityArray != null) {
				for (int i = 0; i < entityArray.length(); i++) {
					AlarmLogEntity entity = new AlarmLogEntity();
					try {
						JSONObject entityJson = (JSONObject) entityArray.get(i);
						entity.setAlarmLogType(entityJson.getInt("alarmtype"));
						entity.setAlarmFlag(entityJson.getInt("imgflag"));
						entity.setDeviceName(entityJson.getString("devicename"));
						entity.setDeviceType(entityJson.getInt("devicetype"));
						entity.setAlarmImageUrl(entityJson.getString("imguri1"));
						entity.setAlarmTime(entityJson.getString("time"));
						Log.e("AlarmLogEntity", entity.toString());
						list.add(entity);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return list;
			}
			return list;
		}
	}
}
