/*
 * Holds the shared string keys, HTTP method names and relative client API paths that requests are
 * built from, plus one lenient Jackson mapper. Path getters containing %s are format templates
 * meant for String.format, with values supplied in placeholder order, and the rest are used as
 * they are. Several getters just return another getter's template, so changing one path changes
 * every alias of it. Paths carry no host and no leading slash.
 */
package com.jalvalia.android.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Constants {

    public static final String INSTALLER_PREFS = "installer_prefs";

    // constants for request parameters for access token
    public static final String ACCESS_TOKEN = "access_token";
    public static final String AUTHORIZATION = "Authorization";

    public static final String EXPIRES_IN = "expires_in";
    public static final String CURRENT_TIME = "current_time";
    public static final String APP_VERSION_CODE = "app_version_code";
    public static final String REFRESH_TOKEN = "refresh_token";

    // credentials for a password-protected resource
    public static final String USERNAME = "email";
    /**
     * USERNAME above sends its value under the key "email", not "username".
     */
    public static final String PASSWORD = "password";

    // constants for OAuth2
    public static final String GRANT_TYPE = "grant_type";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String TOKEN_URL = "token_url";
    public static final String TOKEN_EXPIRATION = "token_expiration";

    public static final String GCM_METADATA_KEY = "com.halosys.gcm";

    public static final String ENABLE_NOTIFICATION_KEY = "com.halosys.notification";
    public static final String MAX_LOG_COUNT_KEY = "com.halosys.logcount";
    public static final String CACHE_SIZE_KEY = "com.halosys.cache";
    public static final String BEARER = "bearer";

    /**
     * These are the exact uppercase method tokens accepted by HttpURLConnection.setRequestMethod.
     */
    public static final String HTTP_GET_METHOD = "GET";
    public static final String HTTP_POST_METHOD = "POST";
    public static final String HTTP_PUT_METHOD = "PUT";
    public static final String HTTP_DELETE_METHOD = "DELETE";
    public static final String HTTP_OPTIONS_METHOD = "OPTIONS";
    public static final String HTTP_HEAD_METHOD = "HEAD";
    public static final String HTTP_TRACE_METHOD = "TRACE";

    public static final String PENDING_INTENT_ACTION = "com.jalvalia.action.tokenrefresh";
    
    /**
     * Holds a reference to the a safe deserializer. The deserializer behaves (almost) the same as
     * the default object mapper with the exception that it will bypass the exception for certain failures such as
     * missing feature (e.g. a property is null or empty when it is supposed to have a value of if an enumeration is outdated)
     */
    private static final ObjectMapper safeMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);

    public static String getTokenUrl() {
        return "client-api/api/token/";
    }

    public static String getLogoutUrl() {
        return "client-api/api/revoke/";
    }

    public static String getCustomLogout() {
        return "client-api/api/revoke/custom";
    }

    /**
     * One placeholder, followed by the fixed type=splash query parameter.
     */
    public static String getSplashUrl() { return "client-api/api/apps/%s?type=splash";}

    public static String getVerifyUrl() {
        return "client-api/api/apps";
    }

    /**
     * Takes two placeholders in order and is the same template that getUpdateClientObject and
     * getDeleteClientObject return.
     */
    public static String getClientObject() {
        return "client-api/api/services/%s/%s";
    }

    /**
     * Alias of listClientObjectField, which returns the same single-placeholder path as
     * getCreateClientObject and getFilterDeleteClientObject.
     */
    public static String getFilteredClientObjectHead() {
        return Constants.listClientObjectField();
    }

    public static String getClientObjectMetadata() {
        return "client-api/api/services/%s?metadata=true";
    }

    public static String getFunctionUrl() {
        return "client-api/api/function/%s";
    }

    public static String getApps() { return "client-api/api/apps"; }

    public static String getAppDetails() { return "client-api/api/apps/"; }

    public static String getCreateClientObject() {
        return "client-api/api/services/%s";
    }

    public static String getDeviceEventLogURL() {
        return "client-api/api/devicelog";
    }

    public static String getDeviceApplications() {
        return "client-api/api/devices/apps";
    }

    public static String getUpdateClientObject() {
        return "client-api/api/services/%s/%s";
    }

    public static String getDeleteClientObject() {
        return "client-api/api/services/%s/%s";
    }

    public static String getFilterDeleteClientObject() {
        return "client-api/api/services/%s";
    }

    /**
     * Alias that returns exactly the getCreateClientObject template.
     */
    public static String getSearchClientObject() {
        return Constants.getCreateClientObject();
    }

    public static String postDeviceApplicationUpdate() {
        return "client-api/api/devices/apps/";
    }

    /**
     * Alias of getRelatedClientObjects, so adding and listing related objects share the
     * three-placeholder path.
     */
    public static String addRelatedClientObject() {
        return Constants.getRelatedClientObjects();
    }

    public static String getRelatedClientObjects() {
        return "client-api/api/services/%s/%s/%s";
    }

    public static String getClientObjects() {
        return "client-api/api/services";
    }

    public static String getUpdateFilter() {
        return "client-api/api/services/%s/update";
    }

    public static String getBulkCreateURL() {
        return "client-api/api/bulk/%s";
    }

    /**
     * The bulk templates share one placeholder and differ only in their trailing segment: none for
     * create, then update, upsert and delete.
     */
    public static String getBulkUpdateURL() {
        return "client-api/api/bulk/%s/update";
    }

    public static String getBulkUpsertURL() {
        return "client-api/api/bulk/%s/upsert";
    }

    public static String getBulkDeleteURL() {
        return "client-api/api/bulk/%s/delete";
    }

    public static String listClientObjectField() {
        return "client-api/api/services/%s";
    }

    public static String getCheckInUrl() {
        return "client-api/api/checkin";
    }

    public static String getUserRegistration() {
        return "client-api/api/users/";
    }

    public static String getUserUpdate() {
        return "client-api/api/users/update";
    }

    public static String getPasswordReset() {
        return "client-api/api/users/reset_password";
    }

    public static String getAppRolesURL() {
        return "client-api/api/apps/roles";
    }

    /**
     * Unlike the templates, the role id is concatenated directly without encoding, so a null id
     * puts the text "null" into the path.
     */
    public static String getUserRoleUrl(String roleId) {
        return "client-api/api/apps/roles/"+ roleId + "/users";
    }

    public static String getAppUsersURL() {
        return "client-api/api/apps/users";
    }

    public static String getCategories() {
        return "client-api/api/categories";
    }

    /**
     * Alias of getPollChoiceResponseURL; both take a single placeholder.
     */
    public static String getPollResultsURL() { return Constants.getPollChoiceResponseURL();
    }

    public static String getPollChoiceResponseURL() {
        return "client-api/api/polls/%s/results";
    }

    public static String getPollUrl() {
        return "client-api/api/polls";
    }

    public static String getAnnouncementsUrl() {
        return "client-api/api/psa";
    }

    /**
     * getDownloadApp, getDownloadIcon and getAppDetails all return the same path, ending in a
     * slash.
     */
    public static String getDownloadApp() {
        return "client-api/api/apps/";
    }

    public static String getDownloadIcon() {
        return "client-api/api/apps/";
    }

    public static String getVersionUrl() {
        return "client-api/api/version";
    }

    public static String getCodeServiceUrl() {
        return "client-api/api/code/%s";
    }

    public static String getRegistration() {
        return "client-api/api/register/";
    }

    /**
     * Returns the single shared instance, not a copy; a configured ObjectMapper can be used from
     * many threads, but calling configure on it again would change behaviour for every caller.
     * With its settings, unknown JSON properties are skipped, ignored properties do not fail, and
     * a JSON null for a primitive field leaves that type's default, such as 0 or false.
     */
    public static ObjectMapper getSafeMapper() {
        return safeMapper;
    }
}
