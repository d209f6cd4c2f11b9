/*
 * Plain holder for one main-screen function: an icon resource id and a name, both set through
 * setters and left at 0 and null until then.
 */
package com.pelvovo.defender.entity;

/**
 * 主界面功能项
 */
public class MainFuncItem {

	// 功能图标资源ID
	private int functionIcon;

	// 功能名称
	private String functionName;

	public int getFunctionIcon() {
		return functionIcon;
	}

	public void setFunctionIcon(int functionIcon) {
		this.functionIcon = functionIcon;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
}
