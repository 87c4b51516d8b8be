package com.jalvalia.android.api.impl;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.jalvalia.android.utils.Constants;

import java.util.TimeZone;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.common.collect.ImmutableList;

import com.jalvalia.android.utils.StringUtils;

/**
 * HLog, a logging class that wraps the Android log calls. All the 
 * methods are static, this class cannot be instantiated.
 *  
 */
final public class HLog extends Common {
	/**
	 * VERBOSE and TRACE are both 1 and INFO is 0; getLogLevel cannot give VERBOSE its own case,
	 * since a duplicate case label does not compile.
	 */
	private static final int VERBOSE = 1;
	private static final int DEBUG = 2;

	private static final int TRACE = 1;
	private static final int INFO = 0;

	private static final int WARN = 3;
	private static final int ERROR = 4;

	private static final int FATAL = 5;
	private static final String TAG = HLog.class.getName();

	private static CollectionType typeListDeviceEventLog;

	/**
	 * Held by every helper here that truncates or writes the log file.
	 */
	private static final Object fileLock = new Object();

	/**
	 * The time stamp format that we will use to store the time stamps of our
	 * logs. Follows the ISO 8601 format
	 */
	private static final String ISO_8601_TS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	static {
		typeListDeviceEventLog = typeFactory.constructCollectionType(ArrayList.class,				
				typeFactory.constructType(DeviceEventLog.class));
	}

	/**
	 * Attempt to write a Json objet to an empty file
	 *                                                                                                                     
	 * @param deviceEventLog
	 * @return boolean
	 */
	private static boolean attemptWriteToEmptyFile(DeviceEventLog deviceEventLog) {

		synchronized (fileLock) {

			try {
				// File.length() is 0 for a missing file too, so the first entry creates the file
				// as a one-element JSON list.
				File logFile = getLogFile();
				// if the file exists and empty
				if (isFileEmpty(logFile)) {
					ObjectWriter ow = mapper.writerWithDefaultPrettyPrinter();
					// Single-element list holding the new entry
					ow.writeValue(logFile,	ImmutableList.of(deviceEventLog));
					return true;
				}
			} catch (Exception writeToFileException) {
				Log.e(TAG, "An exception occured while writing to the log file", writeToFileException);
				return false;
			}

			return false;
		}
	}

	/**
	 * Not instantiable.
	 */
	private HLog() {

	}

	/**
	 * Send a debug log message.                                                                               
	 *                                                                                                                     
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            The message you would like logged
	 * @return int Number of bytes written if successful else -1 for no writes 
	 *         made or an error occurred.
	 */
	public static int d(String tag, String msg) {
		// The returned count comes from Log alone; the file entry is written later by a background
		// task and does not affect it.
		int writeBytes = Log.d(tag, msg);
		if (shouldBeLogged(DEBUG)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, DEBUG, null, null);
		}

