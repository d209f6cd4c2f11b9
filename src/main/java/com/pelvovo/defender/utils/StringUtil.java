/*
 * Static helpers for padding and reordering strings, checking which characters a string contains,
 * joining arrays, formatting date-like strings and printing an object's getter values. checkEmail
 * finds '@' and '.' through getSpecialPos, getObjectProperty calls invokeMethod once per declared
 * field, and strArrayTrim applies strTrim to each element. Several checks test getBytes() in the
 * default charset, so their results depend on how that charset encodes the text.
 */
package com.pelvovo.defender.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * String字符串操作工具
 */
public final class StringUtil {
	/**
	 * Trims, then right-pads with '0' up to length, so ("12",4) gives "1200"; a string already at
	 * or past length comes back only trimmed.
	 */
	public static String add00(String str, int length) {
		str = str.trim();
		int len = str.length();
		for (int i = len; i < length; i++) {
			str = (str + "0").trim();
		}
		return str;
	}

	/**
	 * Works like add00 but pads on the left, so ("7",3) gives "007".
	 */
	public static String add00_beforeStr(String str, int length) {
		str = str.trim();
		int len = str.length();
		for (int i = len; i < length; i++) {
			str = ("0" + str).trim();
		}
		return str;
	}

	/**
	 * Right-pads with 'F', so ("AB",4) gives "ABFF".
	 */
	public static String addFF(String str, int length) {
		str = str.trim();
		int len = str.length();
		for (int i = len; i < length; i++) {
			str = (str + "F").trim();
		}

		return str;
	}

	/**
	 * 检查Email正确性
	 * 
	 * @param s
	 *            String
	 * @return boolean
	 */
	public static boolean checkEmail(String s) {
		// Accepts only ASCII letters, digits, '_', '.' and '@', with exactly one '@' that is
		// neither first nor last. Dots may not be first, last, next to each other or next to the
		// '@'. Input under 3 bytes fails at once.
		int len = s.getBytes().length;
		if (len < 3) {
			return false;
		}

		byte[] tmp = s.getBytes();
		int i;
		for (i = 0; i < tmp.length; i++)
			if (!((tmp[i] >= 0x30) && (tmp[i] <= 0x39))
					&& !((tmp[i] >= 0x41) && (tmp[i] <= 0x5a))
					&& (tmp[i] != 0x5f) && (tmp[i] != 0x2e) && (tmp[i] != 0x40)
					&& !((tmp[i] >= 0x61) && (tmp[i] <= 0x7a)))
				return false;

		int keypos = -1;

		// A second '@' anywhere rejects the input before the first one is examined.
		if ((keypos = getSpecialPos(s, "@", 2)) != -1)
			return false;
		// All three calls return the same value, so keypos ends at the first '@', and the dot loop
		// measures distances against it.
		if (((keypos = getSpecialPos(s, "@", 1)) == 0)
				|| ((keypos = getSpecialPos(s, "@", 1)) == -1)
				|| ((keypos = getSpecialPos(s, "@", 1)) == (len - 1)))
			return false;
		int dotpos = -1;
		int nthDot = 1;
		int preDotPos = -1;
		int preKeyPos = keypos;

		// Dots are visited left to right by occurrence number, so "a.@b" fails because the dot at
		// 1 touches the '@' at 2.
		while ((dotpos = getSpecialPos(s, ".", nthDot)) != -1) {
			if ((dotpos == 0) || (dotpos == (len - 1)))
				return false;
			if (((dotpos - preDotPos) == 1) || ((dotpos - preDotPos) == -1))
				return false;
			if (((dotpos - preKeyPos) == 1) || ((dotpos - preKeyPos) == -1))
				return false;
			preDotPos = dotpos;
			nthDot++;
		}

		return true;
	}

	/**
	 * 检查电话号码
	 * 
	 * @param str
	 *            String
	 * @return boolean
	 */
	public static boolean checkPhoneNumber(String str) {
		// Allows only digits, '-', '(' and ')' in any order and any length; an empty string fails.
		byte[] tmp = str.getBytes();
		int len = tmp.length;

		if (len == 0)
			return false;
		int i;
		for (i = 0; i < len; i++) {
			if (!((tmp[i] >= 0x30) && (tmp[i] <= 0x39))
					&& (tmp[i] != 0x2d)
					&& (tmp[i] != 0x28)
					&& (tmp[i] != 0x29))
				return false;
		}
		return true;
	}

