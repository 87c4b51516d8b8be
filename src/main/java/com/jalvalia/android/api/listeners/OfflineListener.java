package com.jalvalia.android.api.listeners;

import com.jalvalia.android.api.impl.OfflineData;

/**
 * Observer notified when an offline write operation
 * is finished.
 */

public interface OfflineListener {

	/**
	 * Receives the OfflineData of the write that has just finished.
	 */
	void onOfflineWriteOperationFinished(OfflineData offlineData);
}
