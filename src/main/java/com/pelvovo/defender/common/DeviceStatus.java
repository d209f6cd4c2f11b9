/*
 * Maps a status code to text: 0 is off, 1 is on, and anything else is unknown.
 */
package com.pelvovo.defender.common;

/**
 * 设备状态名称（门锁、红外、猫眼状态）
 */
public class DeviceStatus {

	public static String getDeviceStatus(int status) {
		switch (status) {
		case 0:
			return "关闭";
		case 1:
			return "开启";
		default:
			return "未知状态";
		}
	}
}
