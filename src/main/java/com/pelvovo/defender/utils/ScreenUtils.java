/*
 * Reads the display's width and height in pixels from the context's resource display metrics.
 */
package com.pelvovo.defender.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具类
 */
public class ScreenUtils {

	/**
	 * @return 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * @return 屏幕高度（像素）
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
