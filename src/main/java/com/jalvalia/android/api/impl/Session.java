/*
 * Holds one process-wide client session for a remote application service: the app's credentials,
 * its verification state, the logged-in user and tokens, and wrappers for the service's REST
 * calls. intialize(Context) reads the app name, URL, key and secret from manifest meta-data and
 * builds the single instance, which then sets up the HTTP response cache, the log file, the cookie
 * handler and a connectivity receiver. getInstance() runs doVerify under a lock until verification
 * succeeds; the signed verify call yields the Policy, the Application, the session key and the
 * session expiry. Login needs that Policy; it posts a token request, stores the tokens, may
 * schedule a refresh alarm, builds the User and loads the client object types. Most other calls
 * build an auth header, send one ServiceCall, read its "code" and "response" entries and parse the
 * JSON body.
 */
package com.jalvalia.android.api.impl;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalvalia.android.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jalvalia.android.HeaderContent;
import com.jalvalia.android.api.ELogLevel;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IAnnouncement;
import com.jalvalia.android.api.IApplication;
import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.IPoll;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.api.listeners.OfflineListener;
import com.jalvalia.android.api.listeners.OnCheckIn;
import com.jalvalia.android.api.listeners.OnImageDownload;
import com.jalvalia.android.api.listeners.OnVerified;
import com.jalvalia.android.async.AsyncCheckIn;
import com.jalvalia.android.config.AppConfig;
import com.jalvalia.android.impl.FieldMetadata;
import com.jalvalia.android.impl.Policy;
import com.jalvalia.android.listeners.OnDownloadListener;
import com.jalvalia.android.listeners.OnLoginComplete;
import com.jalvalia.android.preferences.ObscureSharedPreferences;
import com.jalvalia.android.service.OfflineSyncService;
import com.jalvalia.android.utils.Constants;
import com.jalvalia.android.utils.DownloadService;
import com.jalvalia.android.utils.EError;
import com.jalvalia.android.utils.EMethodType;
import com.jalvalia.android.utils.PersistentCookieStore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import build.BuildInfo;

import com.google.common.collect.ImmutableMap;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;


/**
 * Almost all state is static and shared by every caller, so setting instance to null in
 * clearAppSession leaves the policy, tokens, user and caches in place. Only appLog and
 * offlineListeners belong to an individual object.
 */
public class Session extends Common implements ISession {
    private static final String TAG = Session.class.getSimpleName();
    /**
     * Meta-data keys that intialize(Context) reads from the application manifest; the name, URL,
     * key and secret must be present and non-empty.
     */
    private static final String APP_KEY_META_DATA = "com.jalvalia.appKey";
    private static final String APP_SECRET_META_DATA = "com.jalvalia.appSecret";
    private static final String APP_NAME_META_DATA = "com.jalvalia.appName";
    private static final String APP_URL_META_DATA = "com.jalvalia.appUrl";
    private static final String APP_PROTOCOL_LOG_META_DATA = "com.jalvalia.SDKLog";

    /**
     * Optional manifest keys: an absent refresh-token key means refresh alarms are on, and an
     * absent timeout key keeps the default of 120000.
     */
    private static final String APP_USE_REFRESH_TOKEN = "com.halosys.useRefreshToken";
    private static final String APP_CONNECTION_TIMEOUT = "com.halosys.connectionTimeout";
    /**
     * Lock for the second null check when the single instance is created.
     */
    private static final Object mutex = new Object();
    /**
     * Serialises doVerify in getInstance, so threads that arrive together wait and then see the
     * flag set by the first one.
     */
    private static final Object verifyLock = new Object();
    /**
     * Assigned once by intialize and set back to null only by clearAppSession.
     */
    private static Session instance;
    private static String appName;
    private static String appKey;
    private static String appSecret;
    /**
     * After the constructor this always ends with "/", so the Constants paths can be appended
     * directly.
     */
    private static String appUrl;

    /**
     * Taken from the verify response's "key" entry; doVerify also uses it to re-key the obscured
     * preferences.
     */
    private static String sessionKey;

    /**
     * Becomes true only when the verify call returns HTTP 200; the constructor, logout,
     * customLogout and a failure late in doVerify set it back to false, and getInstance verifies
     * again while it is false.
     */
    public static volatile boolean isVerificationDone = false;
    private static String mAuthenticationProvider;
    /**
     * Null until a verify call gets far enough to build one; most API calls throw
     * APP_VERIFICATION_REQUIRED while it is null. The body codes 34 and 32 also set it just before
     * ACCESS_DENIED is thrown.
     */
    private static Policy policy;
    /**
     * Built from the verify response; it supplies the log level and the registration mode that
     * loginWithEmail checks.
     */
    private static IApplication application;

    /**
     * Per-object flag parsed from the manifest log key and returned by isDebugLoggingEnabled.
     */
    private boolean appLog;
    private static boolean useRefreshToken;

    /**
     * Now plus the verify response's session_length in minutes; it stays null when that value is
     * absent or not numeric.
     */
    private static Date sessionExpiration;
    private static String samlUrl;
    private static ObscureSharedPreferences mSharedPreferences;
    /**
     * The login response's identity_object map; getIdentityObject reads the type's key field from
     * it.
     */
    private static Map<String, Object> identityMap;
    /**
     * Name of the identity object type from the login response; getIdentityObject returns null
     * while it is empty.
     */
    private static String identityObjectName;
    /**
     * Set to true by _getClientObjectTypes when any type is flagged as the identity object;
     * nothing in this class resets it.
     */
    private static boolean hasIdentityObject;
    /**
     * Update details filled by checkUpdateAvailable when the server reports a different bundle
     * version.
     */
    private static String downloadUri;
    private static boolean updateAvailable;
    private static String errorForUpdate;
    /**
     * Written by the verify worker thread and read back only after that thread is joined.
     */
    private static Map<String, Object> verifyResult;
    /**
     * Cache of the object types; null means not loaded, and clearUser resets it so that the next
     * call fetches them again.
     */
    private static Set<IClientObjectType> clientObjectTypes;
    /**
     * Stored by setmListener and returned by getSAMLAuthenticatorListener; this class never calls
     * it.
     */
    private static OnVerified mListener;
    /**
     * Last user returned by a login or registration; getUser returns it before it falls back to
     * the saved credentials.
     */
    private static IUser loggedinUser;
    /**
     * One optional callback, fired inside _login after the token has been stored.
     */
    private static OnLoginComplete onLoginComplete;
    /**
     * Created lazily by registerOfflineListener; it stays null until the first registration.
     */
    private List<OfflineListener> offlineListeners;
    /**
     * Package-private and static; intialize(Context) replaces it with the manifest value when the
     * key is present.
     */
    static int CONNECTION_TIMEOUT = 120000;
    
    /**
     * Private so that only intialize can create an object. With a null context only the static
     * fields are set and no preferences are opened; with a context, the full token URL is saved in
     * the obscured preferences under "token_url".
     */
    private Session(final Context context, final String _appName,
            final String passedAppUrl, final String _appKey,
            final String _appSecret, final boolean appLog,
            final boolean useRefreshToken) {
	        
    	mContext = context;
		appName = _appName;
		// For example "srv/api" becomes "srv/api/", while "srv/api/" is kept as it is.
		if (!passedAppUrl.endsWith("/")) {
			appUrl = passedAppUrl + "/";
		} else {
			appUrl = passedAppUrl;
		}
        if (context != null) {
        	mContext = context;
		    mApplicationContext = context.getApplicationContext();
		    // The preferences file is named after the package and opened in private mode; doVerify
		    // opens it again once the session key is known.
		    mSharedPreferences = ObscureSharedPreferences.getPrefs(context, mContext.getPackageName(), Context.MODE_PRIVATE);
		    mSharedPreferences
				.edit()
		        .putString("token_url", appUrl + Constants.getTokenUrl()).apply();
    	}
        
		appKey = _appKey;
		appSecret = _appSecret;
		this.appLog = appLog;
		Session.useRefreshToken = useRefreshToken;
		// A new object always starts unverified, so the first getInstance performs the verify
		// call.
		isVerificationDone = false;
	}
    
