/*
 * Callback that receives the bytes of a downloaded image.
 */
package com.jalvalia.android.api.listeners;

public interface OnImageDownload {

    void onDownloadResult(byte[] data);
}
