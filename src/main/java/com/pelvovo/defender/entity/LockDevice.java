/*
 * Adds lock state to Device: lock status, a second status value, battery level, a timing value in
 * seconds and a threshold. It does not set the inherited type to LOCK, so callers must do that
 * themselves.
 */
package com.pelvovo.defender.entity;

//门锁
public class LockDevice extends Device {


	/**
	 * Subclass serial version; it covers only these added fields on top of the Device part.
	 */
	private static final long serialVersionUID = 7486655202102737570L;
	/**
	 * These fields are not printed, because toString is inherited from Device and shows only the
	 * base fields.
	 */
	private int lockstatus; // 锁状态
	private int interstatus;
	private int electricity; // 电量值
	private int locktimesec;
	private int threshold;

	public int getLockstatus() {
		return lockstatus;
	}

	public void setLockstatus(int lockstatus) {
		this.lockstatus = lockstatus;
	}

	public int getInterstatus() {
		return interstatus;
	}

	public void setInterstatus(int interstatus) {
		this.interstatus = interstatus;
	}

	public int getElectricity() {
		return electricity;
	}

	public void setElectricity(int electricity) {
		this.electricity = electricity;
	}

	public int getLocktimesec() {
		return locktimesec;
	}

	public void setLocktimesec(int locktimesec) {
		this.locktimesec = locktimesec;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

}
