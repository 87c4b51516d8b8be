/*
 * Kinds of response body a request expects: parsed JSON or plain text.
 */
package com.jalvalia.android.utils;

/**
 * Kind of body a request expects back.
 */
public enum EResponseType {
	JSON, TEXT
}
