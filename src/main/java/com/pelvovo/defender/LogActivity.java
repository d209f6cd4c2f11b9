/*
 * Shows the alarm log and the unlock log as two swipeable pages under a sliding tab strip.
 * initInfo creates both fragments, gives each its page title through a "title" argument and wraps
 * them in a TabPagerAdapter. setupWidgets attaches that adapter to the ViewPager, links the pager
 * to the tab strip and sets the strip's colours. The back arrow finishes the activity.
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
import android.widget.TextView;

import com.pelvovo.defender.adapter.TabPagerAdapter;
import com.pelvovo.defender.fragment.AlarmLogFragment;
import com.pelvovo.defender.fragment.OpenLockLogFragment;
import com.pelvovo.defender.view.SlidingTabLayout;

import java.util.ArrayList;

/**
 * 报警日志和开锁日志
 */
public class LogActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView back;
	private TextView title;
	private ViewPager pager;
	private SlidingTabLayout tab;
	private FragmentManager fm;
	private OpenLockLogFragment openLockLogFragment;
	private AlarmLogFragment alarmFragment;
	/**
	 * Page order follows insertion order in initInfo: position 0 is the alarm log and position 1
	 * the unlock log.
	 */
	private ArrayList<Fragment> pagerContent;
	private TabPagerAdapter adapter;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		initInfo();
		initView();
		setupWidgets();
	}
	@Override
	protected void initInfo() {
		fm = getSupportFragmentManager();
		pagerContent = new ArrayList<Fragment>();
		alarmFragment = new AlarmLogFragment();
		Bundle alarmBundle = new Bundle();
		alarmBundle.putString("title", "报警日志");
		alarmFragment.setArguments(alarmBundle);
		
		openLockLogFragment = new OpenLockLogFragment();
		Bundle openlockBundle = new Bundle();
		openlockBundle.putString("title", "开锁日志");
		openLockLogFragment.setArguments(openlockBundle);
		
		pagerContent.add(alarmFragment);
		pagerContent.add(openLockLogFragment);
		adapter = new TabPagerAdapter(fm, pagerContent);
	}

	@Override
	protected void initView() {
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.tv_title);
		pager = (ViewPager) findViewById(R.id.pager);
		tab = (SlidingTabLayout) findViewById(R.id.tab);
	}

	@Override
	protected void setupWidgets() {
		title.setText("日志");
		back.setOnClickListener(this);
		// The pager gets its adapter before it is handed to the tab strip through setViewPager.
		pager.setAdapter(adapter);
		tab.setCustomTabView(R.layout.tab_item, 0);
		tab.setViewPager(pager);
		tab.setBackgroundColor(Color.WHITE);
        // Returns the same colours for every position: a blue indicator and grey dividers.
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
	}
	
	@Override
	public void onClick(View v) {
		// Only the back arrow is registered with this listener, so any other id falls to the
		// default branch.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

}
