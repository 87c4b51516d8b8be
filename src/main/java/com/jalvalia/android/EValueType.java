/*
 * Names value kinds, each with a text name and a getObject conversion for raw values. OBJECT,
 * STRING, IP, LAT_LONG and FILE return the value unchanged. NUMERIC, DATE and BOOLEAN parse the
 * value's string form. ENUM returns the constants of the value's enum type.
 */
package com.jalvalia.android;

import com.jalvalia.android.utils.DateUtils;
import com.jalvalia.android.utils.StringUtils;

import java.text.ParseException;
import java.util.Date;

public enum EValueType {

    OBJECT("object") {
        @Override
        public Object getObject(Object value) {
            return value;
        }
    },
    ENUM("enum") {
        @Override
        public Object getObject(Object value) {
            // This returns the array of every constant of the value's enum, not the value itself.
            // A non-enum value throws ClassCastException.
            return  ((Enum) value).getDeclaringClass().getEnumConstants();
        }
    },
    NUMERIC("numeric") {
        @Override
        public Object getObject(Object value) {
            // A '.' selects Double, otherwise Integer: "3.5" gives 3.5 and "42" gives 42.
            // Non-numeric text, or a whole number beyond the int range, throws
            // NumberFormatException.
            if (value.toString().contains(".")) {
                return Double.parseDouble(value.toString());
            }
            return Integer.parseInt(value.toString());
        }
    },
    STRING("string") {
        @Override
        public Object getObject(Object value) {
            return value;
        }
    },
    DATE("date") {
        @Override
        public Object getObject(Object value) throws ParseException {
            // A numeric string is taken as milliseconds since the epoch, so "1000" is one second
            // after it. Any other text goes to DateUtils.parseTimestamp, which may throw
            // ParseException.
            return StringUtils.isNumeric(value.toString()) ? new Date(Long.parseLong(value.toString())) : DateUtils.parseTimestamp(value.toString());
        }
    },
    IP("ip_address") {
        @Override
        public Object getObject(Object value) {
            return value;
        }
    },
    LAT_LONG("lat_long") {
        @Override
        public Object getObject(Object value) {
            return value;
        }
    },
    FILE("file") {
        @Override
        public Object getObject(Object value) {
            return value;
        }
    },
    BOOLEAN("boolean") {
        @Override
        public Object getObject(Object value) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; every other
            // string yields false.
            return Boolean.parseBoolean(value.toString());
        }
    };

    private String type;

    EValueType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Only DATE declares the checked ParseException, but callers of this abstract method must
     * handle it.
     */
    public abstract Object getObject(Object value) throws ParseException;
}
