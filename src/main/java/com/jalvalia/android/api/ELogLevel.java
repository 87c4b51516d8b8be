/*
 * Declares five SDK logging levels, in order from TRACE to FATAL.
 */
package com.jalvalia.android.api;

public enum ELogLevel {
	TRACE,
	DEBUG,
	WARNING,
	ERROR,
	FATAL
}
