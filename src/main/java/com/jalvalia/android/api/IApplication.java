package com.jalvalia.android.api;

import com.jalvalia.android.utils.EOperatingSystem;

import java.util.List;
import java.util.Map;

/**
 * An application as seen by the session: display data, theme colors, package details and access
 * flags, plus calls that post to or read from the backend.
 */
public interface IApplication {
	/**
	 * Gets the display name
	 * @return String display name
	 */
	String getName();

	/**
	 * Gets the description of the application
	 *
	 * @return String description of the application
	 */
	String getDescription();

	/**
	 * Gets the list of categories for this app
	 *
	 * @return List<String> of categories
	 */
	List<String> getCategories();

	/**
	 * Gets the application key
	 * @return String application key
	 */
	String getKey();

	/**
	 * Theme colors come back as plain strings; this interface sets no format for them, so parse
	 * them where they are used.
	 */
	String getTitleColor();

	String getTitleTextColor();

	String getBodyHeaderColor();

	String getBodySubheaderColor();

	String getBodyTextColor();

	String getBodyColor();

	String getMenuColor();

	String getMenuTextColor();

	/**
	 * A raw string rather than an enum, so compare it with the values exactly as received.
	 */
	String getRegistrationMode();

	/**
	 * Gets the download link for this application
	 * @return String url
	 */
	String getDownloadUri();

	/**
	 * Gets the icon URL
	 * @return String icon URL
	 */
	String getIconUrl();

	/**
	 * Gets the hash of the application file
	 * @return String file hash
	 */
	String getHash();

	/**
	 * Gets the android package of the app
	 * @return String android package name
	 */
	String getAppPackageName();

	/**
	 * Gets the android package version number
	 * @return String android version
	 */
	String getAppVersion();

	/**
	 * Gets the android package version string
	 * @return String android version name
	 */
	String getAppVersionName();

	/**
	 * Gets the current android package file size
	 * @return String file size
	 */
	String getAppSize();

	/**
	 * Whether the application can be updated
	 * @return true if the app is updateable, false otherwise
	 */
	boolean isUpdateable();

	/**
	 * Is the device passcode required
	 * @return true is passcode required, false otherwise
	 */
	boolean isPasscodeRequired();

	/**
	 * Get the minimum version of this app
	 * @return int min version number
	 */
	int getMinVersion();

	/**
	 * Get the maximum version allowed for this application
	 * @return int max version
	 */
	int getMaxVersion();

	/**
	 * Get the rating of this application
	 * @return Integer rating
	 */
	Integer getRating();

	/**
	 * Get the media links for this application
	 * @return List<String> media links
	 */
	List<String> getMediaLink();

	/**
	 * Get the modified date for this application
	 * @return String date of last modification
	 */
	String getModifiedDate();

	/**
	 * Get the operating system that this object is based
	 * @return EOperatingSystem object
	 */
	EOperatingSystem getOperatingSystem();

	/**
	 * Posts a rating for this application to the backend
	 * @param rating Integer of the application rating
	 * @param comment String of any comment
	 * @throws JalvaliaException
	 */
	void createRating(int rating, String comment) throws JalvaliaException;

	/**
	 * Should the app be allowed on a rooted device
	 * @return True - allow on rooted, False - otherwise
	 */
	boolean isAllowRootedAccess();

	/**
	 * Should the app be allowed to save credentials
	 * @return True - allow, False - otherwise
	 */
	boolean isAllowSaveCredential();

	/**
	 * Is this an external URL link
	 * @return true if this app is a web browser link, false otherwise
	 */
	boolean isExternalApp();

	/**
	 * Gets the custom SDK logging level.
	 * @return ELogLevel log level enum
	 */
	ELogLevel getLogLevel();

	/**
	 * Sets the custom SDK logging level.
	 * @param logLevel ELogLevel the logging level for the SDK to define
	 */
	void setLogLevel(ELogLevel logLevel);

	/**
	 * Alerts the backend/server that this app has been updated.
	 * @throws JalvaliaException
	 */
	void postApplicationUpdate() throws JalvaliaException;

	/**
	 * Get the detail records of this application
	 * @return List<Map<String, Object>> detail records
	 * @throws JalvaliaException
	 */
	List<Map<String, Object>> getDetail() throws JalvaliaException;

	/**
	 * Get the detail records of this application
	 * @param bypassCache boolean true - bypasses the HTTP cache
	 * @return List<Map<String, Object>> detail records
	 * @throws JalvaliaException
	 */
	List<Map<String, Object>> getDetail(boolean bypassCache) throws JalvaliaException;

	/**
	 * gets the IApplication for specified keys
	 * @param key String app key
	 * @param bypassCache boolean true - bypasses the HTTP cache
	 * @return IApplication the matching application
	 * @throws JalvaliaException
	 */
	IApplication getDetail(String key, boolean bypassCache) throws JalvaliaException;
}
