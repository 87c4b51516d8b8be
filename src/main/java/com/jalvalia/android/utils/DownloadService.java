/*
 * Downloads one file on a background thread into the app's external files directory while a
 * cancellable horizontal progress dialog shows the percentage complete. The constructor rejects
 * missing arguments, and onPreExecute builds and shows the dialog on the UI thread. doInBackground
 * fetches the URI, follows at most one redirect and unwraps gzip, then returns either the saved
 * file's absolute path or an error message. isError and errorCode are written in the background
 * and read afterwards by onPostExecute, which uses them to tell a path from an error text and make
 * one listener callback. Cancelling instead deletes the target file and calls onDownloadCancelled.
 */
package com.jalvalia.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvalia.android.listeners.OnDownloadListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import com.google.common.io.ByteStreams;



public class DownloadService extends AsyncTask<String, Integer, String> {

    private static final String TAG = "DownloadService";
    private static final String MESSAGE = "Downloading...";

    private Context context;
    private OnDownloadListener mListener;

    private ProgressDialog pDialog;
    private String mUri;
    private String mAppName;
    private String extension;
    private boolean isError = false;
    /**
     * Stays 400 unless a rejected status code replaces it, so exceptions and short files reach the
     * listener as 400.
     */
    private int errorCode = HttpURLConnection.HTTP_BAD_REQUEST;

