package com.jalvalia.android.api;

import com.jalvalia.android.api.listeners.OfflineListener;
import com.jalvalia.android.api.listeners.OnCheckIn;
import com.jalvalia.android.api.listeners.OnImageDownload;
import com.jalvalia.android.config.AppConfig;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The <code>ISession</code> is a single interface to a Jalvalia session: login and registration,
 * applications, client object types and the related services.
 */
public interface ISession {
	/**
	 * Declared to throw Exception, not JalvaliaException, so callers must catch more broadly here.
	 */
	String getSessionKey() throws Exception;
	Date getSessionExpiration();
    String getAuthToken();
    IUser getUser();
    IClientObjectType getClientObjectType(String name) throws JalvaliaException;
    /**
     * includeHidden also returns hidden types; the no-argument overload below takes no flag.
     */
    Set<IClientObjectType> getClientObjectTypes(boolean includeHidden) throws JalvaliaException;
    Set<IClientObjectType> getClientObjectTypes() throws JalvaliaException;
    Set<String> getCategories() throws JalvaliaException;
    /**
     * Same includeHidden flag as getClientObjectTypes, applied to the category names.
     */
    Set<String> getCategories(boolean includeHidden) throws JalvaliaException;
    IApplication getApplication();
    /**
     * Checks whether debug logging is enabled.
     *
     * @return TRUE if debug logging is enabled, false otherwise.
     */
    boolean isDebugLoggingEnabled();
    /*
     * Get the list of applications.
     */
    List<IApplication> getAppList() throws JalvaliaException;
    
    /**
     * Get an application summary list.
     * @param startIndex  the start index of the list
     * @param endIndex  the end index of the list
     * @param userName  user name
     * @param groupName  group name
     * @param activeFlag  active flag
     * @param hiddenFlag  hidden flag
     * @return List<IApplication>
     * @throws JalvaliaException 
     */
    List<IApplication> getAppList(int startIndex, int endIndex, String userName, String groupName,
            boolean activeFlag, boolean hiddenFlag) throws JalvaliaException;
    
    /**
     * Takes an includeHidden flag, unlike the getAppList overloads above.
     */
    List<IApplication> getDeviceApplications(boolean includeHidden) throws JalvaliaException;
	/* Get the application roles. */
    Map<String, Object> getAppRoles() throws JalvaliaException;
    /**
    * Get the client version object.
    * @return AppConfig
    */
    AppConfig getClientVersionInfo();
    
    /**
     * Get the app users.
     * @return Map<String, Object> app users
     */
    Map<String, Object> getAppUsers() throws JalvaliaException;
    
    /**
    * Add the assigned role to the list of users.
    * @param roleName String
    * @param usernameList List<String>
    * @return Object
    */
   Object addUserRole(String roleName, List<String> usernameList);
    
    /**
    * Deletes the role from the matching username.
    * @param roleName String
    * @param userName String
    * @return Object
    * @throws JalvaliaException
    */
   Object deleteUserRole(String roleName, String userName) throws JalvaliaException;

    /**
     * Get a list of announcements for a target object.
     * @param objectId  the unique identifier of the target object.
     * @param objectName  the name of the target object.
     * @param isRandom  a boolean value indicating if the announcements should be returned in a random order.
     * @return List<IAnnouncement>
     * @throws JalvaliaException 
     */
    List<IAnnouncement> getAnnouncements(String objectId, String objectName, boolean isRandom) throws JalvaliaException;

    /**
     * Get a list of Polls.
     * @param startIndex  the start index of the list
     * @param count  the number of polls
     * @param isRandom  a boolean value indicating if the polls should be returned in a random order.
     * @return List<IPoll>
     * @throws JalvaliaException 
     */
    List<IPoll> getPolls(int startIndex, int count, boolean isRandom)  throws JalvaliaException;
    
    /**
     * Logs a user in to the session.  Returns the logged in IUser object
     */
    IUser login(String username, String password, String deviceId, String appKey,
                   String registrationToken) throws JalvaliaException;

    /**
     * Each shorter login overload drops a trailing argument: first registrationToken, then appKey,
     * then deviceId.
     */
    IUser login(String username, String password, String deviceId, String appKey)
            throws JalvaliaException;

