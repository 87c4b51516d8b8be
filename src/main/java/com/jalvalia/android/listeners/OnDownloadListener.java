package com.jalvalia.android.listeners;

/**
 * Receives the outcome of a download: a saved image path, a status code with a message, or
 * cancellation.
 */
public interface OnDownloadListener {
	
    /**
     * On download success.
     *
     * @param imagePath
     *            the image path
     */
    void onDownloadSuccess(String imagePath);

    /**
     * On download failed.
     *
     * @param statusCode
     *            the status code
     * @param errorMessage
     *            the error message
     */
    void onDownloadFailed(int statusCode, String errorMessage);

    /**
     * On download cancelled.
     */
    void onDownloadCancelled();

    /**
     * On received unknown error.
     */
    void onReceivedUnknownError();
}
