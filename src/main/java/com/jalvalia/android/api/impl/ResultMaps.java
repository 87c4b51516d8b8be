/*
 * Reads an integer status out of a result map and passes failed results to Common.handleError,
 * turning map values into text with String.valueOf.
 */
package com.jalvalia.android.api.impl;

import com.jalvalia.android.api.JalvaliaException;

import java.util.Map;

/**
 * The SDK's result-map helpers: the integer status under a key, and handing a failed result to
 * Common.handleError.
 */
public final class ResultMaps {

	private ResultMaps() {
	}

	public static int statusCode(Map<String, ?> map, String key) {
		// A missing key becomes the text "null", which parseInt rejects with
		// NumberFormatException; a value of 200 or "200" both give 200.
		return Integer.parseInt(String.valueOf(map.get(key)));
	}

	public static void handleError(Map<String, ?> map, String key, String body) throws JalvaliaException {
		Common.handleError(String.valueOf(map.get(key)), body);
	}
}
