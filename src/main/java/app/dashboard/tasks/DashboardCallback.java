package app.dashboard.tasks;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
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
 * Selected by type. Type 0 takes an activity result, type 1 a boolean permission grant, and any
 * other value a map of permissions.
 */
public final class DashboardCallback implements ActivityResultCallback {
    public final int type;
    public final DashboardActivity activity;

    public DashboardCallback(DashboardActivity dashboardActivity, int type) {
        this.type = type;
        this.activity = dashboardActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = type;
        DashboardActivity dashboardActivity = activity;
        switch (i) {
            case 0:
                ActivityResult activityResult = (ActivityResult) obj;
                DashboardActivity.Companion companion = DashboardActivity.Companion;
                Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
                Intrinsics.checkNotNullParameter(activityResult, "result");
                // -1 is Activity.RESULT_OK, so a cancelled result does nothing.
                if (activityResult.getResultCode() == -1)
                    dashboardActivity.showDeviceScanner();
                return;
            case 1:
                boolean booleanValue = ((Boolean) obj);
                DashboardActivity.Companion companion2 = DashboardActivity.Companion;
                Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
                if (booleanValue) {
                    // No dialog is built for a finishing activity, since showing a window for it
                    // can fail.
                    if (dashboardActivity.isFinishing()) {
                        return;
                    } else {
                        // Kept on the activity. Every later step re-reads this field and checks it
                        // for null.
                        dashboardActivity.firmwareDialog = new AlertDialog.Builder(dashboardActivity, R.style.CustomAlertDialog).create();
                        View inflate = dashboardActivity.getLayoutInflater().inflate(R.layout.ic_about_dialog, null);
                        View findViewById = inflate.findViewById(R.id.imageView);
                        AppCompatImageView appCompatImageView = (AppCompatImageView) findViewById;
                        View findViewById2 = inflate.findViewById(R.id.btn_ok);
                        AppCompatImageView appCompatImageView1 = (AppCompatImageView) findViewById2;
                        AlertDialog customDialog = dashboardActivity.firmwareDialog;
                        if (customDialog != null) {
                            customDialog.setView(inflate);
                        }
                        Dialog dialog = dashboardActivity.firmwareDialog;
                        if (dialog != null) {
                            Window window = dialog.getWindow();
                            if (window != null) {
                                // 17 is Gravity.CENTER.
                                window.setGravity(17);
                            }
                        }
                        Dialog dialog2 = dashboardActivity.firmwareDialog;
                        if (dialog2 != null) {
                            dialog2.setCanceledOnTouchOutside(false);
                        }
                        Dialog dialog3 = dashboardActivity.firmwareDialog;
                        if (dialog3 != null) {
                            // The dialog is shown before the views are looked up through it. The
                            // fill-in block below runs only while the dialog is showing.
                            dialog3.show();
                        }
                        appCompatImageView1.setOnClickListener(new DashboardClickListener(dashboardActivity, 12));
                        Dialog dialog4 = dashboardActivity.firmwareDialog;
                        if (dialog4 != null) {
                            dialog4.setOnDismissListener(new DashboardDismissListener(dashboardActivity, 1));
                        }
                        AlertDialog dialog2fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView textOs = null;
                        if (dialog2fromDashboard != null) {
                            textOs = (AppCompatTextView) dialog2fromDashboard.findViewById(R.id.txt_os);
                        }
                        AlertDialog dialog5fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView textApp = null;
                        if (dialog5fromDashboard != null) {
                            textApp = (AppCompatTextView) dialog5fromDashboard.findViewById(R.id.txt_app);
                        }
                        AlertDialog dialog6fromDashboard = dashboardActivity.firmwareDialog;
                        RelativeLayout relativeLayoutAppVerControl = null;
                        if (dialog6fromDashboard != null) {
                            relativeLayoutAppVerControl = (RelativeLayout) dialog6fromDashboard.findViewById(R.id.rlAppVerContr);
                        }
                        AlertDialog dialog7fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView textModel2 = null;
                        if (dialog7fromDashboard != null) {
                            textModel2 = (AppCompatTextView) dialog7fromDashboard.findViewById(R.id.txt_model);
                        }
                        AlertDialog dialog8fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView deviceAppTextView = null;
                        if (dialog8fromDashboard != null) {
                            deviceAppTextView = (AppCompatTextView) dialog8fromDashboard.findViewById(R.id.txt_device);
                        }
                        AlertDialog dialog9fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView textRelease = null;
                        if (dialog9fromDashboard != null) {
                            textRelease = (AppCompatTextView) dialog9fromDashboard.findViewById(R.id.txt_release);
                        }
                        AlertDialog dialog10fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView textVersionCode = null;
                        if (dialog10fromDashboard != null) {
                            textVersionCode = (AppCompatTextView) dialog10fromDashboard.findViewById(R.id.tv_version_code);
                        }
                        AlertDialog dialog11fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView textVInfo = null;
                        if (dialog11fromDashboard != null) {
                            textVInfo = (AppCompatTextView) dialog11fromDashboard.findViewById(R.id.recent_firmware_label);
                        }
                        AlertDialog dialog12fromDashboard = dashboardActivity.firmwareDialog;
                        LinearLayout llInfo = null;
                        if (dialog12fromDashboard != null) {
                            llInfo = (LinearLayout) dialog12fromDashboard.findViewById(R.id.printer_lay);
                        }

                        AlertDialog dialog14fromDashboard = dashboardActivity.firmwareDialog;
                        AppCompatTextView tvEmail = null;
                        if (dialog14fromDashboard != null) {
                            tvEmail = (AppCompatTextView) dialog14fromDashboard.findViewById(R.id.tv_email);
                        }

                        AlertDialog dialog15fromDashboard = dashboardActivity.firmwareDialog;
                        ShimmerFrameLayout llShimmer = null;
                        if (dialog15fromDashboard != null) {
                            llShimmer = (ShimmerFrameLayout) dialog15fromDashboard.findViewById(R.id.lay_shimmer);
                        }

                        AlertDialog dialog16fromDashboard = dashboardActivity.firmwareDialog;
                        if (dialog16fromDashboard != null && dialog16fromDashboard.isShowing()) {
                            Field[] fields = Build.VERSION_CODES.class.getFields();
                            String str22 = Build.VERSION.RELEASE;
                            // The version's code name: the VERSION_CODES field whose value is SDK_INT.
                            String name = null;
                            for (Field field : fields) {
                                try {
                                    if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == Build.VERSION.SDK_INT) name = field.getName();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                            // The release date comes from this fixed epoch-millisecond constant,
                            // not from the package. The calendar day it prints depends on the
                            // device time zone.
                            long release = 1724999777193L;
                            String releaseDate = sdf.format(release);
                            Log.d("TAG", "updateAbout: "+releaseDate);
                            try {
                                if (textModel2 != null)
                                    textModel2.setText(Build.MODEL);
                                PackageInfo packageInfo = dashboardActivity.getPackageManager().getPackageInfo(dashboardActivity.getPackageName(), 0);
                                String versionName = packageInfo.versionName;
                                int versionCode = packageInfo.versionCode;
                                // Holds the "name (code)" text handed to the version click action
                                // below, for example "2.1.0 (42)" for versionName 2.1.0 and
                                // versionCode 42. Every branch sets it.
                                Ref.ObjectRef str2 = new Ref.ObjectRef();
                                str2.element = "";
                                if (textOs != null) {
                                    String androidVer = String.format("Android %s %s", Arrays.copyOf(new Object[]{str22, name}, 2));
                                    Intrinsics.checkNotNullExpressionValue(androidVer, "format(...)");
                                    textOs.setText(androidVer);
                                }
                                if (tvEmail != null) {
                                    tvEmail.setText(com.dordefen.printerutility.util.AppUtils.getLoggedInEmail(dashboardActivity));
                                }
                                // The environment is chosen by an exact match on the BASE_URL
                                // string resource. Development and pre-production builds add a
                                // label with a trailing space, and any other URL shows the bare
                                // version name.
                                if (Intrinsics.areEqual(dashboardActivity.getResources().getString(R.string.BASE_URL), "https://dev.backend.example/")) {
                                    if (textApp != null) {
                                        String appVersion = String.format("%s development ", Arrays.copyOf(new Object[]{versionName}, 1));
                                        Intrinsics.checkNotNullExpressionValue(appVersion, "format(...)");
                                        textApp.setText(appVersion);
                                    }
                                    String strr = versionName + " (" + versionCode + ")";
                                    str2.element = strr;
                                } else if (Intrinsics.areEqual(dashboardActivity.getResources().getString(R.string.BASE_URL), "https://preprod.backend.example/")) {
                                    if (textApp != null) {
                                        String appVersion = String.format("%s pre_production ", Arrays.copyOf(new Object[]{versionName}, 1));
                                        Intrinsics.checkNotNullExpressionValue(appVersion, "format(...)");
                                        textApp.setText(appVersion);
                                    }
                                    String strr = versionName + " (" + versionCode + ")";
                                    str2.element = strr;
                                } else {
                                    if (textApp != null) {
                                        String appVersion = String.format("%s", Arrays.copyOf(new Object[]{versionName}, 1));
                                        Intrinsics.checkNotNullExpressionValue(appVersion, "format(...)");
                                        textApp.setText(appVersion);
                                    }
                                    String strr = versionName + " (" + versionCode + ")";
                                    str2.element = strr;
                                }
                                if (deviceAppTextView != null) {
                                    String serialNumber = null;
                                    try {
                                        // The serial source depends on the API level: Build.SERIAL
                                        // below 26 and getSerial from 26 to 28, which throws
                                        // without phone-state permission. From 29 on, ANDROID_ID
                                        // is shown. On an exception the value stays null and the
                                        // field shows empty.
                                        if (Build.VERSION.SDK_INT < 26) {
                                            serialNumber = Build.SERIAL;
                                        } else if (Build.VERSION.SDK_INT < 29) {
                                            serialNumber = Build.getSerial();
                                        } else {
                                            serialNumber = Settings.Secure.getString(dashboardActivity.getContentResolver(), "android_id");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    deviceAppTextView.setText(serialNumber);
                                }
                                if (textRelease != null) {
                                    textRelease.setText(releaseDate);
                                }
                                                                Object j2 = dashboardActivity.getViewModel().loadingState.getValue();
                                if (j2 != null) {
                                    ApiResult result = (ApiResult) j2;
                                    // The firmware label, list and cards are touched only when the
                                    // last loading state is SUCCESS. An unset, error or null state
                                    // leaves their layout visibility as it was.
                                    if (result.status == ResultStatus.SUCCESS) {
                                        if (textVInfo != null) {
                                            textVInfo.setVisibility(View.VISIBLE);
                                        }
                                        if (llInfo != null) {
                                            llInfo.setVisibility(View.VISIBLE);
                                        }
                                        // Re-reads the same state and asserts non-null. This holds
                                        // because nothing runs between this read and the check
                                        // above.
                                        Object j = dashboardActivity.getViewModel().loadingState.getValue();
                                        Intrinsics.checkNotNull(j);
                                        dashboardActivity.populateFirmwareCards((ApiResult) j);
                                    }
                                }
                                AppCompatTextView textVInfo2 = (AppCompatTextView) dialog16fromDashboard.findViewById(R.id.recent_firmware_label);
                                if (textVInfo2 != null) {
                                    textVInfo2.setOnClickListener(new DashboardClickListener(dashboardActivity, 13));
                                }
                                RelativeLayout relativeLayoutAppVerControl2 = relativeLayoutAppVerControl;
                                if (relativeLayoutAppVerControl2 != null) {
                                    relativeLayoutAppVerControl2.setOnClickListener(new ClickAction(2, textVersionCode, str2));
                                }
                            } catch (PackageManager.NameNotFoundException e2) {
                                FirebaseCrashlytics.getInstance().recordException(e2);
                                e2.printStackTrace();
                            }
                        }
                        // Sizing runs whether or not filling the dialog succeeded. A
                        // NameNotFoundException above skips the rest of the fill-in but leaves the
                        // dialog showing.
                        DisplayMetrics metrics = new DisplayMetrics();
                        dashboardActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int widthP1p = metrics.widthPixels;
                        int heightP1p = metrics.heightPixels;
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        Dialog dialog16 = dashboardActivity.firmwareDialog;
                        layoutParams.copyFrom((dialog16 == null || dialog16.getWindow() == null) ? null : dialog16.getWindow().getAttributes());
                        // The window is 75% of the screen width and 70% of its height. For
                        // example, 1080x2400 gives 810x1680, and the image beside it gets
                        // 270x1680.
                        layoutParams.width = (int) ((float) widthP1p * 0.75f);
                        layoutParams.height = (int) ((float) heightP1p * 0.7f);
                        appCompatImageView.setLayoutParams(new LinearLayout.LayoutParams((int) ((float) widthP1p * 0.25f), (int) ((float) heightP1p * 0.7f)));
                        Dialog dialog17 = dashboardActivity.firmwareDialog;
                        Window window2 = dialog17 != null ? dialog17.getWindow() : null;
                        if (window2 != null) {
                            // The attributes are applied after show, so they change the already
                            // visible window.
                            window2.setAttributes(layoutParams);
                            return;
                        }
                        return;
                    }
                } else {
                    // A denied permission shows a message, and no dialog is built.
                    com.dordefen.printerutility.util.AppUtils.showToast(dashboardActivity, "Please provide the permission to access the function");
                    return;
                }
            default:
                Map map = (Map) obj;
                DashboardActivity.Companion companion3 = DashboardActivity.Companion;
                Intrinsics.checkNotNullParameter(dashboardActivity, "this$0");
                Intrinsics.checkNotNullParameter(map, "permissions");
                // Every key of the map is passed on with code 1011, whether or not it was granted.
                ActivityCompat.requestPermissions(dashboardActivity, (String[]) map.keySet().toArray(new String[0]), 1011);
                return;
        }
    }
}
