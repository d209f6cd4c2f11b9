/*
 * Asks the current user whether to let another user join their default family, then sends the
 * answer to the server. initInfo parses the requester name and message out of a JSON string in the
 * intent's message extra. setupWidgets shows them with agree and disagree buttons, and a tap posts
 * the choice from a worker thread. The server reply returns to the main thread through MyHandler,
 * which shows a toast and closes the screen when ret is 0. The class extends Activity directly, so
 * initInfo, initView and setupWidgets are plain methods that onCreate calls.
 */
package com.pelvovo.defender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AllowJoinActivity extends Activity implements View.OnClickListener {

    /**
     * Values sent as the auths parameter: 1 to agree, 0 to disagree.
     */
    private static final int AGREE = 1;
    private static final int DISAGREE = 0;
    private Intent intent;
    private String content;
    private String requestName;
    private String authMessage;
    private TextView tvStatement;
    private TextView tvMessage;
    private Button btnAgree;
    private Button btnDisagree;

    /**
     * Message codes for the reply. They are numbered separately from AGREE and DISAGREE, even
     * though both sets use 1.
     */
    private static final int ALLOW_RESULT_AGREE = 1;
    private static final int ALLOW_RESULT_DISAGREE = 2;
    private User user;
    private MyHandler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allow_join);

        initInfo();
        initView();
        setupWidgets();
    }

    protected void initInfo() {
        // Built on the main thread so that replies from the worker are handled there.
        handler = new MyHandler(this);
        // The user must have a default family, because setAllowResult reads its id when posting.
        user = ((App) getApplication()).getCurrentUser();
        intent = getIntent();
        content = intent.getStringExtra("message");
        Log.e("content", content);
        try {
            // The expected shape is an object whose data member holds username and authinfo
            // strings. On a JSON error the stack trace is printed and both fields stay null, so
            // the prompt then reads null for the name.
            JSONObject jsonObject = new JSONObject(content);
            JSONObject dataJson = jsonObject.getJSONObject("data");
            requestName = dataJson.getString("username");
            authMessage = dataJson.getString("authinfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void initView() {
        tvStatement = (TextView) findViewById(R.id.tv_statement);
        tvMessage = (TextView) findViewById(R.id.tv_message);
        btnAgree = (Button) findViewById(R.id.btn_agree);
        btnDisagree = (Button) findViewById(R.id.btn_disagree);
    }

    protected void setupWidgets() {
        tvStatement.setText("用户" + requestName + "希望加入您的家庭，是否同意？");
        tvMessage.setText(authMessage);
        btnAgree.setOnClickListener(this);
        btnDisagree.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_agree:
                setAllowResult(AGREE);
                break;
            case R.id.btn_disagree:
                setAllowResult(DISAGREE);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Each tap starts a new thread and a new post, and repeated taps are not blocked while a
     * request is in flight.
     */
    private void setAllowResult(final int isAllow) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Parameters are built on the worker thread, so user and requestName must already
                // be set by initInfo.
                final HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("homeid", user.getDefaultFamily().getFamilyId());
                postDataParams.put("username", requestName);
                postDataParams.put("auths", String.valueOf(isAllow));

                String requestURL = getAllowResultUrl();
                // A blocking HTTPS post; it runs here because the main thread must not do network
                // work.
                String result = HttpUtils.doHttpsPost(requestURL, postDataParams, AllowJoinActivity.this);
                Message msg = new Message();
                if (isAllow == AGREE) {
                    msg.what = ALLOW_RESULT_AGREE;
                    msg.obj = result;
                    // The handler runs on the main thread. An isAllow other than AGREE or
                    // DISAGREE sends no message.
                    handler.sendMessage(msg);
                } else if (isAllow == DISAGREE) {
                    msg.what = ALLOW_RESULT_DISAGREE;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private String getAllowResultUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.service.example/api");
        sb.append("/v1");
        sb.append("/homes");
        sb.append("/authresult");

        return sb.toString().trim();
    }

    /**
     * The handler is static and holds only a weak reference, so a reply that arrives after the
     * activity is collected is dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AllowJoinActivity> mWeakReference;

        public MyHandler(AllowJoinActivity activity) {
            mWeakReference = new WeakReference<AllowJoinActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            AllowJoinActivity thisActivity = mWeakReference.get();
            if (thisActivity == null) {
                return;
            }
            switch (what) {
                case ALLOW_RESULT_AGREE:
                    String result = (String) msg.obj;
                    // A null reply, a JSON error or a non-zero ret leaves the screen open with no
                    // toast. A non-zero ret is only logged.
                    if (result != null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int ret = json.getInt("ret");
                            if (ret == 0) {
                                // On success the toast names the requester and the screen closes.
                                Toast.makeText(thisActivity, "已同意" + thisActivity.requestName + "加入家庭", Toast.LENGTH_SHORT).show();
                                thisActivity.finish();
                            } else {
                                Log.e("result", result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Handled the same way as the agree branch; only the toast text differs.
                case ALLOW_RESULT_DISAGREE:
                    String disagreeResult = (String) msg.obj;
                    if (disagreeResult != null) {
                        try {
                            JSONObject json = new JSONObject(disagreeResult);
                            int ret = json.getInt("ret");
                            if (ret == 0) {
                                Toast.makeText(thisActivity, "已拒绝" + thisActivity.requestName + "加入家庭", Toast.LENGTH_SHORT).show();
                                thisActivity.finish();
                            } else {
                                Log.e("result", disagreeResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }
}
