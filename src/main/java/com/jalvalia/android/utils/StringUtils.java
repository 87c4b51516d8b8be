/*
 * Null-safe checks on CharSequence; isNullOrEmpty gives the same answer as isEmpty, and isNumeric
 * builds on isEmpty.
 */
package com.jalvalia.android.utils;

/**
 * String checks used across the SDK.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	/**
	 * True for a non-empty text of decimal digits only.
	 */
	public static boolean isNumeric(CharSequence s) {
		if (isEmpty(s)) return false;
		for (int i = 0; i < s.length(); i++) {
			// Character.isDigit also accepts decimal digits from non-Latin scripts; "12a" returns
			// false at 'a'.
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}
}
