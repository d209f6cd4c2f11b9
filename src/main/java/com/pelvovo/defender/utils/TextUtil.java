/*
 * Removes every colon from a MAC-style string; other characters and case are kept.
 */
package com.pelvovo.defender.utils;

/**
 * 文本处理工具类
 */
public class TextUtil {

	/**
	 * 去掉MAC地址中的冒号，"AA:BB:CC:DD:EE:FF" 变为 "AABBCCDDEEFF"；null 返回空串。
	 */
	public static String parseMacAddress(String address) {
		if (address == null) {
			return "";
		}
		return address.replace(":", "");
	}
}
