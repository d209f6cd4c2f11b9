/*
 * Holds one alarm record: which kind of device raised it, the device's name, an integer alarm
 * code, the time as text, a lock alarm flag and an image URL. It is a serializable bean with no
 * logic beyond its getters, setters and a debug string.
 */
package com.pelvovo.defender.entity;

import java.io.Serializable;

public class AlarmLogEntity implements Serializable{

	
	/**
	 * Fixed serial version so that serialized instances stay readable while the class shape stays
	 * compatible; changing it makes earlier serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -3582665934550378897L;
	/**
	 * Alarm type codes 1 to 11, all distinct; nothing here maps them to text or checks that
	 * alarmLogType holds one of them.
	 */
	public static final int DEVICETROUBLE = 1;
	public static final int POWERLOW = 2;
	public static final int VIOUNLOCK = 3;
	public static final int TIMEOUT = 4; //门锁定时上锁超时
	public static final int BADLOAK = 5;
	public static final int PWDERROR = 6;
	public static final int OFFLINE = 7;
	public static final int IRINTRUSION = 8;
	public static final int FIRE = 9;
	public static final int GASLEAK = 10;
	public static final int WATERRUN = 11;
	
	/**
	 * 设备类型
	 */
	private int deviceType;
	/**
	 * 设备名称
	 */
	private String deviceName;
	
	/**
	 * 报警类型
	 */
	private int alarmLogType;

	/**
	 * 报警时间
	 */
	private String alarmTime;

	/**
	 * 门锁报警位
	 */
	private int alarmFlag;
	
	/**
	 * 报警图片URL
	 */
	private String alarmImageUrl;

	
	
	public int getAlarmLogType() {
		return alarmLogType;
	}

	public void setAlarmLogType(int alarmLogType) {
		this.alarmLogType = alarmLogType;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	/**
	 * The time is stored as given, with no parsing or format check.
	 */
	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public int getAlarmFlag() {
		return alarmFlag;
	}

	public void setAlarmFlag(int alarmFlag) {
		this.alarmFlag = alarmFlag;
	}

	public String getAlarmImageUrl() {
		return alarmImageUrl;
	}

	public void setAlarmImageUrl(String alarmImageUrl) {
		this.alarmImageUrl = alarmImageUrl;
	}
	
	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Prints every field, so a null name, time or URL shows up as the text "null".
	 */
	@Override
	public String toString() {
		return "AlarmLogEntity [deviceType=" + deviceType
				+ ", deviceName=" + deviceName + ", alarmLogType="
				+ alarmLogType + ", alarmTime=" + alarmTime + ", alarmFlag="
				+ alarmFlag + ", alarmImageUrl=" + alarmImageUrl + "]";
	}
	
	

}
