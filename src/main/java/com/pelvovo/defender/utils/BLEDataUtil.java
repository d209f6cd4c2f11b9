/*
 * Static helpers that produce a random four-digit int and split an int into little-endian bytes.
 */
package com.pelvovo.defender.utils;

import java.security.SecureRandom;

public class BLEDataUtil {

	
	public static int getRandomInt(){
		// nextInt(9000) gives 0 to 8999, so the result ranges from 1000 to 9999.
		return new SecureRandom().nextInt(9000) + 1000;
	}
	
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];  
		targets[0] = (byte) (res & 0xff);// 最低位  
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位  
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位  
		targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。  
		return targets;  
	}
	
	
	
	
}
