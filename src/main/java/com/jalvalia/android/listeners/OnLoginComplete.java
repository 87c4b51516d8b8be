package com.jalvalia.android.listeners;

/**
 * Single callback after login; it carries no result data.
 */
public interface OnLoginComplete {
	
    /**
     * Callback when a login has completed.
     */
    void onLoginComplete();
}
