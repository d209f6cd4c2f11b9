/*
 * Reads the device model, SDK level, release version, manufacturer, codename and incremental build
 * id from android.os.Build and logs each one. The last three are also printed to standard output,
 * and nothing is asserted.
 */
package com.pelvovo.defender.test;

import android.test.AndroidTestCase;
import android.util.Log;

public class UtilsTest extends AndroidTestCase {

	public void test() {
		final String device_model = android.os.Build.MODEL;// 手机型号
		// This SDK string and the SDK_INT below report the same API level, one as text and one as
		// an int.
		final String version_sdk = android.os.Build.VERSION.SDK; // 设备SDK版本
		final String version_release = android.os.Build.VERSION.RELEASE; // 设备的系统版本
		final int sdk_version = android.os.Build.VERSION.SDK_INT;                    //设备SDK版本
		final String manufacture = android.os.Build.MANUFACTURER;                  //设备厂商
		final String version2 = android.os.Build.VERSION.CODENAME;   
    	final String version3 = android.os.Build.VERSION.INCREMENTAL;     
    	// Reads the same field as version_release, so both log lines show the same value.
    	final String version4 = android.os.Build.VERSION.RELEASE;     
		Log.e("device_model", device_model);
		Log.e("version_sdk", version_sdk);
		Log.e("version_release", version_release);
		Log.e("sdk_version", sdk_version+"");
		Log.e("manufacture", manufacture);
		Log.e("version2", version2);
		Log.e("version3", version3);
		Log.e("version4", version4);
		System.out.println(version2);
		System.out.println(version3);
		System.out.println(version4);
	}
}
