/*
 * Turns a byte array into two upper-case hex digits per byte, high nibble first.
 */
package com.pelvovo.defender.utils;

/**
 * 十六进制转换工具类
 */
public class HexUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转为大写十六进制字符串，null 返回 null。
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask drops sign bits that >> copies in, so -1 (0xFF) gives index 15, not a
			// negative one.
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
