/*
 * Represents one app catalog entry, built from a server response map, from a Parcel, or empty, and
 * exposes its metadata, colors and policy flags through getters. The network methods build a URL
 * from the current Session's app URL and send it with auth headers through ServiceCall. ResultMaps
 * turns the status code into success or a JalvaliaException. writeToParcel and the Parcel
 * constructor share one fixed field order, so both must change together. The policy field is
 * static, so every instance shares it.
 */
package com.jalvalia.android.api.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvalia.android.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalvalia.android.api.ELogLevel;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IApplication;
import com.jalvalia.android.impl.Policy;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.EError;
import com.jalvalia.android.utils.EOperatingSystem;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class Application extends Common implements IApplication, Parcelable {


    private String name;
    private String appKey;
    private String description;
    private String hash;
    private String registrationMode;
    /**
     * mediaLinks is only carried through the Parcel; the map constructor fills media instead.
     */
    private String downloadUri, mediaLinks, modificationDate, appVersion, appVersionName;
    /**
     * These stay 0 unless min_version or max_version is present in the map, or a setter is called.
     */
    private int maxVersion, minVersion;

    private String appSize;
    private boolean externalApp, updateable, passcodeRequired, allowRootedAccess, allowSaveCredential;
    private List<String> categories, media;
    private String appPackageName, titleColor, titleTextColor, bodyColor, bodyTextColor, bodyHeaderColor, bodySubheaderColor, menuColor, menuTextColor, latestBuildDate;
    private EOperatingSystem operatingSystem;
    private int rating;
    private ELogLevel logLevel;

    /**
     * Static, so one Policy is shared by all instances; nothing in this class assigns it.
     */
    private static Policy policy;

    public Application() {
        updateable = false;
        passcodeRequired = false;
        allowRootedAccess = false;
        allowSaveCredential = false;

    }

    /**
     * Most string fields are read with a direct cast, so a non-String value such as a number
     * throws ClassCastException. The key, size, numeric and flag fields go through toString or
     * String.valueOf instead, so they accept any value type.
     */
    public Application(Map<String, Object> map) {

        updateable = false;
        passcodeRequired = false;
        allowRootedAccess = false;
        allowSaveCredential = false;

        if (map.containsKey("key")) {
            this.appKey = map.get("key").toString();
        }
        if (map.containsKey("modification_date")) {
            this.modificationDate = (String) map.get("modification_date");
        }

        if (map.containsKey("bundle_version")) {
            this.appVersion = (String) map.get("bundle_version");
        }
        if (map.containsKey("version_name")) {
            this.appVersionName = (String) map.get("version_name");
        }
        if (map.containsKey("build_date")) {
            this.latestBuildDate = (String) map.get("build_date");
        }
        if (map.containsKey("bundle_identifier")) {
            this.appPackageName = (String) map.get("bundle_identifier");
        }
        if (map.containsKey("name")) {
            this.name = (String) map.get("name");
        }
        if (map.containsKey("description")) {
            this.description = (String) map.get("description");
        }
        if (map.containsKey("hash")) {
            this.hash = (String) map.get("hash");
        }
        if (map.containsKey("registration_mode")) {
            this.registrationMode = (String) map.get("registration_mode");
        }
        if (map.containsKey("downloadUri")) {
            this.downloadUri = (String) map.get("downloadUri");
        }
        if (map.containsKey("title_color")) {
            this.titleColor = (String) map.get("title_color");
        }
        if (map.containsKey("title_text_color")) {
            this.titleTextColor = (String) map.get("title_text_color");
        }
        if (map.containsKey("body_color")) {
            this.bodyColor = (String) map.get("body_color");
        }
        if (map.containsKey("body_text_color")) {
            this.bodyTextColor = (String) map.get("body_text_color");
        }
        if (map.containsKey("body_header_color")) {
            this.bodyHeaderColor = (String) map.get("body_header_color");
        }
        if (map.containsKey("body_subheader_color")) {
            this.bodySubheaderColor = (String) map.get("body_subheader_color");
        }
        if (map.containsKey("menu_color")) {
            this.menuColor = (String) map.get("menu_color");
        }
        if (map.containsKey("menu_text_color")) {
            this.menuTextColor = (String) map.get("menu_text_color");
        }
        if (map.containsKey("size")) {
            // String.valueOf accepts any type, so a numeric size such as 1024 becomes "1024" and a
            // null value becomes "null".
            this.appSize = String.valueOf(map.get("size"));
        }
        if (map.containsKey("external")) {
            // The value must be a Boolean; a null value throws NullPointerException when it is
            // unboxed.
            this.externalApp = (Boolean) map.get("external");
        }
        // The text must match an enum constant name exactly, or valueOf throws
        // IllegalArgumentException; log_level below follows the same rule.
        if (map.get("operating_system") != null) {
            this.operatingSystem = EOperatingSystem.valueOf(map.get("operating_system").toString());
        }
        // The rating is parsed only when the StringUtils.isNumeric check passes. Otherwise it stays 0.
        if (map.get("rating") != null && StringUtils.
            isNumeric(map.get("rating").toString())) {
            this.rating = Integer.parseInt(map.get("rating").toString());
        }
        if (map.get("updateable") != null) {
            this.updateable = Boolean.parseBoolean(map.get("updateable").toString());
        }
        if (map.get("log_level") != null) {
            this.logLevel = ELogLevel.valueOf(map.get("log_level").toString());
        }
        // A present key keeps the list exactly as the map holds it, null included, while an absent
        // key gives an immutable empty list.
        if (map.containsKey("categories")) {
            this.categories = (List<String>)
                map.get("categories");
        } else {
            this.categories = Collections.emptyList();
        }
        // Integer.parseInt throws NumberFormatException for text that is not an integer, such as
        // "1.5".
        if (map.get("min_version") != null) {
            this.minVersion = Integer.parseInt(map.get("min_version").toString());
        }
        if (map.get("max_version") != null) {
            this.maxVersion = Integer.parseInt(map.get("max_version").toString());
        }
        // Each flag is true only when its key exists and its text equals "true", ignoring case, so
        // "yes" or a missing key gives false. A key that is present with a null value throws
        // NullPointerException.
        this.passcodeRequired = map.containsKey("require_passcode") && Boolean.parseBoolean(map.get("require_passcode").toString());
        this.allowRootedAccess = map.containsKey("allow_rooted_device") && Boolean.parseBoolean(map
                .get("allow_rooted_device").toString());
        this.allowSaveCredential = map.containsKey("allow_save_credentials") && Boolean.parseBoolean(map.get("allow_save_credentials").toString());

        // Utils.getMediaList converts the list only when the value really is a List; otherwise
        // media stays null, unlike categories, which falls back to an empty list.
        if (map.containsKey("mediaLinks") && map.get("mediaLinks") instanceof List) {
            media = Utils.getMediaList((List<Map<String, Object>>) map.get("mediaLinks"));
        }

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and readByte != 0 turns the
     * stored 1 or 0 back into a boolean. logLevel, minVersion, maxVersion and latestBuildDate are
     * not in the parcel, so they come back as null or 0.
     */
    public Application(Parcel in) {
        updateable = false;
        passcodeRequired = false;
        allowRootedAccess = false;
        allowSaveCredential = false;

        name = in.readString();
        appKey = in.readString();
        description = in.readString();
        hash = in.readString();
        registrationMode = in.readString();
        downloadUri = in.readString();
        mediaLinks = in.readString();
        modificationDate = in.readString();
        appVersion = in.readString();
        appVersionName = in.readString();
        appSize = in.readString();
        appPackageName = in.readString();
        externalApp = in.readByte() != 0;
        // readStringList fills an existing list, so fresh ArrayLists are created first; after a
        // round trip categories can be modified even if it began as the immutable empty list.
        categories = new ArrayList<String>();
        in.readStringList(categories);
        media = new ArrayList<String>();
        in.readStringList(media);

        String osName = in.readString();
        // A null or empty name falls back to ANDROID.
        operatingSystem = !StringUtils.isEmpty(osName) ? EOperatingSystem.valueOf(osName) : EOperatingSystem.ANDROID;
        String rate = in.readString();
        // An empty value, or one that fails the StringUtils.isNumeric check, gives 2. A written "4" comes back as
        // 4.
        rating = !StringUtils.isEmpty(rate) && StringUtils.isNumeric
            (rate) ? Integer.valueOf(rate) : 2;
        passcodeRequired = in.readByte() != 0;
        allowRootedAccess = in.readByte() != 0;
        allowSaveCredential = in.readByte() != 0;
        titleColor = in.readString();
        titleTextColor = in.readString();
        bodyColor = in.readString();
        bodyTextColor = in.readString();
        bodyHeaderColor = in.readString();
        bodySubheaderColor = in.readString();
        menuColor = in.readString();
        menuTextColor = in.readString();
        updateable = in.readByte() != 0;

    }

    /**
     * Android's Parcelable contract uses this to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<Application> CREATOR = new Creator<Application>() {

        @Override
        public Application createFromParcel(Parcel in) {
            return new Application(in);
        }

        @Override
        public Application[] newArray(int size) {
            return new Application[size];
        }
    };


    /**
     * The URL is the app base with one "/" added if missing, then the app-details path, this key
     * and "/ratings". A null result becomes UNKNOWN_ERROR. A 204 is only logged. Codes other than
     * 200 and 204 go to ResultMaps.handleError.
     */
    @Override
    public void createRating(int rating, String comment) throws JalvaliaException {
        StringBuilder urlString = new StringBuilder(Session.getInstance().getAppUrl());
        if (!Session.getInstance().getAppUrl().endsWith("/")) {
            urlString.append("/");
        }
        Map<String, Object> headers = buildHeaderMap(Session.getInstance().getAuthToken());
        Map<String, Object> payload = new HashMap<String, Object>();

        payload.put("rating", rating);
        payload.put("comment", comment);
        urlString.append(Constants.getAppDetails()).append(this.appKey).append("/ratings");
        ServiceCall call = new ServiceCall(urlString.toString(), "POST", payload, headers, false);
        Map<String, Object> result = call.executeRequest();
        if (result == null) {
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
        }
        int statusCode = ResultMaps.statusCode(result, "code");
        // A result map without a "response" entry makes toString throw NullPointerException.
        String response = result.get("response").toString();
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Log.w(getClass().getCanonicalName(), "App doesn't have screen shots");
        }
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
            ResultMaps.handleError(result, "code", response);
        }
    }

    /**
     * Fetches details for the key passed in, not for this instance's key, and parses them into a
     * new Application. Errors from getAppDetail pass through unchanged, while any parse or
     * map-reading failure, such as a ClassCastException, becomes UNKNOWN_ERROR.
     */
    @Override
    public IApplication getDetail(String appKey, boolean bypassCache) throws JalvaliaException {
        String appDetail = getAppDetail(appKey, bypassCache);
        try {
            Map<String, Object> map = mapper.readValue(appDetail, new TypeReference<Map<String, Object>>() {
            });
            return new Application(map);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
        }
    }

    @Override
    public int describeContents() {

        // 0 tells Android that the parcel holds no file descriptors.
        return 0;
    }

    public String getAppKey() {
        return this.appKey;
    }

    @Override
    public String getAppPackageName() {
        return appPackageName;
    }

    @Override
    public String getAppSize() {

        return appSize;
    }



    @Override
    public String getAppVersion() {
        return this.appVersion;
    }

    @Override
    public String getAppVersionName() {
        return this.appVersionName;
    }

    @Override
    public String getBodyColor() {
        return this.bodyColor;
    }

    @Override
    public String getBodyHeaderColor() {
        return this.bodyHeaderColor;
    }

    @Override
    public String getBodySubheaderColor() {
        return this.bodySubheaderColor;
    }

    @Override
    public String getBodyTextColor() {
        return this.bodyTextColor;
    }

    @Override
    public List<String> getCategories() {
        return categories;
    }

    /**
     * Obtain the description of the application.
     *
     * @return the description.
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Get the URI where the application can be downloaded from.
     *
     * @return the download URI.
     */
    @Override
    public String getDownloadUri() {
        return this.downloadUri;
    }

    @Override
    public String getHash() {

        return hash;
    }

    @Override
    public String getIconUrl() {
        StringBuilder sb = new StringBuilder();

        try {
            String baseUrl = Session.getInstance().getAppUrl();
            sb.append(baseUrl);
            if (!baseUrl.endsWith("/")) {
                sb.append("/");
            }
            sb.append("client-api/api/apps/");
            sb.append(this.appKey);
            sb.append("?type=icon");
            return sb.toString();
        } catch (Exception e) {
            Log.wtf(Application.class.getCanonicalName(), e);
            sb.append("images/no_icon.png");
            return sb.toString();

        }
    }

    @Override
    public String getKey() {

        return this.appKey;
    }

    @Override
    public ELogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public int getMaxVersion() {
        return this.maxVersion;
    }

    @Override
    public List<String> getMediaLink() {
        return media;
    }

    @Override
    public String getMenuColor() {
        return this.menuColor;
    }

    @Override
    public String getMenuTextColor() {
        return this.menuTextColor;
    }

    @Override
    public int getMinVersion() {
        return this.minVersion;
    }

    @Override
    public String getModifiedDate() {

        return this.modificationDate;
    }

    /**
     * Obtain the name of the application.
     *
     * @return the application's name.
     */
    @Override
    public String getName() {
        return name;
    }



    @Override
    public EOperatingSystem getOperatingSystem() {
        return this.operatingSystem;
    }

    public Policy getPolicy() {
        // Reads the static field, so every instance returns the same Policy.
        return Application.policy;
    }

    /**
     * The int field is boxed, so this never returns null; it is 0 when no numeric rating was
     * parsed.
     */
    @Override
    public Integer getRating() {

        return rating;
    }

    @Override
    public String getRegistrationMode() {
        return this.registrationMode;
    }

    @Override
    public String getTitleColor() {
        return this.titleColor;
    }

    @Override
    public String getTitleTextColor() {
        return this.titleTextColor;
    }

    @Override
    public boolean isAllowRootedAccess() {
        return this.allowRootedAccess;
    }

    @Override
    public boolean isAllowSaveCredential() {
        return this.allowSaveCredential;
    }

    @Override
    public boolean isExternalApp() {
        return this.externalApp;
    }

    @Override
    public boolean isPasscodeRequired() {

        return this.passcodeRequired;
    }

    @Override
    public boolean isUpdateable() {

        return this.updateable;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    @Override
    public void setLogLevel(ELogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;

    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * The order here defines the parcel layout, so any new field must be written and read at the
     * same position. logLevel, minVersion, maxVersion, latestBuildDate and policy are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(appKey);
        dest.writeString(description);
        dest.writeString(hash);
        dest.writeString(registrationMode);
        dest.writeString(downloadUri);
        dest.writeString(mediaLinks);
        dest.writeString(modificationDate);
        dest.writeString(appVersion);
        dest.writeString(appVersionName);
        dest.writeString(appSize);
        dest.writeString(appPackageName);
        dest.writeByte((byte) (externalApp ? 1 : 0));
        dest.writeStringList(categories);
        dest.writeStringList(media);
        // The enum is written by name so the reader can restore it with valueOf. A missing one is
        // written as null, which the reader restores as ANDROID.
        dest.writeString(operatingSystem != null ? operatingSystem.name() : null);
        // The rating is written as text so the reader can apply the same StringUtils.isNumeric check as the map
        // path.
        dest.writeString(String.valueOf(rating));
        dest.writeByte((byte) (passcodeRequired ? 1 : 0));
        dest.writeByte((byte) (allowRootedAccess ? 1 : 0));
        dest.writeByte((byte) (allowSaveCredential ? 1 : 0));
        dest.writeString(titleColor);
        dest.writeString(titleTextColor);
        dest.writeString(bodyColor);
        dest.writeString(bodyTextColor);
        dest.writeString(bodyHeaderColor);
        dest.writeString(bodySubheaderColor);
        dest.writeString(menuColor);
        dest.writeString(menuTextColor);
        dest.writeByte((byte) (updateable ? 1 : 0));
    }

    @Override
    public List<Map<String, Object>> getDetail() throws JalvaliaException {
        // Passes false, so ServiceCall may answer from its cache.
        return getDetail(false);
    }

    /**
     * Returns this app's mediaLinks list of maps, or an empty list when the key is missing, is not
     * a List, or holds an empty list. String.valueOf turns a null key into the text "null" in the
     * URL.
     */
    @Override
    public List<Map<String, Object>> getDetail(boolean bypassCache) throws JalvaliaException {
        List<Map<String, Object>> mediaLinksValue;
        String appDetail = getAppDetail(String.valueOf(this.appKey), bypassCache);

        try {
            Map<String, Object> map = mapper.readValue(appDetail, typeMapStringObject);
            if (map != null && map.containsKey("mediaLinks") && map.get("mediaLinks") != null && map.get
                ("mediaLinks") instanceof List) {

                mediaLinksValue = (List<Map<String, Object>>) map.get("mediaLinks");
                if (mediaLinksValue != null && !mediaLinksValue.isEmpty()) {
                    return mediaLinksValue;
                }
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            // Parse failures become UNKNOWN_ERROR; errors thrown by getAppDetail happen before the
            // try block and pass through unchanged.
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
        }
        return Collections.emptyList();
    }

    /**
     * Fetches the raw details of an app from the server.
     */
    private String getAppDetail(String appKey, boolean bypassCache) throws JalvaliaException {
        StringBuilder urlString = new StringBuilder(Session.getInstance().getAppUrl());
        if (!Session.getInstance().getAppUrl().endsWith("/")) {
            urlString.append("/");
        }
        Map<String, Object> headers = buildHeaderMap(Session.getInstance().getAuthToken());
        urlString.append(Constants.getAppDetails()).append(appKey).append("/details");

        // bypassCache is passed straight to ServiceCall, which decides whether a cached response
        // may be used.
        ServiceCall call = new ServiceCall(urlString.toString(), "GET", null, headers, bypassCache);
        Map<String, Object> result = call.executeRequest();
        if (result == null) {
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
        }
        int statusCode = ResultMaps.statusCode(result, "code");
        String appDetail = result.get("response").toString();
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            throw new JalvaliaException(EError.UNKNOWN_ERROR).add("http_code", result.get("code").toString())
                .add("exception", "No App details found");
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            ResultMaps.handleError(result, "code", appDetail);
        }

        return appDetail;
    }

    /**
     * Sends this app's hash as app_version together with its key. Its status handling matches
     * createRating.
     */
    @Override
    public void postApplicationUpdate() throws JalvaliaException {

        Map<String, Object> headers = Common.buildHeaderMap(Session.getInstance().getAuthToken());
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("app_version", getHash());
        payload.put("app_key", getAppKey());
        StringBuilder urlString = new StringBuilder(Session.getInstance().getAppUrl());
        // The endpoint path is appended directly to the app URL, with no "/" added, unlike the
        // other requests in this class.
        urlString.append(Constants.postDeviceApplicationUpdate());
        ServiceCall call = new ServiceCall(urlString.toString(), "POST", payload, headers, false);
        Map<String, Object> result = call.executeRequest();
        if (result == null) {
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
        }
        int statusCode = ResultMaps.statusCode(result, "code");
        String response = result.get("response").toString();
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            Log.w(getClass().getCanonicalName(), "App doesn't have screen shots");
        }
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
            ResultMaps.handleError(result, "code", response);
        }
    }
}
