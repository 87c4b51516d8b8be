/*
 * Holds shared static state and helpers: a Jackson mapper and target types, the cached auth token,
 * user and context, logging settings, device identity, root detection and a wipe of local app
 * data. Server calls get their Authorization header from buildHeaderMap. Error responses can be
 * passed to handleError, which turns a server error code into a JalvaliaException and clears the
 * stored token on a 401. All of this state lives in static fields shared by every caller, and
 * subclasses such as ClientObject use the mapper, type constants and message strings directly.
 */
package com.jalvalia.android.api.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.jalvalia.android.api.ELogLevel;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.preferences.ObscureSharedPreferences;
import com.jalvalia.android.utils.EError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import com.jalvalia.android.utils.StringUtils;

public class Common {
	
	static final String APPLICATION_JSON = "application/json";
	
	static final String ENABLE_OPTIMISTIC_LOCKING = "enable_optimistic_locking";
	static final String ENABLE_OFFLINE_WRITE = "enable_offline_write";
	static final String IDENTITY_OBJECT = "identity_object";
	static final String IDENTITY_OBJECT_NAME = "identity_client_object";
	static final String IDENTITY_OBJECT_BOOLEAN = "is_identity_object";
	static final String HAS_PARENT = "has_parent";


	static final String CLIENT_OBJECT_SCHEMA = "schema";
	static final String CLIENT_OBJECT_NAME = "name";
	static final String SERVER_HASH_KEY = "hash";
	protected static final String LOCAL_HASH_KEY = "hash_value";
	protected static final String GZIP = "gzip";
	protected static final String APP_VERSION = "app_version";
	static final String BUNDLE_VERSION = "bundle_version";
	static final String SESSION_LENGTH = "session_length";
	/**
	 * Logged by ClientObject's offline branches when a change is queued in local storage instead
	 * of being sent.
	 */
	static final String OFFLINE_ERROR_MESSAGE = "No connectivity could be established. Record will be written to local storage and synced when connectivity is available";

	static final String BULK_UPLOAD_FORMAT = "format";

	static Integer logCount;

	private static File logFile;
	static final String logFileName = "hLog.json";

	/**
	 * Null until setCurrentLogLevel is called; while it is null, shouldBeLogged returns false for
	 * every level.
	 */
	private static Integer currentLogLevel;

	/**
	 * A single shared mapper that parses response bodies here and in subclasses.
	 */
	protected static final ObjectMapper mapper = new ObjectMapper();
	protected static IUser user;
	static String authToken;
	protected static final TypeFactory typeFactory = TypeFactory.defaultInstance();
	/**
	 * Jackson read targets: a String-to-Object map for error bodies in handleError, a list of
	 * maps, and a String-to-list map such as the poll response read by ClientObject.getPolls.
	 */
	static final MapType typeMapStringObject = typeFactory.constructMapType(HashMap.class, String.class, Object.class);
	static CollectionType typeListMap = typeFactory.constructCollectionType(ArrayList.class, typeFactory.constructType(HashMap.class));
	static final MapType typeMapListStringObject = typeFactory.constructMapType(HashMap.class, String.class, ArrayList.class);

	public static Context mContext;
	/**
	 * Cached by getDeviceId in this static field, so the value chosen first is reused for the rest
	 * of the process.
	 */
	private static String DEVICE_ID;


	/**
	 * The Android release string, or a fixed fallback when RELEASE is null.
	 */
	static final String platform = Build.VERSION.RELEASE != null?Build.VERSION.RELEASE : "4.4.1";

	/**
	 * Holds lower-case names only, and ImmutableSet.contains is case-sensitive, so "JSON" is not a
	 * member.
	 */
	static final Set<String> acceptableFileFormats = ImmutableSet.of("json","csv");

	Context mApplicationContext;
	/**
	 * Instance defaults for subclasses; paging starts at index 0 with 20 items per page.
	 */
	final String KEY = "key";
	final String MEDIA_LINKS = "mediaLinks";
	final int DEFAULT_PAGE_SIZE = 20;
	final int DEFAULT_START_INDEX = 0;

