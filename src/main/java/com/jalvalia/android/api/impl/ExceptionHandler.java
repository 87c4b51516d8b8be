package com.jalvalia.android.api.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.listeners.OnLoginComplete;
import com.jalvalia.android.logs.CrashLogExceptionHandler;
import com.jalvalia.android.utils.EError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.collect.ImmutableMap;

import com.jalvalia.android.utils.StringUtils;

/**
 * Collects files ending in STACKTRACE_TOKEN from FILES_PATH, zips them and posts the zip after
 * each login. All state is static, and register must run first to set FILES_PATH and the session.
 */
public class ExceptionHandler extends Common
{
	private final static int 		BUFFER 			= 2048;
	private static String 			FILES_PATH;
	public static String 			STACKTRACE_TOKEN = ".stacktrace";
	public static String 			TAG = "ExceptionHandler";
	private final static String		URI = "client-api/api/devices";
	private static ISession 		session;
	private static String[] 		stackTraceFileList = null;
	private static String 			APP_VERSION;
	private static String			APP_PACKAGE;

	/**
	 * Each login starts a new background thread that looks for saved stack traces and uploads
	 * them.
	 */
	private static final OnLoginComplete onLoginComplete = new OnLoginComplete(){
		/**
		 * Callback when a login occurs, will call the 
		 * method that will send exceptions to the server.
		 */
		@Override
		public void onLoginComplete() 
		{
			attemptToSubmitStackTraces();
		}				
	};

	/**
	 * Function that looks for the stacktrace files that were saved to the stacktrace
	 * folder. If none are found, it returns an empty array. If there is at least
	 * one file, it returns a string array that contains the file names.
	 * 
	 * @return A string Array with the stacktrace files found.
	 */
	private static String[] searchForStackTraces() 
	{
		// The first non-null listing is cached and returned on every later call, until an upload
		// deletes the files it names; the folder is then scanned again.
		if (stackTraceFileList != null) 
		{
			return stackTraceFileList;
		}
		// Create the directory if it doesn't exist yet.
		File dir = new File(FILES_PATH + "/");
		if (dir.mkdir()) 
		{
			Log.i(TAG, dir.getName() + " created successfully.");
		} 
		else 
		{
			Log.e(TAG, "Failed to create " + dir.getName());
		}
		FilenameFilter filter = new FilenameFilter() 
		{ 
			public boolean accept(File dir, String name) 
			{ 
				return name.endsWith(STACKTRACE_TOKEN); 
			} 
		}; 
		stackTraceFileList = dir.list(filter);
		return stackTraceFileList;
	}

	/**
	 * Uploads the zipped crash logs as multipart form data and, on success,
	 * deletes the stacktrace files and the zip files.
	 * 
	 * @param filePath
	 * @param filelist
	 */
	private static void submitCrashLogs(String filePath, String[] filelist) throws JalvaliaException, FileNotFoundException
	{
		Log.d("UploadCrashLog", "--IN  AsyncTask sending file--");
		
		File file = new File(filePath);
		
		if (!file.exists()) 
		{
			Log.e(TAG, "Trying to submit crash logs for non-existent zip file " + file.getAbsolutePath());
			return;
		} 
		else if (file.length() == 0) 
		{
			Log.e(TAG, "File Size can not be Zero." + file.getAbsolutePath());
			return;
		}

		FileInputStream fileInput=new FileInputStream(file);
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("file", fileInput);
		
		ImmutableMap.Builder fileHeader = ImmutableMap.builder();
		fileHeader.put("file", file.getName());
		inputMap.put("filename", fileHeader.build());

		Session session=(Session) Session.getInstance() ;
		Map headerMap = buildHeaderMap(session.getAuthToken());
		headerMap.put("Content-Type", "multipart/form-data");
		ServiceCall serviceCall = new ServiceCall(session.getAppUrl() + URI, "POST", inputMap, headerMap, true);
		Map<String, Object> responseMap = serviceCall.executeRequest();

		// A null response becomes a JalvaliaException, which submitStackTraces catches and logs.
		if (responseMap == null) 
		{
			throw new JalvaliaException(EError.UNKNOWN_ERROR);
		}

		// Stack traces and zips are deleted only on code 200; any other code leaves them on disk
		// for a later login.
		if (ResultMaps.statusCode(responseMap, "code") == HttpURLConnection.HTTP_OK) 
		{
			Log.d("UploadCrashLog", "--SUCCESS sending file--");
			// Delete the stacktraces that were sent to the server.
			deleteStackTraces(filelist);
			stackTraceFileList = null;
			// Runs on its own thread and removes every file ending in .zip from the parent of
			// FILES_PATH, not only the zip just sent.
			deleteZipFiles();
		}
		else
		{
			Log.e("UploadCrashLog", "--ERROR sending file--" + responseMap.get("response").toString());
		}
	}

	/**
	 * Tries to send any saved stack traces to the server
	 */
	private static void attemptToSubmitStackTraces() {
		// spawn a thread to check for crash data and send it to the server if any are found
		new Thread(new Runnable() {
			public void run() {
				String[] stacktraces = searchForStackTraces();
				// only proceed if some exceptions were found
				if (stacktraces.length > 0) {
					submitStackTraces(stacktraces);
				}
			}
		}).start();
	}

