/*
 * Offers a user with no home two tabs in a ViewPager, one fragment to create a home and one to
 * join one. The tab strip drives the pager, and its page listener keeps the title in step with the
 * visible page. The activity extends AppCompatActivity directly, so initInfo, initView and
 * setupWidgets are its own private methods, called in that order from onCreate. Destroying this
 * screen writes false to the "is_Login" preference.
 */
package com.pelvovo.defender;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovo.defender.adapter.TabPagerAdapter;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.fragment.CreateFamilyFragment;
import com.pelvovo.defender.fragment.JoinFamilyFragment;
import com.pelvovo.defender.utils.PreferenceUtil;
import com.pelvovo.defender.view.SlidingTabLayout;

import java.util.ArrayList;

/**
 *第一次登陆成功后，没有绑定任何家庭的用户进入的界面
 */
public class CreateOrJoinFamilyActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView back;
    private TextView title;
    private FragmentManager fm;
    private SlidingTabLayout tab;
    private ViewPager pager;
    private TabPagerAdapter adapter;
    private ArrayList<Fragment> pagerContent;
    private CreateFamilyFragment createFragment;
    private JoinFamilyFragment joinFragment;
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_or_join_family);
        initInfo();
        initView();
        setupWidgets();
    }


    private void initInfo() {
    	((App) getApplication()).addActivity(this);
		Toast.makeText(this, "由于您还没有加入任何家庭，请先创建或加入家庭", Toast.LENGTH_LONG).show();
		 // Assumes a current user is already set in App; the username is logged at error level.
		 Log.e("APP", ((App)getApplication()).getCurrentUser().getUsername());
        fm = getSupportFragmentManager();
        pagerContent = new ArrayList<Fragment>();
        createFragment = new CreateFamilyFragment();
        // Each fragment gets its tab text in its arguments under the key "title".
        Bundle createBundle = new Bundle();
        createBundle.putString("title", "创建家庭");
        createFragment.setArguments(createBundle);
        joinFragment = new JoinFamilyFragment();
        Bundle joinBundle = new Bundle();
        joinBundle.putString("title", "加入家庭");
        joinFragment.setArguments(joinBundle);
        // Create is page 0 and join is page 1; onPageSelected depends on this order.
        pagerContent.add(createFragment);
        pagerContent.add(joinFragment);

        adapter = new TabPagerAdapter(fm, pagerContent);

    }

    private void initView() {
        pager = (ViewPager) findViewById(R.id.pager);
        tab = (SlidingTabLayout) findViewById(R.id.tab);
        back = (ImageView)findViewById(R.id.back);
        title = (TextView)findViewById(R.id.tv_title);
    }

    private void setupWidgets() {
        pager.setAdapter(adapter);
        tab.setCustomTabView(R.layout.tab_item, 0);// 自定义标签页布局
        tab.setViewPager(pager);
        tab.setBackgroundColor(Color.WHITE);
        tab.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The indicator and divider colors are the same for every tab position.
                return Color.parseColor("#439CEE");
            }

            @Override
            public int getDividerColor(int position) {
                return Color.parseColor("#AAAAAA");
            }
        });
        tab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	// Page 1 is the join fragment; any other position shows the create title.
            	if(position == 1){
            		title.setText("加入家庭");
            	}else{
            		title.setText("创建家庭");
            	}
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CreateOrJoinFamilyActivity.this.finish();
            }
        });
        // Matches page 0, which the pager shows first.
        title.setText("创建家庭");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
           
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy of this screen, whichever way it is left.
        PreferenceUtil.setBooleanValue("is_Login", false, this);
    }
}
