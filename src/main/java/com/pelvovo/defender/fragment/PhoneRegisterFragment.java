/*
 * Phone-number registration form inside RegisterActivity. A click on register runs isValid; if the
 * form passes, it shows the host's progress dialog and posts the form on a worker thread. The
 * worker sends the response string to MyHandler, which holds the fragment only weakly and drops
 * the message if the fragment or its activity is gone. ret 0 closes the activity; ret 3 shows a
 * toast for two known error codes. Each handled message ends by dismissing the dialog. The host
 * must be a RegisterActivity, because the fragment casts getActivity() to it.
 */
package com.pelvovo.defender.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvovo.defender.ForgetPwdActivity;
import com.pelvovo.defender.R;
import com.pelvovo.defender.RegisterActivity;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.MD5;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册
 */
public class PhoneRegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Message code that routes the registration response in MyHandler.
     */
    private final static int REGISTER = 1;
    private static String TAG = PhoneRegisterFragment.class.getSimpleName();
    private EditText phoneNumber;
    private EditText identityCode;
    private EditText password;
    private EditText refillPwd;
    private Button register;

    /**
     * Created in initInfo before the click listener is set, so it exists whenever postRegister can
     * run.
     */
    private MyHandler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_register, null);
        // initInfo runs before setupWidgets, so the handler is in place before the button can be
        // clicked.
        initInfo();
        initView(view);
        setupWidgets();
        return view;
    }

    private void initInfo() {
        handler = new MyHandler(this);
    }

    private void initView(View view) {
        phoneNumber = (EditText) view.findViewById(R.id.phone_number);
        identityCode = (EditText) view.findViewById(R.id.identity);
        password = (EditText) view.findViewById(R.id.password);
        refillPwd = (EditText) view.findViewById(R.id.verify_password);
        register = (Button) view.findViewById(R.id.register);
    }

    private void setupWidgets() {
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register:
                // Only the register button is wired to this listener.
                register();
                break;
        }
    }

    private void register() {
        if (isValid()) {
            ((RegisterActivity) getActivity()).showDialog();
            // postRegister reads the fields again rather than reusing the strings isValid checked.
            postRegister();
        }
    }

    private boolean isValid() {
        boolean result = false;
        String phoneStr = phoneNumber.getText().toString().trim();
        String identityStr = identityCode.getText().toString().trim();
        String pwd = password.getText().toString().trim();
        String rePwd = refillPwd.getText().toString().trim();
        // Checks run in order and stop at the first failure. An empty password has length 0, so it
        // gets "密码不能少于8位" and not a separate empty message.
        if (TextUtils.isEmpty(phoneStr)) {
            Toast.makeText(getActivity(), "手机号不能为空", Toast.LENGTH_SHORT).show();

        } else if (!ForgetPwdActivity.matchPhone(phoneStr)) {
            Toast.makeText(getActivity(), "手机号码不正确", Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(identityStr)) {
            Toast.makeText(getActivity(), "身份证号不能为空", Toast.LENGTH_SHORT).show();

        } else if (identityStr.length() != 15 && identityStr.length() != 18) {
            Toast.makeText(getActivity(), "身份证号码不正确", Toast.LENGTH_SHORT).show();

        } else if (pwd.length() < 8) {
            Toast.makeText(getActivity(), "密码不能少于8位", Toast.LENGTH_SHORT).show();

        } else if (!pwd.equals(rePwd)) {
            Toast.makeText(getActivity(), "两次输入的密码不匹配", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Dismisses the host's dialog so it does not stay up after the form is destroyed.
        super.onDestroy();
        ((RegisterActivity) getActivity()).dismissDialog();
    }

    private void postRegister() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("https://www.lockservice.example/api");
                urlBuilder.append("/v1");
                urlBuilder.append("/sysusers");
                urlBuilder.append("/register");
                String url = urlBuilder.toString();

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String phoneStr = phoneNumber.getText().toString().trim();
                String identityStr = identityCode.getText().toString().trim();
                String pwd = password.getText().toString().trim();

                // The phone number serves both as the login name and as the telephone field.
                postDataParams.put("name", phoneStr);
                // Only the MD5 of the trimmed password is sent.
                postDataParams.put("pwd", MD5.getMD5(pwd));
                postDataParams.put("identityCode", identityStr);
                postDataParams.put("telephone", phoneStr);
                // The message is sent whatever doPost returns, so the handler always gets a chance
                // to close the dialog.
                String result = HttpUtils.doPost(url, postDataParams);

                Message msg = new Message();
                msg.what = REGISTER;
                msg.obj = result;
                // The handler was created on the main thread in onCreateView, so handleMessage
                // runs there and may touch views and the activity.
                handler.sendMessage(msg);
            }
        }).start();
    }

    static class MyHandler extends Handler {
        /**
         * The weak reference keeps a late response from holding a destroyed fragment in memory.
         */
        private WeakReference<PhoneRegisterFragment> phoneRegisterFragment;

        public MyHandler(PhoneRegisterFragment phoneRegisterFragment) {
            this.phoneRegisterFragment = new WeakReference<>(phoneRegisterFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhoneRegisterFragment thisFragment = phoneRegisterFragment.get();
            // Once the fragment has been collected or detached, the message is dropped without any
            // UI work.
            if (thisFragment == null || thisFragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case REGISTER:
                    String postResult = (String) msg.obj;
                    // A failed request (null) only closes the dialog.
                    if (!TextUtils.isEmpty(postResult)) {
                        Log.e("Result", postResult);
                        try {
                            JSONObject jsonResult = new JSONObject(postResult);
                            // ret is read as a string and parsed; getString also returns a numeric
                            // JSON value as text, and a non-numeric ret throws
                            // NumberFormatException, which is caught below.
                            String ret = jsonResult.getString("ret");
                            if (Integer.parseInt(ret) == 0) {
                                Toast.makeText(thisFragment.getActivity(), "注册成功", Toast.LENGTH_SHORT).show();
                                thisFragment.getActivity().finish();

                            } else if (Integer.parseInt(ret) == 3) {
                                String errorCode = jsonResult.getString("errcode");
                                // errcode is compared as a string, so a numeric 30000012 in the
                                // JSON matches "30000012".
                                if (errorCode.equals("30000012")) {
                                    Toast.makeText(thisFragment.getActivity(), "注册信息输入有误", Toast.LENGTH_SHORT).show();

                                } else if (errorCode.equals("30000001")) {
                                    Toast.makeText(thisFragment.getActivity(), "手机号已被占用", Toast.LENGTH_SHORT).show();

                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            // A parse failure is only printed, and execution falls through to
                            // dismiss the dialog.
                            e.printStackTrace();
                        }
                    }
                    ((RegisterActivity) thisFragment.getActivity()).dismissDialog();
                    break;
                default:
                    ((RegisterActivity) thisFragment.getActivity()).dismissDialog();
                    break;
            }
        }
    }
}
