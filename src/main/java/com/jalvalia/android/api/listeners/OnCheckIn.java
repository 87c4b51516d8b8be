/*
 * Callback pair for a check-in: the result map on success, or an error message.
 */
package com.jalvalia.android.api.listeners;

import java.util.Map;

public interface OnCheckIn {

    void onSuccess(Map<String, Object> result);
    void onError(String error);
}
