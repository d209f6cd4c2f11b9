/*
 * Shows the authorization log of the user's default home, as a list of join requests that can each
 * be approved. onCreate runs initInfo, initView and setupWidgets in that order, because the
 * adapter built in initInfo is attached to the list in setupWidgets. Each onResume starts a
 * background GET of the log, and tapping agree on a row starts a background POST. Both worker
 * threads send their raw response to the shared handler, tagged GET_AUTH_LOG or AUTH_RESULT, which
 * parses the JSON on the main thread, edits the shared row list and refreshes the adapter.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.adapter.AuthLogAdapter;
import com.pelvovo.defender.entity.AuthLogEntity;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorityLogActivity extends BaseActivity{
   /**
    * The same list object is given to the adapter in initInfo, so the handler clears and refills
    * it in place and then calls notifyDataSetChanged rather than assigning a new list.
    */
   private ArrayList<AuthLogEntity> data;
   private ListView authList;
   private AuthLogAdapter adapter;
   private ImageView back;
   private TextView title;
   /**
    * The approval reply's message code; it must differ from GET_AUTH_LOG (1), since both replies
    * arrive at the same handler switch.
    */
   protected static final int AUTH_RESULT = 2;
   /**
    * Sent as the "auths" form value ("1") when a request is approved.
    */
   private static final int AGREE = 1;
   /**
    * Read once in initInfo; its default family's id goes into the log URL, the approval form and
    * the detail screen's intent.
    */
   private User user;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authority); 
        initInfo();
        initView();
        setupWidgets();
    }

    protected static final int GET_AUTH_LOG = 1;

    @Override
    protected void initInfo() {
    	user = getCurrentUser();
        // Must run before setupWidgets, which binds this adapter to the ListView.
        data = new ArrayList<AuthLogEntity>();
        adapter = new AuthLogAdapter(data, this);
    }

    @Override
    protected void initView() {
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.tv_title);
        authList = (ListView) findViewById(R.id.lv_auth);
    }

    @Override
    protected void setupWidgets() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AuthorityLogActivity.this.finish();
            }
        });
        title.setText("用户授权");
        authList.setAdapter(adapter);
        authList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AuthorityLogActivity.this, AuthorityDetailActivity.class);
                // The clicked position indexes data, the list the adapter was built on; the entity
                // goes in as an extra, which Intent accepts only as Serializable or Parcelable.
                intent.putExtra("AuthLogEntity", data.get(position));
                intent.putExtra("homeid",user.getDefaultFamily().getFamilyId());
                startActivity(intent);
            }
        });
        adapter.setOnAgreeClickListener(new AuthLogAdapter.OnAgreeClickListener() {
            @Override
            public void agreeClick(int position) {
            	agreeAuth(position);
            }
            // The form is built on the main thread. The row position is captured and sent back in
            // arg1, so the handler knows which row to mark agreed.
            private void agreeAuth(final int position) {
                final String requestURL = getAuthResultURL();
                final HashMap<String,String> postDataParams = new HashMap<String, String>();
                postDataParams.put("homeid",user.getDefaultFamily().getFamilyId());
                postDataParams.put("username",data.get(position).getUserName());
                postDataParams.put("auths",String.valueOf(AuthorityLogActivity.AGREE));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	 // Runs off the main thread because it is a network call; an empty result
                    	 // makes the handler do nothing for this row.
                    	 String result = HttpUtils.doHttpsPost(requestURL, postDataParams,AuthorityLogActivity.this);
                         Message msg = new Message();
                         msg.what=AUTH_RESULT;
                         msg.obj=result;
                         msg.arg1=position;
                         handler.sendMessage(msg);
                    }
                }).start();
            }
        });
    }
    
    
    /**
     * Created during activity construction with no Looper argument, so it is bound to the main
     * thread, and handleMessage may touch views and the adapter directly.
     */
    private MyHandler handler = new MyHandler();

    
    /**
     * A non-static inner class, so it reads data, adapter and the activity's toasts directly.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case GET_AUTH_LOG:
                    String result = (String) msg.obj;
                    // A null or empty response is skipped silently and the list is left as it was.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Any ret other than 0 shows the failure toast. A missing key throws
                            // JSONException, which is only printed; the entries read before it
                            // stay in the list.
                            int ret = jsonObject.getInt("ret");
                            switch (ret) {
                                case 0 :
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    // The log is fetched again at each resume, so its entries
                                    // replace the old ones.
                                    data.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        AuthLogEntity entity = new AuthLogEntity();
                                        JSONObject jsonEntity = (JSONObject) jsonArray.get(i);
                                        entity.setAuthinfo(jsonEntity.getString("authinfo"));
                                        entity.setResult(jsonEntity.getInt("result"));
                                        entity.setUserName(jsonEntity.getString("username"));
                                        entity.setUserapplytime(jsonEntity.getString("userapplytime"));
                                        entity.setUserid(jsonEntity.getInt("userid"));
                                        data.add(entity);
                                    }
                                    
                                    // handleMessage already runs on the main thread, so
                                    // runOnUiThread runs this at once.
                                    runOnUiThread(new Runnable() {
										@Override
										public void run() {
											  adapter.notifyDataSetChanged();
										}
									});
                                  
                                    break;
                                
                                default :
                                	 runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(AuthorityLogActivity.this, "消息获取失败", Toast.LENGTH_SHORT).show();
										}
									});
                                       
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Handles the reply to an approval started in agreeAuth.
                case AUTH_RESULT:
                	String authResult = (String) msg.obj;
                	if(!TextUtils.isEmpty(authResult)){
                		try{
                			JSONObject jsonObject = new JSONObject(authResult);
                			int ret = jsonObject.getInt("ret");
                			 switch (ret) {
	                                 case 0 :
	                                     // Only the local row is marked agreed; the log is not
	                                     // fetched again until the next resume.
	                                     int position = msg.arg1;
	                                     data.get(position).setResult(AuthLogEntity.AGREE_STATE);
	                                     Toast.makeText(AuthorityLogActivity.this , "已同意" + data.get(position).getUserName()+"加入家庭", Toast.LENGTH_SHORT).show();
	                                     runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												 adapter.notifyDataSetChanged();
											}
										});
	                                     break;
	                                 default :
	                                	 // Any non-zero ret lands here; an empty reply shows no
	                                	 // toast at all.
	                                	 Toast.makeText(AuthorityLogActivity.this , "发送失败，请重新发送", Toast.LENGTH_SHORT).show();
                			 }
                			
                			   }catch (JSONException e) {
                            e.printStackTrace();
                        }
                	}
                	break;
            }
        }
    }
    
    /**
     * The family id is part of the path, e.g. id 42 gives .../v1/homes/42/authlogs.
     */
    private String getAuthLogURL() {
        return "https://www.service.example/api" + "/v1"
                + "/homes/" + user.getDefaultFamily().getFamilyId() + "/authlogs";
    }

    /**
     * Fetches the log on a worker thread and hands the raw string to the handler under
     * GET_AUTH_LOG.
     */
    private void requestEntity() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpUtils.doHttpsGet(getAuthLogURL(), null,AuthorityLogActivity.this);
                Message msg = new Message();
                msg.what = GET_AUTH_LOG;
                msg.obj = result;
                // String.valueOf logs a null result as "null" instead of handing null to Log.e.
                Log.e("result", String.valueOf(result));
                handler.sendMessage(msg);
            }
        }).start();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	if(adapter!=null){
    	// Redraws the current rows at once, before the fresh fetch below returns.
    	adapter.notifyDataSetChanged();
    	}
    	// Fetched at each resume: the detail screen changes only its own copy of a row.
    	requestEntity();
    }
    /**
     * Unlike the log URL, this path has no family id; the approval carries it in the POST form as
     * "homeid".
     */
    private String getAuthResultURL() { 
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.service.example/api");
		sb.append("/v1");
		sb.append("/homes");
		sb.append("/authresult");
		return sb.toString();
	}
}
