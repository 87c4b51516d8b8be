/*
 * Exposes an announcement's message, its target object and its expiration date.
 */
package com.jalvalia.android.api;

import java.util.Date;

public interface IAnnouncement {
	String getObjectId();
	IClientObjectType getObjectType();
	String getMessage();
	Date getExpirationDate();
}