	/**
	 * Returns a new mutable map holding only the Authorization header, to which callers add
	 * further headers. For example, token "abc" gives "Bearer abc". A null token throws
	 * INVALID_AUTH_TOKEN, while an empty string is accepted.
	 */
	public static Map<String, Object> buildHeaderMap(final String authToken) throws JalvaliaException {
		Map<String, Object> headerMap = new HashMap<>();
		if (authToken == null) throw new JalvaliaException(EError.INVALID_AUTH_TOKEN);
		headerMap.put("Authorization", "Bearer " +  authToken );
		return headerMap;
	}

	/**
	 * Flags builds signed with test keys by looking for "test-keys" in the build tags.
	 */
	private static boolean checkRootMethod1(){
		String buildTags = android.os.Build.TAGS;
		return buildTags != null && buildTags.contains("test-keys");
	}

	/**
	 * Flags a Superuser app at a fixed system path. Any error during the check counts as not
	 * rooted.
	 */
	private static boolean checkRootMethod2(){
		try {
			File file = new File("/system/app/Superuser.apk");
			return file.exists();
		} catch (Exception e) {
			return false;
		}

	}

	private static boolean checkRootMethod3() {
		// Counts as rooted when the lookup prints a path for su. executeCommand returns null only
		// when the process could not be started, and an empty list when su was not found.
		List<String> suPaths = new Common.ExecShell().executeCommand(Common.ExecShell.SHELL_CMD.check_su_binary);
		return suPaths != null && !suPaths.isEmpty();
	}

