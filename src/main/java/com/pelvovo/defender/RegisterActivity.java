/*
 * Registration screen with two tabbed pages, phone registration and mail registration, shown in a
 * ViewPager under a SlidingTabLayout. initInfo builds both fragments, each with a "title"
 * argument, and the adapter; initView finds the views. setupWidgets gives the pager its adapter
 * before binding the tab layout to that pager, and the back button finishes the activity.
 */
package com.pelvovo.defender;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.pelvovo.defender.adapter.TabPagerAdapter;
import com.pelvovo.defender.fragment.MailRegisterFragment;
import com.pelvovo.defender.fragment.PhoneRegisterFragment;
import com.pelvovo.defender.view.SlidingTabLayout;

import java.util.ArrayList;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private ViewPager pager;
	private SlidingTabLayout tab;
	private TabPagerAdapter adapter;
	private FragmentManager fm;
	private ArrayList<Fragment> pagerContent;
	private PhoneRegisterFragment phoneFragment;
	private MailRegisterFragment mailFragment;
	private ImageView back;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regisger);
		initInfo();
		initView();
		setupWidgets();
	}
	
	@Override
	protected void initInfo() {
		fm = getSupportFragmentManager();
		pagerContent = new ArrayList<Fragment>();
		phoneFragment = new PhoneRegisterFragment();
		Bundle phoneBundle = new Bundle();
		phoneBundle.putString("title", "手机注册");
		phoneFragment.setArguments(phoneBundle);
		mailFragment = new MailRegisterFragment();
		Bundle mailBundle = new Bundle();
		mailBundle.putString("title", "邮箱注册");
		mailFragment.setArguments(mailBundle);
		// List order fixes page order: the phone page is position 0 and the mail page is position
		// 1.
		pagerContent.add(phoneFragment);
		pagerContent.add(mailFragment);
		adapter = new TabPagerAdapter(fm,pagerContent);
	}

	@Override
	protected void initView() {
		pager = (ViewPager) findViewById(R.id.pager);
		tab = (SlidingTabLayout) findViewById(R.id.tab);
		back = (ImageView) findViewById(R.id.back);
	}

	@Override
	protected void setupWidgets() {
		// The adapter is set first, so the pager already has its pages when the tab layout is
		// bound to it.
		pager.setAdapter(adapter);
		tab.setCustomTabView(R.layout.tab_item,0);
		tab.setViewPager(pager);
		tab.setBackgroundColor(Color.WHITE);
		// Every tab gets the same indicator and divider colours, whatever its position.
		tab.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return Color.parseColor("#439CEE");
			}
			@Override
			public int getDividerColor(int position) {
				return Color.parseColor("#AAAAAA");
			}
		});
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Adds nothing beyond the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
