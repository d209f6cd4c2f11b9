/*
 * Screen with one button that opens MipcaActivityCapture for a result. When the capture screen
 * returns RESULT_OK, the "result" string extra fills the text view and the "bitmap" parcelable
 * extra fills the image view.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 扫一扫界面
 *
 */
public class ScanActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request code that marks replies from the capture screen in onActivityResult.
	 */
	private final static int SCANNIN_GREQUEST_CODE = 1;
	private TextView scanContent;
	private Button toScan;
	private ImageView image;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		
	}

	@Override
	protected void initView() {
		toScan = (Button) findViewById(R.id.to_scan);
		scanContent = (TextView) findViewById(R.id.scan_content);
		image = (ImageView) findViewById(R.id.scan_image);
	}

	@Override
	protected void setupWidgets() {
		toScan.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_scan:
			Log.e("scan", "scan");
			Intent intent = new Intent();
			intent.setClass(this, MipcaActivityCapture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//设置一个标志，表示如果所要启动的活动已经运行，在启动新活动之前，与新活动关联的现有的活动实例以及它上面的活动实例都首先被结束
			startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			// A cancelled capture or any other result code leaves the text and image unchanged.
			if(resultCode==RESULT_OK){
				Bundle bundle = data.getExtras();
				scanContent.setText(bundle.getString("result"));
				image.setImageBitmap((Bitmap) data.getParcelableExtra("bitmap"));
			}
			break;

		default:
			break;
		}
	}
}
