package com.pelvovo.defender.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

	/** Each occurrence is replaced once, even where the replacement holds the searched text. */
	@Test(timeout = 5000)
	public void replaceEndsWhenTheReplacementHoldsTheSearchedText() {
		assertEquals("a-b-c", StringUtil.replace("a b c", " ", "-"));
		assertEquals("xaax", StringUtil.replace("xax", "a", "aa"));
		assertEquals("abc", StringUtil.replace("abc", "", "-"));
	}
}
