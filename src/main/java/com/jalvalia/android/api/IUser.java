package com.jalvalia.android.api;

import java.util.Set;

/**
 * The IUser interface represents session user and provides methods to
 * get various fields (username, userId,
 * first/last name and email).  The interface also provides the user's roles
 */
public interface IUser {
	/**
	 * Each field has a getter and a setter.
	 */
	String getUserId();
	void setUserId(String userId);
	/**
	 * The getter is spelled getUsername and the setter setUserName; implementers must keep both
	 * spellings.
	 */
	String getUsername();
	void setUserName(String userName);
    String getFirstName();
    void setFirstName(String firstName);
    String getLastName();
    void setLastName(String lastName);
    String getEmail();
    void setEmail(String email);
    String getTelephoneNumber();
    void setTelephoneNumber(String telephone);
    String getNsToken();
    Set<String> getRoles();
    /**
     * Instance counterpart of ISession.recoverPassword; it also takes the email address.
     */
    boolean recoverpassword(String email) throws JalvaliaException;
    void update(String firstName, String lastName, String phoneNumber, String password, String nsDeviceId) throws JalvaliaException;
}