	private static ApplicationInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
	}

	/**
	 * Recursively deletes regular files only, so directories, including path itself, are left
	 * behind empty. A null listing, as for a non-directory, ends that branch. A failed delete is
	 * logged and the loop carries on.
	 */
	private static void deleteAllFiles(File path) {
		File[] files = path.listFiles();
		if (files == null || files.length <= 0) return;
		for (File file : files) {
			if (file.isDirectory()) {
				deleteAllFiles(file);
			} else {
				if (file.delete()) Log.i(Common.class.getSimpleName(), "File " + file.getName() + " was successfully deleted");
				else Log.e(Common.class.getSimpleName(), "Failed to delete file " + file.getName());
			}
		}
	}

	private static Integer getCurrentLogLevel() {
		return currentLogLevel;
	}

	/**
	 * Returns the cached id when it is non-empty. Otherwise it picks a source by SDK level:
	 * Build.SERIAL below Android O, Build.getSerial() from O up to below Q, and the ANDROID_ID
	 * secure setting from Q on. A null result falls back to a random UUID, which is cached like
	 * any other value. context is used only on the ANDROID_ID path.
	 */
	public static String getDeviceId(Context context) {
		if (!StringUtils.isEmpty(DEVICE_ID)) return DEVICE_ID;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			DEVICE_ID = Build.SERIAL;
		}
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			DEVICE_ID = Build.getSerial();
		else
			DEVICE_ID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

		if (DEVICE_ID == null) DEVICE_ID = UUID.randomUUID().toString();
		return DEVICE_ID;
	}

	public static Integer getLogCount() {
		return logCount;
	}

	public static File getLogFile() {
		return logFile;
	}

	/**
	 * Never returns normally: every path ends in a JalvaliaException. The only side effect comes
	 * first, on a 401.
	 */
	public static void handleError(String httpCode, String res) throws JalvaliaException {
		Map<String, Object> messageMap = null;
		// The body is parsed before any status handling. An unparseable body throws UNKNOWN_ERROR
		// at once, except on a 401 or 503, which are still handled below.
		try {
			messageMap = mapper.readValue(res, typeMapStringObject);
			Log.w(Common.class.getSimpleName(), res);
		} catch (Exception e) {
			Log.e(Common.class.getSimpleName(), e.getMessage(), e);
			if (!"401".equalsIgnoreCase(httpCode) && !"503".equalsIgnoreCase(httpCode))
				throw new JalvaliaException(EError.UNKNOWN_ERROR).add("http_code", httpCode)
						.add("exception", "Problem parsing response : " + res);
		}

		// On a 401 the token is cleared whether or not the body parsed. When a context exists, the
		// obscured auth_token preference is set to null and the token alarm is disabled. The
		// session verification flag and the static authToken are reset in either case.
		if ("401".equalsIgnoreCase(httpCode)) {
			if (mContext != null) {
				final SharedPreferences prefs = ObscureSharedPreferences.getPrefs(mContext, mContext.getPackageName(), Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putString("auth_token", null).apply();
				Utils.disableTokenAlarm(mContext);
			}
			Session.isVerificationDone = false;
			authToken = null;
		}

		if ("503".equalsIgnoreCase(httpCode)) throw new JalvaliaException(EError.SERVICE_UNAVAILABLE);

		// A body without a code ends here as UNKNOWN_ERROR, as does a 401 whose body did not
		// parse. For example, a 401 with a non-JSON body clears the token and then throws here.
		if (null == messageMap || !messageMap.containsKey("code")) {
			throw new JalvaliaException(EError.UNKNOWN_ERROR).add("http_code", httpCode)
					.add("exception", "Unknown Error");
		}

		// The code must be a JSON integer for this unboxing cast. Codes 0 to 44 map one to one to
		// EError values, each carrying the parsed body and the http_code. For example, {"code":4}
		// with "400" throws MISSING_REQUIRED_FIELD, and any other integer gives UNKNOWN_ERROR.
		switch ((int) messageMap.get("code")) {
			case 0:
				throw new JalvaliaException(EError.ACCESS_DENIED, messageMap).add("http_code", httpCode);
			case 1:
				throw new JalvaliaException(EError.NO_OBJECTS, messageMap).add("http_code", httpCode);
			case 2:
				throw new JalvaliaException(EError.NO_OBJECT, messageMap).add("http_code", httpCode);
			case 3:
				throw new JalvaliaException(EError.MISSING_INPUT, messageMap).add("http_code", httpCode);
			case 4:
				throw new JalvaliaException(EError.MISSING_REQUIRED_FIELD, messageMap).add("http_code", httpCode);
			case 5:
				throw new JalvaliaException(EError.QUERY_ERROR, messageMap).add("http_code", httpCode);
			case 6:
				throw new JalvaliaException(EError.OBJECT_EXISTS, messageMap).add("http_code", httpCode);
			case 7:
				throw new JalvaliaException(EError.SIGNATURE_CHECK_ERROR, messageMap).add("http_code", httpCode);
			case 8:
				throw new JalvaliaException(EError.USER_CREATE_ERROR, messageMap).add("http_code", httpCode);
			case 9:
				throw new JalvaliaException(EError.SAVE_ERROR, messageMap).add("http_code", httpCode);
			case 10:
				throw new JalvaliaException(EError.WRONG_FORMAT, messageMap).add("http_code", httpCode);
			case 11:
				throw new JalvaliaException(EError.APP_VERIFICATION_REQUIRED, messageMap).add("http_code", httpCode);
			case 12:
				throw new JalvaliaException(EError.INVALID_CLIENT, messageMap).add("http_code", httpCode);
			case 13:
				throw new JalvaliaException(EError.AUTHENTICATION_FAILURE, messageMap).add("http_code", httpCode);
			case 14:
				throw new JalvaliaException(EError.ADMIN_REQUIRED, messageMap).add("http_code", httpCode);
			case 15:
				throw new JalvaliaException(EError.INVALID_DEVICE, messageMap).add("http_code", httpCode);
			case 16:
				throw new JalvaliaException(EError.MISSING_SERVER, messageMap).add("http_code", httpCode);
			case 17:
				throw new JalvaliaException(EError.UNEXPECTED_OBJECT_COUNT, messageMap).add("http_code", httpCode);
			case 18:
				throw new JalvaliaException(EError.SERVICE_INVOCATION_ERROR, messageMap).add("http_code", httpCode);
			case 19:
				throw new JalvaliaException(EError.APP_DOWNLOAD_ERROR, messageMap).add("http_code", httpCode);
			case 20:
				throw new JalvaliaException(EError.MISSING_KEY_FIELD_ON_SERVICE, messageMap).add("http_code", httpCode);
			case 21:
				throw new JalvaliaException(EError.UNSUPPORTED_OPERATION, messageMap).add("http_code", httpCode);
			case 22:
				throw new JalvaliaException(EError.INVALID_INPUT, messageMap).add("http_code", httpCode);
			case 23:
				throw new JalvaliaException(EError.SERVICE_TEST_ERROR, messageMap).add("http_code", httpCode);
			case 24:
				throw new JalvaliaException(EError.UNEXPECTED_ERROR, messageMap).add("http_code", httpCode);
			case 25:
				throw new JalvaliaException(EError.APP_UNAVAILABLE, messageMap).add("http_code", httpCode);
			case 26:
				throw new JalvaliaException(EError.MISSING_CONFIGURATION, messageMap).add("http_code", httpCode);
			case 27:
				throw new JalvaliaException(EError.PIN_FAILURE, messageMap).add("http_code", httpCode);
			case 28:
				throw new JalvaliaException(EError.INVALID_AUTH_TOKEN, messageMap).add("http_code", httpCode);
			case 29:
				throw new JalvaliaException(EError.SEARCH_TERM_ERROR, messageMap).add("http_code", httpCode);
			case 30:
				throw new JalvaliaException(EError.GENERIC_ERROR_STRING, messageMap).add("http_code", httpCode);
			case 31:
				throw new JalvaliaException(EError.CHILD_REFERENCE_ERROR, messageMap).add("http_code", httpCode);
			case 32:
				throw new JalvaliaException(EError.USER_LOCKED, messageMap).add("http_code", httpCode);
			case 33:
				throw new JalvaliaException(EError.OBJECT_NOT_DELETEABLE, messageMap).add("http_code", httpCode);
			case 34:
				throw new JalvaliaException(EError.USER_DEVICE_REMOTE_WIPE_LOCKED, messageMap).add("http_code", httpCode);
			case 35:
				throw new JalvaliaException(EError.INVALID_FIELD_ON_SERVICE, messageMap).add("http_code", httpCode);
			case 36:
				throw new JalvaliaException(EError.INVALID_METADATA, messageMap).add("http_code", httpCode);
			case 37:
				throw new JalvaliaException(EError.REGISTERED_USER, messageMap).add("http_code", httpCode);
			case 38:
				throw new JalvaliaException(EError.INVALID_APP, messageMap).add("http_code", httpCode);
			case 39:
				throw new JalvaliaException(EError.INVALID_RELATIONSHIP, messageMap).add("http_code", httpCode);
			case 40:
				throw new JalvaliaException(EError.MISSING_MANIFEST_ENTRIES, messageMap).add("http_code", httpCode);
			case 41:
				throw new JalvaliaException(EError.REQUEST_ERROR, messageMap).add("http_code", httpCode);
			case 42:
				throw new JalvaliaException(EError.MISSING_FIELD, messageMap).add("http_code", httpCode);
			case 43:
				throw new JalvaliaException(EError.INVALID_OBJECT_TYPE, messageMap).add("http_code", httpCode);
			case 44:
				throw new JalvaliaException(EError.DATA_FORMAT_ERROR, messageMap).add("http_code", httpCode);

			default:
				throw new JalvaliaException(EError.UNKNOWN_ERROR, messageMap).add("http_code", httpCode);
		}
	}

	/**
	 * Checks several indicators of a rooted device.
	 */
	public static boolean isRooted() {
		// Checks run cheapest first and stop at the first hit, so the shell command runs only when
		// both the build-tag and file checks find nothing.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}

	/**
	 * Runs a fixed command from SHELL_CMD and gathers its standard output. The private constructor
	 * leaves Common as the only place that can create instances.
	 */
	public static class ExecShell {

		private String LOG_TAG = ExecShell.class.getName();

		private ExecShell() {}

		/**
		 * Returns standard output lines in order. It returns null when the process cannot start,
		 * and the lines read so far if reading fails partway. Standard error is not read.
		 */
		public List<String> executeCommand(SHELL_CMD shellCmd) {
			String line;
			List<String> fullResponse = new ArrayList<>();
			Process localProcess;
			try {
				localProcess = Runtime.getRuntime().exec(shellCmd.command);
			} catch (Exception e) {
				Log.e(Common.class.getSimpleName(), "Failed to execute command " + shellCmd.name(), e);
				return null;
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
			try {
				while ((line = in.readLine()) != null) {
					Log.d(LOG_TAG, "--> Line received: " + line);
					fullResponse.add(line);
				}
			} catch (Exception e) {
				Log.e(Common.class.getSimpleName(), e.getLocalizedMessage(), e);
			}
			// Ends the process and closes its streams, the reader's too.
			localProcess.destroy();
			Log.d(LOG_TAG, "--> Full response was: " + fullResponse);

			return fullResponse;
		}

		public enum SHELL_CMD {
			/**
			 * The command is passed to Runtime.exec as an argument array, so no shell parsing or
			 * path search applies to the first element.
			 */
			check_su_binary(new String[]{"/system/xbin/which", "su"});

			String[] command;

			SHELL_CMD(String[] command) {
				this.command = command;
			}
		}
	}

	/**
	 * For the definition of logging levels see {@link ELogLevel}.
	 */
	public static void setCurrentLogLevel(Integer level) {
		currentLogLevel = level;
	}

	/**
	 * For example, with the current level set to 3, levels 3 and above return true and 2 returns
	 * false. level must be non-null because it is unboxed for the comparison.
	 */
	public static boolean shouldBeLogged(Integer level) {
		return getCurrentLogLevel() != null && level >= getCurrentLogLevel();
	}

	public static void setLogCount(Integer logCount) {
		Common.logCount = logCount;
	}
	public static void setLogFile(File logFile) {
		Common.logFile = logFile;
	}

	/**
	 * Gives each log level an integer rank in the order listed, from TRACE at 1 to FATAL at 5.
	 */
	static final Map<ELogLevel, Integer> logLevelMap;
	static
	{
		final ImmutableMap.Builder<ELogLevel, Integer> builder = ImmutableMap.builder();
		builder.put(ELogLevel.TRACE, 1);
		builder.put(ELogLevel.DEBUG, 2);
		builder.put(ELogLevel.WARNING, 3);
		builder.put(ELogLevel.ERROR, 4);
		builder.put(ELogLevel.FATAL, 5);
		logLevelMap = builder.build();
	}

	/**
	 * Deletes the files under the app's files, cache, shared_prefs and databases directories but
	 * keeps the directories. The first exception, such as a failed package lookup, is logged and
	 * skips the remaining steps.
	 */
	public static void wipeLocalStorageAndPreferences(Context context) {
		try {
			File rootFilesPath = context.getFilesDir();
			if (rootFilesPath.exists()) deleteAllFiles(rootFilesPath);
			File cachePath = context.getCacheDir();
			if (cachePath.exists()) deleteAllFiles(cachePath);
			File sharedPrefsPath = new File(getApplicationInfo(context).dataDir, "shared_prefs");
			if (sharedPrefsPath.exists() && sharedPrefsPath.isDirectory()) deleteAllFiles(sharedPrefsPath);
			File databasePath = new File(getApplicationInfo(context).dataDir, "databases");
			if (databasePath.exists() && databasePath.isDirectory()) deleteAllFiles(databasePath);
		} catch (Exception e) {
			Log.wtf(Common.class.getCanonicalName(), e);
		}
	}

}