    IUser login(String username, String password, String deviceId) throws JalvaliaException;
    IUser login(String username, String password) throws JalvaliaException;
    
    /**
     * Unlike the other login forms, declares no checked exception.
     */
    IUser loginWithEmail(String token);
    
    /**
     * locale is the last argument, after the contact details.
     */
    IUser registerUser(String username, String password, String email, 
                String firstName, String lastName, String telephone, String locale) throws JalvaliaException;
    
    /**
     * Returns a boolean rather than throwing, unlike logout and customLogout.
     */
    boolean invalidateSession();   
    
	String getAppUrl();
	String getSamlUrl();
	String getAuthenticationProvider();
    
	void logout() throws JalvaliaException;

	/**
	 * Takes extra parameters that logout() does not.
	 */
	void customLogout(Map<String, Object> params) throws JalvaliaException;
    
	Map<String, Object> getConfigurationData(String spaceTableId) throws JalvaliaException;

	/**
	 * Same lookup as the one-argument form, plus a parameter map.
	 */
	Map<String, Object> getConfigurationData(String spaceTableId, Map<String, Object> params) throws JalvaliaException;
	
	List<OfflineListener> getOfflineListeners();
	
    /**
     * Listeners stay registered until passed to unregisterOfflineListener.
     */
    void registerOfflineListener(OfflineListener listener);
    
    void unregisterOfflineListener(OfflineListener listener);

    /**
     * Takes the same useNSToken flag as executeService.
     */
    Object executeFunction(String name, Map<String, Object> params, final boolean useNSToken) throws JalvaliaException;
    
    /**
     * Execute a RESTful service.
     * @param serviceName String
     * @param serviceParams Map<String, Object>
     * @param useNSToken boolean
     * @throws JalvaliaException
     * @return Object
     */
    Object executeService(final String serviceName, Map<String, Object> serviceParams,
        final boolean useNSToken) throws JalvaliaException;
    
    /**
     * Executes the service with the timeout in seconds
     * @param serviceName String
     * @param serviceParams Map<String, Object>
     * @param useNSToken boolean
     * @param timeout int in seconds
     * @throws JalvaliaException
     * @return Object
     */
    Object executeService(final String serviceName, Map<String, Object> serviceParams,
        final boolean useNSToken, final int timeout) throws JalvaliaException;

    
    /**
     * Requests password recovery for the entered email address
     * @param email String
     * @return true/false if the request succeeded
     */
    boolean recoverPassword(final String email) throws JalvaliaException;
    
    /**
     * Clears the app session
     */
    void clearAppSession();
    
	/**
	 * Gets the version information
	 */
	Map<String, Object> getVersionInfo() throws JalvaliaException;

	/** Performs a check-in on a separate thread that communicates back to the
	 * <code>OnCheckIn</code> listener when the work has been completed
     * @param username String username
     * @param password String password
     * @param deviceId String unique device ID
     * @param listener a callback when checkin has been completed
     */
    void asyncCheckin(final String username, final String password, String deviceId, OnCheckIn listener);

    /**
     * Performs a check-in on the same thread
     * @param username String username
     * @param password String password
     * @param deviceId String unique device ID
     * @throws JalvaliaException
     * @return Map<String, Object> the data map
     */
    Map<String, Object> checkIn(final String username, final String password, String deviceId) throws JalvaliaException;
    
    /**
     * Returns the logged in user's identity object
     * @return The identity object
     * @throws JalvaliaException 
     */
	IClientObject getIdentityObject() throws JalvaliaException;
    
    /**
     * Returns a splash image
     * @param thumbnail True to return thumbnail - False to return original image
	 * @param listener Listener Class to receive the splash image
     */
	void getSplashImage(boolean thumbnail, OnImageDownload listener);
	
	/**
	 * Returns whether the session has loaded an identity object
	 * @return boolean true if an identity object has been loaded
	 */
	boolean isHasIdentityObject();

	/**
	 * Register for a PIN.
	 * @param email user's email
	 * @param firstname user's first name
	 * @param lastname  user's last name
	 * @param pin  pin code
     * @param deviceId String unique device ID
     * @param appKey String application key
     * @return PIN token
	 * @throws JalvaliaException 
	 */
	String registerForPin(String email, String firstname, String lastname, String pin, String deviceId, String appKey)
			throws JalvaliaException;
}
