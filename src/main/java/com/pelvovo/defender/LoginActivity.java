/*
 * Runs the login screen. On start it restores the saved username, password and remember flag from
 * preferences. A valid tap on login shows a progress dialog and starts a worker thread. That
 * thread saves the preferences, posts the name and an MD5 hash of the password, and hands the
 * reply to MyHandler on the main thread as a LOGIN_RESULT message. The handler parses the JSON.
 * Ret 0 builds a User, stores it in App and opens the next screen; ret 3 or 4 shows an error
 * message; an empty reply shows a failure toast.
 */
package com.pelvovo.defender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.defender.app.App;
import com.pelvovo.defender.common.ResultCode;
import com.pelvovo.defender.entity.Family;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.MD5;
import com.pelvovo.defender.utils.PreferenceUtil;
import com.pelvovo.defender.view.MyProgressDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private EditText account;
    private EditText etPassword;
    private TextView toRegister;
    private TextView forgetPwd;
    private Button login;

    private MyHandler handler;
    /**
     * Message code that the worker thread sets and handleMessage switches on; the two only need to
     * agree, and the value 9 has no other use here.
     */
    private static final int LOGIN_RESULT = 9;
    private Context context;
    private MyProgressDialog dialog;
    private CheckBox cbIsRememberPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // initInfo must run first because setupWidgets reads context for preferences. initView
        // must run before setupWidgets because the listeners and restored text go onto the views
        // it finds.
        initInfo();
        initView();
        setupWidgets();
    }

    /**
     * 初始化数据
     */
    private void initInfo() {
        handler = new MyHandler(this);
        context = this;
        dialog = MyProgressDialog.createDialog(this);
    }

    private void initView() {
        account = (EditText) findViewById(R.id.account);
        etPassword = (EditText) findViewById(R.id.password);
        toRegister = (TextView) findViewById(R.id.register);
        login = (Button) findViewById(R.id.login);
        forgetPwd = (TextView) findViewById(R.id.forget_pwd);
        cbIsRememberPwd = (CheckBox) findViewById(R.id.cb_is_remember_pwd);
    }

    private void setupWidgets() {
        toRegister.setOnClickListener(this);
        login.setOnClickListener(this);
        forgetPwd.setOnClickListener(this);

        //初始化显示控件
        String accountStr = PreferenceUtil.getStringValue("username", context);
        cbIsRememberPwd.setChecked(PreferenceUtil.getBooleanValue("is_remember_pwd", this));
        account.setText(accountStr);
        // Puts the cursor after the restored name, so for "alice" the selection index is 5.
        account.setSelection(accountStr.length());
        // After a login with the remember box unchecked, the stored password is "" (see login), so
        // this field comes back empty.
        etPassword.setText(PreferenceUtil.getStringValue("password", context));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                toRegister();
                break;
            case R.id.login:
                // Login starts only when validate passes, so the worker thread always sees a
                // non-empty trimmed name and password.
                if (validate()) {
                    login();
                }
                break;
            case R.id.forget_pwd:
                Intent toForgetActivity = new Intent();
                toForgetActivity.setClass(this, ForgetPwdActivity.class);
                startActivity(toForgetActivity);
                break;
        }
    }

    /**
     * Trims both fields and checks the username before the password, so only the first failing
     * message is shown; a name of "   " trims to "" and is rejected.
     */
    private boolean validate() {
        String username = account.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            toast("用户名不能为空");
        } else if (TextUtils.isEmpty(password)) {
            toast("密码不能为空");
        } else {
            return true;
        }
        return false;
    }

    private void login() {
        // The dialog is dismissed in the handler's error branches or in onDestroy; on success the
        // activity finishes, and onDestroy dismisses it.
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Trimmed the same way as in validate, so the values sent are the ones that were
                // checked.
                String accountStr = account.getText().toString().trim();
                String passwordStr = etPassword.getText().toString().trim();
                String url = getUrl();

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                postDataParams.put("name", accountStr);
                // The server receives the MD5 hash of the trimmed password, not the typed text.
                postDataParams.put("pwd", MD5.getMD5(passwordStr));

                // Preferences are written before the request, so the username is kept even when
                // the login then fails.
                PreferenceUtil.setStringValue("username", accountStr, context);
                // When the box is checked, the password and a true flag are saved. Otherwise the
                // password is overwritten with "" and the flag set false, which setupWidgets shows
                // on the next start.
                if (cbIsRememberPwd.isChecked()) {
                    PreferenceUtil.setStringValue("password", passwordStr, context);
                    PreferenceUtil.setBooleanValue("is_remember_pwd", true, LoginActivity.this);
                } else {
                    PreferenceUtil.setStringValue("password", "", context);
                    PreferenceUtil.setBooleanValue("is_remember_pwd", false, LoginActivity.this);
                }
                // Blocking network call, which is why it runs on this worker thread and not on the
                // main thread.
                String result = HttpUtils.doPost(url, postDataParams);

                // A non-empty reply goes out as msg.obj. An empty or missing one goes out as an
                // empty message whose obj is null, which handleMessage treats as a failed request.
                if (!TextUtils.isEmpty(result)) {
                    Log.e("result", result);
                    if (!TextUtils.isEmpty(result)) {
                        Message msg = new Message();
                        msg.what = LOGIN_RESULT;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                } else {
                    handler.sendEmptyMessage(LOGIN_RESULT);
                }
            }
        }).start();
    }

    private void toRegister() {
        Intent intent = new Intent(context, RegisterActivity.class);
        startActivity(intent);
    }

    private String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://service.example/api");
        sb.append("/v1");
        sb.append("/sysusers");
        sb.append("/login");
        return sb.toString();
    }

    private void toast(CharSequence content) {
        if (!TextUtils.isEmpty(content)) {
            Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity
     * reachable. It is built in onCreate on the main thread, so handleMessage runs on the main
     * thread's looper.
     */
    static class MyHandler extends Handler {

        private WeakReference<LoginActivity> loginWeakReference;

        public MyHandler(LoginActivity loginActivity) {
            loginWeakReference = new WeakReference<>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity thisActivity = loginWeakReference.get();
            int msgWhat = msg.what;
            // Null when the message came from sendEmptyMessage.
            String result = (String) msg.obj;

            JSONObject jsonResult = null;

            if (!TextUtils.isEmpty(result)) {
                try {
                    jsonResult = new JSONObject(result);
                    // Both ret and errcode are read before branching. If either key is absent, the
                    // JSONException goes to the catch below: a stack trace is printed and the
                    // screen is left unchanged.
                    int ret = jsonResult.getInt("ret");
                    int errorCode = jsonResult.getInt("errcode");
                    switch (msgWhat) {
                        case LOGIN_RESULT:
                            switch (ret) {
                                case 0:
                                    JSONObject userInfoJson = jsonResult.getJSONObject("data");
                                    if (userInfoJson != null) {
                                        // org.json's getString turns a JSON null into the text
                                        // "null", so this comparison detects a user whose default
                                        // home is null.
                                        if ("null".equals(userInfoJson.getString("defaulthome"))) {//默认家庭为空的处理，初始用户没有家庭的情况
                                            User user = getHomelessUser(userInfoJson);
                                            ((App) thisActivity.getApplication()).setUser(user);
                                            Intent toCreateAndJoin = new Intent(thisActivity, CreateOrJoinFamilyActivity.class);
                                            thisActivity.startActivity(toCreateAndJoin);
                                            // The login flag is set after the next screen starts,
                                            // and finish removes this screen from the back stack.
                                            PreferenceUtil.setBooleanValue("is_Login", true, thisActivity);
                                            thisActivity.finish();
                                        } else {//正常的初始用户有家庭的情况
                                            User user = getUser(userInfoJson);
                                            ((App) thisActivity.getApplication()).setUser(user);
                                            Intent toMain = new Intent(thisActivity, MainActivity.class);
                                            thisActivity.startActivity(toMain);
                                            PreferenceUtil.setBooleanValue("is_Login", true, thisActivity);

                                            Set<String> tags = new HashSet<String>();
                                            // Registers the user id as the push alias, for example
                                            // 42 becomes "42", with an empty tag set.
                                            JPushInterface.setAliasAndTags(thisActivity, String.valueOf(user.getUserId()), tags);
                                            thisActivity.finish();
                                        }
                                    }
                                    break;
                                case 3://请求结果错误，按错误码提示
                                    thisActivity.dialog.dismiss();
                                    Toast.makeText(thisActivity, ResultCode.getResultErrorInfo(errorCode), Toast.LENGTH_SHORT).show();
                                    break;
                                case 4://服务器错误，按错误码提示
                                    thisActivity.dialog.dismiss();
                                    Toast.makeText(thisActivity, ResultCode.getServerErrorInfo(errorCode), Toast.LENGTH_SHORT).show();
                                    break;
                                // Any other ret value is only logged; the dialog stays shown and
                                // no message appears.
                                default:
                                    Log.i(TAG, result);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Reached for a null or empty reply from the worker thread.
                thisActivity.dialog.dismiss();
                thisActivity.toast("请求失败");
            }
        }

        /**
         * Reads the five profile fields without any home data. A missing key throws out to
         * handleMessage's catch, so no navigation happens.
         */
        private User getHomelessUser(JSONObject userInfoJson) throws JSONException {
            User user = new User();
            int userId = userInfoJson.getInt("userid");
            String username = userInfoJson.getString("username");
            String identityCode = userInfoJson.getString("identityCode");
            String email = userInfoJson.getString("email");
            String telephone = userInfoJson.getString("telephone");
            user.setUserId(userId);
            user.setUsername(username);
            user.setEmail(email);
            user.setIdentityCode(identityCode);
            user.setPhoneNum(telephone);
            return user;
        }

        /**
         * Unlike getHomelessUser, it catches JSONException itself. If a key is missing, the
         * setters are skipped and a User with default values is returned, and navigation still
         * goes ahead.
         */
        private User getUser(JSONObject userInfoJson) {
            User user = new User();
            if (userInfoJson != null) {
                try {
                    int userId = userInfoJson.getInt("userid");
                    String username = userInfoJson.getString("username");
                    String identityCode = userInfoJson.getString("identityCode");
                    String email = userInfoJson.getString("email");
                    String telephone = userInfoJson.getString("telephone");

                    JSONObject defaultHomeJson = userInfoJson.getJSONObject("defaulthome");
                    // Passing true makes getHome skip the isdefault key; the next line then marks
                    // this home as the default with 1.
                    Family defaultHome = getHome(defaultHomeJson, true);
                    defaultHome.setIsdefault(1);

                    JSONArray homesJson = userInfoJson.getJSONArray("homes");
                    ArrayList<Family> families = getHomes(homesJson);

                    user.setUserId(userId);
                    user.setUsername(username);
                    user.setEmail(email);
                    user.setIdentityCode(identityCode);
                    user.setPhoneNum(telephone);
                    user.setDefaultFamily(defaultHome);
                    user.setFamilies(families);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return user;
        }

        /**
         * Each array element is parsed inside its own try, so an element that is not a JSON object
         * is skipped and the loop goes on to the next.
         */
        private ArrayList<Family> getHomes(JSONArray homesJson) {
            ArrayList<Family> homes = new ArrayList<Family>();
            if (homesJson != null) {
                for (int i = 0; i < homesJson.length(); i++) {
                    try {
                        JSONObject jsonOjbect = homesJson.getJSONObject(i);
                        Family family = getHome(jsonOjbect, false);
                        homes.add(family);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return homes;
        }

        /**
         * Reads the home fields. isdefault is read from the JSON only for list entries; for the
         * default home it stays 0 here and the caller sets it. Any missing key makes the method
         * return null.
         */
        private Family getHome(JSONObject homeJson, boolean isDefault) {
            Family family = new Family();
            try {
                String familyId = homeJson.getString("homeid");
                int authority = homeJson.getInt("authority");
                String familyName = homeJson.getString("homename");
                String address = homeJson.getString("address");
                String houseNum = homeJson.getString("houseNum");
                int deviceCount = homeJson.getInt("deviceNum");
                int isdefault = 0;
                if (!isDefault) {
                    isdefault = homeJson.getInt("isdefault");
                }
                family.setFamilyId(familyId);
                family.setAuthority(authority);
                family.setFamilyName(familyName);
                family.setAddress(address);
                family.setHouseNum(houseNum);
                family.setDeviceNum(deviceCount);
                family.setIsdefault(isdefault);
            } catch (JSONException e) {
                e.printStackTrace();
                family = null;
            }
            return family;
        }
    }
}
