package com.pelvovo.defender.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标签栏：为 ViewPager 的每一页显示一个标签，选中的标签下方画一条指示条，标签之间画分隔线。
 * Tabs share the strip's width evenly; when they do not fit, the strip scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the colours of the indicator under the selected tab and of the divider after each tab.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private static final int TITLE_OFFSET_DIPS = 24;

	private final int titleOffset;
	private final TabStrip tabStrip;

	private int tabViewLayoutId;
	private int tabViewTextViewId;

	private ViewPager viewPager;
	private final InternalViewPagerListener pageListener = new InternalViewPagerListener();
	private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Makes the strip at least as wide as this view, so weighted tabs fill it.
		setFillViewport(true);
		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Sets the colours of the indicator and the dividers.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * Listener that gets every page change callback of the pager set with setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		viewPagerPageChangeListener = listener;
	}

	/**
	 * Layout inflated for each tab; textViewId is the TextView for the title inside it, or 0 when
	 * the layout's root is that TextView. Call before setViewPager.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	/**
	 * Builds one tab per page of the pager's adapter and follows the pager's page changes.
	 */
	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(pageListener);
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(pageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = viewPager.getAdapter();
		int current = viewPager.getCurrentItem();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
			TextView tabTitleView = tabViewTextViewId != 0
					? (TextView) tabView.findViewById(tabViewTextViewId) : (TextView) tabView;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
			lp.width = 0;
			lp.weight = 1;
			tabTitleView.setText(adapter.getPageTitle(i));
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabView.setSelected(i == current);
			tabStrip.addView(tabView, lp);
		}
		tabStrip.onViewPagerPageChanged(current, 0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls so that the tab, moved on by positionOffset pixels, is in view.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
			return;
		}
		View selectedChild = tabStrip.getChildAt(tabIndex);
		int targetScrollX = selectedChild.getLeft() + positionOffset;
		if (tabIndex > 0 || positionOffset > 0) {
			// Leaves part of the previous tab visible.
			targetScrollX -= titleOffset;
		}
		scrollTo(targetScrollX, 0);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position >= 0 && position < tabStrip.getChildCount()) {
				tabStrip.onViewPagerPageChanged(position, positionOffset);
				View selectedTitle = tabStrip.getChildAt(position);
				int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
				scrollToTab(position, extraOffset);
			}
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// While idle (setCurrentItem without a swipe) onPageScrolled may not move the indicator.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(i == position);
			}
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	/**
	 * Holds the tabs and draws the indicator and the dividers over them.
	 */
	private static class TabStrip extends LinearLayout {
		private static final int INDICATOR_THICKNESS_DIPS = 3;
		private static final int DIVIDER_THICKNESS_DIPS = 1;
		/**
		 * Share of the strip's height taken by a divider.
		 */
		private static final float DIVIDER_HEIGHT = 0.5f;

		private final int indicatorThickness;
		private final Paint indicatorPaint = new Paint();
		private final Paint dividerPaint = new Paint();

		private int selectedPosition;
		private float selectionOffset;

		private TabColorizer tabColorizer = new TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return 0xFF33B5E5;
			}

			@Override
			public int getDividerColor(int position) {
				return 0x20000000;
			}
		};

		TabStrip(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			float density = getResources().getDisplayMetrics().density;
			indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
			dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
		}

		void setCustomTabColorizer(TabColorizer colorizer) {
			tabColorizer = colorizer;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		/**
		 * Draws after the children so that a tab's background does not hide the indicator.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			int height = getHeight();
			int childCount = getChildCount();
			if (childCount == 0 || selectedPosition >= childCount) {
				return;
			}

			// Indicator under the selected tab, sliding towards the next one while swiping.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			if (selectionOffset > 0f && selectedPosition < childCount - 1) {
				View nextTitle = getChildAt(selectedPosition + 1);
				left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
			}
			indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);

			// Vertical dividers between tabs.
			int dividerHeight = (int) (DIVIDER_HEIGHT * height);
			int top = (height - dividerHeight) / 2;
			for (int i = 0; i < childCount - 1; i++) {
				View child = getChildAt(i);
				dividerPaint.setColor(tabColorizer.getDividerColor(i));
				canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, dividerPaint);
			}
		}
	}
}