    /**
     * Checks the required keys in the order name, URL, key, secret, so the first missing one is
     * the key named in MISSING_MANIFEST_ENTRIES. Any exception, checked or not, reaches the caller
     * unwrapped through sneakyThrow.
     */
    public static void intialize(final Context context) {
        try {
	    String _appName, _appUrl;
	    _appName = getManifestProperty(context, APP_NAME_META_DATA);
	    if (StringUtils.isEmpty(_appName)) {
	        throw new JalvaliaException(
	                EError.MISSING_MANIFEST_ENTRIES)
	                .add(APP_NAME_META_DATA);
	    }
	    _appUrl = getManifestProperty(context, APP_URL_META_DATA);
	    if (StringUtils.isEmpty(_appUrl)) {
	        throw new JalvaliaException(
	                EError.MISSING_MANIFEST_ENTRIES)
	                .add(APP_URL_META_DATA);
	    }
	    String _appKey = getManifestProperty(context, APP_KEY_META_DATA);
	    if (StringUtils.isEmpty(_appKey)) {
	        throw new JalvaliaException(
	                EError.MISSING_MANIFEST_ENTRIES)
	                .add(APP_KEY_META_DATA);
	    }
	    String _appSecret = getManifestProperty(context, APP_SECRET_META_DATA);
	    if (StringUtils.isEmpty(_appSecret)) {
	        throw new JalvaliaException(
	                EError.MISSING_MANIFEST_ENTRIES)
	                .add(APP_SECRET_META_DATA);
	    }
	    // Boolean.parseBoolean(null) is false, so protocol logging is off when the key is absent.
	    boolean appLog = Boolean.parseBoolean(getManifestProperty(context,
	            APP_PROTOCOL_LOG_META_DATA));
	
	    // An absent key gives true; a present value is parsed, so anything other than "true" in
	    // any letter case gives false.
	    boolean useRefreshTokenSetting = false;
	    if (getManifestProperty(context, APP_USE_REFRESH_TOKEN) == null) {
	        useRefreshTokenSetting = true;
	    } else {
	        useRefreshTokenSetting = Boolean.parseBoolean(getManifestProperty(context, APP_USE_REFRESH_TOKEN));
	    }
	    
	    // A non-numeric value makes Integer.parseInt throw NumberFormatException, which passes to
	    // the caller through the catch below.
	    if(getManifestProperty(context, APP_CONNECTION_TIMEOUT) == null) {
	        CONNECTION_TIMEOUT = 120000;
	    } else {
            CONNECTION_TIMEOUT = Integer.parseInt(getManifestProperty(context, APP_CONNECTION_TIMEOUT));
        }
				
	    // Once an instance exists, the seven-argument overload ignores all of these values.
	    intialize(context, _appName, _appUrl, _appKey, _appSecret, appLog,
	    		useRefreshTokenSetting);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
	}
    
    
    /**
     * Double-checked creation: the outer test skips the lock once an instance exists, and the
     * inner test stops two racing threads from both constructing one. Later calls do nothing, even
     * with different arguments.
     */
    public static void intialize(final Context context, final String _appName,
            final String passedAppUrl, final String _appKey,
            final String _appSecret, final boolean appLog,
            final boolean useRefreshToken) {
        if (instance == null) {
            synchronized (mutex) {
            	if (instance == null) {
                    // The instance must exist before the next three calls, since each of them
                    // reads instance.getApplicationContext().
                    instance = new Session(context, _appName, passedAppUrl,
                            _appKey, _appSecret, appLog, useRefreshToken);
                    installCache();
                    setLogFile();
                    setLogCount();
                    // Without a context the default handler is always replaced with an in-memory
                    // cookie manager; with a context a persistent store is installed only when no
                    // default handler exists, so a handler that is already set is kept.
                    if (context == null) {
                        java.net.CookieManager cm = new java.net.CookieManager(
                                null, java.net.CookiePolicy.ACCEPT_ALL);
                        CookieHandler.setDefault(cm);
                    } else {
                        if (CookieHandler.getDefault() == null) {
                            java.net.CookieManager cm = new java.net.CookieManager(
                                    new PersistentCookieStore(context),
                                    java.net.CookiePolicy.ACCEPT_ALL);
                            CookieHandler.setDefault(cm);
                        }
                        ExceptionHandler.register(context.getApplicationContext());
                        // connectivity changes reach only receivers registered at run time
                        context.getApplicationContext().registerReceiver(new com.jalvalia.android.receiver.NetworkChangeReceiver(),
                                new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                }
            }
        }
    }
   
	/**
	 * Generic erasure makes the cast unchecked at run time, so the original Throwable is rethrown
	 * without wrapping and without a throws clause. The RuntimeException return type lets callers
	 * write "throw sneakyThrow(t)" so their method still ends in a throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T)t;
    }
    
    /**
     * Schedules a wake-up broadcast to TokenRefreshReceiver that carries both tokens and the token
     * URL. The intent always uses request code 1 with the same action and FLAG_CANCEL_CURRENT, so
     * each new call cancels the previous pending intent and only the latest tokens are delivered.
     */
    private static void setAlarmForToken(final String authToken,
            final String refreshToken, final long timeToExpire) {
        Context context = instance.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TokenRefreshReceiver.class);
        intent.putExtra("auth_token", authToken);
        intent.putExtra("refresh_token", refreshToken);
        intent.putExtra("token_url", appUrl + Constants.getTokenUrl());
        intent.setAction("com.jalvalia.action.tokenrefresh");
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        // From Android 12 on a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        	flags = flags | PendingIntent.FLAG_MUTABLE;
        }
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                flags);
        // time to expire - 2 min
        Long timeToTrigger = timeToExpire * 1000 + System.currentTimeMillis() - 120000;
        Log.d(TAG, "Alarm Set:" + timeToTrigger);
        // With expires_in 3600 the trigger is now + 3,600,000 − 120,000 = now + 3,480,000 ms; an
        // expires_in below 120 gives a time already in the past.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeToTrigger, pendingIntent);
    }

    /**
     * Prefers the token in the obscured preferences and falls back to the in-memory
     * Common.authToken when the preferences are missing or hold no token.
     */
    private static String _getAuthToken() {
        String token = null;
        if (mSharedPreferences != null)
            token = mSharedPreferences
                        .getString("auth_token", null);
        // logout writes null under "auth_token", so after it this falls back to Common.authToken,
        // which logout also clears.
        return (StringUtils.isEmpty(token) ? Common.authToken : token);
    }

    @Override
    public String getAppUrl() {       
    	return appUrl;
    }
    