		return writeBytes;

	}

	public static int e(String tag, String msg) {
		int writeBytes = Log.e(tag, msg);
		if (shouldBeLogged(ERROR)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, ERROR, null, null);
		}

		return writeBytes;
	}

	public static int f(String tag, String msg) {
		int writeBytes = Log.wtf(tag, msg);

		if (shouldBeLogged(FATAL)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, FATAL, null, null);
		}

		return writeBytes;
	}

	public static int i(String tag, String msg) {
		int writeBytes = Log.i(tag, msg);

		// i() files its entry under TRACE, not INFO.
		if (shouldBeLogged(TRACE)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, TRACE, null, null);
		}

		return writeBytes;
	}

	public static int v(String tag, String msg) {
		int writeBytes = Log.v(tag, msg);

		if (shouldBeLogged(VERBOSE)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, VERBOSE, null, null);
		}

		return writeBytes;
	}

	public static int w(String tag, String msg) {
		int writeBytes = Log.w(tag, msg);

		if (shouldBeLogged(WARN)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, WARN, null, null);
		}

		return writeBytes;
	}

	                                                                                            
	/**
	 * Send a debug log message and log the exception                                                           
	 *                                                                                                                     
	 * @param tag
	 *            Used to identify the source of a log message
	 * @param msg
	 *            The message you would like logged
	 * @return int Number of bytes written if successful else -1 for no writes 
	 *         made or an error occurred.
	 */
	public static int d(String tag, String msg, Throwable tr) {
		// tr reaches only the Android log; the file entry keeps just tag and msg.
		int writeBytes = Log.d(tag, msg, tr);
		if (shouldBeLogged(DEBUG)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, DEBUG, null, null);
		}

		return writeBytes;
	}

	public static int e(String tag, String msg, Throwable tr) {
		int writeBytes = Log.e(tag, msg, tr);
		if (shouldBeLogged(ERROR)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, ERROR, null, null);
		}

		return writeBytes;
	}

	public static int f(String tag, String msg, Throwable tr) {
		int writeBytes = Log.wtf(tag, msg, tr);

		if (shouldBeLogged(FATAL)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, FATAL, null, null);
		}

		return writeBytes;
	}

	public static int i(String tag, String msg, Throwable tr) {
		int writeBytes = Log.i(tag, msg, tr);

		if (shouldBeLogged(TRACE)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, TRACE, null, null);
		}

		return writeBytes;
	}

	public static int v(String tag, String msg, Throwable tr) {
		int writeBytes = Log.v(tag, msg, tr);

		if (shouldBeLogged(VERBOSE)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, VERBOSE, null, null);
		}

		return writeBytes;
	}

	public static int w(String tag, String msg, Throwable tr) {
		int writeBytes = Log.w(tag, msg, tr);

		if (shouldBeLogged(WARN)) {
			// Adding event to the file

			writeToJsonFile(tag, msg, WARN, null, null);
		}
		return writeBytes;

	}


	/**
	 * Attempt to write Json List Object to the file
	 *                                                                                                                     
	 * @param deviceEventLogs
	 * @return boolean
	 */
	private static boolean attemptToWriteToFile(List<DeviceEventLog> deviceEventLogs) {
		synchronized (fileLock) {
			try {
				ObjectWriter ow = mapper.writerWithDefaultPrettyPrinter();
				ow.writeValue(getLogFile(), deviceEventLogs);

			} catch (Exception e) {
				Log.e(TAG, "Failed to write to the log file", e);
				return false;
			}
		}
		return true;
	}


	/**
	 * Truncate the contents of the file                                                                                                                     
	 *                         
	 */
	private static void clearLogFile() {

		synchronized (fileLock) {
			try {
				// Constructing a PrintWriter on the file truncates it to zero length, creating it
				// if absent, which sends the next entry down the empty-file path.
				new PrintWriter(getLogFile()).close();
			} catch (Exception clearLogFileException) {
				Log.e(TAG, "Failed to find the log file", clearLogFileException);
			}
		}
	}


	/**
	 * Maps a numeric log level to its name  <br/>
	 *                                                                                                                     
	 * @param level
	 * @return String 
	 */
	private static String getLogLevel(int level) {
		String logLevel;
		switch (level){
		// VERBOSE shares TRACE's value, INFO is logged as TRACE
		case INFO:
		case TRACE:
			logLevel = "TRACE";
			break;
		case DEBUG:
			logLevel = "DEBUG";
			break;
		case WARN:
			logLevel = "WARNING";
			break;

		case ERROR:
			logLevel = "ERROR";
			break;
		case FATAL:
			logLevel = "FATAL";
			break;

		default : 
			logLevel ="DEBUG";
		}
		return logLevel;

	}


	/**
	 * Checks if the File length is zero
	 * 
	 * @param file
	 * @return true if the file is empty
	 */
	private static boolean isFileEmpty(File file) {
		return file.length() == 0;
	}

	/**
	 * Wrapper around the writing methods for the Device Log File                                                                                                                   
	 *                                                                                                                     
	 * @param deviceEventLogs
	 */
	private static void writeToFileUsingMapper(Collection<DeviceEventLog> deviceEventLogs) {
		File deviceLogFile = getLogFile();
		if(deviceLogFile == null || !deviceLogFile.exists()) {
			Log.e(TAG, "Log file to write to is null or does not exist");
			// We cannot continue, do not have a log file
			return;
		}
		// If the existing file cannot be read as a list, only the given entries are written,
		// replacing its contents; otherwise they are appended to what was read.
		boolean failed = false;
		List<DeviceEventLog> deviceEventLogList = null;

		// Read the existing entries, then truncate the file

		try {
			deviceEventLogList = mapper.readValue(deviceLogFile, typeListDeviceEventLog);	
			clearLogFile();
		} catch (Exception exception) {
			Log.e(TAG, "Failed to write event log to the log file." , exception);
			failed = true;
		} 

		// Write the new entries, merged with the old ones if they were read
		try {
			if(failed) {
				ObjectWriter ow = mapper.writerWithDefaultPrettyPrinter();
				ow.writeValue(deviceLogFile, deviceEventLogs);
			} else {
				deviceEventLogList.addAll(deviceEventLogs);
				ObjectWriter ow = mapper.writerWithDefaultPrettyPrinter();
				ow.writeValue(deviceLogFile, deviceEventLogList);
			}
		} catch(Exception exception) {
			Log.e(TAG, "Failed to write event log to the log file" , exception);			
		}
	}

	/**
	 * Wrapper around writing to Json File                                                                                                                     
	 *                                                                                                                     
	 * @param label
	 * @param value
	 * @param level
	 * @param category
	 * @param action
	 */
	private static void writeToJsonFile(String label, String value, Integer level, String category, String action){

		// getLogLevel turns level into its name here. Category and action are set only when
		// non-empty, and every logging method above passes null for both.
		DeviceEventLog deviceEventLog = new DeviceEventLog(level,label, value);

		if (!StringUtils.isNullOrEmpty(category)) {
			deviceEventLog.setCategory(category);
		}

		if (!StringUtils.isNullOrEmpty(action)) {
			deviceEventLog.setAction(action);
		}

		//Get App Version and assign.

		PackageManager pm = mContext.getPackageManager();

		String version;
		try {
			// The version is looked up on every call; if the package is not found, app_version
			// stays unset.
			version = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
			if(!StringUtils.isNullOrEmpty(version)){
				deviceEventLog.setapp_version(version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A new formatter is made per call because SimpleDateFormat is not thread-safe. 'Z' is a
		// quoted literal, so the UTC zone set below is what makes the suffix true; Locale.US keeps
		// the digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_TS, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		deviceEventLog.settimestamp(sdf.format(new Date()));

		// execute() queues the task on AsyncTask's serial executor, so file updates run one at a
		// time in call order.
		AsyncJson processJSON = new AsyncJson(deviceEventLog);
		processJSON.execute();
	}


	/**
	 * One log entry as stored in the file and posted to the server. The no-argument constructor
	 * lets Jackson build entries when reading the file back.
	 */
	public static class DeviceEventLog {

		String app_version;

		String level;
		String label;
		String value;

		String category;
		String action;

		String timestamp;


		/**
		 * With Jackson's default naming, these lower-case getters and setters map to the JSON keys
		 * app_version and timestamp.
		 */
		public String getapp_version() {
			return app_version;
		}

		public void setapp_version(String app_version) {
			this.app_version = app_version;
		}

		public String gettimestamp() {
			return timestamp;
		}

		public void settimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		public DeviceEventLog() {
			super();
		}

		public DeviceEventLog(Integer level, String label, String value){
			super(); 
			this.level = getLogLevel(level);
			this.label = label;
			this.value = value;

		}

		public DeviceEventLog(Integer level, String label, String value, String category, String action) {
			this(level, label, value);
			this.category = category;
			this.action = action;
		}

		public String getAction() {
			return action;
		}
		public void setAction(String action) {
			this.action = action;
		}
		public String getCategory() {
			return category;
		}
		public void setCategory(String category) {
			this.category = category;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getLevel() {
			return level;
		}
		public void setLevel(String level) {
			this.level = level;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}

	}

	/**
	 * Appends one entry to the log file off the main thread, and posts the whole list once it
	 * holds getLogCount() entries.
	 */
	public static class AsyncJson extends AsyncTask<Void, Void, Boolean> {

		private DeviceEventLog deviceEventLog;

		public AsyncJson(DeviceEventLog deviceEventLog) {
			this.deviceEventLog = deviceEventLog;
		}

		@Override
		public Boolean doInBackground(Void... params) {

			// An empty or missing file takes the one-element write and ends the task.
			if(attemptWriteToEmptyFile(this.deviceEventLog)) {
				return true;
			}
			List<DeviceEventLog> deviceEventLogList;
			try{
				deviceEventLogList = mapper.readValue(getLogFile(), typeListDeviceEventLog);
				
				int maxLogCount = getLogCount();
				int currentLogCount = deviceEventLogList.size();
				
				// At the limit the file is emptied and the list read from it, with the new entry, is
				// posted. On any failure the same list is written back, so the next entry sees a full
				// file and retries the post.
				if(currentLogCount >= maxLogCount) {
					deviceEventLogList.add(this.deviceEventLog);
					//*******Get the auth token here !
					final Session session = (Session) Session.getInstance();
					final String authToken = session.getAuthToken();

					// Without a token the entry is still appended, so the file can grow past
					// getLogCount() until a token exists; false is returned only here.
					if(StringUtils.isNullOrEmpty(authToken)) {
						Log.e(TAG, "Auth token at this point is null, log file will be sent when auth token is available.");
						attemptToWriteToFile(deviceEventLogList);
						return false;
					}

					//Clean the file.
					clearLogFile();
					// Calling run() on this Thread executes the upload inline on the AsyncTask
					// worker; no second thread starts, so the task ends only after the post and
					// any rewrite.
					new Thread(new Runnable() {
						public void run() {
							String responseBody = "";
							try {
								String urlString = session.getAppUrl() + Constants.getDeviceEventLogURL();
								Map headerMap = buildHeaderMap(authToken);
								headerMap.put("Content-Type","application/json");

								ServiceCall serviceCall = new ServiceCall(urlString, "POST", null, headerMap, false);
								serviceCall.setPostListType(true);
								serviceCall.setJsonList(deviceEventLogList);

								Map<String, Object> responseMap = serviceCall.executeRequest();
								// A null responseMap or a missing code throws here and falls into
								// the catch, which rewrites the list.
								int code = Integer.valueOf(responseMap.get("code").toString());
								responseBody = responseMap.get("response").toString();

								if(HttpURLConnection.HTTP_OK == code) {
									Log.i(TAG,"Successfully posted the log file with response " + responseBody);
								} else {
									Log.e(TAG,"Failed to post the log file with response " + responseBody);
									// We need to re-write the logs otherwise they will be lost
									attemptToWriteToFile(deviceEventLogList);
								}
							} catch (Exception e) {
								Log.e(TAG, "Failed to send log file to the server, rewriting the list back to the log file", e);
								attemptToWriteToFile(deviceEventLogList);
							}
						}
					}).run();

				} else {
					deviceEventLogList.add(this.deviceEventLog);
					attemptToWriteToFile(deviceEventLogList);
				}
			} catch (Exception e) {
				// A file that cannot be read as a list is replaced by the new entry alone; on any other
				// failure the new entry is not stored. The task still returns true.
				if(e instanceof IOException) {
					Log.e(TAG, "Failed to deserialize/serialize the contents of the log file into an array", e);
					attemptToWriteToFile(ImmutableList.of(this.deviceEventLog));
				} else {					
					Log.e(TAG, "An exception occurred while reading/writing the contents of the log file", e);
				}
			}
			return true;

		}
	}
}
