/*
 * Serves a fixed list of fragments as pager pages, and takes each page title from the "title"
 * string in that fragment's arguments.
 */
package com.pelvovo.defender.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> pagerContent;

	public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> pagerContent) {
		super(fm);
		this.pagerContent = pagerContent;
	}

	@Override
	public Fragment getItem(int position) {
		return pagerContent.get(position);
	}

	@Override
	public int getCount() {
		return pagerContent.size();
	}

	public CharSequence getPageTitle(int position) {
		// Every fragment must have arguments set, or this call fails.
		return pagerContent.get(position).getArguments().getString("title");
	}

}