    public static boolean isIsVerificationDone() {
        return isVerificationDone;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public Context getContext() {
        return mContext;
    }
    
    @Override
    public boolean isDebugLoggingEnabled() {
        return appLog;
    }

    
    /**
     * Throws until a verify response has supplied a non-empty "key".
     */
    @Override
    public String getSessionKey() throws Exception {
		if (StringUtils.isEmpty(sessionKey))
    		throw new Exception("Session key unavailable with application verification.");
    	
        return sessionKey;
    }

    private static String getAppKey() {
        return appKey;
    }
    
    private static String getAppSecret() {
        return appSecret;
    }
    
    @Override
    public String getAuthenticationProvider() {
        return mAuthenticationProvider;
    }
    
    public static void setmListener(OnVerified listener) {
        mListener = listener;
    }
    
    public OnVerified getSAMLAuthenticatorListener() {
        return mListener;
    }

    /**
     * Sends the signed verify form and turns the reply into the Policy, the session key, the
     * session expiry and the Application. The signature comes from the millisecond timestamp and
     * the app secret, and both the timestamp and the signature are sent, so the server can check
     * them together.
     */
    private static Map<String, Object> getVerifyResponse() throws JalvaliaException {

	    String timestamp = String.valueOf(System.currentTimeMillis());
	    String signature = Utils.getSignature(timestamp,
	            getAppSecret());

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("app_key", getAppKey());
        map.put("time", timestamp);
        map.put("client_id", getDeviceId(mContext));
        map.put("signature", signature);
        map.put("rooted_device", isRooted());
        

        Context context = instance.getApplicationContext();

		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		map.put("app_version", info.versionName);

		ImmutableMap.Builder headers = ImmutableMap.builder();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		final ImmutableMap httpHeader = headers.build();
		final ServiceCall verifyExecuter = new ServiceCall(appUrl + Constants.getVerifyUrl(),
    			"POST", map, httpHeader, false);
    	verifyExecuter.setContext(context);
    	// the request runs on its own thread and is awaited here
    	Thread verifyThread = new Thread() {
			@Override
			public void run() {
				verifyResult = verifyExecuter.executeRequest();				
			}
		};
		
		// join blocks the caller until the reply arrives; only the network I/O runs on the worker
		// thread.
		try {
			verifyThread.start();
			verifyThread.join();
		} catch (InterruptedException e) {
			throw new JalvaliaException(EError.INTERRUPTED_EXCEPTION);
		}
		
        // A null result from the worker means ServiceCall produced nothing, which is reported as
        // UNKNOWN_ERROR.
        if (verifyResult == null) {
            throw new JalvaliaException(
                    EError.UNKNOWN_ERROR);
        }
        String response = verifyResult.get("response").toString();
        Map<String, Object> responseMapOnVerify = null;
		// A body that is not JSON throws at once unless the HTTP code is 503; with 503 the parsed
		// map stays null and the status checks below decide.
		try {
			responseMapOnVerify = mapper.readValue(
			        response, typeMapStringObject);
		} catch (IOException e) {
			e.printStackTrace();
			if (!verifyResult.get("code").toString().equalsIgnoreCase("503"))
				throw new JalvaliaException(EError.UNKNOWN_ERROR).add("http_code", verifyResult.get("code").toString())
						.add("exception", "Problem parsing response : " + response);
		}
      
        boolean requirePasscode = false;
        boolean rootedDevice = false;
       
        // HTTP 200 marks the session verified. Otherwise a parsed body with code 34 wipes local
        // storage, sets Policy(false, true) and throws ACCESS_DENIED; code 32 sets Policy(true,
        // false) and throws ACCESS_DENIED; code 7 throws SIGNATURE_CHECK_ERROR with the signature;
        // any other body throws UNKNOWN_ERROR with the HTTP code. An unparsed body with 503 throws
        // SERVICE_UNAVAILABLE.
        if (verifyResult.get("code").toString().equals("200")) {
        	isVerificationDone = true;
        } else {
        	isVerificationDone = false;
    		if (!verifyResult.get("code").toString().equals("200")
                    && responseMapOnVerify != null) {
            // The (Integer) cast depends on the JSON mapper turning small JSON integers into
            // Integer objects.
            if (responseMapOnVerify.containsKey("code")
                    && (Integer) responseMapOnVerify.get("code") == 34) {
                Common.wipeLocalStorageAndPreferences(context);
                policy = new Policy(false, true);
                throw new JalvaliaException(
                        EError.ACCESS_DENIED);
            }
            
            if (responseMapOnVerify.containsKey("code") && (Integer) responseMapOnVerify.get("code") == 32){
                policy = new Policy(true, false);
                throw new JalvaliaException(
                        EError.ACCESS_DENIED);
            }
            
            if (responseMapOnVerify.containsKey("code") && (Integer) responseMapOnVerify.get("code") == 7){
                throw new JalvaliaException(
                        EError.SIGNATURE_CHECK_ERROR)
                        .add("signature", signature);
            }
            
            throw new JalvaliaException(EError.UNKNOWN_ERROR)
                    .add("http_code", verifyResult.get("code").toString());
    		} else if (verifyResult.get("code").toString().equalsIgnoreCase("503")) {
    			throw new JalvaliaException(EError.SERVICE_UNAVAILABLE);
    		}
        }

        // Past the block above the HTTP code was 200 and the body was parsed; each policy flag
        // that is absent stays false.
        if (responseMapOnVerify
                .containsKey("require_passcode")) {
            requirePasscode = Boolean.parseBoolean(responseMapOnVerify.get(
                    "require_passcode").toString());
        }        
        
        if (responseMapOnVerify
                .containsKey("allow_rooted_device")) {
            rootedDevice = Boolean.parseBoolean(responseMapOnVerify.get(
                    "allow_rooted_device").toString());
        }

        // Credentials are saved at login only when this flag is present and parses as true.
        boolean saveCredentials = false;
        if (responseMapOnVerify.containsKey("allow_save_credentials")
				&& Boolean.parseBoolean(responseMapOnVerify.get("allow_save_credentials").toString())) {
			saveCredentials = true;
		}

        
        // A missing key is only logged; getSessionKey then keeps throwing and doVerify skips
        // re-keying the preferences.
        if (responseMapOnVerify.get("key") != null)
            sessionKey = responseMapOnVerify.get("key").toString();
        else
            Log.e(TAG,
                    "Session key from the verify response map is null and unexpected");
        
        // The registration mode chooses the grant that _login builds and decides whether a
        // PIN-style check applies.
        String registrationMode = responseMapOnVerify.get("registration_mode")
                .toString();
        policy = new Policy(requirePasscode, rootedDevice, saveCredentials, registrationMode);
        // session_length is counted in minutes: a value of 30 gives now + 30 × 60 × 1000 = now +
        // 1,800,000 ms. The numeric check keeps parseLong from throwing on other text.
        if (responseMapOnVerify.get("session_length") != null
                && StringUtils.isNumeric(responseMapOnVerify.get(
                        "session_length").toString())) {
            Long storageTime = System.currentTimeMillis();
            Long timeToExpire = Long.parseLong(responseMapOnVerify.get(
                    "session_length").toString());
            storageTime += timeToExpire * 60 * 1000;
            sessionExpiration = new Date(storageTime);
        }
        
        application = new Application(responseMapOnVerify); 
        // The Application's log level name is mapped through logLevelMap to become the current
        // logging level.
        setCurrentLogLevel(logLevelMap.get(application.getLogLevel()));
        return responseMapOnVerify;
    }

    /**
     * Compares the server's bundle_version with the installed versionName, ignoring letter case;
     * when they are equal or the server sends none, nothing changes. When they differ, the current
     * version is recorded under "hash_value" only the first time, and the state decides whether an
     * update is offered.
     */
    private static void checkUpdateAvailable(final Map<String, Object> map,
            final Context context) throws PackageManager.NameNotFoundException {
        // The package info comes from Common.mContext, while the preferences below use the context
        // passed in.
        PackageInfo info = Common.mContext.getPackageManager().getPackageInfo(Common.mContext.getPackageName(), 0);
       
        String currentAppVersion = info.versionName;
        
        if (map.get("bundle_version") != null) {
            if (!map.get("bundle_version").toString()
                    .equalsIgnoreCase(currentAppVersion)) {
                SharedPreferences prefs = context.getSharedPreferences(
                        "installer_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                String versionHash = prefs.getString("hash_value", null);
                if (versionHash == null) {
                    edit.putString("hash_value", currentAppVersion);
                    edit.apply();
                }
                // Only the state "PUBLISH" offers the update; any other state clears the URI and
                // message and sets updateAvailable to false.
                if (map.containsKey("state")
                        && map.get("state").toString().equals("PUBLISH")) {
                    Log.v(TAG,
                            "Application was not updated. Showing update dialog");
                    downloadUri = map.get("downloadUri").toString();
                    errorForUpdate = "There is newer version of this application available, Update now?";
                    updateAvailable = true;
                } else {
                    Log.w(Session.class.getCanonicalName(), "Skipping update, app state: " + map.get("state").toString());
                    downloadUri = "";
                    errorForUpdate = "";
                    updateAvailable = false;
                }
            } else {
                Log.v(TAG, "No Update available");
            }
        }
    }
    
    /**
     * Downloads an .apk named after appName and hands the file to the package installer.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity; "hash_value"
     * is updated after a successful download only when state is false.
     */
    private static void installApkFromURI(final Context context,
            final String url, final String versionHash, final boolean state) {
    	new DownloadService(context, new OnDownloadListener() {
            @Override
            public void onReceivedUnknownError() {
                Toast.makeText(context,
                        "An unknown error occured while downloading",
                        Toast.LENGTH_SHORT).show();
            }
    
            @Override
            public void onDownloadSuccess(String path) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
    
                SharedPreferences prefs = instance.getApplicationContext().getSharedPreferences(
                        "installer_prefs", Context.MODE_PRIVATE);
                // With state true the recorded version is left unchanged.
                if (!state) {
                    prefs.edit().putString("hash_value", versionHash).apply();
                }
            }
    
            @Override
            public void onDownloadFailed(int error_code, String error_message) {
                Toast.makeText(context,
                        "Download Failed with message " + error_message,
                        Toast.LENGTH_SHORT).show();
            }
    
            @Override
            public void onDownloadCancelled() {
                Toast.makeText(context, "The download was cancelled",
                        Toast.LENGTH_SHORT).show();
            }
        }, url, appName, ".apk").execute();
    }
    
    /**
     * Exceptions from getVerifyResponse reach the caller. Anything that fails in the later steps
     * is only logged and marks the session unverified, so the next getInstance retries the whole
     * verify call.
     */
    private static void doVerify() throws JalvaliaException {
	    Map<String, Object> responseMapOnVerify = getVerifyResponse();
	    
	    try {
	    	
	    	Context context  = instance.getContext();
	    	
	    	// An absent or null provider leaves the value from an earlier verify in place.
	    	if (responseMapOnVerify.containsKey("authentication_provider")) {
	            if (responseMapOnVerify.get("authentication_provider") != null)
	                mAuthenticationProvider = responseMapOnVerify.get(
	                        "authentication_provider").toString();
	        }
	
	        // When the SAML login URL is missing or empty the method returns early: the session
	        // stays verified, samlUrl keeps its old value, and the re-keying and update check are
	        // skipped.
	        if (mAuthenticationProvider.equals("SAML_PROVIDER")) {
	            if (responseMapOnVerify.get("login_url") == null) {
	                Log.e(TAG,
	                        "SAML endpoint not available from application verify response");
	                return;
	            }
	
	            if (StringUtils
	                    .isEmpty(responseMapOnVerify.get("login_url").toString())) {
	                Log.e(TAG,
	                        "Empty SAML endpoint from application verify response");
	                return;
	            }
	            samlUrl = responseMapOnVerify.get("login_url").toString();
	        }
	        
	        // A null context also stops the method before preferences are touched; the session
	        // still counts as verified.
	        if (context == null) {
	            Log.d(TAG,
	                    "Can't continue because the context is null, wont happen when running on real devices, can happen when running using the mock android jar.");
	            return;
	        }
	        
	        // setNewKey must run before getPrefs, so the preferences opened again use the session
	        // key from this verify response.
	        if (sessionKey != null) {
	            ObscureSharedPreferences.setNewKey(sessionKey);
	            mSharedPreferences = ObscureSharedPreferences.getPrefs(
	                    context,
	                    context.getPackageName(), Context.MODE_PRIVATE);
	        }
	        // Runs last, so an update check can happen only after the preferences have been
	        // re-keyed.
	        checkUpdateAvailable(responseMapOnVerify, context);	        
	        
	    } catch (Exception e) {
	        Log.wtf(Session.class.getCanonicalName(), e);
	        isVerificationDone = false;
	    }
    }   
    
    /**
     * Returns the manifest meta-data value as text; String.valueOf turns integer or boolean
     * entries into their text form, so a numeric timeout comes back as digits. Any failure, such
     * as a missing key, null meta-data or an unknown package, gives null after logging.
     */
    public static String getManifestProperty(final Context context, String metaKey) {
        String result = null;
    		try {
    			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle info = appInfo.metaData;
                if (info.containsKey(metaKey)){
        			result = String.valueOf(info.get(metaKey));
        		}
    		} catch (Exception e) {
    			Log.wtf(Session.class.getCanonicalName(), e);
    		}
        return result;
    }
    
    /**
     * Installs a disk HTTP response cache in the app cache directory under "jalvalia-cache". The
     * default size is 1024 × 1024 × 20 = 20,971,520 bytes, replaced by the cache manifest key when
     * it is numeric; a failed install is only logged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void installCache() {
        if(instance == null) {
            return;
        }
        if (instance.getApplicationContext() == null) {
            Log.w(TAG, "HttpResponseCache may not be installed without a valid context ");
            return;
        }
        Long cacheSize = 1024 * 1024 * 20l;
        String cacheSizeString = getManifestProperty(instance.getApplicationContext(), "com.halosys.cache");

        // An absent key also fails the numeric test, so this error is logged even when no size was
        // configured.
        if (StringUtils.isNumeric(cacheSizeString))
            cacheSize = Long.parseLong(cacheSizeString);
        else {
            Log.e(TAG,
                    "Invalid format for metadata key com.halosys.cache using default value of "
                            + cacheSize);
        }
        try {
            HttpResponseCache.install(new File(instance
                    .getApplicationContext().getCacheDir(), "jalvalia-cache"),
                    cacheSize);
        } catch (Exception e) {
            Log.i(TAG, "HTTP response cache installation failed:" + e);
        }
    }
    
    /**
     * Sets the log count from the manifest, defaulting to 50 when there is no context, no value, a
     * non-numeric value, or an exception.
     */
    private static void setLogCount() {
        try {
            Context appContext = instance.getApplicationContext();
            if (appContext == null) {
                Common.logCount = 50;
                Common.setLogCount(50);
                return;
            }
            String logCountProperty = getManifestProperty(appContext, "com.halosys.logcount");
            Integer logCount = 50;

            if (!StringUtils.isEmpty(logCountProperty) && StringUtils.isNumeric(logCountProperty)) {
                logCount = Integer.parseInt(logCountProperty);
            }
            
            Common.logCount = logCount;
            Common.setLogCount(logCount);
            
        } catch (Exception e) {
            Log.e(TAG,
                    "An exception occured while determining the log count, aborting getting log count operation, using default value of 50",
                    e);
            Common.setLogCount(50);
        }
    }
    
    /**
     * Reuses a log file that is already set; otherwise it looks for "hLog.json" in the external
     * files directory, matching any letter case, and creates it when none is found. Each missing
     * prerequisite (instance, context, directory) only logs and returns, leaving no log file.
     */
    private static void setLogFile() {
        if (getLogFile() != null) {
            Log.d(TAG,
                    "Log file has already been set with the name "
                            + getLogFile().getName() + " and path "
                            + getLogFile().getAbsolutePath());
            return;
        }
        if (instance == null) {
            Log.e(TAG,
                    "Can't initialize log file without an instance!");
            return;
        }

        if (instance.getApplicationContext() == null) {
        	Log.e(TAG, "Can't initialize the log file without a context. Is this a test path?");
            return;
        }

        File fileLocation = instance.getApplicationContext()
                .getExternalFilesDir(null);
        if (fileLocation == null) {
            Log.e(TAG,
                    "Unable to get a handle on the external files directory, not setting the log file");
            return;
        }
        File[] fileList = fileLocation.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.equalsIgnoreCase("hLog.json");
            }
        });
        if (fileList.length == 0) {
            File newFile = new File(fileLocation, "hLog.json");
            try {
                // createNewFile returns false when the file already exists, and the file is still
                // set as the log file in that case.
                if (newFile.createNewFile())
                    Log.i(TAG, "Successfully created the log file");
            } catch (IOException e) {
                Log.e(TAG, "Failed to create the log file ", e);
                return;
            }
            setLogFile(newFile);
        } else {
            if (fileList.length > 0) {
                Log.i(TAG, "Found a file by the name "
                        + fileList[0].getName() + " and with path "
                        + fileList[0].getAbsolutePath());
            }
            // On a case-sensitive file system several names that differ only in case can match;
            // only the second match is deleted and the first is used.
            if (fileList.length > 1) {
                Log.e(TAG,
                        "Multiple log files with the name log.json found in the files directory, trying to delete the second one.");

                if (fileList[1].delete())
                    Log.i(TAG,
                            "Successfully deleted duplicate log file - log.json found in the files directory");
            }
            setLogFile(fileList[0]);
        }
    }    
    
    
	/**
	 * Saves the tokens and the login credentials in the obscured preferences. The expiry is stored
	 * in milliseconds (expires_in × 1000, so 3600 becomes 3,600,000), replacing the raw seconds
	 * that _login wrote a moment earlier. The e-mail comes from the shared user field, so this
	 * must run after _login has built the User.
	 */
	private static void persistCredentials(Map<String, Object> responseMap, String password) throws JalvaliaException {
        try {
            Common.authToken = responseMap.get("access_token").toString();
            Long tokenExpiryTime = Long.valueOf(responseMap.get("expires_in").toString()) * 1000l;
            String refreshToken = responseMap.get("refresh_token").toString();
            Context context = instance.getApplicationContext();
            
            if (context != null) {
	            ObscureSharedPreferences.Editor editor = ObscureSharedPreferences.getPrefs(context,
	                    context.getPackageName(),
	                    Context.MODE_PRIVATE).edit();
	            editor.putString("auth_token", Common.authToken);
	            editor.putString("refresh_token", refreshToken);
	            editor.putLong("token_expiration", tokenExpiryTime);
	            editor.putLong("current_time", System.currentTimeMillis());
	            editor.putString("email", user.getUsername());
	            editor.putString("password", password);
	            editor.apply();
            }
        } catch (Exception e) {
        	Log.e(Session.class.getSimpleName(), e.getMessage());
        	throw new JalvaliaException(EError.UNKNOWN_ERROR).add("http_code", responseMap.get("code").toString()).add("exception", e.getMessage());
        }	
    }
	
	//ISession API's
	@Override
	public IUser login(final String userName, String credential)
	        throws JalvaliaException {
		// The two-argument and three-argument overloads pass through the five-argument login with
		// no SAML values.
		return login(userName, credential, null, null, null);
	}

	@Override
	public IUser login(String userName, String password, final String pin)
			throws JalvaliaException {
		return login(userName, password, pin, null, null);
	}
	
	@Override
	public IUser login(String userName, String password, final String pin, final String samlAssertion) 
			throws JalvaliaException {
		return _login(userName, password, pin, samlAssertion, null);
	}
	
	/**
	 * Runs _login on a new thread and waits for it. Any exception is swallowed and gives null, so
	 * callers get null instead of an error. The result is passed through the shared loggedinUser
	 * field, so concurrent calls can see each other's result.
	 */
	public static IUser tryLogin(final String userName, final String password, final String pin, final String samlAssertion) {
		
		Thread loginThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Log.v(TAG, "Going for Login:" + !useRefreshToken);
					loggedinUser = _login(userName, password, pin, samlAssertion, null);
				} catch (Exception e) {
					Log.e(TAG, "Login failed");
					loggedinUser = null;
				}				
			}
		});
		loginThread.start();
		
		// If the wait is interrupted, whatever loggedinUser holds at that moment is returned.
		try {
			loginThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return loggedinUser;
	}

	@Override
	public IUser login(String userName, String password, final String pin, final String samlAssertion, final String samlProviderName)
			throws JalvaliaException {
		return _login(userName, password, pin, samlAssertion, samlProviderName);
		
	}
	
	/**
	 * Requires a verified Policy, builds the token request from the registration mode, and on
	 * success stores the token, builds the User and loads the object types. An HTTP 403 makes it
	 * verify again and retry once through tryLogin.
	 */
	private static IUser _login(String userName, String password, final String pin, final String samlAssertion, final String samlProviderName) throws JalvaliaException {
	    
        String authToken;
        Policy policy = Session.policy;
		if (policy == null) {
			throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);
		}
		// In the REGISTRATION_WITH_PIN mode an empty password is rejected with MISSING_FIELD
		// tagged "pin". This check ignores letter case, but the switch below matches exactly.
		if (policy.getRegistrationMode().equalsIgnoreCase("REGISTRATION_WITH_PIN")
			&& StringUtils.isEmpty(password))
		{
			throw new JalvaliaException(EError.MISSING_FIELD).add("pin");
		}

		String mode = policy.getRegistrationMode();
		Map<String,Object> content = new HashMap<>();
		// ANONYMOUS uses the given name, or the device id with a fixed domain suffix, and sends no
		// password. PROVISIONED_USERS_ONLY sends a SAML assertion as an authorization_code grant
		// when the provider is SAML, otherwise a lower-cased username and password. Every other
		// mode requires both and lower-cases the username.
		switch (mode) {
		case "ANONYMOUS":
			if (StringUtils.isEmpty(userName))
				content.put("username", getDeviceId(mContext) + "@halosys.com");
			else
				content.put("username", userName);
			content.put("grant_type", "password");
			

			break;
		case "PROVISIONED_USERS_ONLY":
			if (mAuthenticationProvider.equalsIgnoreCase("SAML_PROVIDER")) {
				if (StringUtils.isEmpty(samlAssertion))
					throw new JalvaliaException(EError.MISSING_FIELD).add("saml_assertion");
				content.put("client_assertion", samlAssertion);
			    content.put("grant_type", "authorization_code");
			} else {
			    content.put("username", userName.toLowerCase());
			    content.put("password", password);
			    content.put("grant_type", "password");
			}
			break;
		default:
			if (StringUtils.isEmpty(userName)) {
				throw new JalvaliaException(EError.MISSING_FIELD).add("email");
			}
			
			if (StringUtils.isEmpty(password)) {
				throw new JalvaliaException(EError.MISSING_FIELD).add("password");
			}
			
			content.put("grant_type", "password");
			
			content.put("username", userName.toLowerCase());
			content.put("password", password);
			break;
		}
		// Device details are added for every mode; PIN and SAML provider name are added only when
		// non-empty.
		Context context = Common.mContext;
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		content.put("app_version", info.versionName);
		content.put("client_id", getDeviceId(mContext));
		content.put("model", Build.MODEL);
		content.put("platform", platform);
		
		if (!StringUtils.isEmpty(pin)) {
			content.put("pin", pin);
		}
		
		if (!StringUtils.isEmpty(samlProviderName)) {
			content.put("saml_provider_name", samlProviderName);
		}
		
		// Unlike the verify call, the token request runs on the calling thread.
		final ServiceCall tokenExecuter = new ServiceCall(appUrl + Constants.getTokenUrl(),
    			"POST", content, null, false);
		Map<String, Object> responseMap =  tokenExecuter.executeRequest();
            
		if (responseMap == null)
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		int code = ResultMaps.statusCode(responseMap, "code");
		
        if (responseMap.get("response") == null)
                throw new JalvaliaException(EError.UNKNOWN_ERROR);

        String response = responseMap.get("response").toString();

        // After a 403 the session is verified again and, if that succeeds, the login is retried
        // through tryLogin, which returns null on failure instead of throwing. If verification
        // fails, the 403 body is parsed below.
        if (code == HttpURLConnection.HTTP_FORBIDDEN) {
            // get the new verification token
            doVerify();
            if (isVerificationDone) {
                //verification done now retry login again
                return tryLogin(userName, password, pin, samlAssertion);
            }
        } else if (code != HttpURLConnection.HTTP_OK) {
		    // Other non-200 replies are handed to ResultMaps.handleError before parsing.
		    ResultMaps.handleError(responseMap, "code", response);
		}

        // Every step up to the client object load sits in this try, so any exception raised
        // inside, including the JalvaliaExceptions thrown here, reaches the caller as PARSE_ERROR.
        try {
                Map<String, Object> map = mapper.readValue(response,
                        typeMapStringObject);
                // ELogLevel.valueOf must match the server's level name exactly; an unknown name
                // ends up as the PARSE_ERROR below.
                if (map.get("log_level") != null) {
                    application.setLogLevel(ELogLevel.valueOf(map.get("log_level").toString()));
                }

                if (map.get("access_token") == null) {
                    throw new JalvaliaException(
                            EError.buildError(EError.INVALID_AUTH_TOKEN, "null"));
                }
                
                authToken = map.get("access_token").toString();
                
                Common.authToken = authToken; 
                
				// The token is stored before the alarm and the User are set up; expires_in is
				// stored here in raw seconds.
				if (instance.getApplicationContext() != null) {
					Context ctx = Common.mContext;
					ObscureSharedPreferences.Editor editor = ObscureSharedPreferences.getPrefs(ctx, ctx.getPackageName(),
							Context.MODE_PRIVATE).edit();
					editor.putString("auth_token", map.get("access_token").toString());
					editor.putString("refresh_token", map.get("refresh_token").toString());
					editor.putLong("token_expiration", Long.parseLong(map.get("expires_in").toString()));
					editor.putLong("current_time", System.currentTimeMillis());
					editor.apply();
				}
                //Set Expiry Timer
                if (useRefreshToken) {
                    // The refresh alarm is set only when the manifest value, or its absence,
                    // enabled refresh tokens.
                    Log.d("Token Expiry time", "Time:" + Long.parseLong(map.get("expires_in").toString()));
                    setAlarmForToken(map.get("access_token").toString(), map.get("refresh_token").toString(), Long.parseLong(map.get("expires_in").toString()));
                }
                
                if (map.get("identity_object") != null) {
                    identityMap = (Map<String, Object>) map.get("identity_object");
                }

                if ((map.get("identity_client_object") != null)
						&& (!StringUtils.isEmpty(map.get("identity_client_object").toString()))) {
    				identityObjectName = map.get("identity_client_object").toString();
    			}
                
                // The callback fires before the new User exists, so loggedinUser still holds the
                // previous value while it runs.
                if (onLoginComplete != null) {
                	onLoginComplete.onLoginComplete();
                }
                
                // roles is null, not an empty set, when the response has no "roles" entry.
                final Set<String> roles = map.containsKey("roles") ? Sets.newHashSet((List<String>) map.get("roles")) : null;
                user = new User(instance, userName, roles);
                
				if (map.containsKey("first_name")
						&& map.get("first_name") != null) {
					user.setFirstName(map.get("first_name").toString());
				}

				if (map.containsKey("last_name")
						&& map.get("last_name") != null) {
					user.setLastName(map.get("last_name").toString());
				}

				if (map.containsKey("email") && map.get("email") != null) {
					user.setEmail(map.get("email").toString());
				}

				if (map.containsKey("username")
						&& map.get("username") != null) {
					user.setUserName(map.get("username").toString());
				}

				if (map.containsKey("phone_number")
						&& map.get("phone_number") != null) {
					user.setTelephoneNumber(map.get("phone_number").toString());
				}

				if (map.containsKey("user_id") && map.get("user_id") != null) {
				user.setUserId(map.get("user_id").toString());
				}
				
				// Credentials are saved only when the verify policy allowed it; that call needs
				// the User built above.
				if (Session.policy.isAllowSaveCredential() == true)
					persistCredentials(map, password);
				
				// Loads the object types now; a cache already filled is reused, and the cache is
				// reset only through clearUser.
				_getClientObjectTypes(false);
                
                if (user != null) {                
                	loggedinUser = user;
                }

        } catch (Exception e) {
        	Log.e(TAG, e.getLocalizedMessage());
            throw new JalvaliaException(EError.buildError(EError.PARSE_ERROR));
        } finally {
        	// This finally block runs after success and failure alike, so every attempt that
        	// reaches parsing with a context also starts offline sync.
        	if (instance.getApplicationContext() != null) {
        		getManifestProperty(instance.getApplicationContext(), "com.halosys.notification");
        		//Starting Sync operation 
        		OfflineSyncService.startOfflineSync(instance.getApplicationContext());
        	}
        }
        
        // Returns the shared user field built above.
        return user;
    }
	
	/**
	 * Uses the thread pool executor so check-ins run in parallel instead of one after another on
	 * AsyncTask's default serial executor.
	 */
	@Override
	public void asyncCheckin(final String tag, final String latitude,
            final String longitude, final OnCheckIn onCheckIn) {
        final AsyncCheckIn checkIn = new AsyncCheckIn(onCheckIn, tag, latitude, longitude);
        checkIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	/**
	 * Requires the in-memory token, not the one kept in preferences. Only non-empty tag and
	 * coordinates are posted.
	 */
	@Override
	public Map<String, Object> checkIn(final String tag, final String latitude,
            final String longitude) throws JalvaliaException {

        if (Common.authToken == null) {
            throw new JalvaliaException(
                    EError.INVALID_AUTH_TOKEN);
        }

        Map<String, Object> postData = new HashMap<>();
        if (!StringUtils.isEmpty(tag)) {
            postData.put("tag", tag);
        }
        if (!StringUtils.isEmpty(latitude)) {
            postData.put("latitude", latitude);
        }
        if (!StringUtils.isEmpty(longitude)) {
            postData.put("longitude", longitude);
        }
        Map<String, Object> extraHeaders = Common.buildHeaderMap(Common.authToken);
        Map<String, Object> out = new ServiceCall(getAppUrl() + Constants.getCheckInUrl(), "POST", postData, extraHeaders, false).executeRequest();
		if (out == null) {
            throw new JalvaliaException(
                    EError.UNKNOWN_ERROR);
        }
        int code = ResultMaps.statusCode(out, "code");
        String jsonOut = out.get("response").toString();
        Map<String, Object> output;
        // The body is parsed before the status check, so an error reply that is not JSON throws
        // UNKNOWN_ERROR with the HTTP code and never reaches handleError.
        try {
            output = mapper.readValue(jsonOut, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            throw new JalvaliaException(EError.UNKNOWN_ERROR).add("http_code", String.valueOf(code)).add("exception", e.getMessage());
        }

        if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(out, "code", jsonOut);
		}
        return output;
    }
	
	/**
	 * Sends the current token to the logout endpoint. Local state is cleared only on HTTP 200: the
	 * verification flag, the refresh alarm, the stored token, e-mail and password, the in-memory
	 * token and the cached user and types.
	 */
	@Override
	public void logout() throws JalvaliaException {
    
		if (getAuthToken() == null) {
    		throw new JalvaliaException(EError.INVALID_AUTH_TOKEN);	    	
        }

    	HashMap<String, Object> content = new HashMap<String, Object>();
	    content.put("token", getAuthToken());

	    Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());	    	    
	    Map<String, Object> responseMap = new ServiceCall(getAppUrl() + Constants.getLogoutUrl(), "POST", 
	            	content, extraHeaders, false).executeRequest();
            
	    if (responseMap == null)
	        throw new JalvaliaException(EError.UNKNOWN_ERROR);
	    int code = ResultMaps.statusCode(responseMap, "code");
	    String response = responseMap.get("response").toString();
	    if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(responseMap, "code", response);
					
		} else {
		    Context context = instance.getApplicationContext();
            // With the flag false, the next getInstance verifies the app again.
            isVerificationDone = false;
		    Utils.disableTokenAlarm(context);
            // The refresh token and its expiry stay in the preferences; only the auth token and
            // the saved login are removed.
            mSharedPreferences
            	.edit()
            	.putString("auth_token", null).remove("email").remove("password").apply();
            Common.authToken = null;
            clearUser();
		}     
	}
	
	/**
	 * Posts the caller's request map as JSON to the custom logout endpoint and, on HTTP 200,
	 * clears the same local state as logout.
	 */
	@Override
	public void customLogout(final Map<String, Object> request) throws JalvaliaException {
	    
		if (getAuthToken() == null) {
    		throw new JalvaliaException(EError.INVALID_AUTH_TOKEN);	    	
        }

	    Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
	    extraHeaders.put("Content-Type", "application/json");
	    	    
	    Map<String, Object> responseMap = new ServiceCall(getAppUrl() + Constants.getCustomLogout(), "POST", 
	            	request, extraHeaders, false).executeRequest();
            
	    if (responseMap == null)
	        throw new JalvaliaException(EError.UNKNOWN_ERROR);
	    int code = ResultMaps.statusCode(responseMap, "code");
	    String response = responseMap.get("response").toString();
	    if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(responseMap, "code", response);
					
		} else {
		    Context context = instance.getApplicationContext();
            isVerificationDone = false;
		    Utils.disableTokenAlarm(context);
            mSharedPreferences
            	.edit()
            	.putString("auth_token", null).remove("email").remove("password").apply();
            Common.authToken = null;
            clearUser();
		}     
	}
			
	/**
	 * Fetches applications with paging, an optional search and category, and a native filter
	 * passed as query parameters; HTTP 204 and 404 give an empty list.
	 */
	@Override
	public List<IApplication> getAppList(int start, int size,
            String query, String category, boolean filterNative, boolean bypassCache)
            throws JalvaliaException {
		if (policy == null){
			throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);		
		}
		
		List<IApplication> appInfoList = new ArrayList<IApplication>();
		Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
        Map<String, Object> content = new HashMap<String, Object>();
        // A negative start becomes 0; a size of zero or less becomes start + 20, so start 40 with
        // size 0 asks for 60.
        content.put("start", start < 0 ? 0 : start);
        content.put("size", size <= 0 ? Integer.parseInt(content.get(
                "start").toString()) + 20 : size);
        if (!StringUtils.isEmpty(query))
            content.put("q", query);

        if (!StringUtils.isEmpty(category)) {
            content.put("category", category);
        }
        
        content.put("native", filterNative);

	    final ServiceCall appsExecuter = new ServiceCall(Utils.appendQueryParams(getAppUrl() + Constants.getApps(), content), "GET",
    			null, extraHeaders, bypassCache);
    	Map<String, Object> out = appsExecuter.executeRequest();

        if (out == null)
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
        
        int code = ResultMaps.statusCode(out, "code");
        String jsonOut = out.get("response").toString();
                
        if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
                return Collections.emptyList();
            }
            ResultMaps.handleError(out, "code", jsonOut);
        }

        try {
            List<Map<String, Object>> appsMap = mapper.readValue(jsonOut, typeListMap);

            for (Map<String, Object> appMap : appsMap) {
                IApplication info = new Application(appMap);
                appInfoList.add(info);
            }
        } catch (Exception e) {
        	Log.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new JalvaliaException(EError.UNKNOWN_ERROR)
            	.add("http_code", out.get("code").toString())
            	.add("exception", e.getMessage());
        }
        
        return appInfoList;
    }
    
	@Override
	public Set<String> getCategories() throws JalvaliaException {
		return getCategories(false);
	}

	/**
	 * Collects the "name" of each category entry; entries without a name are skipped and duplicate
	 * names merge in the set.
	 */
	@Override
	public Set<String> getCategories(boolean bypassCache) throws JalvaliaException {
		if (policy == null){
			throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);		
		}
		
		Set<String> categorySet = new HashSet<String>();
		 Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
	        
		 final ServiceCall categoriesExecuter = new ServiceCall(getAppUrl() + Constants.getCategories(), "GET",
	    			null, extraHeaders, bypassCache);
	    	Map<String, Object> out =
	    			categoriesExecuter.executeRequest();
		
	        if (out == null)
	            throw new JalvaliaException(EError.UNKNOWN_ERROR);
	        
	        int code = ResultMaps.statusCode(out, "code");
	        String jsonOut = out.get("response").toString();
	
	        if (code != HttpURLConnection.HTTP_OK)
			{
	            if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
	                return Collections.<String>emptySet();
	            }
	            ResultMaps.handleError(out, "code", jsonOut);
			}

	        try {
	            List<Map<String, Object>> categoryMaps = mapper.readValue(jsonOut, typeListMap);
	            
	            if (categoryMaps == null)
                    throw new JalvaliaException(EError.UNKNOWN_ERROR);

	
	            for (Map<String, Object> categoryMap : categoryMaps) {
	            	if (categoryMap.containsKey("name")) {
	            		String categoryName = categoryMap.get("name").toString();
		                categorySet.add(categoryName);
	            	}         	
	            }
	        } catch (Exception e) {
	        	Log.e(getClass().getSimpleName(), e.getMessage(), e);
	            throw new JalvaliaException(EError.UNKNOWN_ERROR)
	            	.add("http_code", out.get("code").toString())
	            	.add("exception", e.getMessage());
	        }
		return categorySet;
	}
    
	/**
	 * Same request and parsing pattern as getAppList, without paging or filters.
	 */
	@Override
	public List<IApplication> getDeviceApplications(boolean bypassCache)
	        throws JalvaliaException {
		if (policy == null){
			throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);		
		}
		List<IApplication> appInfoList = new ArrayList<IApplication>();
		Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
        
		final ServiceCall appsExecuter = new ServiceCall(getAppUrl() + Constants.getDeviceApplications(), "GET",
    			null, extraHeaders, bypassCache);
    	Map<String, Object> out = appsExecuter.executeRequest();
	
	    if (out == null)
	        throw new JalvaliaException(EError.UNKNOWN_ERROR);
	    
	    int code = ResultMaps.statusCode(out, "code");
	    String jsonOut = out.get("response").toString();
	
	    if (code != HttpURLConnection.HTTP_OK)
	    {
	        if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
	            return Collections.<IApplication>emptyList();
	        }
	        ResultMaps.handleError(out, "code", jsonOut);
		}
	
		try {
		    List<Map<String, Object>> appsMap = mapper.readValue(jsonOut, typeListMap);
		    
		    for (Map<String, Object> appMap : appsMap) {
		        IApplication info = new Application(appMap);
		        appInfoList.add(info);
		    }
		} catch (Exception e) {
		    Log.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new JalvaliaException(EError.UNKNOWN_ERROR)
            	.add("http_code", out.get("code").toString())
            	.add("exception", e.getMessage());
		}
		return appInfoList;
	}
	
	/**
	 * start and size are sent as given, without the clamping that getAppList applies. The
	 * Authorization check stops the call before any request when no token is available.
	 */
	@Override
	public List<IPoll> getPolls(int start, int size, boolean bypassCache)
            throws JalvaliaException {
		Map<String, Object> content = new HashMap<String, Object>();		
		content.put("start", start);
		content.put("size", size);
		Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
		if (extraHeaders.isEmpty() || !extraHeaders.containsKey("Authorization") || extraHeaders.get("Authorization") == null) {
			throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");
		}
		Map<String, Object> out = (new ServiceCall(Utils.appendQueryParams(getAppUrl() + Constants.getPollUrl(), content),
				"GET", null, extraHeaders, bypassCache)).executeRequest();

		if (out == null)
			throw new JalvaliaException(EError.UNKNOWN_ERROR);

        int code = ResultMaps.statusCode(out, "code");
        String response = out.get("response").toString();
        
		if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
                return Collections.<IPoll> emptyList();
            }
            ResultMaps.handleError(out, "code", response);
		}

		try {
			List<Map<String, Object>> list = mapper.readValue(response, typeListMap);
            if (list == null)
                throw new JalvaliaException(EError.UNKNOWN_ERROR);
            List<IPoll> result = Lists.newArrayListWithCapacity(list.size());
            for (Map<String, Object> map : list) {
				result.add(new Poll(map));
			}
            return result;
		}
		catch (Exception e) {
		    Log.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new JalvaliaException(EError.UNKNOWN_ERROR)
            	.add("code", out.get("code").toString())
            	.add("exception", e.getMessage());
		}
	}

	/**
	 * The object name and id are sent only when non-empty; HTTP 204 and 404 give an empty list.
	 */
	@Override
	public List<IAnnouncement> getAnnouncements(String objectName, String objectId, boolean bypassCache) throws JalvaliaException {
	    Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
	    Map<String, Object> content = new HashMap<String, Object>();
	    
        if (!StringUtils.isEmpty(objectName))
            content.put("object", objectName);
        
        if (!StringUtils.isEmpty(objectId))
            content.put("id", objectId);
        
        if (extraHeaders.isEmpty() || !extraHeaders.containsKey("Authorization") || extraHeaders.get("Authorization") == null) {
            throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");
        }
        
        Map<String, Object> out = (new ServiceCall(Utils.appendQueryParams(getAppUrl() + Constants.getAnnouncementsUrl(), content), "GET", null, extraHeaders, bypassCache)).executeRequest();

        if (out == null)
            throw new JalvaliaException(EError.UNKNOWN_ERROR);
         
        int code = ResultMaps.statusCode(out, "code");
        String response = out.get("response").toString();
        
        if (code != HttpURLConnection.HTTP_OK) {
            if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
                return Collections.<IAnnouncement> emptyList();
            }
            ResultMaps.handleError(out, "code", response);
        }

        try {
            List<Map<String, Object>> list = mapper.readValue(response, typeListMap);
            if (list == null)
                throw new JalvaliaException(EError.UNKNOWN_ERROR);
            List<IAnnouncement> result = Lists.newArrayListWithCapacity(list.size());
            for (Map<String, Object> map : list) {
                result.add(new Announcement(map));
            }
            return result;
        }
        catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            throw new JalvaliaException(EError.UNKNOWN_ERROR).add("code", out.get("code").toString()).add("exception", e.getMessage());
        }
	
	}
	
	/**
	 * Posts the username as a form; the method returns true once the status has been handed to
	 * handleError or was 200.
	 */
	@Override
	public boolean recoverPassword(String username) throws JalvaliaException {
		
		if (StringUtils.isEmpty(username))
            throw new JalvaliaException(EError.MISSING_FIELD).add("username");
        
        Map<String, Object> postData = new HashMap<>();
        postData.put("username", username);
        
        Map<String, Object> extraHeaders = new HashMap<String, Object>();
        extraHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		
		final ServiceCall recoverExecuter = new ServiceCall(getAppUrl() + Constants.getPasswordReset(), EMethodType.POST.name(),
				postData, extraHeaders, false);
		Map<String, Object> response = recoverExecuter.executeRequest();
		
		if (response == null)
        	throw new JalvaliaException(EError.UNKNOWN_ERROR);
        int code = ResultMaps.statusCode(response, "code");
        String jsonOut = response.get("response").toString();
				
        if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(response, "code", jsonOut);
		}
        return true;
	}

	/**
	 * Throws SESSION_INITIALIZATION_REQUIRED until intialize has run. Verification happens on
	 * every call while the flag is false, so after a failed doVerify each later call tries again.
	 * Checked exceptions reach the caller unwrapped.
	 */
	public static ISession getInstance() {
		try {
	        if (instance == null) {
	            Log.e(TAG,
	                    "Can't call getInstance() before calling Session.initialize(ApplicationContext)");
	            throw new JalvaliaException(
	                    EError.SESSION_INITIALIZATION_REQUIRED)
	                    .add("name");
	        }
	        // Threads that arrive during verification block here and then skip doVerify once the
	        // flag is true.
	        synchronized (verifyLock) {
		        if (!isVerificationDone) {
		    		doVerify();
		        }
			}
	        return instance;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public Date getSessionExpiration() {		
		return sessionExpiration;
	}

	@Override
	public String getSamlUrl() {		
		return samlUrl;
	}

	/**
	 * Always bypasses the cache; the raw ServiceCall result is returned under "server_version"
	 * with the local build details under "client_version".
	 */
	@Override
	public Map<String, Object> getVersionInfo() throws JalvaliaException {
		ServiceCall call = new ServiceCall(getAppUrl() + Constants.getVersionUrl(), EMethodType.GET.name(),
				null, null, true);
		Map<String, Object> responseMap = new HashMap<>();
			Map<String, Object> out = call.executeRequest();
		if (out == null)
        	throw new JalvaliaException(EError.UNKNOWN_ERROR);
		responseMap.put("server_version", out);
		responseMap.put("client_version", getClientVersionInfo());		
		return responseMap;
	}

	@Override
	public void unregisterOfflineListener(OfflineListener request) {
		if (offlineListeners != null && !offlineListeners.isEmpty()) {
			for (OfflineListener offlineListener : offlineListeners) {
				if(offlineListener.equals(request)) {
					Log.d(TAG, "Un-registering offline listener");
					// Returning right after the removal keeps the loop from continuing over a list
					// that has just changed.
					offlineListeners.remove(request);
					return;
				}				
			}
			Log.e(TAG, "Failed to find/un-register offline listener");
		}
	}

	@Override
	public List<OfflineListener> getOfflineListeners() {
		return offlineListeners;
	}
    
	/**
	 * Listeners are compared with equals, so a listener already in the list is not added twice.
	 */
	@Override
	public void registerOfflineListener(OfflineListener request) {
		
		if (offlineListeners == null) {
			offlineListeners = new ArrayList<OfflineListener>();				
		}
		
		if (offlineListeners.contains(request)) {
			Log.d(TAG, "Listener already included in the list");
			return;			
		}
				
		offlineListeners.add(request);		
	}
	
	/**
	 * Holds a single callback; a new registration replaces the old one.
	 */
	public void registerLoginListener(OnLoginComplete request) {
		onLoginComplete = request;
	}
	
	/** Forgets the logged-in user and the object types read for that user. */
	private static void clearUser() {
		loggedinUser = null;
		user = null;
		// With the cache null, the next _getClientObjectTypes fetches the types from the server
		// again.
		clientObjectTypes = null;
	}

	/**
	 * Clears only local state and sends nothing to the server. Unlike logout it keeps the refresh
	 * token and the saved e-mail and password, and it leaves the verification flag as it is.
	 */
	@Override
	public boolean invalidateSession() {
		if (instance == null) {
		    throw new IllegalStateException("Session not initialized. Have you called Session.initialize()");
		}
		
		try {
		    Common.authToken = null;
		    Utils.disableTokenAlarm(getApplicationContext());
		   
		    ObscureSharedPreferences.getPrefs(Common.mContext, Common.mContext.getPackageName(), Context.MODE_PRIVATE)
		    		.edit().remove("auth_token").apply();
		    clearUser();

		    return true;
		} catch (Exception e) {
		    Log.e(TAG, "Failed to disable token alarm token request", e);
		    return false;
		}	
	}

	/**
	 * Returns the current user or, when the policy allows saved credentials and both e-mail and
	 * password are stored, logs in again with them through tryLogin; otherwise null.
	 */
	@Override
	public IUser getUser() {
		//User already logged in
		if (loggedinUser != null) {
			return loggedinUser;			
		}
		
		if (policy.isAllowSaveCredential() == true) {
			String userName = mSharedPreferences.getString("email",
					"");
			String password = mSharedPreferences.getString("password",
					"");
			
			if (StringUtils.isEmpty(userName) == false &&
				StringUtils.isEmpty(password) == false) {
				try {
					loggedinUser = (tryLogin(userName, password, null, null));				
				} catch (Exception e) {
					e.printStackTrace();
					loggedinUser = null;
				}	
			}
		}	
		
		return loggedinUser;
	}
	
	/**
	 * Only the ANONYMOUS registration mode accepts this: the credential becomes the username with
	 * an empty password. Any other mode logs and returns null.
	 */
	@Override
	public IUser loginWithEmail(String credential) {		
		String mode = application.getRegistrationMode();
		
		if (mode.equals("ANONYMOUS")) {
			return tryLogin(credential, "", null, null);
		}
		else {
			Log.d("LoginWithEmail", "Mode should be anonynous for login with email");
		}
		
		return null;
	}
	
	/**
	 * A password is required unless the provider is "UNAUTHENTICATED", and the e-mail is always
	 * required and lower-cased. On success the returned User becomes loggedinUser although no
	 * token is stored; any failure is reported as UNKNOWN_ERROR.
	 */
	@Override
	public IUser registerUser(final String firstName, final String lastName, final String email, final String phoneNumber, final String password, final String pin, final String source) throws JalvaliaException {		
		if (policy == null){
			throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);		
		}
		
		if (mAuthenticationProvider.equals("UNAUTHENTICATED") == false && StringUtils.isEmpty(password))
			throw new JalvaliaException(EError.MISSING_FIELD).add("password");
		if (StringUtils.isEmpty(email))
            throw new JalvaliaException(EError.MISSING_FIELD).add("email");
		
		try{
			Map<String, Object> postData = new HashMap<>();
			if (firstName != null) {
				postData.put("first_name", firstName);
			}
			
			if (lastName != null) {
				postData.put("last_name", lastName);
			}
			
			postData.put("platform", platform);
			postData.put("device_uid", getDeviceId(mContext));
			String model = Build.MODEL==null ? "Unknown": Build.MODEL;
			postData.put("model", model);
			
			if (!StringUtils.isEmpty(password)) {
				postData.put("password", password);
			}
	
			if (!StringUtils.isEmpty(phoneNumber)) {
				postData.put("phone_number", phoneNumber);
			}
	
			if (!StringUtils.isEmpty(pin)) {
				postData.put("pin", pin);
			}
	
			if (!StringUtils.isEmpty(source)) {
				postData.put("source", source);
			}
	
			postData.put("email", email.toLowerCase());
			
			Map<String, Object> extraHeaders = new HashMap<String, Object>();
			
			Map<String, Object> responseMap = (new ServiceCall(
					getAppUrl()
							+ Constants.getUserRegistration(), "POST", postData,
							extraHeaders, false)).executeRequest();
	
			if (responseMap == null)
				throw new JalvaliaException(EError.UNKNOWN_ERROR);
			// Here the status goes through Integer.valueOf and Common.handleError, not the
			// ResultMaps helpers used elsewhere.
			int code = Integer.valueOf(responseMap.get("code").toString());
			String jsonOut = responseMap.get("response").toString();
			if (code != HttpURLConnection.HTTP_OK) 
				Common.handleError(responseMap.get("code").toString(), jsonOut);
				
				Map<String, Object> map = mapper.readValue(jsonOut,
						new TypeReference<Map<String, Object>>() {
						});
			final Set<String> roles = map.containsKey("roles") ? Sets.newHashSet((List<String>) map.get("roles")) : null;
	        user = new User(this, email, roles);
	        loggedinUser = user;
			return user;
		}
		catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
			throw new JalvaliaException(EError.UNKNOWN_ERROR)
			.add("exception", e.getMessage());
		}
	}
	
	/**
	 * Same checks as registerUser, but it also sends the app key, uses the lower-cased e-mail as
	 * the username, and returns the raw response body instead of a User.
	 */
	@Override
	public String registerForPin(final String firstName, final String lastName, final String email, final String phoneNumber, final String password, final String source) throws JalvaliaException {		
		if (policy == null){
			throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);		
		}
		
		if (mAuthenticationProvider.equals("UNAUTHENTICATED") == false && StringUtils.isEmpty(password))
			throw new JalvaliaException(EError.MISSING_FIELD).add("password");
		if (StringUtils.isEmpty(email))
            throw new JalvaliaException(EError.MISSING_FIELD).add("email");
		
		Map<String, Object> postData = new HashMap<>();
		if (firstName != null) {
			postData.put("first_name", firstName);
		}
		
		if (lastName != null) {
			postData.put("last_name", lastName);
		}
		
		postData.put("platform", platform);
		
		postData.put("device_uid", getDeviceId(mContext));
		
		postData.put("app_key", getAppKey());
		
		String model = Build.MODEL==null ? "Unknown": Build.MODEL;
		postData.put("model", model);
		
		if (!StringUtils.isEmpty(password)) {
			postData.put("password", password);
		}

		if (!StringUtils.isEmpty(phoneNumber)) {
			postData.put("phone_number", phoneNumber);
		}

		if (!StringUtils.isEmpty(source)) {
			postData.put("source", source);
		}

		postData.put("username", email.toLowerCase());
		
		Map<String, Object> extraHeaders = new HashMap<String, Object>();
		
		Map<String, Object> responseMap = (new ServiceCall(
				getAppUrl() + Constants.getRegistration(), "POST",
				postData, extraHeaders, false)).executeRequest();

		if (responseMap == null)
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		
		int code = ResultMaps.statusCode(responseMap, "code");
		String jsonOut = responseMap.get("response").toString();
		if (code != HttpURLConnection.HTTP_OK) {
			ResultMaps.handleError(responseMap, "code", jsonOut);
		}
				
		return jsonOut;
	}
	
	@Override
	public IApplication getApplication() {
		return application;
	}
	
	/**
	 * Needs the identity type name from the last login. It fetches that type's schema and loads
	 * the object whose key field value appears in the identity map; each missing piece logs and
	 * returns null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IClientObject getIdentityObject() throws JalvaliaException {
		
		if (StringUtils.isEmpty(identityObjectName)) {
			Log.e(TAG, "Identity object undefined for current session");
			return null;
		}
		
		IClientObjectType identityObject = new ClientObjectType(identityObjectName);
		List<FieldMetadata> schema = identityObject.getSchema();
		if (schema != null && !schema.isEmpty()) {

			if (!identityMap.containsKey(identityObject.getKeyField())) {				
				Log.e(TAG, "Client object does not contain a key field");
				return null;
			}

			if (identityMap.get(identityObject.getKeyField()) != null) {
				return identityObject.get(String.valueOf(identityMap
						.get(identityObject.getKeyField())));
			} else {
				Log.e(TAG, "Key field for client object is null");
				return null;
			}
		} else {
			Log.e(TAG, "Schema for client object type null or empty");
			return null;
		}		
	}
	
	@Override
	public boolean isHasIdentityObject() {
		return hasIdentityObject;
	}

	/**
	 * Fetches the splash image bytes on a background thread and passes them, or null after any
	 * failure, to the callback on the main thread. The appKey is placed into the splash URL with
	 * String.format.
	 */
	@Override
	public void getSplashImage(final boolean bypassCache, final OnImageDownload splashDownloader) {
		new AsyncTask<Void, Void, byte[]> () {
			@Override
			protected byte[] doInBackground(Void... params) {
				InputStream inputStream = null;
				try {
					final ServiceCall splashExecuter = new ServiceCall(String.format(getAppUrl() + Constants.getSplashUrl(), appKey),
			    			"GET", null, null, bypassCache);
			    	 inputStream = splashExecuter.executeRequestForStream();
			    	 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    	 // The whole stream is copied into memory before the callback runs; the
			    	 // finally block closes the stream even when the copy fails.
			    	 ByteStreams.copy(inputStream, baos);
			    	 return baos.toByteArray();
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
				} finally {
					Closeables.closeQuietly(inputStream);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(byte[] result) {				
				super.onPostExecute(result);
				splashDownloader.onDownloadResult(result);
			}
		}.execute();
		
	}
	
	/**
	 * Loads the types on first use, then searches them by exact, case-sensitive name; an unknown
	 * name, or a load that left the cache null, gives INVALID_OBJECT_TYPE.
	 */
	@Override
	public IClientObjectType getClientObjectType(final String name) throws JalvaliaException {
        if (clientObjectTypes == null) {
            getClientObjectTypes();
        }
        if (clientObjectTypes != null) {
            for (IClientObjectType type : clientObjectTypes) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
        }
        throw new JalvaliaException(EError.INVALID_OBJECT_TYPE);
    }
    
    @Override
    public Set<IClientObjectType> getClientObjectTypes() throws JalvaliaException {
        return _getClientObjectTypes(false);
    }

    @Override
    public Set<IClientObjectType> getClientObjectTypes(boolean bypassCache) throws JalvaliaException {
        return _getClientObjectTypes(bypassCache);
    }

    /**
     * Fetches the object types only while the cache is null, so bypassCache has effect only on the
     * first load after a reset. HTTP 204 caches an empty set, so later calls do not ask again.
     */
    private static Set<IClientObjectType> _getClientObjectTypes(boolean bypassCache) throws JalvaliaException {

        if (policy == null) {
            throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED);
        }
        if (clientObjectTypes == null) {
            Set<IClientObjectType> types = new HashSet<IClientObjectType>();
            Map<String, Object> extraHeaders = Common.buildHeaderMap(_getAuthToken());

            Map<String, Object> responseMap = (new ServiceCall(
                    appUrl + Constants.getClientObjects(),
                    "GET", null, extraHeaders, bypassCache)).executeRequest();

            if (responseMap == null) {
                throw new JalvaliaException(
                        EError.UNKNOWN_ERROR);
            }

            int code = ResultMaps.statusCode(responseMap, "code");
            String response = responseMap.get("response").toString();

            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                clientObjectTypes = types;
                return Collections.<IClientObjectType>emptySet();
            }

            if (code != HttpURLConnection.HTTP_OK) {
            	ResultMaps.handleError(responseMap, "code", response);
            }

            try {
                List<Map<String, Object>> list = mapper.readValue(response, typeListMap);

                if (list == null) {
                    throw new JalvaliaException(
                            EError.UNKNOWN_ERROR);
                }

                // Entries without a "name" are skipped; each boolean flag counts only when it is
                // present and parses as true.
                for (Map<String, Object> map : list) {
                    if (map.containsKey("name")) {
                        String name = map.get("name").toString();
                        ClientObjectType clientObjectType = new ClientObjectType(name);

                        // parsing identity object information
                        if (map.get("is_identity_object") != null
                                && Boolean.parseBoolean(map.get("is_identity_object").toString())) {
                            clientObjectType.setIdentityObject(true);
                            hasIdentityObject = true;
                        }

                        if (map.get("enable_optimistic_locking") != null
                                && Boolean.parseBoolean(map.get("enable_optimistic_locking").toString())) {
                            clientObjectType.setEnableOptimisticLocking(true);
                        }

                        if (map.get("enable_offline_write") != null
                                && Boolean.parseBoolean(map.get("enable_offline_write").toString())) {
                            clientObjectType.setEnableOfflineSync(true);
                        }

                        types.add(clientObjectType);
                    }
                }
            }
            catch (Exception e) {
                Log.e(Session.class.getSimpleName(), e.getMessage(), e);
                throw new JalvaliaException(EError.UNKNOWN_ERROR)
                        .add("http_code", responseMap.get("code").toString())
                        .add("exception", e.getMessage());
            }
            // The cache is filled only after every entry has parsed, so a failure part-way leaves
            // it null and the next call fetches everything again.
            clientObjectTypes = types;
        }
        return clientObjectTypes;
    }// getClientObjectTypes

	/**
	 * Only the reference is cleared: the static session state and the installed cookie handler
	 * stay. getInstance then throws until intialize builds a new instance.
	 */
	@Override
	public void clearAppSession() {
		instance = null;
	}

	@Override
	public String getAuthToken() {
		return _getAuthToken();
	}
	
	/**
	 * Only the build number comes from BuildInfo; the build id, branch, commit and job name are
	 * fixed strings.
	 */
	@Override
	public AppConfig getClientVersionInfo() {
		final AppConfig appConfig = new AppConfig.Builder()
        .setJenkinsBuildNumber(BuildInfo.JENKINS_BUILD_NUMBER)
        .setBuildId("0")
        .setGitBranch("local")
        .setGitCommit("local")
        .setJobName("local").build();
		
		Log.d(TAG, "appConfig:" + appConfig);
		
		return appConfig;
	}
	
	@Override
	public Object executeService(String name, Map<String, Object> payload, boolean bypassCache, int descriptor) throws JalvaliaException {

		// A null payload means GET; any payload, even an empty map, means POST.
		EMethodType methodType = payload == null ? EMethodType.GET : EMethodType.POST;
		// The caller's descriptor bits are OR-ed with the authorization bit, so the token header
		// is always requested.
		Map<String, Object> extraHeaders = HeaderContent.getHeadersMap(descriptor | HeaderContent.AUTHORISATION_TOKEN, getAuthToken());
		if (extraHeaders.isEmpty() || !extraHeaders.containsKey("Authorization") || extraHeaders.get("Authorization") == null) {
			throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");
		}
		// The service name is placed into the service URL with String.format.
		final ServiceCall servicesExecutor = new ServiceCall(String.format(getAppUrl() + Constants.getCodeServiceUrl(), name), methodType.name(), 
    			payload, extraHeaders, bypassCache);
	    
	    Map<String, Object> responseMap = servicesExecutor.executeRequest();
	    
	    if (responseMap == null)
        	throw new JalvaliaException(EError.UNKNOWN_ERROR);
        int code  = ResultMaps.statusCode(responseMap, "code");
		String jsonOut = responseMap.get("response").toString();
				
        if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(responseMap, "code", jsonOut);	    	
		}
        // Returns the raw "response" value without parsing it as JSON.
        return responseMap.get("response");	 
	}
	
	@Override
	public Object executeService(String name, Map<String, Object> payload, boolean bypassCache) throws JalvaliaException {
		// NO_MASK leaves only the authorization bit set in the header descriptor.
		return executeService(name, payload, bypassCache, HeaderContent.NO_MASK);		
	}
	
	@Override
	public Object addUserRole(String role, List<String> users) {
	    return null;	 
	}
	
	/**
	 * Deletes one user from a role. Calling getInstance here may trigger a verify call. HTTP 204
	 * and 404 give an empty map; otherwise the raw ServiceCall result map is returned.
	 */
	@Override
	public Object deleteUserRole(String role, String user) throws JalvaliaException {
		 if (StringUtils.isEmpty(role))
			 throw new JalvaliaException(EError.INVALID_INPUT).add("Missing role name", role);
		 if (StringUtils.isEmpty(user))
			 throw new JalvaliaException(EError.INVALID_INPUT).add("Missing user name", user);
		 
		 Map<String, Object> extraHeaders = Common
		 .buildHeaderMap(_getAuthToken());
		 
		 StringBuilder builder = new StringBuilder();						
		 String url = builder.append(Session.getInstance().getAppUrl()).append(Constants.getUserRoleUrl(role)).append("/").append(user).toString();
		 // Formatting with no arguments leaves a URL without format specifiers unchanged.
		 url = String.format(url, (Object[]) null);
		 url = Utils.appendQueryParams(url, null);

		 Map<String, Object> out = new ServiceCall(url, "DELETE",
					null, extraHeaders, true).executeRequest();

		 if (out == null)
			 throw new JalvaliaException(EError.UNKNOWN_ERROR);
		 int code = ResultMaps.statusCode(out, "code");
		 String jsonOut = out.get("response").toString();
		 
		 if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
			 return Collections.<String, Object>emptyMap();
		 }
		 
		 if (code != HttpURLConnection.HTTP_OK) {
			 ResultMaps.handleError(out, "code", jsonOut);	          
		 }
		 
		 return out;
	}

	/**
	 * Always bypasses the cache; HTTP 204 and 404 give an empty map, and otherwise the raw result
	 * map is returned without parsing.
	 */
	@Override
	public Map<String, Object> getAppUsers() throws JalvaliaException {
		Map<String, Object> extraHeaders = Common
    			.buildHeaderMap(_getAuthToken());
		
		StringBuilder builder = new StringBuilder();						
		String url = builder.append(Session.getInstance().getAppUrl()).append(Constants.getAppUsersURL()).toString();
	    url = String.format(url, (Object[]) null);
	    url = Utils.appendQueryParams(url, null);

		Map<String, Object> out = new ServiceCall(url,
	    			"GET", null, extraHeaders, true).executeRequest();

		if (out == null)
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		int code = ResultMaps.statusCode(out, "code");
		String jsonOut = out.get("response").toString();
		
		if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
			return Collections.<String, Object>emptyMap();
		}
		
		if (code != HttpURLConnection.HTTP_OK) {
			ResultMaps.handleError(out, "code", jsonOut);	          
		}
		
		return out;
	}

	/**
	 * Same request pattern as getAppUsers, against the roles endpoint.
	 */
	@Override
	public Map<String, Object> getAppRoles() throws JalvaliaException {
		Map<String, Object> extraHeaders = Common
    			.buildHeaderMap(_getAuthToken());
		
		StringBuilder builder = new StringBuilder();						
		String url = builder.append(Session.getInstance().getAppUrl()).append(Constants.getAppRolesURL()).toString();
	    url = String.format(url, (Object[]) null);
	    url = Utils.appendQueryParams(url, null);

		Map<String, Object> out = new ServiceCall(url,
	    			"GET", null, extraHeaders, true).executeRequest();

		if (out == null)
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		int code = ResultMaps.statusCode(out, "code");
		String jsonOut = out.get("response").toString();
		
		if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
			return Collections.<String, Object>emptyMap();
		}
		
		if (code != HttpURLConnection.HTTP_OK) {
			ResultMaps.handleError(out, "code", jsonOut);          
		}			
		
		return out;
	}
	
	/**
	 * As executeService, but it uses the plain auth header and sets a JSON content type only for
	 * POST.
	 */
	@Override	
	public Object executeFunction(String name, Map<String, Object> payload, boolean bypassCache) throws JalvaliaException {
		EMethodType methodType = payload == null? EMethodType.GET : EMethodType.POST;
		Map<String, Object> extraHeaders = Common.buildHeaderMap(getAuthToken());
		if (extraHeaders.isEmpty() || !extraHeaders.containsKey("Authorization") || extraHeaders.get("Authorization") == null) {
			throw new JalvaliaException(EError.MISSING_FIELD).add("Authorization Token");
		}
		if (methodType.name().equals(EMethodType.POST.name())) {
			extraHeaders.put("Content-Type", "application/json");
		}
		final ServiceCall functionsExecutor = new ServiceCall(String.format(getAppUrl() + Constants.getFunctionUrl(), name), methodType.name(), 
    			payload, extraHeaders, bypassCache);
    	Map<String, Object> responseMap = functionsExecutor.executeRequest();
    	if (responseMap == null)
        	throw new JalvaliaException(EError.UNKNOWN_ERROR);
        int code  = ResultMaps.statusCode(responseMap, "code");
		String jsonOut = responseMap.get("response").toString();
				
        if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(responseMap, "code", jsonOut);	    	
		}
        return responseMap.get("response");
	}
	
	@Override
	public Map<String, Object> getConfigurationData(String clientObjectName) throws JalvaliaException {
	    return getConfigurationData(clientObjectName, null);	
	}
	
	/**
	 * Authorizes with the app key and secret joined by "|" instead of the user token, so it does
	 * not depend on a login. The object name goes into the search URL; the parameters are appended
	 * as a query string and also handed to ServiceCall.
	 */
	@Override
	public Map<String, Object> getConfigurationData(String clientObjectName, Map<String, Object> parameters) throws JalvaliaException {
		if(TextUtils.isEmpty(clientObjectName)) {
			throw new JalvaliaException(EError.INVALID_INPUT).add("Missing client object name");
		}

		Map<String, Object> extraHeaders = Common
				.buildHeaderMap((getAppKey() + "|" + getAppSecret()));
		StringBuilder builder = new StringBuilder();
		String url = builder
				.append(Session.getInstance().getAppUrl())
				.append(Constants.getSearchClientObject()).toString();

		url = String.format(url, clientObjectName);
		url = Utils.appendQueryParams(url, parameters);

		Map<String, Object> response = new ServiceCall(url, "GET", parameters, extraHeaders, true).executeRequest();
		if (response == null) {
            throw new JalvaliaException(
                    EError.UNKNOWN_ERROR);
        }
        int code = ResultMaps.statusCode(response, "code");
        String jsonOut = response.get("response").toString();

        // HTTP 204 and 404 give an empty map, and a 200 returns the raw result map.
        if (code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_FOUND) {
            return Collections.<String, Object>emptyMap();
        }

        if (code != HttpURLConnection.HTTP_OK) {
		    ResultMaps.handleError(response, "code", jsonOut);
		}
		return response;
	}	
	
	/**
	 * Defaults to start 0 and size 0, which getAppList turns into a size of 20.
	 */
	@Override
	public List<IApplication> getAppList() throws JalvaliaException {
	    return getAppList(0, 0, null, null, false, false);
	}
}
