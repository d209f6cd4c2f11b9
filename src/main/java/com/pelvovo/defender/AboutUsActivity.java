/*
 * Shows a static about screen whose logo images are sized from the screen width rather than from
 * fixed layout dimensions. onCreate runs initInfo, initView and setupWidgets in that order, so
 * width and the view fields are both set before setupWidgets reads them.
 */
package com.pelvovo.defender;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovo.defender.utils.ScreenUtils;

public class AboutUsActivity extends BaseActivity {

    private ImageView back;
    private TextView title;
    private ImageView ivLogo;
    private ImageView ivLogoText;
    private int width;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        initInfo();
        initView();
        setupWidgets();
    }

    @Override
    protected void initInfo() {
        // Width in pixels as reported by ScreenUtils; every size below is derived from it with
        // integer division.
        width = ScreenUtils.getScreenWidth(this);
    }

    @Override
    protected void initView() {
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.tv_title);

        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        ivLogoText = (ImageView) findViewById(R.id.iv_logo_text);

    }

    @Override
    protected void setupWidgets() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setText("关于我们");
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) ivLogo.getLayoutParams();
        // The logo is square and a quarter of the screen wide: a width of 1080 gives 270 by 270.
        logoParams.width = width/4;
        logoParams.height = width/4;
        ivLogo.setLayoutParams(logoParams);

        // The logo text image has an aspect ratio of 37:8
        RelativeLayout.LayoutParams logoTextParams = (RelativeLayout.LayoutParams) ivLogoText.getLayoutParams();
        logoTextParams.width = width/2;
        // Multiplying before dividing keeps precision. For a width of 1080 this gives 540 * 8 =
        // 4320, then 4320 / 37 = 116 after truncation.
        logoTextParams.height = (width/2) * 8 / 37;
        ivLogoText.setLayoutParams(logoTextParams);
    }
}
