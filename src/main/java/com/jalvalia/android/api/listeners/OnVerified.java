/*
 * Callback reporting either a verified user or a failure message.
 */
package com.jalvalia.android.api.listeners;

import com.jalvalia.android.api.IUser;

public interface OnVerified {
    void onSuccess (IUser user);
    void onFailure (String msg);
}
