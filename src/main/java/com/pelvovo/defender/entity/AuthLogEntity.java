/*
 * Describes one request for permissions: who asked, what they asked for, when, and whether it was
 * answered. The status constants give names to the three values that the result field documents.
 * It is a plain serializable bean.
 */
package com.pelvovo.defender.entity;

import java.io.Serializable;

/**
 *  权限申请 提醒的 实体列表
 */
public class AuthLogEntity implements Serializable{
	/**
	 * These match the result values 0, 1 and 2; because an int field starts at 0, a new entity
	 * reads as APPROVAL_STATUS (not yet handled) until setResult is called.
	 */
	public static final int APPROVAL_STATUS = 0;
	public static final int AGREE_STATE = 1;
	public static final int REFUSED = 2;
	private static final long serialVersionUID = -3829946113660050591L;
	/**
	 * 用户id
	 */
	private int  userid;
	
	/**
	 * 昵称
	 */
	private String userName;
	
	/**
	 * 申请权限結果
	 * 0 未处理申请
	 * 1 已同意
	 * 2 已拒绝
	 */
	private int result;
	
	/**
	 * 权限
	 */
	private String  authinfo;
	
	/**
	 * 申请时间
	 */
	private String userapplytime;

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getAuthinfo() {
		return authinfo;
	}

	public void setAuthinfo(String authinfo) {
		this.authinfo = authinfo;
	}

	public String getUserapplytime() {
		return userapplytime;
	}

	/**
	 * The request time is kept as an unparsed string.
	 */
	public void setUserapplytime(String userapplytime) {
		this.userapplytime = userapplytime;
	}

	@Override
	public String toString() {
		return "AuthLogEntity [userid=" + userid + ", userName=" + userName
				+ ", result=" + result + ", authinfo=" + authinfo
				+ ", userapplytime=" + userapplytime + "]";
	}
	
	
}
