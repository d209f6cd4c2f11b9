/*
 * A horizontal scroll view that places a menu beside full-screen-width content and slides between
 * them. The first measure pass sizes the menu to the screen width less an 80dp margin and the
 * content to the whole screen width. The first layout scrolls by the menu's width so only the
 * content shows. toggle then smooth-scrolls between that offset (closed) and 0 (open).
 */
package com.pelvovo.defender.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * 侧滑菜单：唯一的子控件是一个水平LinearLayout，其中[0]为菜单，[1]为内容
 */
public class SlidingMenu extends HorizontalScrollView {

	// 菜单展开时右侧露出的内容宽度(dp)
	private static final int MENU_RIGHT_MARGIN_DP = 80;

	private int screenWidth;
	private int menuRightMargin;
	private int menuWidth;
	// 宽度只在第一次测量时设定
	private boolean isMeasured = false;
	// 第一次布局时隐藏菜单
	private boolean isLaidOut = false;
	// 菜单是否打开
	private boolean isOpen = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		// Example: on a 1080px-wide screen at density 3, the margin is 240px and the menu 840px,
		// so an open menu leaves 240px of content showing.
		menuRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				MENU_RIGHT_MARGIN_DP, metrics);
		setHorizontalScrollBarEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!isMeasured && getChildCount() > 0) {
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			View menu = wrapper.getChildAt(0);
			View content = wrapper.getChildAt(1);
			menuWidth = screenWidth - menuRightMargin;
			// The widths are written into the children's params before super.onMeasure, so this
			// same pass measures with them.
			menu.getLayoutParams().width = menuWidth;
			content.getLayoutParams().width = screenWidth;
			isMeasured = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The scroll comes after super.onLayout, once the children have their widths; the flag
		// keeps later layouts from snapping an open menu shut.
		if (!isLaidOut) {
			// 滚动到内容区，隐藏菜单
			scrollTo(menuWidth, 0);
			isLaidOut = true;
		}
	}

	/**
	 * 打开或关闭菜单
	 */
	public void toggle() {
		if (isOpen) {
			smoothScrollTo(menuWidth, 0);
			isOpen = false;
		} else {
			smoothScrollTo(0, 0);
			isOpen = true;
		}
	}
}
