/*
 * Plain holder for a family member's id, name and authority. Authority has a setter but no getter,
 * so only toString shows it.
 */
package com.pelvovo.defender.entity;

/**
 * 家庭成员
 */
public class Member {

	// 用户ID
	private int userid;

	// 用户名
	private String username;

	// 在家庭中的权限
	private int authority;

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	@Override
	public String toString() {
		// Includes every field, authority among them.
		return "Member [userid=" + userid + ", username=" + username + ", authority=" + authority + "]";
	}
}