	/**
	 * Formats len as lowercase hex with at least two digits: 5 gives "05", 26 gives "1a" and 300
	 * gives "12c". A negative value is not above 0xf, so its eight-digit two's-complement form
	 * gets a "0" in front.
	 */
	public static String getHexString(int len) {
		String datalen;

		if (len > 0xf)
			datalen = Integer.toHexString(len);
		else
			datalen = "0" + Integer.toHexString(len);

		return datalen.trim();
	}

	/**
	 * 检查英文字串
	 * 
	 * @param str
	 *            String
	 * @return boolean
	 */
	public static boolean isEng(String str) {
		// Fails on an empty string or on any byte that is zero or negative; Java bytes are signed,
		// so only values 1 to 127 pass.
		byte[] tmp = str.getBytes();
		int len = tmp.length;
		if (len == 0)
			return false;
		int i;
		for (i = 0; i < len; i++)
			if (tmp[i] <= 0)
				return false;
		return true;
	}

	public static boolean isBytecode(String bytecode) {
		boolean flag = true;
		// Only hex digits of either case pass, and a string that is empty after trimming also
		// passes because the loop never runs.
		String s = bytecode.trim();
		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) < '0' || s.charAt(i) > '9')
					&& (s.charAt(i) < 'a' || s.charAt(i) > 'f')
					&& (s.charAt(i) < 'A' || s.charAt(i) > 'F')) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	public static boolean isNum(String str) {
		// Digits and '.' pass in any count and order, so "1.2.3" and "." are accepted; an empty
		// string fails.
		byte[] tmp = str.getBytes();
		int len = tmp.length;
		if (len == 0)
			return false;
		int i;
		for (i = 0; i < len; i++)
			if (!((tmp[i] >= 0x30) && (tmp[i] <= 0x39)) && !(tmp[i] == 0x2e))
				return false;

		return true;
	}

	/**
	 * 替换字符串函数
	 * 
	 * @param strSource
	 *            String
	 * @param strFrom
	 *            String
	 * @param strTo
	 *            String
	 * @return String
	 */
	public static String replace(String strSource, String strFrom,
			String strTo) {
		String strDest = strSource;

		int intPos;
		int start = 0;
		// An empty strFrom skips the loop, so strSource comes back unchanged.
		while (strFrom.length() > 0 && -1 != (intPos = strDest.indexOf(strFrom, start))) {
			strDest = strDest.substring(0, intPos) + strTo
					+ strDest.substring(intPos + strFrom.length());
			// Resuming after the inserted text keeps it from being scanned again, so
			// replace("a","a","aa") gives "aa" and ends.
			start = intPos + strTo.length();
		}
		return strDest;
	}

	/**
	 * 反转字符串函数
	 * 
	 * @param orgstr
	 *            String
	 * @return String
	 */
	public static String reversePosition(String orgstr) {
		// Trims, then builds the reversed copy one char at a time, so " ab c " gives "c ba".
		orgstr = orgstr.trim();
		String tempStr = "";
		for (int k = orgstr.length() - 1; k >= 0; k--) {
			tempStr += orgstr.charAt(k);
		}
		return tempStr;
	}

	/**
	 * 求指定字符串在另外一个字符串中第几次出现的位置
	 * 
	 * @param str
	 *            String
	 * @param charstr
	 *            String
	 * @param n
	 *            int
	 * @return int
	 */
	public static int getSpecialPos(String str, String charstr, int n) {
		// Returns the index of the n-th occurrence of charstr, or -1 when there are fewer than n
		// or n is below 1; ("a@b@c","@",2) gives 3.
		int count = 0, start = 0, temp = -1;

		// The loop below searches from start + 1 and never looks at index 0, so a match there is
		// counted here.
		if (str.startsWith(charstr)) {
			count = 1;
			if (n == 1) {
				return 0;
			}
		}

		while (true) {
			temp = str.indexOf(charstr, start + 1);
			if (temp != -1) {
				count++;
				if (count == n) {
					break;
				} else {
					// The next search starts one past this match, so overlapping occurrences
					// count: ("aaa","aa",2) gives 1.
					start = temp;
				}
			} else {
				temp = -1;
				break;
			}
		}
		return temp;
	}

	/**
	 * 字符串按每两位倒换位置
	 * 
	 * @param orgstr
	 *            String
	 * @return String
	 */
	public static String transposition(String orgstr) {
		// Swaps each pair of characters after trimming and pads an odd length with 'F', so "12345"
		// becomes "12345F" and then "2143F5".
		orgstr = orgstr.trim();
		int orgInt = orgstr.length();
		String tempStr = "";
		if (orgInt % 2 != 0) {

			orgstr = new StringBuffer(orgstr).append("F").toString();
			orgInt++;
		}
		for (int k = 0; k < orgInt; k += 2) {
			tempStr += orgstr.charAt(k + 1);
			tempStr += orgstr.charAt(k);
		}
		return tempStr;
	}

	/**
	 * 判断是否包含非英文字符
	 * 
	 * @param orgStr
	 *            String
	 * @return boolean
	 */
	public static boolean includeNonEnglishChar(String orgStr) {
		boolean hasNonEnglishChar = false;

		for (int i = 0; i < orgStr.length(); i++) {
			int v = orgStr.charAt(i);
			// Becomes true as soon as a char code exceeds 255, so accented Latin-1 letters still
			// count as English.
			if ((v > 255) || (v < 0)) {
				hasNonEnglishChar = true;
				break;
			}
		}
		return hasNonEnglishChar;
	}

	/**
	 * 组织一个时间字符串
	 * 
	 * @param timeValue
	 *            String
	 * @return String
	 */
	public static String makeTimeStr(String timeValue) {
		String timeStr = null;
		try {
			// Reads fixed positions: 0–1 are the year, 2–3 the month, 4–5 the day, 7–8 the hour,
			// 9–10 the minute and 11–12 the second, with index 6 skipped; the year gets a "20"
			// prefix.
			String year = timeValue.substring(0, 2);
			String mon = timeValue.substring(2, 4);
			String day = timeValue.substring(4, 6);
			String hour = timeValue.substring(7, 9);
			String min = timeValue.substring(9, 11);
			String sec = timeValue.substring(11, 13);
			timeStr = "20" + year + "-" + mon + "-" + day + " " + hour + ":"
					+ min + ":" + sec;
		} catch (Exception e) {
			// Input shorter than 13 chars makes substring throw, and the input is then returned
			// unchanged.
			timeStr = timeValue;
		}

		return timeStr;
	}

	/**
	 * 将形如20130326的日期数值转化为形如2013-03-26的字符串
	 * 
	 * @param dateStr
	 * @return
	 */
	public static String strToDate(String dateStr) {
		// Only an 8-character trimmed value is reformatted, and the result ends with a space; any
		// other length gives "".
		if (dateStr.trim().length() == 8) {
			return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6)
					+ "-" + dateStr.substring(6) + " ";
		} else {
			return "";
		}
	}

	/**
	 * 
	 * 将整数数组转换为以“,”分隔的字符串
	 * 
	 * @param array
	 * 
	 * @return
	 *         String
	 */

	public static String toString(int[] array) {

		String value = "";

		// Joins with commas, so {1,2,3} gives "1,2,3" and an empty array gives "".
		for (int i = 0; i < array.length; i++) {

			value = value + array[i] + ",";

		}

		if (value.endsWith(",")) {

			value = value.substring(0, value.length() - 1);

		}

		return value;

	}

	/**
	 * 获取日期字符串
	 * 
	 * @param format
	 * @return String
	 */
	public static String getDate(String format) {
		// Formats the current time with the default locale and time zone; an invalid pattern makes
		// SimpleDateFormat throw IllegalArgumentException.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(calendar.getTime());
	}

	/**
	 * 处理空字符串
	 * 
	 * @param str
	 * @return String
	 */
	public static String strTrim(String str) {
		if (str == null) {
			return "";
		} else {
			return str.trim();
		}
	}

	public static String convertStr(String str) {
		if (str == null) {
			// Null and "" both map to the fixed label "全部", while a blank string such as "  " is
			// not empty and trims to "".
			return "全部";
		} else {
			if (str.length() == 0) {
				return "全部";
			} else {
				return str.trim();
			}
		}
	}

	/**
	 * 处理空整型数据
	 * 
	 * @param t
	 * @return int
	 */
	public static int intTrim(Integer t) {
		// Unboxes, with null mapped to 0.
		if (t == null) {
			return 0;
		} else {
			return t.intValue();
		}
	}

	/**
	 * 将字符串数组转换为英文逗号分隔的字符串
	 * 
	 * @param array
	 * @return String
	 */
	public static String strArraytoString(String[] array) {

		String value = "";

		for (int i = 0; i < array.length; i++) {
			// Null elements appear as the text "null", so {"a",null} gives "a,null".
			value += array[i] + ",";
		}

		if (value.endsWith(",")) {
			value = value.substring(0, value.length() - 1);
		}

		return value;
	}

	/**
	 * 打印对象中每个声明字段对应的get方法的返回值
	 * 
	 * @param o
	 */
	public static void getObjectProperty(Object o) {
		if (o == null) {
			System.out.println("Object is null");
		} else {
			Class cls = o.getClass();
			// Lists only fields declared on the runtime class itself, not inherited ones.
			Field field[] = cls.getDeclaredFields();// 取类中声明的的属性
			StringBuffer sb = new StringBuffer();
			try {
				sb.append("------  begin ------" + '\n');
				for (Field f : field) {
					sb.append(f.getName());
					sb.append(" : ");
					// A field without a public getter prints the "can't find" text that
					// invokeMethod returns, and the listing continues.
					sb.append("->" + StringUtil.invokeMethod(o, f.getName(), null) + "<-");
					sb.append('\n');
				}
				sb.append("------  end ------" + '\n');
			} catch (Exception e) {

				// An exception from a getter ends the listing early, but the text gathered so far
				// is still printed below.
				e.printStackTrace();
			}
			System.out.println(sb.toString());

		}
	}

	// 调用属性对应的get方法并返回其结果
	public static Object invokeMethod(Object owner, String methodName,
			Object[] args) throws Exception {
		Class ownerClass = owner.getClass();
		// Capitalises the first letter to form the getter name, so "count" looks up getCount; an
		// empty name throws StringIndexOutOfBoundsException.
		methodName = methodName.substring(0, 1).toUpperCase()
				+ methodName.substring(1);
		Method method = null;

		try {
			// getMethod finds only public methods with no parameters, including inherited ones.
			method = ownerClass.getMethod("get" + methodName);
		} catch (SecurityException e) {

		} catch (NoSuchMethodException e) {
			return " can't find 'get" + methodName + "' method";
		}

		// Any exception the getter throws comes out wrapped in InvocationTargetException.
		return method.invoke(owner);
	}

	/**
	 * 处理字符串数组空字串，前后空格
	 * 
	 * @param str
	 * @return String[]
	 */
	public static String[] strArrayTrim(String[] str) {
		// Trims every element in place, turns null elements into "", and returns the same array
		// object.
		if (str == null) {
			return null;
		} else {
			for (int i = 0; i < str.length; i++) {
				str[i] = strTrim(str[i]);
			}
			return str;
		}
	}

	/**
	 * 左补齐
	 * 
	 * @param str
	 * @param len
	 * @param c
	 * @return String
	 */
	public static String fullChar(String str, int len, char c) {
		if (str == null) {
			return null;
		} else {
			int slen = str.length();

			// Left-pads with c up to len, so ("7",3,'0') gives "007"; longer strings are returned
			// unchanged.
			if (len - slen > 0) {
				for (int i = 0; i < len - slen; i++) {
					str = c + str;
				}
			}

			return str;
		}
	}

	// 以"81"开头，奇数长度补F，再按每两位倒换位置
	public static String str2TonNpi(String str) {
		// The result always starts with "81", followed by the pair-swapped digits.
		StringBuffer sb = new StringBuffer("81");
		try {
			if (str.length() % 2 != 0) {
				str += "F";
			}

			char[] c = str.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (i % 2 == 0) {
					sb.append(c[i]);
				} else {
					// Each odd-index char goes in front of the char just appended; offset i + 1
					// lines up only because the prefix is two chars, so "123" becomes "123F" and
					// then "8121F3".
					sb.insert(i + 1, c[i]);
				}
			}
		} catch (Exception ex) {
			// A null str throws inside the try, and the result is just "81".
			ex.printStackTrace();
		}

		return sb.toString();
	}

}
