/*
 * HTTP verbs a request can use; each constant's name(), such as "GET", is the verb sent.
 */
package com.jalvalia.android.utils;

/**
 * HTTP verbs a request is sent with; name() is the verb.
 */
public enum EMethodType {
	GET, POST, PUT, DELETE, HEAD
}
