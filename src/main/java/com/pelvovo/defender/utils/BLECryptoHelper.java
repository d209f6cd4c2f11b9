/*
 * Builds an encrypted packet. The plaintext is the phone address in UTF-8 followed by count as
 * four little-endian bytes, and the key is the lock address plus four random alphanumeric
 * characters. The AES/ECB/NoPadding ciphertext is returned with those four characters appended.
 * The characters are drawn once in the constructor, so every getCryptoBytes call on one instance
 * uses the same key.
 */
package com.pelvovo.defender.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BLECryptoHelper {
	
	// 随机字符的来源
	private String stringSource = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	//生成的4个字节的随机数
	private String randomStr="";
	
	private String phoneMacAddress;
	
	private String lockMacAddress;
	
	private int count;

	public BLECryptoHelper(int count,String phoneMacAddress,String  lockMacAddress){
		this.phoneMacAddress = phoneMacAddress;
		this.lockMacAddress = lockMacAddress;
		this.count = count;
		// Must be set before getKey runs, because these characters complete the key.
		randomStr = getRandomStr();
	}
	
	private String getRandomStr() {
		StringBuilder sb = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 4; i++) {
			// Each of the 4 characters is picked uniformly from the 62 in stringSource.
			sb.append(stringSource.charAt(random.nextInt(stringSource.length())));
		}
		return sb.toString();
	}

	public byte[] getCryptoBytes() {
		byte[] key = getKey();
		// Called outside the try, so a null phoneMacAddress throws from here instead of making the
		// method return null.
		byte[] data = getData();
		
		Log.e("data",HexUtil.bytesToHexString(data));
		
		byte[] packet = null;// 存储整个命令的数据包
		// 加密，得到的是一个byte[]
		try {
			byte[] encryptoResult = encrypt(key, data);
			Log.e("encryptoResult",HexUtil.bytesToHexString(encryptoResult));
			
			byte[] randomStrBytes = randomStr.getBytes("utf-8");
			Log.e("randomStrBytes",HexUtil.bytesToHexString(randomStrBytes));
			
			// Alphanumeric characters take one UTF-8 byte each, so the packet is the ciphertext
			// length plus 4.
			packet = new byte[encryptoResult.length + randomStrBytes.length];
			System.arraycopy(encryptoResult, 0, packet, 0, encryptoResult.length);
			System.arraycopy(randomStrBytes, 0, packet, encryptoResult.length, randomStrBytes.length);
			
			Log.e("result",HexUtil.bytesToHexString(packet));

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure makes the method return null, such as a key that is not 16, 24 or 32
			// bytes long or data that is not a multiple of 16 bytes.
			packet = null;
		}
		return packet;
	}
	
	private byte[] getKey() {
		// A 12-character address plus the 4 random characters gives a 16-byte AES-128 key, while a
		// 17-character address gives 21 bytes, which the cipher rejects.
		String stringKey = lockMacAddress+randomStr;
		byte[] key = null;
		try {
			key = stringKey.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return key;
	}

	private byte[] getData(){
		try {
			byte[] phoneMacBytes = phoneMacAddress.getBytes("utf-8");
			byte[] countBytes = int2byte(count);
			
			// A 12-byte address plus the 4 count bytes makes exactly one 16-byte block, as
			// NoPadding requires.
			byte[] byteResult = new byte[phoneMacBytes.length + countBytes.length];
			for (int i = 0; i<phoneMacBytes.length; i++) {  
			    byteResult[i] = phoneMacBytes[i];  
			}  
			for (int i = 0; i<countBytes.length; i++) {  
			    byteResult[phoneMacBytes.length + i] = countBytes[i];  
			}
			return byteResult;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Splits res into little-endian bytes, so 258 gives {0x02, 0x01, 0x00, 0x00}.
	 */
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];  
		targets[0] = (byte) (res & 0xff);// 最低位  
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位  
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位  
		targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。  
		return targets;  
	}

	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		return cipher.doFinal(data);
	}

	/**
	 * Reverses encrypt when given the same key, and the data must likewise be a multiple of 16
	 * bytes.
	 */
	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		return cipher.doFinal(data);
	}

	@Override
	public String toString() {
		return "BLECryptoHelper [phoneMacAddress=" + phoneMacAddress + ", lockMacAddress=" + lockMacAddress
				+ ", count=" + count + ", stringSource=" + stringSource + ", randomStr=" + randomStr + "]";
	}
}
