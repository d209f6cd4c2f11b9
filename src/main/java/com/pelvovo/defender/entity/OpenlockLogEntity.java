/*
 * Records one unlock event: the device and home it happened in, the unlock method code, the time
 * and who opened the lock. The constants list the known unlock methods, and
 * getOpenLockStringByType turns one of them into a label. It is a serializable bean.
 */
package com.pelvovo.defender.entity;

import java.io.Serializable;

public class OpenlockLogEntity implements Serializable{

	/**
	 * Fixed serial version, so data serialized earlier stays readable while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = -457953495201773651L;
	
	/**
	 * 机械钥匙
	 */
	public static final int MECHANICAL = 1;
	
	/**
	 * 蓝牙钥匙
	 */
	public static final int BLKEY = 2;
	
	/**
	 * 蓝牙手环
	 */
	public static final int BLBRACELET = 3;
	
	/**
	 * 蓝牙手机
	 */
	public static final int BLPHONE = 4;
    /**
     * wifi
     */
    public static final int WIFIPHONE = 5;

	/**
	 * 设备ID
	 */
	private String deviceId;
	/**
	 * 设备昵称
	 */
	private String deviceName;
	/**
	 * 家庭ID
	 */
	private String homeId;
	
	/**
	 * 开锁方式
	 */
	private int openlockMode;
	
	/**
	 * Kept as free text, with no parsing or format check.
	 */
	private String time;

	/**
	 * An integer stored alongside lockOpener; nothing in this class checks its range or maps it to
	 * text.
	 */
	private int lockOpenerType;

	private String lockOpener;
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getHomeId() {
		return homeId;
	}

	public void setHomeId(String homeId) {
		this.homeId = homeId;
	}

	public int getOpenlockMode() {
		return openlockMode;
	}

	public void setOpenlockMode(int openlockMode) {
		this.openlockMode = openlockMode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getLockOpenerType() {
		return lockOpenerType;
	}

	public void setLockOpenerType(int lockOpenerType) {
		this.lockOpenerType = lockOpenerType;
	}

	public String getLockOpener() {
		return lockOpener;
	}

	public void setLockOpener(String lockOpener) {
		this.lockOpener = lockOpener;
	}

	@Override
	public String toString() {
		// Prints every field, including the opener fields.
		return "OpenlockLogEntity [deviceId=" + deviceId + ", deviceName="
				+ deviceName + ", homeId=" + homeId + ", openlockMode="
				+ openlockMode + ", time=" + time +", lockOpenerType="
				+ lockOpenerType + ", lockOpener=" + lockOpener + "]";
	}
	
	/**
	 * Translates an unlock method code into a label; for example, 4 returns "手机蓝牙" and 5 returns
	 * "手机远程".
	 */
	public static String getOpenLockStringByType(int type)
	{
		String resultString = "未知方式";
		// There is no default branch, so any code outside 1 to 5, such as 0 or 6, keeps the
		// initial "未知方式".
		switch (type) {
		case MECHANICAL:
			resultString = "机械钥匙";
			break;
		case BLKEY:
			resultString = "蓝牙钥匙";
			break;
		case BLBRACELET:
			resultString = "蓝牙手环";
			break;
		case BLPHONE:
			resultString = "手机蓝牙";
			break;
        case WIFIPHONE:
            resultString = "手机远程";
            break;
		}
		
		return resultString;
	}

}
