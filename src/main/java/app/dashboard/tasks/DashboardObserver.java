/*
 * Routes API results delivered to a dashboard activity to one of two handlers, chosen by kind.
 * Kind 0 handles a login result: it hides the loading indicator and, on success, starts the
 * activity's update when the update type has ordinal 0 or 1. Any other kind handles an update-list
 * result. Status ordinal 0 stores the returned list and, when a printer is connected, shows a
 * confirmation dialog whose title and red-highlighted message depend on the update type. Status
 * ordinal 1 either logs in again with stored, encrypted credentials through the activity's view
 * model or shows the error as a toast.
 */
package app.dashboard.tasks;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.Observer;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.dordefen.printerutility.data.model.FirmWareFontResult;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.ui.splash.SplashActivity;
import com.dordefen.printerutility.util.AppUtils;
import com.dordefen.printerutility.util.CredentialCipher;

import app.core.PrefsStore;
import app.core.UpdateType;
import app.network.ApiResult;
import app.network.ResultStatus;
import app.receivers.LoadingController;
import actions.ConnectAction;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Locale;

/**
 * Holds no state beyond its two final fields, so one instance can serve any number of deliveries;
 * each call reads the activity's fields afresh rather than caching them.
 */
public final class DashboardObserver implements Observer {
    /**
     * Zero selects the login-result handler; every other value selects the update-list handler.
     */
    public final int kind;
    /**
     * Its loadingController, updateType, sharedPref, splashActivity, firmwareList and deviceName
     * are read by onChanged, and firmwareList is also written there.
     */
    public final DashboardActivity activity;

    public DashboardObserver(DashboardActivity dashboardActivity, int kind) {
        this.kind = kind;
        this.activity = dashboardActivity;
    }

