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
     * bypassCache sends the request with Cache-Control: no-cache; the no-argument overload below passes false.
     */
    Set<IClientObjectType> getClientObjectTypes(boolean bypassCache) throws JalvaliaException;
    Set<IClientObjectType> getClientObjectTypes() throws JalvaliaException;
    Set<String> getCategories() throws JalvaliaException;
    /**
     * Same bypassCache flag as getClientObjectTypes, applied to the category request.
     */
    Set<String> getCategories(boolean bypassCache) throws JalvaliaException;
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
     * @param start  the start index of the list
     * @param size  the number of applications
     * @param query  search text
     * @param category  category name
     * @param filterNative  native flag
     * @param bypassCache  bypass cache flag
     * @return List<IApplication>
     * @throws JalvaliaException 
     */
    List<IApplication> getAppList(int start, int size, String query, String category,
            boolean filterNative, boolean bypassCache) throws JalvaliaException;
    
    /**
     * Takes the same bypassCache flag as the six-argument getAppList above.
     */
    List<IApplication> getDeviceApplications(boolean bypassCache) throws JalvaliaException;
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
     * @param objectName  the name of the target object.
     * @param objectId  the unique identifier of the target object.
     * @param bypassCache  a boolean value indicating if the request should bypass the HTTP cache.
     * @return List<IAnnouncement>
     * @throws JalvaliaException 
     */
    List<IAnnouncement> getAnnouncements(String objectName, String objectId, boolean bypassCache) throws JalvaliaException;

    /**
     * Get a list of Polls.
     * @param start  the start index of the list
     * @param size  the number of polls
     * @param bypassCache  a boolean value indicating if the request should bypass the HTTP cache.
     * @return List<IPoll>
     * @throws JalvaliaException 
     */
    List<IPoll> getPolls(int start, int size, boolean bypassCache)  throws JalvaliaException;
    
    /**
     * Logs a user in to the session.  Returns the logged in IUser object
     */
    IUser login(String username, String password, String pin, String samlAssertion,
                   String samlProviderName) throws JalvaliaException;

    /**
     * Each shorter login overload drops a trailing argument: first samlProviderName, then samlAssertion,
     * then pin.
     */
    IUser login(String username, String password, String pin, String samlAssertion)
            throws JalvaliaException;

    IUser login(String username, String password, String pin) throws JalvaliaException;
    IUser login(String username, String password) throws JalvaliaException;
    
    /**
     * Unlike the other login forms, declares no checked exception.
     */
    IUser loginWithEmail(String email);
    
    /**
     * source is the last argument, after the contact details, password and pin.
     */
    IUser registerUser(String firstName, String lastName, String email, 
                String phoneNumber, String password, String pin, String source) throws JalvaliaException;
    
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
    
	Map<String, Object> getConfigurationData(String clientObjectName) throws JalvaliaException;

	/**
	 * Same lookup as the one-argument form, plus a parameter map.
	 */
	Map<String, Object> getConfigurationData(String clientObjectName, Map<String, Object> params) throws JalvaliaException;
	
	List<OfflineListener> getOfflineListeners();
	
    /**
     * Listeners stay registered until passed to unregisterOfflineListener.
     */
    void registerOfflineListener(OfflineListener listener);
    
    void unregisterOfflineListener(OfflineListener listener);

    /**
     * Takes the same bypassCache flag as executeService.
     */
    Object executeFunction(String name, Map<String, Object> params, final boolean bypassCache) throws JalvaliaException;
    
    /**
     * Execute a RESTful service.
     * @param serviceName String
     * @param serviceParams Map<String, Object>
     * @param bypassCache boolean
     * @throws JalvaliaException
     * @return Object
     */
    Object executeService(final String serviceName, Map<String, Object> serviceParams,
        final boolean bypassCache) throws JalvaliaException;
    
    /**
     * Executes the service with extra HeaderContent flags
     * @param serviceName String
     * @param serviceParams Map<String, Object>
     * @param bypassCache boolean
     * @param headerFlags int HeaderContent flags
     * @throws JalvaliaException
     * @return Object
     */
    Object executeService(final String serviceName, Map<String, Object> serviceParams,
        final boolean bypassCache, final int headerFlags) throws JalvaliaException;

    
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
     * @param tag String tag
     * @param latitude String latitude
     * @param longitude String longitude
     * @param listener a callback when checkin has been completed
     */
    void asyncCheckin(final String tag, final String latitude, String longitude, OnCheckIn listener);

    /**
     * Performs a check-in on the same thread
     * @param tag String tag
     * @param latitude String latitude
     * @param longitude String longitude
     * @throws JalvaliaException
     * @return Map<String, Object> the data map
     */
    Map<String, Object> checkIn(final String tag, final String latitude, String longitude) throws JalvaliaException;
    
    /**
     * Returns the logged in user's identity object
     * @return The identity object
     * @throws JalvaliaException 
     */
	IClientObject getIdentityObject() throws JalvaliaException;
    
    /**
     * Returns a splash image
     * @param bypassCache True to bypass the HTTP cache - False to allow a cached image
	 * @param listener Listener Class to receive the splash image
     */
	void getSplashImage(boolean bypassCache, OnImageDownload listener);
	
	/**
	 * Returns whether the session has loaded an identity object
	 * @return boolean true if an identity object has been loaded
	 */
	boolean isHasIdentityObject();

	/**
	 * Register for a PIN.
	 * @param firstName user's first name
	 * @param lastName  user's last name
	 * @param email user's email
	 * @param phoneNumber  user's phone number
     * @param password String password
     * @param source String registration source
     * @return PIN token
	 * @throws JalvaliaException 
	 */
	String registerForPin(String firstName, String lastName, String email, String phoneNumber, String password, String source)
			throws JalvaliaException;
}
