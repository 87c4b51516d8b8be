/*
 * Operating systems an application can target, with constant names matching the server's
 * operating_system values.
 */
package com.jalvalia.android.utils;

/**
 * Operating system of an application, as the server's operating_system field names it.
 */
public enum EOperatingSystem {
	ANDROID, IOS
}