    /**
     * Both branches cast the payload to ApiResult, so a value of any other type throws
     * ClassCastException before anything else happens.
     */
    @Override
    public final void onChanged(Object obj) {
        switch (this.kind) {
            case 0: {
                ApiResult apiResult = (ApiResult) obj;
                // Fails at once if the observer was built with a null activity, before any of the
                // activity's fields are touched.
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                LoadingController loader = this.activity.loadingController;
                if (loader != null) {
                    // The indicator is hidden before the status is looked at, so a shown indicator
                    // is dismissed whatever the outcome of the login.
                    loader.hideLoading();
                }
                // Only a successful re-login restarts the update check; a failed one would loop.
                if (apiResult != null && apiResult.status == ResultStatus.SUCCESS) {
                    // updateType must be assigned before a successful login arrives; if it is not,
                    // UninitializedPropertyAccessException is thrown, and the following throw null
                    // is never reached.
                    UpdateType updateType = this.activity.updateType;
                    if (updateType == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("updateType");
                        throw null;
                    }
                    int ordinal = updateType.ordinal();
                    // Ordinals 0 and 1 are the ones that get the firmware and font titles in the
                    // dialog below; ordinal 2 and any later ordinal end here without starting an
                    // update.
                    if (ordinal == 0 || ordinal == 1) {
                        this.activity.startFirmwareUpdate();
                    }
                } else if (loader != null) {
                    loader.hideLoading();
                }
                return;
            }
            default: {
                ApiResult apiResult = (ApiResult) obj;
                Intrinsics.checkNotNullParameter(this.activity, "this$0");
                // Unlike kind 0, this branch needs a non-null result, because its status is read
                // straight away.
                int status = apiResult.status.ordinal();
                DashboardActivity dashboardActivity = this.activity;
                LoadingController loader = dashboardActivity.loadingController;
                String message;
                // Status ordinal 0 takes the list path and ordinal 1 takes the error path; any
                // other status returns at once and leaves the loading indicator as it was.
                if (status != 0) {
                    if (status != 1) {
                        return;
                    }
                    if (loader != null) {
                        loader.hideLoading();
                    }
                    message = apiResult.message;
                    if (message == null) {
                        // An error that carries no message returns without a toast.
                        return;
                    }
                    // Only messages containing "relogin" lead to a login attempt. Every other
                    // error message falls through to AppUtils.showToast at the end.
                    if (StringsKt.contains(message, "relogin", false)) {
                        PrefsStore sharedPref = dashboardActivity.sharedPref;
                        if (sharedPref == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sharedPref");
                            throw null;
                        }
                        // A missing entry falls back to the default value given here, and that
                        // value is still passed through decryption.
                        String storedUsername = sharedPref.prefs.getString("username", "");
                        SplashActivity splashActivity = dashboardActivity.splashActivity;
                        String username;
                        if (storedUsername != null) {
                            // Both credentials are decrypted with the key from the activity's
                            // splashActivity, which must be non-null here or the call throws
                            // NullPointerException.
                            username = CredentialCipher.decrypt(storedUsername, splashActivity.secretKey());
                        } else {
                            username = null;
                        }
                        PrefsStore passwordPref = dashboardActivity.sharedPref;
                        if (passwordPref == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sharedPref");
                            throw null;
                        }
                        String storedPassword = passwordPref.prefs.getString("password", "");
                        String password;
                        if (storedPassword != null) {
                            password = CredentialCipher.decrypt(storedPassword, splashActivity.secretKey());
                        } else {
                            password = null;
                        }
                        // The login is sent only when both decryptions give non-null strings;
                        // otherwise the relogin request is dropped without any message.
                        if (password != null && username != null) {
                            if (loader != null) {
                                // The indicator is shown before the request goes out, and the kind
                                // 0 branch hides it on the login result it handles.
                                loader.showLoading(dashboardActivity, ConnectAction.NORMAL);
                            }
                            dashboardActivity.getViewModel().loginUser(username, password, null);
                        }
                        return;
                    }
                } else {
                    if (loader != null) {
                        loader.hideLoading();
                    }
                    // An unchecked cast of the payload; a null list keeps whatever firmwareList
                    // the activity already held.
                    List<FirmWareFontResult> list = (List) apiResult.data;
                    if (list != null) {
                        dashboardActivity.firmwareList = list;
                    }
                    // With no connected printer the dialog is skipped and execution falls through
                    // to the connect-printer toast at the end.
                    if (BaseApplication.printer != null) {
                        // A finishing activity gets neither a dialog nor a toast, because a window
                        // cannot be shown for an activity that is being torn down.
                        if (!dashboardActivity.isFinishing()) {
                            // Any exception while building, showing or sizing the dialog is
                            // printed and swallowed, so none of them propagates out of onChanged.
                            try {
                                AlertDialog dialog = new AlertDialog.Builder(dashboardActivity, R.style.CustomAlertDialog).create();
                                View dialogView = dashboardActivity.getLayoutInflater().inflate(R.layout.ic_dialog, null);
                                TextView titleView = dialogView.findViewById(R.id.dialog_title);
                                TextView messageView = dialogView.findViewById(R.id.dialog_message);
                                AppCompatButton cancelButton = dialogView.findViewById(R.id.btn_cancel);
                                AppCompatButton updateButton = dialogView.findViewById(R.id.btn_update);
                                // The inflated view is set before show() so that the dialog is
                                // created with the custom layout in place.
                                dialog.setView(dialogView);
                                Window window = dialog.getWindow();
                                if (window != null) {
                                    window.setGravity(Gravity.CENTER);
                                }
                                UpdateType updateType = dashboardActivity.updateType;
                                if (updateType == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("updateType");
                                    throw null;
                                }
                                int typeOrdinal = updateType.ordinal();
                                // Each ordinal picks a title string; the message body is built the
                                // same way in all three branches, and ordinals 1 and 0 first scan
                                // firmwareList for entries of their own type.
                                if (typeOrdinal == 1) {
                                    titleView.setText(dashboardActivity.getString(R.string.font_update));
                                    try {
                                        String deviceName = dashboardActivity.deviceName;
                                        if (deviceName != null) {
                                            List<FirmWareFontResult> storedList = dashboardActivity.firmwareList;
                                            // The scan runs only when the stored list is
                                            // non-empty, so an empty or null list goes straight to
                                            // building the message.
                                            if (!(storedList == null || storedList.isEmpty())) {
                                                List<FirmWareFontResult> entries = dashboardActivity.firmwareList;
                                                if (entries != null) {
                                                    for (FirmWareFontResult firmWareFontResult : entries) {
                                                        // Entries are matched on type ignoring case, so only
                                                        // "Font" entries are looked at in this branch.
                                                        if (StringsKt.equals("Font", firmWareFontResult.getType(), true)) {
                                                            String version = firmWareFontResult.getVersion();
                                                            StringsKt.equals(dashboardActivity.deviceName, version, true);
                                                        }
                                                    }
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("firmwareList");
                                                    throw null;
                                                }
                                            }
                                            Object[] formatArgs = new Object[2];
                                            UpdateType currentType = dashboardActivity.updateType;
                                            if (currentType == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("updateType");
                                                throw null;
                                            }
                                            // Both format arguments are filled in: the update type
                                            // name lowercased with Locale.ROOT, so the text does
                                            // not change with the device locale, followed by the
                                            // device name.
                                            String typeName = currentType.name().toLowerCase(Locale.ROOT);
                                            Intrinsics.checkNotNullExpressionValue(typeName, "toLowerCase(...)");
                                            formatArgs[0] = typeName;
                                            formatArgs[1] = dashboardActivity.deviceName;
                                            String confirmText = dashboardActivity.getString(R.string.confirm_to_update_the_printer, formatArgs);
                                            Intrinsics.checkNotNullExpressionValue(confirmText, "getString(...)");
                                            SpannableString spannable = new SpannableString(confirmText);
                                            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                                            int length = confirmText.length();
                                            String name = dashboardActivity.deviceName;
                                            Integer nameLength = name != null ? Integer.valueOf(name.length()) : null;
                                            // deviceName was checked above, so this assertion
                                            // throws only if the field is set to null while the
                                            // message is being built.
                                            Intrinsics.checkNotNull(nameLength);
                                            // Span runs from length − nameLength − 10 to length −
                                            // 9, covering nameLength + 1 chars that end 9 chars
                                            // before the end. Example: a 60-char message with a
                                            // 6-char name gives 44 to 51. A negative start throws,
                                            // which the catch below absorbs, and the message then
                                            // stays unset.
                                            spannable.setSpan(redSpan, (length - nameLength.intValue()) - 10, confirmText.length() - 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                            messageView.setText(spannable);
                                        }
                                    } catch (Exception e) {
                                        // Swallowing the error here still lets the dialog appear
                                        // with its title when only the message fails.
                                        e.printStackTrace();
                                    }
                                } else if (typeOrdinal == 0) {
                                    // Ordinal 0 uses the firmware title and scans firmwareList for
                                    // "Firmware" entries instead of "Font".
                                    titleView.setText(dashboardActivity.getString(R.string.firmware_update));
                                    try {
                                        String deviceName = dashboardActivity.deviceName;
                                        if (deviceName != null) {
                                            List<FirmWareFontResult> storedList = dashboardActivity.firmwareList;
                                            if (!(storedList == null || storedList.isEmpty())) {
                                                List<FirmWareFontResult> entries = dashboardActivity.firmwareList;
                                                if (entries != null) {
                                                    for (FirmWareFontResult firmWareFontResult : entries) {
                                                        // Matches the type ignoring case, as in the font
                                                        // branch.
                                                        if (StringsKt.equals("Firmware", firmWareFontResult.getType(), true)) {
                                                            String version = firmWareFontResult.getVersion();
                                                            StringsKt.equals(dashboardActivity.deviceName, version, true);
                                                        }
                                                    }
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("firmwareList");
                                                    throw null;
                                                }
                                            }
                                            Object[] formatArgs = new Object[2];
                                            UpdateType currentType = dashboardActivity.updateType;
                                            if (currentType == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("updateType");
                                                throw null;
                                            }
                                            String typeName = currentType.name().toLowerCase(Locale.ROOT);
                                            Intrinsics.checkNotNullExpressionValue(typeName, "toLowerCase(...)");
                                            formatArgs[0] = typeName;
                                            formatArgs[1] = dashboardActivity.deviceName;
                                            String confirmText = dashboardActivity.getString(R.string.confirm_to_update_the_printer, formatArgs);
                                            Intrinsics.checkNotNullExpressionValue(confirmText, "getString(...)");
                                            SpannableString spannable = new SpannableString(confirmText);
                                            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                                            int length = confirmText.length();
                                            String name = dashboardActivity.deviceName;
                                            Integer nameLength = name != null ? Integer.valueOf(name.length()) : null;
                                            Intrinsics.checkNotNull(nameLength);
                                            // Uses the same span arithmetic as the font branch: a
                                            // 70-char message with an 8-char name colours
                                            // positions 52 to 61.
                                            spannable.setSpan(redSpan, (length - nameLength.intValue()) - 10, confirmText.length() - 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                            messageView.setText(spannable);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (typeOrdinal == 2) {
                                    // Ordinal 2 skips the list scan and goes straight to the
                                    // message.
                                    titleView.setText(dashboardActivity.getString(R.string.ble_update));
                                    try {
                                        // Without a device name no message is set, and the dialog
                                        // shows only its title.
                                        if (dashboardActivity.deviceName != null) {
                                            Object[] formatArgs = new Object[2];
                                            UpdateType currentType = dashboardActivity.updateType;
                                            if (currentType == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("updateType");
                                                throw null;
                                            }
                                            String typeName = currentType.name().toLowerCase(Locale.ROOT);
                                            Intrinsics.checkNotNullExpressionValue(typeName, "toLowerCase(...)");
                                            formatArgs[0] = typeName;
                                            formatArgs[1] = dashboardActivity.deviceName;
                                            String confirmText = dashboardActivity.getString(R.string.confirm_to_update_the_printer, formatArgs);
                                            Intrinsics.checkNotNullExpressionValue(confirmText, "getString(...)");
                                            SpannableString spannable = new SpannableString(confirmText);
                                            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                                            int length = confirmText.length();
                                            String name = dashboardActivity.deviceName;
                                            Integer nameLength = name != null ? Integer.valueOf(name.length()) : null;
                                            Intrinsics.checkNotNull(nameLength);
                                            spannable.setSpan(redSpan, (length - nameLength.intValue()) - 10, confirmText.length() - 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                            messageView.setText(spannable);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Taps outside the dialog do not dismiss it, so the user has to
                                // answer through a button or the back key.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                // Listeners can be attached after show() because the buttons came
                                // from the inflated view and are held in locals.
                                cancelButton.setOnClickListener(new DialogDismissClickListener(dialog, 2));
                                // The update button's listener receives the activity as well as
                                // the dialog.
                                updateButton.setOnClickListener(new DialogClickListener(dialog, dashboardActivity, 1));
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                // getMetrics on the default display supplies the screen width in
                                // pixels used to size the dialog.
                                dashboardActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                int widthPixels = displayMetrics.widthPixels;
                                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                Window currentWindow = dialog.getWindow();
                                // Copying the window's current attributes first keeps its gravity
                                // and other settings, so only the width changes.
                                layoutParams.copyFrom(currentWindow != null ? currentWindow.getAttributes() : null);
                                // The dialog takes 40% of the screen width; a 1080-pixel screen
                                // gives (int) 432.0, which is 432.
                                layoutParams.width = (int) (widthPixels * 0.4f);
                                Window sizedWindow = dialog.getWindow();
                                if (sizedWindow != null) {
                                    // Applied after show(), so the new width takes effect on the
                                    // window already on screen.
                                    sizedWindow.setAttributes(layoutParams);
                                    return;
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    }
                    // Reached only when no printer is connected; the message is shown by the toast
                    // below.
                    message = dashboardActivity.getString(R.string.msg_connect_printer);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                // Single exit for both the error message and the connect-printer message.
                AppUtils.showToast(dashboardActivity, message);
                return;
            }
        }
    }
}
