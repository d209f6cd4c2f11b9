/*
 * Posts a device name and id through HttpUtils.doPost to a fixed endpoint, then logs the reply
 * without asserting anything.
 */
package com.pelvovo.defender.test;

import android.util.Log;

import com.pelvovo.defender.net.HttpUtils;

import java.util.HashMap;

import junit.framework.TestCase;

public class NetworkTest extends TestCase {

	public void test() {
		String url = "http://203.0.113.200/defender/v1/devices/update";
		HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("devicename", "defender-红");
		postDataParams.put("deviceid", "7C669D9E7056");
		String result = HttpUtils.doPost(url, postDataParams);
		Log.e("result", result);
	}
}
