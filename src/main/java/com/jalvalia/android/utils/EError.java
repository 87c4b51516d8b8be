/*
 * Maps the server's numeric error codes to fixed message texts and lets callers attach a detail
 * string shown after the text. Each constant is one shared instance, so the detail set by
 * buildError stays on that constant and appears in every later getMessage until buildError is
 * called on it again. Common.handleError looks constants up by code.
 */
package com.jalvalia.android.utils;

/**
 * Errors of the SDK. The code is the server body's "code" that Common.handleError maps to the
 * constant; constants the server never sends have codes from 45 up, UNKNOWN_ERROR has -1.
 */
public enum EError {
	ACCESS_DENIED(0, "Access denied"),
	NO_OBJECTS(1, "No objects found"),
	NO_OBJECT(2, "Object not found"),
	MISSING_INPUT(3, "Missing input"),
	MISSING_REQUIRED_FIELD(4, "Missing required field"),
	QUERY_ERROR(5, "Query error"),
	OBJECT_EXISTS(6, "Object already exists"),
	SIGNATURE_CHECK_ERROR(7, "Signature check failed"),
	USER_CREATE_ERROR(8, "User could not be created"),
	SAVE_ERROR(9, "Save failed"),
	WRONG_FORMAT(10, "Wrong format"),
	APP_VERIFICATION_REQUIRED(11, "App verification required"),
	INVALID_CLIENT(12, "Invalid client"),
	AUTHENTICATION_FAILURE(13, "Authentication failed"),
	ADMIN_REQUIRED(14, "Administrator rights required"),
	INVALID_DEVICE(15, "Invalid device"),
	MISSING_SERVER(16, "Missing server"),
	UNEXPECTED_OBJECT_COUNT(17, "Unexpected object count"),
	SERVICE_INVOCATION_ERROR(18, "Service invocation failed"),
	APP_DOWNLOAD_ERROR(19, "App download failed"),
	MISSING_KEY_FIELD_ON_SERVICE(20, "Missing key field on service"),
	UNSUPPORTED_OPERATION(21, "Unsupported operation"),
	INVALID_INPUT(22, "Invalid input"),
	SERVICE_TEST_ERROR(23, "Service test failed"),
	UNEXPECTED_ERROR(24, "Unexpected error"),
	APP_UNAVAILABLE(25, "App unavailable"),
	MISSING_CONFIGURATION(26, "Missing configuration"),
	PIN_FAILURE(27, "PIN check failed"),
	INVALID_AUTH_TOKEN(28, "Invalid auth token"),
	SEARCH_TERM_ERROR(29, "Invalid search term"),
	GENERIC_ERROR_STRING(30, "Error"),
	CHILD_REFERENCE_ERROR(31, "Object is referenced by child objects"),
	USER_LOCKED(32, "User locked"),
	OBJECT_NOT_DELETEABLE(33, "Object cannot be deleted"),
	USER_DEVICE_REMOTE_WIPE_LOCKED(34, "User device locked by remote wipe"),
	INVALID_FIELD_ON_SERVICE(35, "Invalid field on service"),
	INVALID_METADATA(36, "Invalid metadata"),
	REGISTERED_USER(37, "User already registered"),
	INVALID_APP(38, "Invalid app"),
	INVALID_RELATIONSHIP(39, "Invalid relationship"),
	MISSING_MANIFEST_ENTRIES(40, "Missing manifest entries"),
	REQUEST_ERROR(41, "Request error"),
	MISSING_FIELD(42, "Missing field"),
	INVALID_OBJECT_TYPE(43, "Invalid object type"),
	DATA_FORMAT_ERROR(44, "Data format error"),
	SERVICE_UNAVAILABLE(45, "Service unavailable"),
	SESSION_INITIALIZATION_REQUIRED(46, "Session initialization required"),
	INTERRUPTED_EXCEPTION(47, "Interrupted"),
	PARSE_ERROR(48, "Parse error"),
	/**
	 * -1 lies outside the 0 to 48 range the other constants use, so it cannot collide with a
	 * server code.
	 */
	UNKNOWN_ERROR(-1, "Unknown error");

	private final int code;
	private final String text;
	/**
	 * Not final and not per call: null means getMessage shows the text alone.
	 */
	private String detail;

	EError(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		// After buildError(MISSING_FIELD, "name", "String"), this returns "Missing field: name,
		// String".
		return detail == null ? text : text + ": " + detail;
	}

	/**
	 * Sets the details shown after the error's text (e.g. the field and the type) and returns the
	 * error.
	 */
	public static EError buildError(EError error, Object... details) {
		StringBuilder sb = new StringBuilder();
		for (Object d : details) {
			// The separator goes only between items, never before the first one.
			if (sb.length() > 0) sb.append(", ");
			sb.append(d);
		}
		// Calling with no details sets detail back to null, which clears any detail from an
		// earlier call.
		error.detail = sb.length() == 0 ? null : sb.toString();
		return error;
	}
}