	/**
	 * A null list does nothing; each name is resolved under FILES_PATH, and a failed delete is
	 * logged without stopping the loop.
	 */
	private static void deleteStackTraces(String[] filelist) 
	{
		try
		{
			if (filelist != null)
			{
				for (String fileName : filelist) 
				{
					File file = new File(FILES_PATH + "/" + fileName);
					if (file.delete()) 
					{
						Log.i(TAG, file.getName() + " deleted successfully");
					} 
					else 
					{
						Log.e(TAG, "Failed to delete " + file.getName());
					}
				}
			}
		}catch(Exception ex)
		{
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}
	}

	private static void deleteZipFiles() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File filesDir = new File(FILES_PATH);
					if (filesDir.exists() && filesDir.getParentFile() != null) {
						for (File zip : new File(filesDir.getParentFile().getAbsolutePath()).listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith(".zip");
							}							
						})) {
							if (zip.delete()) {
								Log.i(TAG, zip.getName() + " deleted successfully");
							} else {
								Log.e(TAG, "Failed to delete " + zip.getName());
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage(), e);
					Log.e(TAG, "Failed to cleanup zipfiles in the application directory");
				}
			}
		}).start();
		
	}

	/**
	 * This method zips the given stacktrace files into a single zip file.
	 * 
	 * @param files
	 * @param zipFileName
	 * @return true if the zip file was written
	 */
	private static boolean isCompressToZipSuccessfully(String[] files,  String zipFileName) 
	{
		try 
		{
			String fileSource = "";
			int count;
	        BufferedInputStream bufferedInput = null;
	        FileOutputStream out = new FileOutputStream(zipFileName);
		    ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(out));
			byte data[] = new byte[BUFFER];
			for (String file : files) 
			{
				fileSource = FILES_PATH + "/" + file;
				Log.v("Compress", "Adding: " + fileSource);
		        FileInputStream fileInput = new FileInputStream(fileSource);
		        bufferedInput = new BufferedInputStream(fileInput, BUFFER);
				// Only the name after the last slash is stored, so every entry sits at the zip's
				// root.
				ZipEntry entry = new ZipEntry(fileSource.substring(fileSource.lastIndexOf("/") + 1));
				outStream.putNextEntry(entry);
				// Copies up to BUFFER (2048) bytes per read until read returns -1 at end of file.
				while ((count = bufferedInput.read(data, 0, BUFFER)) != -1) 
				{
					outStream.write(data, 0, count);
				}
				bufferedInput.close();
			}
			// Closing the zip stream flushes the buffers and writes the zip's central directory;
			// the zip cannot be read until this runs.
			outStream.close();
			Log.i("UploadCrashLog", "--The file was compressed successfully!--");
			return true;
		} 
		catch (Exception ex) 
		{
			Log.e(TAG, ex.getLocalizedMessage(), ex);
			Log.i("UploadCrashLog", "--The file was NOT compressed successfully!--");
			return false;
		}		
	}
	
	/**
	 * Registers the crash log handler and a login listener that submits
	 * saved stack traces.
	 * 
	 * @param context
	 * @return false if the context is null
	 */
	public static boolean register(Context context)
	{
		// With a null context nothing is registered and false is returned.
		if(context == null) 
		{
			return false;
		}
		Log.i(TAG, "Registering default exceptions handler");
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo;
		try 
		{
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			APP_VERSION = packInfo.versionName;
			APP_PACKAGE = packInfo.packageName;
			FILES_PATH = context.getFilesDir().getAbsolutePath();
		} 
		catch (PackageManager.NameNotFoundException ex) 
		{
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}
		Log.d(TAG, "APP_VERSION: " + APP_VERSION);
		Log.d(TAG, "APP_PACKAGE: " + APP_PACKAGE);
		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (currentHandler != null) 
		{
			Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());	    
		}
		// don't register again if already registered
		if (!(currentHandler instanceof CrashLogExceptionHandler)) 
		{
			// Register default exceptions handler
			Thread.setDefaultUncaughtExceptionHandler(new CrashLogExceptionHandler(FILES_PATH, currentHandler));
		}
		// A failure to add the login listener is only logged; register still returns true.
		try 
		{
			// register a login listener so when the user logs in, previous crash logs will be sent to the server
			session = Session.getInstance();
			((Session)session).registerLoginListener(onLoginComplete);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Failed to register login listener", e);
		}
		return true;
	}

	/**
	 * Sends stack traces to the webapp.
	 * 
	 * @param stackTraceFiles
	 */
	private static void submitStackTraces(String[] stackTraceFiles) 
	{
		try
		{
			// Without an auth token nothing is zipped or sent, and the files stay for the next
			// login.
			if (StringUtils.isNullOrEmpty(session.getAuthToken())) 
			{
				Log.e(TAG, "Auth token from session is null,aborting sending crash logs");
				return;
			}
			Log.d(TAG, "Looking for exceptions in: " + FILES_PATH);
			if (stackTraceFiles != null && stackTraceFiles.length > 0) 
			{
				Log.d(TAG, "Found " + stackTraceFiles.length + " stacktrace(s)");
				// compress and upload
				String zipFile = FILES_PATH + "crashlog-" + System.currentTimeMillis() + ".zip";
				if (isCompressToZipSuccessfully(stackTraceFiles, zipFile)) 
				{
					submitCrashLogs(zipFile, stackTraceFiles);
				}
				else
				{
					Log.d(TAG, "No Stack Trace found or unable to create zip.");
				}
			}
		}catch(Exception ex)
		{
			Log.e(TAG, ex.getLocalizedMessage(), ex);
		}
	}
}
