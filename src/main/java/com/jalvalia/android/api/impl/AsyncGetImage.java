/*
 * Downloads image bytes on a background thread through the stream of the given ServiceCall, then
 * hands them to the listener on the main thread. The URL arguments passed to execute are ignored,
 * because the ServiceCall already fixes the target.
 */
package com.jalvalia.android.api.impl;

import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvalia.android.api.listeners.OnImageDownload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.google.common.io.ByteStreams;

/**
 * Class to get Images on background thread
 */
public class AsyncGetImage extends AsyncTask<String, Void, byte[]> {

    /**
     * request object
     */
    private ServiceCall request;

    /**
     * downloader
     */
    private OnImageDownload downloader;

    /**
     * constructor
     *
     * @param request    The request
     * @param downloader The listener
     */
    public AsyncGetImage(ServiceCall request, OnImageDownload downloader) {
        super();
        this.request = request;
        this.downloader = downloader;
    }

    @Override
    public byte[] doInBackground(String... url) {

        // Stays null when the stream is null or the copy fails; the listener still receives that
        // null.
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream iStream = request.executeRequestForStream();
            if (iStream != null) {
                ByteStreams.copy(iStream, baos);
                data = baos.toByteArray();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        }
        return data;

    }

    @Override
    public void onPostExecute(byte[] result) {
        super.onPostExecute(result);
        // The listener is optional; a null one simply skips the callback.
        if (downloader != null) {
            downloader.onDownloadResult(result);
        }
        if (result != null) {
            // After a successful download, the installed HttpResponseCache writes its buffered
            // data to storage; this relies on a cache having been installed, since getInstalled()
            // returns null otherwise.
            HttpResponseCache.getInstalled().flush();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
