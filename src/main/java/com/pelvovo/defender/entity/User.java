/*
 * Holds the signed-in user's profile and families. Email, identity code and phone number have
 * setters only. families starts as an empty list and setFamilies replaces it. defaultFamily is a
 * separate reference, and neither setter checks that it is one of families.
 */
package com.pelvovo.defender.entity;

import java.util.ArrayList;

/**
 * 登录用户
 */
public class User {

	// 用户ID
	private int userId;

	// 用户名
	private String username;

	// 邮箱
	private String email;

	// 身份证号
	private String identityCode;

	// 手机号
	private String phoneNum;

	// 默认家庭，没有家庭的用户为null
	private Family defaultFamily;

	// 用户所属的家庭
	private ArrayList<Family> families = new ArrayList<Family>();

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIdentityCode(String identityCode) {
		this.identityCode = identityCode;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	/**
	 * Can be null; callers that read its devices or ID need a default family to be set.
	 */
	public Family getDefaultFamily() {
		return defaultFamily;
	}

	public void setDefaultFamily(Family defaultFamily) {
		this.defaultFamily = defaultFamily;
	}

	public ArrayList<Family> getFamilies() {
		// The live list is returned, so a caller that changes it changes the user's families.
		return families;
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setFamilies(ArrayList<Family> families) {
		this.families = families;
	}
}
