/*
 * Displays one alarm log record passed in by the launching screen: its type text, its time and,
 * when the record has an image URL, the picture fetched asynchronously by Universal Image Loader.
 * initInfo pulls every value out of the entity first, initView binds the views, and setupWidgets
 * fills them, so the order of calls in onCreate matters. A handler bound to the main thread can
 * also turn an InputStream delivered in a LOAD_IMAGE message into the picture.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovo.defender.common.AlarmType;
import com.pelvovo.defender.entity.AlarmLogEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AlarmLogDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;
    private TextView title;
    private ImageView alarmPic;
    private Intent intent;
    private TextView tvAlarmType;
    private TextView tvAlarmTime;
    private AlarmLogEntity mAlarmLogEntity;
    private String alarmType;
    private String alarmTime;
    private int imgFlag;
    private String imgUrl;

    private MyHandler handler;

    /**
     * The message code MyHandler recognises; msg.obj must then be an InputStream.
     */
    protected static final int LOAD_IMAGE = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_log_detail);

        initInfo();
        initView();
        setupWidgets();
    }

    @Override
    protected void initInfo() {
        intent = getIntent();
        // The intent must carry a serializable AlarmLogEntity extra. It is dereferenced on the
        // next line, so a missing extra stops onCreate with a NullPointerException.
        mAlarmLogEntity = (AlarmLogEntity) intent.getSerializableExtra("AlarmLogEntity");
        // AlarmType turns the stored type code into display text.
        alarmType = AlarmType.getAlarmType(mAlarmLogEntity.getAlarmLogType());
        alarmTime = mAlarmLogEntity.getAlarmTime();
        imgFlag = mAlarmLogEntity.getAlarmFlag();
        imgUrl = mAlarmLogEntity.getAlarmImageUrl();

        // The handler is created here on the main thread, so its messages are handled on the main
        // looper.
        handler = new MyHandler(this);
    }

    @Override
    protected void initView() {
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.tv_title);
        tvAlarmTime = (TextView) findViewById(R.id.tv_open_time);
        tvAlarmType = (TextView) findViewById(R.id.tv_open_type);
        alarmPic = (ImageView) findViewById(R.id.iv_alarm_pic);
    }

    @Override
    protected void setupWidgets() {
        back.setOnClickListener(this);
        title.setText("报警日志详细");
        tvAlarmType.setText(alarmType);
        tvAlarmTime.setText(alarmTime);
        // A null or empty URL skips loading, and the picture keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(imgUrl)) {
            Log.e("imgurl", imgUrl);
            ImageLoader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // The bitmap is applied only when loading succeeds. The failure callbacks are
                    // not overridden, so a failed load leaves the view unchanged.
                    alarmPic.setImageBitmap(loadedImage);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    private class MyHandler extends Handler {

        private WeakReference<AlarmLogDetailActivity> weakReference;
        private AlarmLogDetailActivity activity;

        public MyHandler(AlarmLogDetailActivity activity) {
            weakReference = new WeakReference<AlarmLogDetailActivity>(activity);
            // The activity is read once here and kept in a plain field, which handleMessage uses
            // for every message.
            this.activity = weakReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case LOAD_IMAGE:
                    InputStream is = (InputStream) msg.obj;
                    // decodeStream returns null for data it cannot decode, and setting a null
                    // bitmap then clears the picture.
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.alarmPic.setImageBitmap(bitmap);
                        }
                    });
                    break;
            }
        }
    }
}
