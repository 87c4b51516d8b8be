/*
 * Keeps a signed-in user's profile fields in memory and sends two authenticated POST requests
 * through the session: a password reset and a profile update. Both requests build a body map and
 * bearer headers from the session's token, call ServiceCall.executeRequest, and check the returned
 * map. A null result becomes UNKNOWN_ERROR, and any status code other than 200 goes to
 * ResultMaps.handleError. The setters only change local fields and send nothing; the session
 * supplies the base URL and token fresh at each call.
 */
package com.jalvalia.android.api.impl;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.EError;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.jalvalia.android.utils.StringUtils;

class User extends Common implements IUser {

	/**
	 * The session is read at each request rather than copied, so a token that changes in the
	 * session is used by later calls.
	 */
	private final Session session;
	private String username;
	private String firstName;
	private String lastName;
	private String email;
	private String telephoneNumber;
	private String userId;
	/**
	 * The empty-set default only applies until the constructor runs, which always replaces it with
	 * the argument, even if that argument is null.
	 */
	private Set<String> roles = Collections.emptySet();
	private String nsToken;

	public User(final Session session, final String username, final Set<String> roles) {
		this.username = username;
		this.roles = roles;
		this.session = session;
	}

	@Override
	public String getEmail() {
		return this.email;
	}

	@Override
	public String getFirstName() {
		return this.firstName;
	}

	@Override
	public String getLastName() {
		return this.lastName;
	}

	@Override
	public String getNsToken() { return this.nsToken; }

	@Override
	public Set<String> getRoles() {
		return this.roles;
	}

	@Override
	public String getTelephoneNumber() {
		return this.telephoneNumber;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public boolean recoverpassword(String username) throws JalvaliaException {
		final Map<String, Object> bodyMap = new HashMap<>();
		// The check runs before any network work. It uses the argument, not the stored username
		// field, and reports the missing field by the name "username".
		if (StringUtils.isEmpty(username)) {
			throw new JalvaliaException(EError.MISSING_FIELD).add("username");
		}
		bodyMap.put("username", username);
		Map<String, Object> headerMap = new HashMap<>();
		// The header map is built inline here, whereas update gets its headers from
		// buildHeaderMap.
		headerMap.put("Authorization", "Bearer " + session.getAuthToken());
		final ServiceCall sc = new ServiceCall(session.getAppUrl() + Constants.getPasswordReset(),
					"POST", bodyMap, headerMap, false);
		final Map<String,Object> resultMap = sc.executeRequest();
		// A null result map throws UNKNOWN_ERROR. Any other result returns true once ResultMaps.handleError returns
		// normally for a code other than 200.
		if (resultMap != null) {
			int code = ResultMaps.statusCode(resultMap, "code");
			// The "response" entry is read before the status check, so the result map needs that
			// key even on success.
			String response = resultMap.get("response").toString();
			if (code != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(resultMap, "code", response);
			}
			return true;
		}
		throw new JalvaliaException(EError.UNKNOWN_ERROR);
	}

	@Override
	public void setEmail(final String email) {
		this.email = email;

	}

	@Override
	public void setFirstName(final String firstName) {
		this.firstName = firstName;

	}

	@Override
	public void setLastName(final String lastName) {
		this.lastName = lastName;

	}

	@Override
	public void setTelephoneNumber(final String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;

	}

	@Override
	public void setUserId(final String userId) {
		this.userId = userId;

	}

	@Override
	public void setUserName(final String username) {
		this.username = username;

	}

	@Override
	public void update(String firstName, String lastName, String phoneNumber, String password, String nsDeviceId)
			throws JalvaliaException {

		// A null argument leaves its key out of the body entirely. An empty string is still sent
		// as a value.
		final Map<String, Object> paramMap = new HashMap<>();

		if (firstName != null) {
			paramMap.put("first_name", firstName);
		}

		if (lastName != null) {
			paramMap.put("last_name", lastName);
		}

		if (phoneNumber != null) {
			paramMap.put("phone_number", phoneNumber);
		}

		if (password != null) {
			paramMap.put("password", password);
		}

		if (nsDeviceId != null) {
			paramMap.put("ns_device_id", nsDeviceId);
		}

		// Unlike recoverpassword, the headers here come from the inherited buildHeaderMap with the
		// same session token.
		final Map<String, Object> headerMap = buildHeaderMap(session.getAuthToken());

		final ServiceCall sc = new ServiceCall(session.getAppUrl() + Constants.getUserUpdate(),
					"POST", paramMap, headerMap, false);
		final Map<String,Object> resultMap = sc.executeRequest();
		// Success is signalled only by returning without an exception. The local name and phone
		// fields are not changed from the arguments.
		if(resultMap != null) {
			int code = ResultMaps.statusCode(resultMap, "code");
			String response = resultMap.get("response").toString();
			if (code != HttpURLConnection.HTTP_OK) {
				ResultMaps.handleError(resultMap, "code", response);
			}
		} else {
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}
	}
}
