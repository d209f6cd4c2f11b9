/*
 * Shows one pushed alarm. The intent's "message" extra is parsed as JSON, and its "data" object
 * supplies an alarm type code, which AlarmType maps to text, plus a time and, when Imgflag is 1,
 * an image URL. setupWidgets fills the labels and loads that image asynchronously with Universal
 * Image Loader. MyHandler decodes an InputStream carried by a LOAD_IMAGE message and sets the
 * result on the same image view.
 */
package com.pelvovo.defender;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAlarmDetailActivity extends BaseActivity{
	protected static final int LOAD_IMAGE = 0;
	private ImageView back;
	private TextView title;
	private String content;
	private String alarmType;
	private String alarmTime;
	private TextView tvAlarmTime,tvAlarmType;
	private ImageView alarmPic;
	private String imgUrl;
	private MyHandler handler;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_alarm_detail);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		handler = new MyHandler(this);
		content = getIntent().getStringExtra("message");
		// Fields are read in order, so a JSONException stops at the first missing or bad key. For
		// example, a missing "alarmtime" leaves alarmType set but alarmTime null, and the labels
		// stay blank.
		try {
			JSONObject jsonObject = new JSONObject(content).getJSONObject("data");
			alarmType = AlarmType.getAlarmType(jsonObject.getInt("alarmtype"));
			alarmTime = jsonObject.getString("alarmtime");
			// A missing Imgflag throws after type and time are set, so the labels still fill but
			// no image loads.
			if(jsonObject.getInt("Imgflag")==1){
				imgUrl = jsonObject.getString("ImgURI");
				
				Log.e("imgurl", imgUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void initView() {
		//topbar上
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		
		tvAlarmTime = (TextView) findViewById(R.id.tv_open_time);
		tvAlarmType = (TextView) findViewById(R.id.tv_open_type);
		alarmPic = (ImageView) findViewById(R.id.iv_alarm_pic);
	}
	
	@Override
	protected void setupWidgets() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both labels are set only when both values are non-empty; otherwise the layout's defaults
		// remain.
		if(!TextUtils.isEmpty(alarmTime) && !TextUtils.isEmpty(alarmType)){
			tvAlarmTime.setText(alarmTime);
			tvAlarmType.setText(alarmType);
		}
		title.setText("报警信息");
		if(!TextUtils.isEmpty(imgUrl)){
			Log.e("imgurl", imgUrl);
			// The loader fetches off the main thread and calls onLoadingComplete with the decoded
			// bitmap, which then replaces the image view's content.
			ImageLoader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener(){
				public void onLoadingComplete(String imageUri, android.view.View view, android.graphics.Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					alarmPic.setImageBitmap(loadedImage);
				};
			});
		}
	}
	
	/**
	 * Keeps the activity obtained from the weak reference at construction in a plain field, and
	 * handleMessage uses that field.
	 */
	private class MyHandler extends Handler{
		private WeakReference<PushAlarmDetailActivity> weakReference;
		private PushAlarmDetailActivity activity;
		
		public MyHandler(PushAlarmDetailActivity activity){
			weakReference = new WeakReference<PushAlarmDetailActivity>(activity);
			this.activity = weakReference.get();
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case LOAD_IMAGE:
				// obj must be an InputStream; the decoded bitmap is posted with runOnUiThread
				// before it is set on the view.
				final Bitmap bitmap = BitmapFactory.decodeStream( (InputStream) msg.obj);
				activity.runOnUiThread(new Runnable() {//UI主线程更新
					@Override
					public void run() {
						activity.alarmPic.setImageBitmap(bitmap);
					}
				});
				break;

			default:
				break;
			}
		}
	}
}
