/*
 * Shows one join-authorisation request from an AuthLogEntity in the intent and, while the request
 * is still awaiting approval, lets the family owner agree or refuse. setApplyResult uses the
 * entity's result code to choose between the two buttons and a state label. A tap posts the
 * choice, with the home id from the intent, on a worker thread. The reply comes back through the
 * handler, which records the new state in the entity and closes the screen only when the server
 * returns ret 0.
 */
package com.pelvovo.defender;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.entity.AuthLogEntity;
import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorityDetailActivity extends BaseActivity {

    private ImageView back;
    private TextView title;
    private TextView tvTime;
    private TextView tvUsername;
    private TextView tvVerifyInfo;
    private LinearLayout llAuthority;
    private AuthLogEntity entity;
    private Button btnAgree;
    private Button btnDisagree;

    /**
     * Values posted as auths; they differ from the display codes kept in AuthLogEntity.
     */
    public static final int AGREE = 1;
    public static final int REFUSE = 0;
    private TextView tvAuthState;
    private String homeid;

    /**
     * The only message code the handler acts on; any other what value is ignored.
     */
    private static final int AUTH_RESULT = 3;

    /**
     * postAuthResult's worker sends its answer here, so this code runs on the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case AUTH_RESULT:
                    String result = (String) msg.obj;
                    // An empty or null reply does nothing: no toast appears and the screen stays
                    // open.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            int ret = json.getInt("ret");
                            if (ret == 0) {
                                // msg.arg1 carries the value that was posted (AGREE or REFUSE). Its
                                // display code (1 agreed, 2 refused) is written into the entity only
                                // after the server answers ret == 0.
                                entity.setResult(msg.arg1 == AGREE ? AuthLogEntity.AGREE_STATE : AuthLogEntity.REFUSED);
                                Toast.makeText(AuthorityDetailActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // On a non-zero ret the screen and buttons stay as they are, so
                                // the same choice can be sent again.
                                Toast.makeText(AuthorityDetailActivity.this, "发送失败，请重新发送", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_detail);

        initInfo();
        initView();
        setupWidgets();
    }

    @Override
    protected void initInfo() {
        // This extra must be present. setupWidgets reads it straight away, so a missing extra
        // fails there with a NullPointerException.
        entity = (AuthLogEntity) getIntent().getSerializableExtra("AuthLogEntity");
        // The home id comes from the intent, not from the current user, and is posted unchanged. A
        // missing extra leaves homeid null.
        homeid = getIntent().getStringExtra("homeid");
    }

    @Override
    protected void initView() {
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.tv_title);
        tvTime = (TextView) findViewById(R.id.tv_applytime);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvVerifyInfo = (TextView) findViewById(R.id.tv_verify_info);
        llAuthority = (LinearLayout) findViewById(R.id.ll_button);
        btnAgree = (Button) findViewById(R.id.btn_agree);
        btnDisagree = (Button) findViewById(R.id.btn_disagree);
        tvAuthState = (TextView) findViewById(R.id.tv_auth_state);
    }

    @Override
    protected void setupWidgets() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setText("用户授权详细");
        tvTime.setText(entity.getUserapplytime());
        tvUsername.setText(entity.getUserName());
        tvVerifyInfo.setText(entity.getAuthinfo());
        setApplyResult(entity.getResult());

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postAuthResult(AGREE);
            }
        });
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postAuthResult(REFUSE);
            }
        });
    }

    /**
     * Maps the entity's result code to visibility. A pending request shows only the buttons, while
     * an agreed or refused one hides them and shows the matching label. For any other code only
     * the label is hidden, so the buttons keep their layout visibility.
     */
    private void setApplyResult(int result) {
        switch (result) {
            case AuthLogEntity.APPROVAL_STATUS:
                tvAuthState.setVisibility(View.GONE);
                llAuthority.setVisibility(View.VISIBLE);
                break;
            case AuthLogEntity.AGREE_STATE:
                llAuthority.setVisibility(View.GONE);
                tvAuthState.setVisibility(View.VISIBLE);
                tvAuthState.setText("已同意");
                break;
            case AuthLogEntity.REFUSED:
                llAuthority.setVisibility(View.GONE);
                tvAuthState.setVisibility(View.VISIBLE);
                tvAuthState.setText("已拒绝");
                break;
            default:
                tvAuthState.setVisibility(View.GONE);
                break;
        }
    }

    private String getAuthResultURL() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.service.example/api");
        sb.append("/v1");
        sb.append("/homes");
        sb.append("/authresult");
        return sb.toString();
    }

    private void postAuthResult(final int authResult) {
        final String requestURL = getAuthResultURL();
        // Parameters are collected on the main thread before the worker starts, so the worker only
        // makes the network call.
        final HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("homeid", homeid);
        postDataParams.put("username", entity.getUserName());
        postDataParams.put("auths", String.valueOf(authResult));

        // Each tap starts its own thread and post, so repeated taps send repeated requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blocking HTTPS call, kept off the main thread.
                String result = HttpUtils.doHttpsPost(requestURL, postDataParams, AuthorityDetailActivity.this);
                Message msg = new Message();
                msg.what = AUTH_RESULT;
                msg.obj = result;
                // Carries the posted choice to the handler. For example, REFUSE (0) makes the
                // handler store REFUSED.
                msg.arg1 = authResult;
                handler.sendMessage(msg);
            }
        }).start();
    }
}
