/*
 * Offers two ways to set up a home: the Wi-Fi button opens MainActivity, the QR button opens the
 * MipcaActivityCapture scanner, and back closes this screen. The activity is the single click
 * listener for all three views and tells them apart by view id.
 */
package com.pelvovo.defender;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

/**
 * @Description 选择创建家庭的方式（WIFI连接、扫描二维码连接）
 */

public class ChooseCreateWayActivity extends BaseActivity implements View.OnClickListener{

    private Button btnWIFIConn;// wifi连接按钮
    private Button btnQRcode;// 扫码连接按钮
    private ImageView back;  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_create_way);
        initInfo();
        initView();
        setupWidgets();
    }

    /**
     * Left empty; this screen has no state to prepare before its views are found.
     */
    @Override
    protected void initInfo() {
    	
    }

    @Override
    protected void initView() {
        back = (ImageView) findViewById(R.id.back);
        btnWIFIConn = (Button) findViewById(R.id.btn_wifi_connect);
        btnQRcode = (Button) findViewById(R.id.btn_qrcode_connect);
    }

    @Override
    protected void setupWidgets() {
        back.setOnClickListener(this);
        btnQRcode.setOnClickListener(this);
        btnWIFIConn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Neither start call finishes this screen, so returning from MainActivity or the scanner
        // comes back here; any other view id is ignored.
        switch (v.getId()) {
            case R.id.btn_wifi_connect:
            	Intent toMain = new Intent(ChooseCreateWayActivity.this,MainActivity.class);
            	startActivity(toMain);
                break;
            case R.id.btn_qrcode_connect:
            	Intent toQR = new Intent(ChooseCreateWayActivity.this,MipcaActivityCapture.class);
            	startActivity(toQR);
                break;
            case R.id.back:
            	finish();
            	break;
            default:
            	break;
        }
    }


}
