/*
 * Holds one family: its name, ID, address, counts of users and devices, house number, tenant ID,
 * defence mode, default flag, authority and the list of its devices. Devices are added and removed
 * through the list helpers, while deviceNum is a separate stored number that these helpers do not
 * update. Unlike Device, this class does not implement Serializable.
 */
package com.pelvovo.defender.entity;

import java.util.ArrayList;

/**
 * 家庭实体
 * 
 */
public class Family  {

	// 家庭名称
	private String familyName;
	// 家庭编号ID
	private String familyId;

	// 家庭地址
	private String address;

	// 管理员用户数量
	private int adminUserCount;

	// 普通用户数量
	private int commonUserCount;

	// 设备数量
	private int deviceNum;

	// 门牌号
	private String houseNum;

	// 住户ID
	private int tenementId;

	// 布防模式
	private int defenseMode;

	// 此家庭是否是成员默认的家庭
	private int isdefault = 0;

	/**
	 * 设备列表
	 */
	private ArrayList<Device> devices = new ArrayList<Device>();
	/**
	 * Printed at the end of toString; no method here reads it for a decision.
	 */
	private int authority;

	public int getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(int isdefault) {
		this.isdefault = isdefault;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later addDevice or removeDevice calls change
	 * that same list.
	 */
	public void setDevices(ArrayList<Device> devices) {
		this.devices = devices;
	}

	/**
	 * Returns the internal list, so a caller that changes it changes this family's devices.
	 */
	public ArrayList<Device> getDevices() 
	{
		return devices;
	}
	
	public int getAuthority() {
		return authority;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String familyId) {
		this.familyId = familyId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getAdminUserCount() {
		return adminUserCount;
	}

	public void setAdminUserCount(int adminUserCount) {
		this.adminUserCount = adminUserCount;
	}

	public int getCommonUserCount() {
		return commonUserCount;
	}

	public void setCommonUserCount(int commonUserCount) {
		this.commonUserCount = commonUserCount;
	}

	public int getDeviceNum() {
		return deviceNum;
	}

	/**
	 * Independent of devices.size(); adding or removing devices leaves this value unchanged.
	 */
	public void setDeviceNum(int deviceNum) {
		this.deviceNum = deviceNum;
	}

	public String getHouseNum() {
		return houseNum;
	}

	public void setHouseNum(String houseNum) {
		this.houseNum = houseNum;
	}

	public int getTenementId() {
		return tenementId;
	}

	public void setTenementId(int tenementId) {
		this.tenementId = tenementId;
	}

	public int getDefenseMode() {
		return defenseMode;
	}

	public void setDefenseMode(int defenseMode) {
		this.defenseMode = defenseMode;
	}

	/**
	 * A null device is skipped silently; the same device can be added more than once.
	 */
	public void addDevice(Device device) {
		if (device != null) {
			devices.add(device);
		}
	}
	
	/**
	 * Appends every element of the given list, nulls included, because no null check runs here;
	 * passing a null list throws NullPointerException.
	 */
	public void addDevice(ArrayList<Device> devices) {
		this.devices.addAll(devices);
	}

	/**
	 * ArrayList.remove uses equals, and Device does not override it, so only the same instance
	 * matches, and only its first occurrence is removed.
	 */
	public void removeDevice(Device device) {
		if (device != null) {
			devices.remove(device);
		}
	}

	@Override
	public String toString() {
		// Includes the device list, and each element is printed with its own toString.
		return "Family [familyName=" + familyName + ", familyId=" + familyId + ", address=" + address
				+ ", adminUserCount=" + adminUserCount + ", commonUserCount=" + commonUserCount + ", deviceNum="
				+ deviceNum + ", houseNum=" + houseNum + ", tenementId=" + tenementId + ", defenseMode=" + defenseMode
				+ ", isdefault=" + isdefault + ", devices=" + devices + ", authority=" + authority + "]";
	}

}
