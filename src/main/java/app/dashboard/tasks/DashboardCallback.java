/*
 * Receives activity results for DashboardActivity, with the constructor's type deciding how each
 * result is read. Type 0 opens the device scanner when an activity returns RESULT_OK. Type 1
 * builds, shows and fills the about dialog when the Boolean result is true, and shows a toast when
 * it is false. Any other type asks again for every permission named in a result map. The about
 * dialog lives in the activity's aboutDialog field, and its content comes from Build, the package
 * manager, the logged-in email, the BASE_URL string and the view model's loadingState.
 */
package app.dashboard.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import app.core.ClickAction;
import app.network.ApiResult;
import app.network.ResultStatus;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.ui.dashboard.DashboardActivity;
import com.dordefen.printerutility.util.AppUtils;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Implements the raw ActivityResultCallback, so onActivityResult receives a plain Object and casts
 * it according to type.
 */
public final class DashboardCallback implements ActivityResultCallback {
    /**
     * Chooses the branch in onActivityResult, and with it the class the result must have: an
     * ActivityResult for 0, a Boolean for 1, and a Map of permissions for anything else.
     */
    public final int type;
    /**
     * The activity that every branch acts on; the about dialog built here is kept in this
     * activity's aboutDialog field.
     */
    public final DashboardActivity activity;

