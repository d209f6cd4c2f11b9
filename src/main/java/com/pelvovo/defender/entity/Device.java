/*
 * Describes a device in a family: its numeric type, name, MAC address, ID and product details such
 * as firmware version and serial code. The type constants give the known device kinds; getTypeName
 * turns one of them into a Chinese label for display. It is serializable, and LockDevice extends
 * it with lock-specific state.
 */
package com.pelvovo.defender.entity;

import java.io.Serializable;

/**
 * 设备
 * 
 */
public class Device implements Serializable {

	/**
	 * Subclasses such as LockDevice declare their own serial version, so changing this one affects
	 * only the Device part of the serialized form.
	 */
	private static final long serialVersionUID = -3655025200206335140L;

	/**
	 * 锁
	 */
	public static final int LOCK = 1;

	/**
	 * 猫眼
	 */
	public static final int PEEPHOLE = 2;

	/**
	 * 网关
	 */
	public static final int PANEL = 3;

	/**
	 * 智能手环
	 */
	public static final int BTBRACELET = 4;

	/**
	 * 智能钥匙
	 */
	public static final int BTKEY = 5;

	/**
	 * 智能手机
	 */
	public static final int BTPHONE = 6;

	/**
	 * 传感器
	 */
	public static final int SENSOR = 128;

	/**
	 * 红外传感器
	 */
	public static final int INFRARED = 129;

	/**
	 * 烟感探测器
	 */
	public static final int SMOKE = 130;

	/**
	 * 燃气探测器
	 */
	public static final int COSENSOR = 131;

	/**
	 * 设备类型
	 */
	private int type;

	/**
	 * 设备名称
	 */
	private String name;

	/**
	 * 设备MAC地址
	 */
	private String macAddress;

	/**
	 * 设备ID
	 */
	private String deviceId;
	
	/**
	 * These four product fields are not printed by toString below.
	 */
	private String firmwareVersion;
	private String manufacturer;
	private String productmodel;
	private String serialcode;
	
	
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getProductmodel() {
		return productmodel;
	}

	public void setProductmodel(String productmodel) {
		this.productmodel = productmodel;
	}

	public String getSerialcode() {
		return serialcode;
	}

	public void setSerialcode(String serialcode) {
		this.serialcode = serialcode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Maps a type code to its label with a switch; codes outside the listed constants, such as 0
	 * or 7, fall through to default and keep the initial "未知设备". For example, 129 matches INFRARED
	 * and returns "红外传感器". Sensor types start at 128, so codes 7 to 127 are all reported as
	 * unknown.
	 */
	public static final String getTypeName(int type) {
		String typeName = "未知设备";
		switch (type) {
		case LOCK:
			typeName = "门锁";
			break;
		case PEEPHOLE:
			typeName = "猫眼";
			break;
		case PANEL:
			typeName = "网关";
			break;
		case BTBRACELET:
			typeName = "智能手环";
			break;
		case BTKEY:
			typeName = "智能钥匙";
			break;
		case BTPHONE:
			typeName = "智能手机";
			break;
		case SENSOR:
			typeName = "传感器";
			break;
		case INFRARED:
			typeName = "红外传感器";
			break;
		case SMOKE:
			typeName = "烟感探测器";
			break;
		case COSENSOR:
			typeName = "燃气探测器";
			break;
		// No assignment here, so the fallback label set before the switch is returned.
		default:

			break;
		}

		return typeName;

	}

	@Override
	public String toString() {
		// Only type, name, MAC address and ID are printed; a subclass that does not override this
		// also prints with the "Device [" prefix.
		return "Device [type=" + type + ", name=" + name + ", macAddress=" + macAddress + ", deviceId=" + deviceId
				+ "]";
	}

}
