package com.jalvalia.android.listeners;

/**
 * The Interface INotificationListener.
 */
public interface INotificationListener {
	
    /**
     * Callback when a message has been received by a registered listener.
     *
     * @param message
     *            the message
     */
    void onNotificationReceived(String message);
}
