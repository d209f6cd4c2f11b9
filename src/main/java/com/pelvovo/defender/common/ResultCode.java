/*
 * Four lookups turn a server errcode into a Chinese message, one per error family. Each falls back
 * to a general message for codes it does not list. The leading digit of the listed codes matches
 * the family: 3 for request, 4 for server, 5 for family, 6 for device.
 */
package com.pelvovo.defender.common;

/**
 * 服务器返回的错误码对应的提示信息
 */
public class ResultCode {

	/**
	 * 请求错误（ret为3）的错误码
	 */
	public static String getResultErrorInfo(int errcode) {
		// For example 30000003 gives "密码错误", while an unlisted 30000006 gives "请求错误".
		switch (errcode) {
		case 30000001:
			return "用户名已被占用";
		case 30000002:
			return "用户不存在";
		case 30000003:
			return "密码错误";
		case 30000004:
			return "原密码错误";
		case 30000005:
			return "验证信息无效或已过期";
		case 30000012:
			return "注册信息输入有误";
		default:
			return "请求错误";
		}
	}

	/**
	 * 服务器错误（ret为4）的错误码
	 */
	public static String getServerErrorInfo(int errcode) {
		switch (errcode) {
		case 40000001:
			return "服务器内部错误";
		default:
			return "服务器错误";
		}
	}

	/**
	 * 家庭操作错误（ret为5）的错误码
	 */
	public static String getFamilyErrorInfo(int errcode) {
		switch (errcode) {
		case 50000001:
			return "家庭不存在";
		case 50000002:
			return "您已是该家庭成员";
		case 50000003:
			return "您不是该家庭成员";
		case 50000004:
			return "没有待处理的申请";
		default:
			return "家庭操作失败";
		}
	}

	/**
	 * 设备操作错误的错误码
	 */
	public static String getDeviceErrorInfo(int errcode) {
		switch (errcode) {
		case 60000001:
			return "设备不存在";
		case 60000002:
			return "设备已被添加";
		case 60000003:
			return "该设备不是本家庭的门锁";
		default:
			return "设备操作失败";
		}
	}
}
