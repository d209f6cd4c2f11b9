/*
 * Logs the device manufacturer string at error level and asserts nothing.
 */
package com.pelvovo.defender.test;

import android.util.Log;

import junit.framework.TestCase;

public class JSONTest extends TestCase {

	public void test() {
		final String str = android.os.Build.MANUFACTURER;
		Log.e("str",str);
		
	}
	
	
}