    public DashboardCallback(DashboardActivity dashboardActivity, int type) {
        this.type = type;
        this.activity = dashboardActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        DashboardActivity dashboardActivity = activity;
        switch (type) {
            case 0:
                ActivityResult activityResult = (ActivityResult) obj;
                // These Kotlin runtime checks throw NullPointerException when the activity or the
                // result is null, before any work is done.
                Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
                Intrinsics.checkNotNullParameter(activityResult, "result");
                // A cancelled result does nothing.
                if (activityResult.getResultCode() == Activity.RESULT_OK)
                    dashboardActivity.showDeviceScanner();
                return;
            case 1:
                // Unboxing a null result would throw NullPointerException here; a non-null value
                // chooses between the about dialog and the toast.
                boolean granted = ((Boolean) obj);
                Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
                if (granted) {
                    // A finishing activity gets no dialog, since showing a window on an activity
                    // that is going away can fail with a bad-token error.
                    if (dashboardActivity.isFinishing()) {
                        return;
                    } else {
                        // The dialog is created but not yet shown, and it is stored on the
                        // activity so that the steps below can reach it through aboutDialog.
                        dashboardActivity.aboutDialog = new AlertDialog.Builder(dashboardActivity, R.style.CustomAlertDialog).create();
                        // Inflated with no parent, so the root's layout parameters are not
                        // applied; the image and the OK button are found in this view directly,
                        // before the dialog shows.
                        View dialogView = dashboardActivity.getLayoutInflater().inflate(R.layout.ic_about_dialog, null);
                        AppCompatImageView imageView = dialogView.findViewById(R.id.imageView);
                        AppCompatImageView okButton = dialogView.findViewById(R.id.btn_ok);
                        AlertDialog customDialog = dashboardActivity.aboutDialog;
                        if (customDialog != null) {
                            customDialog.setView(dialogView);
                        }
                        Dialog gravityDialog = dashboardActivity.aboutDialog;
                        if (gravityDialog != null) {
                            Window window = gravityDialog.getWindow();
                            if (window != null) {
                                // Centres the dialog's window; its width and height are set at the
                                // end of this branch, after show().
                                window.setGravity(Gravity.CENTER);
                            }
                        }
                        Dialog touchDialog = dashboardActivity.aboutDialog;
                        if (touchDialog != null) {
                            // Taps outside the dialog do not dismiss it, but the back key can
                            // still cancel it because setCancelable is left unchanged.
                            touchDialog.setCanceledOnTouchOutside(false);
                        }
                        Dialog dialogToShow = dashboardActivity.aboutDialog;
                        if (dialogToShow != null) {
                            // show() comes before the dialog-level lookups below because an
                            // AlertDialog installs its content, including dialogView, when it is
                            // first shown; before that, findViewById on the dialog can return
                            // null.
                            dialogToShow.show();
                        }
                        // The OK button gets the activity's click listener with code 12, and
                        // dismissing the dialog gets the activity's dismiss listener with code 1.
                        okButton.setOnClickListener(new DashboardClickListener(dashboardActivity, 12));
                        Dialog dismissDialog = dashboardActivity.aboutDialog;
                        if (dismissDialog != null) {
                            dismissDialog.setOnDismissListener(new DashboardDismissListener(dashboardActivity, 1));
                        }
                        // Each view below is looked up through the dialog and stays null if its id
                        // is not found. Every one is null-checked before use in this method,
                        // except textVersionCode, which is passed on as found.
                        AlertDialog osDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView textOs = null;
                        if (osDialog != null) {
                            textOs = osDialog.findViewById(R.id.txt_os);
                        }
                        AlertDialog appDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView textApp = null;
                        if (appDialog != null) {
                            textApp = appDialog.findViewById(R.id.txt_app);
                        }
                        AlertDialog appVersionDialog = dashboardActivity.aboutDialog;
                        RelativeLayout relativeLayoutAppVerControl = null;
                        if (appVersionDialog != null) {
                            relativeLayoutAppVerControl = appVersionDialog.findViewById(R.id.rlAppVerContr);
                        }
                        AlertDialog modelDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView textModel = null;
                        if (modelDialog != null) {
                            textModel = modelDialog.findViewById(R.id.txt_model);
                        }
                        AlertDialog deviceDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView deviceAppTextView = null;
                        if (deviceDialog != null) {
                            deviceAppTextView = deviceDialog.findViewById(R.id.txt_device);
                        }
                        AlertDialog releaseDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView textRelease = null;
                        if (releaseDialog != null) {
                            textRelease = releaseDialog.findViewById(R.id.txt_release);
                        }
                        AlertDialog versionCodeDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView textVersionCode = null;
                        if (versionCodeDialog != null) {
                            textVersionCode = versionCodeDialog.findViewById(R.id.tv_version_code);
                        }
                        AlertDialog labelDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView textVInfo = null;
                        if (labelDialog != null) {
                            textVInfo = labelDialog.findViewById(R.id.recent_firmware_label);
                        }
                        AlertDialog listDialog = dashboardActivity.aboutDialog;
                        LinearLayout llInfo = null;
                        if (listDialog != null) {
                            llInfo = listDialog.findViewById(R.id.printer_lay);
                        }

                        AlertDialog emailDialog = dashboardActivity.aboutDialog;
                        AppCompatTextView tvEmail = null;
                        if (emailDialog != null) {
                            tvEmail = emailDialog.findViewById(R.id.tv_email);
                        }

                        AlertDialog shimmerDialog = dashboardActivity.aboutDialog;
                        ShimmerFrameLayout llShimmer = null;
                        if (shimmerDialog != null) {
                            llShimmer = shimmerDialog.findViewById(R.id.lay_shimmer);
                        }

                        AlertDialog shownDialog = dashboardActivity.aboutDialog;
                        // The details are filled only while the dialog is showing; if it is not
                        // showing, only the sizing at the end runs.
                        if (shownDialog != null && shownDialog.isShowing()) {
                            Field[] fields = Build.VERSION_CODES.class.getFields();
                            String androidRelease = Build.VERSION.RELEASE;
                            // The version's code name: the VERSION_CODES field whose value is SDK_INT.
                            String codeName = null;
                            // Only static int fields can match, and a field whose getInt fails is
                            // logged and skipped. If no field matches, codeName stays null and the
                            // OS line reads "Android <release> null"; if several match, the last
                            // one in the array wins.
                            for (Field field : fields) {
                                try {
                                    if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) codeName = field.getName();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                            // A fixed epoch-millisecond constant, so the release text is the same
                            // on every run and does not depend on the install or current time; it
                            // is formatted in the device's default time zone.
                            long release = 1724999777193L;
                            String releaseDate = sdf.format(release);
                            Log.d("TAG", "updateAbout: "+releaseDate);
                            try {
                                // The model is set before getPackageInfo, so it still shows if the
                                // package lookup throws and the rest of this block is skipped.
                                if (textModel != null)
                                    textModel.setText(Build.MODEL);
                                PackageInfo packageInfo = dashboardActivity.getPackageManager().getPackageInfo(dashboardActivity.getPackageName(), 0);
                                String versionName = packageInfo.versionName;
                                int versionCode = packageInfo.versionCode;
                                // A mutable holder, so the text chosen in whichever branch runs
                                // below reaches the ClickAction created at the end.
                                Ref.ObjectRef versionText = new Ref.ObjectRef();
                                versionText.element = "";
                                if (textOs != null) {
                                    String androidVer = String.format("Android %s %s", Arrays.copyOf(new Object[]{androidRelease, codeName}, 2));
                                    Intrinsics.checkNotNullExpressionValue(androidVer, "format(...)");
                                    textOs.setText(androidVer);
                                }
                                if (tvEmail != null) {
                                    tvEmail.setText(AppUtils.getLoggedInEmail(dashboardActivity));
                                }
                                // The BASE_URL resource chooses the app line's label. The
                                // development URL appends " development ", the pre-production URL
                                // appends " pre_production ", and any other URL shows the version
                                // name alone. All three branches give versionText the same form:
                                // for example, name 2.3 and code 41 give "2.3 (41)".
                                if (Intrinsics.areEqual(dashboardActivity.getResources().getString(R.string.BASE_URL), "https://dev.backend.example/")) {
                                    if (textApp != null) {
                                        String appVersion = String.format("%s development ", Arrays.copyOf(new Object[]{versionName}, 1));
                                        Intrinsics.checkNotNullExpressionValue(appVersion, "format(...)");
                                        textApp.setText(appVersion);
                                    }
                                    String versionAndCode = versionName + " (" + versionCode + ")";
                                    versionText.element = versionAndCode;
                                } else if (Intrinsics.areEqual(dashboardActivity.getResources().getString(R.string.BASE_URL), "https://preprod.backend.example/")) {
                                    if (textApp != null) {
                                        String appVersion = String.format("%s pre_production ", Arrays.copyOf(new Object[]{versionName}, 1));
                                        Intrinsics.checkNotNullExpressionValue(appVersion, "format(...)");
                                        textApp.setText(appVersion);
                                    }
                                    String versionAndCode = versionName + " (" + versionCode + ")";
                                    versionText.element = versionAndCode;
                                } else {
                                    if (textApp != null) {
                                        String appVersion = String.format("%s", Arrays.copyOf(new Object[]{versionName}, 1));
                                        Intrinsics.checkNotNullExpressionValue(appVersion, "format(...)");
                                        textApp.setText(appVersion);
                                    }
                                    String versionAndCode = versionName + " (" + versionCode + ")";
                                    versionText.element = versionAndCode;
                                }
                                if (deviceAppTextView != null) {
                                    String serialNumber = null;
                                    try {
                                        // The serial's source depends on the SDK: Build.SERIAL
                                        // below O, Build.getSerial() from O up to but not
                                        // including Q, and the ANDROID_ID secure setting from Q
                                        // on. getSerial can throw SecurityException; the catch
                                        // then leaves serialNumber null, which the text view shows
                                        // as empty text.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            serialNumber = Build.SERIAL;
                                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            serialNumber = Build.getSerial();
                                        } else {
                                            serialNumber = Settings.Secure.getString(dashboardActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    deviceAppTextView.setText(serialNumber);
                                }
                                if (textRelease != null) {
                                    textRelease.setText(releaseDate);
                                }
                                                                // The firmware label and list are made visible only
                                                                // when loadingState already holds a SUCCESS
                                                                // ApiResult; otherwise they keep the visibility set
                                                                // in the layout.
                                                                Object loadingState = dashboardActivity.getViewModel().loadingState.getValue();
                                if (loadingState != null) {
                                    ApiResult result = (ApiResult) loadingState;
                                    if (result.status == ResultStatus.SUCCESS) {
                                        if (textVInfo != null) {
                                            textVInfo.setVisibility(View.VISIBLE);
                                        }
                                        if (llInfo != null) {
                                            llInfo.setVisibility(View.VISIBLE);
                                        }
                                        // The value is read a second time rather than reusing
                                        // result; checkNotNull throws if it has become null in
                                        // between.
                                        Object lastState = dashboardActivity.getViewModel().loadingState.getValue();
                                        Intrinsics.checkNotNull(lastState);
                                        dashboardActivity.populateFirmwareCards((ApiResult) lastState);
                                    }
                                }
                                // Found again by id rather than reusing textVInfo; its click
                                // listener is set whether or not the label was made visible above.
                                AppCompatTextView firmwareLabel = shownDialog.findViewById(R.id.recent_firmware_label);
                                if (firmwareLabel != null) {
                                    firmwareLabel.setOnClickListener(new DashboardClickListener(dashboardActivity, 13));
                                }
                                if (relativeLayoutAppVerControl != null) {
                                    // ClickAction receives code 2, the version code view and the
                                    // holder filled above.
                                    relativeLayoutAppVerControl.setOnClickListener(new ClickAction(2, textVersionCode, versionText));
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                        // Sizing runs whether or not the details were filled. The dialog takes 75%
                        // of the display width and 70% of its height, and the image takes 25% by
                        // 70%, truncated to whole pixels. On a 1080 by 2400 display, the dialog is
                        // 810 by 1680 and the image is 270 by 1680.
                        DisplayMetrics metrics = new DisplayMetrics();
                        dashboardActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int widthPixels = metrics.widthPixels;
                        int heightPixels = metrics.heightPixels;
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        Dialog sizedDialog = dashboardActivity.aboutDialog;
                        // The window's current attributes are copied first, so only the width and
                        // height change when the attributes are written back.
                        layoutParams.copyFrom((sizedDialog == null || sizedDialog.getWindow() == null) ? null : sizedDialog.getWindow().getAttributes());
                        layoutParams.width = (int) (widthPixels * 0.75f);
                        layoutParams.height = (int) (heightPixels * 0.7f);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (widthPixels * 0.25f), (int) (heightPixels * 0.7f)));
                        Dialog attributesDialog = dashboardActivity.aboutDialog;
                        Window attributesWindow = attributesDialog != null ? attributesDialog.getWindow() : null;
                        if (attributesWindow != null) {
                            attributesWindow.setAttributes(layoutParams);
                            return;
                        }
                        return;
                    }
                } else {
                    // A false result shows this toast and no dialog.
                    AppUtils.showToast(dashboardActivity, "Please provide the permission to access the function");
                    return;
                }
            default:
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
                Intrinsics.checkNotNullParameter(map, "permissions");
                // Every key of the result map is requested again with request code 1011, whatever
                // its granted value. The outcome arrives through the activity's
                // onRequestPermissionsResult, not through this callback.
                ActivityCompat.requestPermissions(dashboardActivity, (String[]) map.keySet().toArray(new String[0]), 1011);
                return;
        }
    }
}
