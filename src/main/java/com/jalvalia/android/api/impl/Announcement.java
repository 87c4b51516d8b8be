/*
 * Holds an announcement's message and expiration date, plus an optional link to a client object
 * given by type and id; it is built either from direct values or from a parsed response map, and
 * the interface getters read it back.
 */
package com.jalvalia.android.api.impl;

import android.util.Log;

import com.jalvalia.android.api.IAnnouncement;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.utils.DateUtils;

import java.util.Date;
import java.util.Map;

public class Announcement extends Common implements IAnnouncement {

    private String message;
    private Date expirationDate;
    private IClientObjectType objectType;
    private String objectId;

    public Announcement(String message, Date expirationDate) {
        this.message = message;
        this.expirationDate = expirationDate;
    }

    public Announcement(String message, Date expirationDate, IClientObjectType objectType, String objectId) {
        this(message, expirationDate);
        this.objectType = objectType;
        this.objectId = objectId;
    }

    /**
     * Every key is optional, and an absent key leaves its field null. A key that is present with a
     * null value makes toString throw NullPointerException, except for expiration_time, whose
     * failures are caught below.
     */
    public Announcement(Map<String, Object> map) {
        if (map.containsKey("message")) {
            this.message = map.get("message").toString();
        }
        if (map.containsKey("object")) {
            // The object type is built from the text form of the value, so any value type is
            // accepted here.
            this.objectType = new ClientObjectType(map.get("object").toString());
        }

        if (map.containsKey("object_id")) {
            this.objectId = map.get("object_id").toString();
        }

        // Any exception from reading or parsing expiration_time is logged and swallowed, so the
        // announcement is still built, with a null expiration date.
        try {
            if (map.containsKey("expiration_time")) {
                this.expirationDate = DateUtils.parseTimestamp(map.get("expiration_time").toString());

            }
        } catch (Exception e) {
            Log.wtf(Poll.class.getCanonicalName(), e);
        }

    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public IClientObjectType getObjectType() {
        return objectType;
    }

}
