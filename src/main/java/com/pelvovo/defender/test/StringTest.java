/*
 * Shows that Integer.parseInt drops leading zeros: "02" becomes 2, which is printed and logged.
 */
package com.pelvovo.defender.test;

import android.util.Log;

import junit.framework.TestCase;

public class StringTest extends TestCase {

	public void test() {
		String str = "02";
		int count = Integer.parseInt(str);
		System.out.println(count);
		Log.e("count", count+"");
	}
}
