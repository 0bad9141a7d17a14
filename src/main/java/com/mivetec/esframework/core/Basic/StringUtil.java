/*
 * Tests whether a string is null or empty after trim(), and the reverse.
 */
package com.mivetec.esframework.core.Basic;

class StringUtil {

	/**
	 * null、空串或只含空白字符时为true。
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
