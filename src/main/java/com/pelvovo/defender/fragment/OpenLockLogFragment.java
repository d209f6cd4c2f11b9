/*
 * Shows a paged list of lock-opening log entries for the current user's default family, with
 * pull-to-refresh, a "more" footer and a detail screen per row. requestLog fetches one page on a
 * worker thread with homeid and page parameters through HttpUtils.doGet, and hands the raw
 * response to MyHandler tagged REQUEST_OPENLOCK_LOG. The handler parses the JSON "data" array into
 * OpenlockLogEntity objects, appends them to the list the adapter shows, advances page and stops
 * the refresh spinner; any other outcome shows a failure toast. The page field is the next page to
 * load: refresh clears the list and resets it to 1, the footer loads it, and each successful reply
 * increments it.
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

import com.pelvovo.defender.OpenLockLogDetailActivity;
import com.pelvovo.defender.R;
import com.pelvovo.defender.adapter.OpenLockLogListAdapter;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.OpenlockLogEntity;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenLockLogFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Intent extra key under which a tapped row's entity is passed to the detail activity.
     */
    public static final String OPEN_LOCK_ENTITY_DATA = "OpenLockLogEntity";
    /**
     * Message code used by requestLog and checked in MyHandler.
     */
    protected static final int REQUEST_OPENLOCK_LOG = 5;
    private MyHandler handler;
    private User user;
    /**
     * Backing list shared with the adapter; it is changed only in onRefresh and in the handler,
     * both on the main thread.
     */
    private ArrayList<OpenlockLogEntity> list;
    OpenLockLogListAdapter adapter;
    private ListView openlockList;
    SwipeRefreshLayout swipeRefreshLayout;
    private TextView footer;
    /**
     * Next page number to request; starts at 1.
     */
    private int page=1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.openlock_log, null);
        initInfo();
        initView(view);
        setupWidgets();
        return view;
    }

    private void initInfo() {
        // requestLog dereferences user.getDefaultFamily(), so a current user with a default family
        // is required.
        user = ((App) getActivity().getApplication()).getCurrentUser();
        handler = new MyHandler(this);
        list = new ArrayList<>();
        // The adapter wraps this same list instance, so adding to list and calling
        // notifyDataSetChanged updates the view.
        adapter = new OpenLockLogListAdapter(list,getActivity());
    }

    private void initView(View view) {
        openlockList = (ListView) view.findViewById(R.id.lv_openlock_log);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        footer = new TextView(getActivity());
    }

    private void setupWidgets() {
        openlockList.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);



        // Footer height is one twelfth of the screen height, e.g. 1920 px gives 160 px.
        footer.setHeight(ScreenUtils.getScreenHeight(getActivity())/12);
        footer.setWidth(ScreenUtils.getScreenWidth(getActivity()));
        footer.setGravity(Gravity.CENTER);
        footer.setText("更多日志");
        footer.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        footer.setTextColor(getActivity().getResources().getColor(R.color.gray));
        openlockList.addFooterView(footer);

        footer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    // Loads whatever page is next; page has already been advanced by the last
                    // successful reply.
                    requestLog(page);

            }
        });


        openlockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), OpenLockLogDetailActivity.class);
                // Row positions match list indexes because the list has no header view.
                intent.putExtra(OPEN_LOCK_ENTITY_DATA, list.get(position));
                startActivity(intent);

            }
        });

        // Initial load of page 1; page stays 1 until that reply arrives and raises it to 2.
        requestLog(1);
    }

    /**
     * pageNum is final because the anonymous Runnable captures it.
     */
    private void requestLog(final int pageNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String requestURL = getOpenLockLogUrl();

                HashMap<String, String> getDataParams = new HashMap<String, String>();
                getDataParams.put("homeid", user.getDefaultFamily().getFamilyId());
                getDataParams.put("page", String.valueOf(pageNum));

                String result = HttpUtils.doGet(requestURL, getDataParams);
                Log.e("result", String.valueOf(result));

                Message msg = new Message();
                msg.what = REQUEST_OPENLOCK_LOG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }).start();
    }

    private String getOpenLockLogUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://www.lockservice.example/api");
        urlBuilder.append("/v1");
        urlBuilder.append("/openlocks");
        urlBuilder.append("/page");
        urlBuilder.append("?");
        return urlBuilder.toString();
    }

    @Override
    public void onRefresh() {
        // The list is cleared and the adapter notified before the request, so old rows vanish at
        // once and the reply refills from page 1.
        list.clear();
        adapter.notifyDataSetChanged();
        page=1;
        requestLog(page);
    }


    static final class MyHandler extends Handler {
        private WeakReference<OpenLockLogFragment> weakReference;

        public MyHandler(OpenLockLogFragment fragment) {
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final OpenLockLogFragment thisFragment = weakReference.get();
            if (thisFragment == null || thisFragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case REQUEST_OPENLOCK_LOG:
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Here "ret" is read as an int; a missing or non-numeric value throws
                            // and ends in the failure toast.
                            int ret = jsonObject.getInt("ret");
                            if (ret == 0) {
                                // A missing "data" array throws JSONException, which is caught and
                                // also leads to the failure toast.
                                JSONArray entityArray = jsonObject.getJSONArray("data");
                                ArrayList<OpenlockLogEntity> entities = getOpenLockEntites(entityArray);
                                if (entities != null) {
                                    thisFragment.list.addAll(entities);

                                    // Advances once per successful reply: after page 1 loads, page
                                    // becomes 2, so the next footer tap asks for page 2.
                                    thisFragment.page++;
                                }

                                // handleMessage already runs on the main thread, so runOnUiThread
                                // runs this block at once.
                                thisFragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        thisFragment.adapter.notifyDataSetChanged();
                                        if (thisFragment.swipeRefreshLayout.isRefreshing())
                                            thisFragment.swipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                                // Leaves the switch and skips the failure path below; an empty
                                // result, a nonzero ret or any exception falls through to it.
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    thisFragment.swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(thisFragment.getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Each entry is parsed inside its own try, so one bad entry is skipped without losing the
         * rest; e.g. three entries where the second lacks "time" give two entities. A null array
         * yields an empty list, and the method never returns null.
         */
        private ArrayList<OpenlockLogEntity> getOpenLockEntites(JSONArray entityArray) {
            ArrayList<OpenlockLogEntity> list = new ArrayList<>();
            if (entityArray != null) {
                for (int i = 0; i < entityArray.length(); i++) {
                    // A new entity per entry, so one that fails halfway through its setters is
                    // simply not added.
                    OpenlockLogEntity entity = new OpenlockLogEntity();
                    try {
                        JSONObject entityJson = (JSONObject) entityArray.get(i);
                        entity.setDeviceId(entityJson.getString("deviceid"));
                        entity.setDeviceName(entityJson.getString("devicename"));
                        entity.setHomeId(entityJson.getString("homeid"));
                        entity.setOpenlockMode(entityJson.getInt("openlockmode"));
                        entity.setTime(entityJson.getString("time"));
                        entity.setLockOpenerType(entityJson.getInt("lockopenertype"));
                        entity.setLockOpener(entityJson.getString("lockopener"));
                        Log.e("OpenlockLogEntity", entity.toString());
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
