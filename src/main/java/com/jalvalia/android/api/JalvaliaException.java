/*
 * Carries an EError plus optional detail added through chained add calls. When it is built from a
 * server response map, it also takes that map's request_id and message. getMessage assembles all
 * of this into one string, and it prefers the server message over the EError's own text.
 */
package com.jalvalia.android.api;

import com.jalvalia.android.utils.EError;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.jalvalia.android.utils.StringUtils;

/**
 * Exception thrown by the Jalvalia SDK.  It is based on an <i>EError</i> and may carry
 * key/value details, field names and the server response.  {@link #getMessage()} combines them.
 */
public class JalvaliaException extends Exception {
	private static final long serialVersionUID = 1L;
	private String message;
	private EError error;
	private int requestId;
	private Set<String> fields;
	private Map<String, String> keyValues;
	private Map<String, Object> response;

	public JalvaliaException(EError error) {
		this.error = error;
		// Both collections start empty, so getMessage can test isEmpty without null checks.
		this.keyValues = Maps.<String, String>newHashMapWithExpectedSize(5);
		this.fields = Sets.<String>newHashSetWithExpectedSize(5);
	}

	/**
	 * Returns this so calls can be chained, as in new JalvaliaException(e).add("name").add("k",
	 * "v").
	 */
	public JalvaliaException add(String field) {
		this.fields.add(field);
		return this;
	}

	public JalvaliaException add(String key, String value) {
		this.keyValues.put(key, value);
		return this;
	}

	public JalvaliaException(EError error, Map<String, Object> response) {
		this(error);
		this.response = response;
		// The response must be non-null, and request_id must parse as an integer, or this
		// constructor throws.
		if(response.containsKey("request_id")) this.requestId  = Integer.parseInt(response.get("request_id").toString());
		if(response.containsKey("message")) this.message = response.get("message").toString();
	}

	public EError getError() {
		return error;
	}

	public Set<String> getFields() {
		return fields;
	}

	@Override
	public String getMessage() {
		StringBuilder ebldr = new StringBuilder();
    	// With a server message of "bad" and request_id 7, the output starts "request_id:
    	// 7,message: bad"; a request_id of 0 or less is left out. Without a server message, only
    	// the EError text is used.
    	String message = StringUtils.isNullOrEmpty(this.message) ? error.getMessage() : this.message;
    	if(!StringUtils.isNullOrEmpty(this.message)) {
    		if(this.requestId > 0) ebldr.append("request_id: ").append(this.requestId).append(",");
    		ebldr.append("message: ");
    	}
		ebldr.append(message);
		if(!keyValues.isEmpty()) {
			ebldr.append(", key-vals:");
			for (Iterator<String> iterator = keyValues.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				ebldr.append(key);
				if (keyValues.get(key) != null) {
					ebldr.append("=").append(keyValues.get(key));
				}
				// Commas go only between pairs, and a pair with a null value prints just its key.
				if (iterator.hasNext()) {
					ebldr.append(",");
				}
			}
		}
		if(!fields.isEmpty()) {
			ebldr.append(", fields=");
			// Every field, including the last, is followed by a comma, and HashSet gives no fixed
			// order.
			for (String field : fields) {
				ebldr.append(field).append(",");
			}
		}
    	return ebldr.toString();
	}

	public Map<String, Object> getResponse() {
		return this.response;
	}

	public String getValue(String key) {
		return keyValues.get(key);
	}

}