    public DownloadService(Context context, OnDownloadListener listener, String uri, String appName, String extension) {
        this.context = context;
        this.mListener = listener;
        this.mUri = uri;
        this.mAppName = appName;
        this.extension = extension;

        // ensure the listener is not null
        if (mListener == null) {
            // Fields are assigned before validation, and the checks run listener, context, URI,
            // app name, extension; the first failure throws.
            throw new IllegalArgumentException("A listener is needed for download");
        }

        // ensure the context is not null
        if (context == null) {
            throw new IllegalArgumentException("Reference to context is needed for download");
        }

        if (StringUtils.isEmpty(mUri)) {
            throw new IllegalArgumentException("URI may be empty or null");
        }
        
        if (StringUtils.isEmpty(mAppName)) {
            throw new IllegalArgumentException("App name may not be null or empty");
        }

        if (StringUtils.isEmpty(extension)) {
            throw new IllegalArgumentException("File extension is a required parameter");
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        pDialog = new ProgressDialog(context);
        pDialog.setMessage(MESSAGE);
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setCanceledOnTouchOutside(true);
        pDialog.setCancelable(true);
        // Cancelling the dialog by back press or outside touch cancels the task with interruption,
        // and AsyncTask then calls onCancelled rather than onPostExecute.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                cancel(true);
            }
        });
        // show pDialog.
        pDialog.show();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        // values[0] is the percentage from doInBackground, 0 to 100 when the length is known.
        pDialog.setProgress(values[0]);
    }

    @Override
    public String doInBackground(String... strings) {
        int total;
        int count;
        int contentLength = 0;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection httpCon = null;
        try {
            if (mUri == null) {
                throw new IllegalArgumentException("App URI can not be empty or null");
            }

            // Creating an URL object from the URI string
            URL url = new URL(mUri);

            // Opening an Http connection
            httpCon = (HttpURLConnection) url.openConnection();
            // Redirects are handled by hand below, and only one hop is taken.
            httpCon.setInstanceFollowRedirects(false);
            httpCon.setDoInput(true);
            httpCon.connect();

            int response = httpCon.getResponseCode();
            String encoding = httpCon.getContentEncoding();

            // Only 200, 301, 302 and 204 proceed; any other status records its code, sets isError
            // and returns the server's reason phrase as the failure message.
            if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_MOVED_TEMP && response != HttpURLConnection.HTTP_MOVED_PERM && response != HttpURLConnection.HTTP_NO_CONTENT) {
                errorCode = response;
                isError = true;
                return httpCon.getResponseMessage();
            }

            // A 200 that still carries a Location header is treated like a redirect, and the
            // lowercase header name is checked first.
            if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM ||
                    (response == HttpURLConnection.HTTP_OK && (!StringUtils.isEmpty(httpCon.getHeaderField("Location")) ||
                            !StringUtils.isEmpty(httpCon.getHeaderField("location"))))) {
                String location;
                if(!StringUtils.isEmpty(httpCon.getHeaderField("location"))) {
                    location = httpCon.getHeaderField("location");
                } else {
                    location = httpCon.getHeaderField("Location");
                }
                // Continue loading on this new location
                httpCon.disconnect();
                httpCon = (HttpURLConnection) new URL(location).openConnection();
                httpCon.connect();
                // The encoding and length of the redirected response replace those of the first
                // response.
                encoding = httpCon.getContentEncoding();
                contentLength = httpCon.getContentLength();
                input = httpCon.getInputStream();
            } else if (response == HttpURLConnection.HTTP_OK) {
                //fetch the total length
                contentLength = httpCon.getContentLength();
                //create a new stream
                input = httpCon.getInputStream();
            } else {
                // A 204 without a Location lands here; returning null with isError still false
                // makes onPostExecute call onReceivedUnknownError.
                return null;
            }

            // Check if content is in GZIP
            if (encoding != null && encoding.toLowerCase().contains("gzip")) {
                input = new BufferedInputStream(new GZIPInputStream(input));
            }

            //handle the case when the content-length isn't returned directly, but instead is available
            // in the data when downloading the stream. We download the data on this pass to get the
            // length, and copy it to the file from memory.
            if (contentLength == -1) {
                // Buffers the whole body in memory so progress can still be computed; after
                // reading a 1 MiB body, -1 becomes 1048576 and the copy below reads from the
                // in-memory array.
                byte[] body = ByteStreams.toByteArray(input);
                contentLength = body.length;
                input = new ByteArrayInputStream(body);
            }

            // The extension is appended with no separator, so it must carry its own dot: app name
            // " Demo " with ".apk" gives Demo.apk.
            File path = new File(context.getExternalFilesDir(null), mAppName.trim() + extension);

            // A failed delete is not treated as an error, because FileOutputStream truncates an
            // existing file anyway.
            if (path.exists() && path.delete()) {
                Log.i(TAG, "File deleted successfully");
            }
            output = new FileOutputStream(path);

            byte data[] = new byte[8192];

            total = 0;

            // While the stream isn't exhausted.
            while ((input != null) && ((count = input.read(data)) != -1)) {
                total = total + count;

                //publish the progress to update the progress dialog
                if (contentLength > 0){
                    // Multiplying by 100L in long arithmetic keeps large byte counts from
                    // overflowing int; 4096 of 16384 bytes publishes 25.
                    publishProgress((int) (total * 100L / contentLength));
                }

                output.write(data, 0, count);
            }

            if (input == null) {
                return null;
            }

            /** The file has been downloaded. Now let's check the size
             * and if its a match with what we expect. If not then we run
             * the risk of loading half cooked file
             */
            if (path.exists() && path.length() >= contentLength) {
                // The setExecutable result is only logged, and the path is returned either way.
                if (path.setExecutable(true)) {
                    Log.i(TAG, "File successfully set to be executable");
                }
                return path.getAbsolutePath();
            }
            isError = true;
            return "Download Failed.";
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage(), e);
            isError = true;
            // The localized message may be null, but isError still routes it to onDownloadFailed.
            return e.getLocalizedMessage();
        } finally {
            // Runs on every exit path, including the early error returns, closing input before
            // output and then releasing the connection.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (httpCon != null) {
                    httpCon.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error closing I/O stream");
            }
        }
    }

    @Override
    public void onPostExecute(String message) {
        super.onPostExecute(message);
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }

        // The error flag takes priority; otherwise an empty or null result means nothing was
        // saved, and any other string is the saved file's path.
        if (isError) {
            mListener.onDownloadFailed(errorCode, message);
        } else if (StringUtils.isEmpty(message)) {
            mListener.onReceivedUnknownError();
        } else {
            mListener.onDownloadSuccess(message);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        //delete file

        File file = new File(context.getExternalFilesDir(null), mAppName.trim() + extension);
        // Deletes whatever file has the target name, whether this run or an earlier one wrote it.
        if (file.exists()) {
            if (file.delete()) {
                Log.i(TAG, file.getName() + " deleted successfully");
            } else {
                Log.e(TAG, file.getName()  + " was not deleted");
            }
        }

        //call the callback
        mListener.onDownloadCancelled();
    }
}
