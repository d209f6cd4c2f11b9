/*
 * Stand-in for Espressif's ESPTouch (smartconfig) library helper: reads the SSID and BSSID of
 * the Wi-Fi network the phone is connected to.
 */
package com.espressif.iot.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {

	private final Context context;

	public EspWifiAdminSimple(Context context) {
		this.context = context;
	}

	/** The connected network's SSID without its surrounding quotes; null without connection info. */
	public String getWifiConnectedSsid() {
		WifiInfo info = getConnectionInfo();
		if (info == null) {
			return null;
		}
		String ssid = info.getSSID();
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** The connected network's BSSID; null without connection info. */
	public String getWifiConnectedBssid() {
		WifiInfo info = getConnectionInfo();
		if (info == null) {
			return null;
		}
		return info.getBSSID();
	}

	private WifiInfo getConnectionInfo() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		return wifiManager.getConnectionInfo();
	}
}
