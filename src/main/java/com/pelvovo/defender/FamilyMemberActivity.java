/*
 * Shows the members of one household, whose id arrives as the "family_id" intent extra, in a list.
 * onCreate builds the member list and adapter, binds the views, attaches the adapter and then
 * starts the member fetch. A worker thread does an HTTPS GET on the household's users URL and
 * hands the raw reply to a Handler. The Handler parses the reply on the main thread, appends each
 * member to the members list and refreshes the adapter. When the adapter reports a button press,
 * the member at that position is removed from the same list and the list is redrawn.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovo.defender.adapter.FamilyMemberAdapter;
import com.pelvovo.defender.entity.Member;
import com.pelvovo.defender.net.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭成员界面
 */
public class FamilyMemberActivity extends BaseActivity{
	
	protected static final int GET_MEMBER_INFO = 1;
	private ImageView back;
	private TextView title;
	private ListView memberList;
	private FamilyMemberAdapter adapter;
	/**
	 * 家庭ID
	 */
	private String familyId;
	/**
	 * Backing data for the list view; it grows in the Handler and shrinks in the adapter's button
	 * callback, and each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Member> members;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_member);
		// initInfo must run before setupWidgets, which attaches the adapter created here; initView
		// must also run first, because setupWidgets uses the views it finds.
		initInfo();
		initView();
		setupWidgets();
	}
	@Override
	protected void initInfo() {
		Intent intent = getIntent();
		familyId = intent.getStringExtra("family_id");
		members = new ArrayList<Member>();
		adapter = new FamilyMemberAdapter(members, this, familyId);
		adapter.setOnButtonClickListener(new FamilyMemberAdapter.OnButtonClickListener() {
			@Override
			public void onButtonClick(int position) {
				for(Member mem : members){
					Log.e("before", mem.toString());
				}
				// position is the index the adapter reports, so it points at the right member only
				// while the list is unchanged since that row was drawn; the before and after logs
				// show the list around the removal.
				members.remove(position);
				for(Member mem : members){
					Log.e("after", mem.toString());
				}
				// The refresh is posted to the UI thread, so it runs there whichever thread the
				// adapter calls back on.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		memberList = (ListView) findViewById(R.id.lv_family_member);
	}

	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText("家庭成员");
		memberList.setAdapter(adapter);
		// Runs once per onCreate; the Handler appends rather than replaces, so each extra call
		// would add the same members again.
		getMemberInfo();
	}
	
	private void getMemberInfo(){
		final String requestURL = getMemberInfoURL();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Network I/O runs off the main thread; the reply, which may be empty, goes to the
				// Handler unchanged and is checked there.
				String result = HttpUtils.doHttpsGet(requestURL, null, FamilyMemberActivity.this);
				Message msg = new Message();
				msg.what = GET_MEMBER_INFO;
				msg.obj = result;
				handler.sendMessage(msg);
				Log.e("requestURL", requestURL);
				Log.e("result", result);
			}
		}).start();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may update the adapter directly.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_MEMBER_INFO:
				String result = (String) msg.obj;
				// An empty reply, a non-zero ret or malformed JSON leaves the list as it is; only
				// ret 0 with a "data" array adds members.
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject jsonObject = new JSONObject(result);
						int ret = jsonObject.getInt("ret");
						if(ret==0){
							JSONArray data = jsonObject.getJSONArray("data");
							for(int i = 0; i < data.length(); i++){
								Member member = new Member();
								JSONObject jsonMember = (JSONObject) data.get(i);
								// getInt and getString throw when a key is missing, which jumps to
								// the catch; members added before the bad entry stay in the list,
								// but notifyDataSetChanged is skipped.
								member.setUserid(jsonMember.getInt("userid"));
								member.setAuthority(jsonMember.getInt("authority"));
								member.setUsername(jsonMember.getString("username"));
								Log.e("member", member.toString());
								members.add(member);
							}
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	private String getMemberInfoURL(){
		StringBuilder builder = new StringBuilder();
		builder.append("https://api.service.example/app");
		builder.append("/v1");
		builder.append("/homes");
		builder.append("/");
		builder.append(familyId);
		builder.append("/users");
		return builder.toString();
	}
}
