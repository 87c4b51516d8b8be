/*
 * Collects static helpers for view tags, layout-spec checks, clamping, file deletion, analytics
 * logging, resource attribute reading and instant-app detection. Alongside them sit instance
 * callbacks a subclass implements for view dragging and font loading. The only shared state is the
 * cached instant-app answer and the application context it belongs to, both guarded by the
 * synchronized check. Font results are posted to the main thread before the abstract callbacks
 * run.
 */
package ui.compat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.lifecycle.LifecycleOwner;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public abstract class ViewUtils {
    /**
     * Together with the next field this forms a cache, reused only while the same application
     * context is passed in.
     */
    public static Context appContext;
    public static Boolean cachedInstantApp;

    public static final void setLifecycleOwner(View view, LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // Stores the owner as a view tag under the lifecycle-owner id; a null owner clears it.
        view.setTag(R.id.view_tree_lifecycle_owner, owner);
    }

    public static boolean isSpecifiedLayout(int layoutWidth, int layoutHeight, int widthSpec, int heightSpec) {
        // Codes 1 and 2 always count as specified, and 4 counts unless the layout value is 2.
        // Example: widthSpec 4 with layoutWidth 2 and heightSpec 3 gives false, since neither side
        // passes.
        boolean widthUnspecified = widthSpec != 1 && widthSpec != 2 && (widthSpec != 4 || layoutWidth == 2);
        if (widthUnspecified) {
            return heightSpec == 1 || heightSpec == 2 || (heightSpec == 4 && layoutHeight != 2);
        }
        return true;
    }

    public static float clampFloat(float value, float min, float max) {
        // Example: clampFloat(5, 0, 3) returns 3 and clampFloat(-1, 0, 3) returns 0.
        return value < min ? min : value > max ? max : value;
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static boolean deleteRecursively(File directory) {
        // For a directory only its contents are removed; the directory itself stays.
        if (directory.isDirectory()) {
            File[] listFiles = directory.listFiles();
            // listFiles gives null on an I/O error, reported as failure.
            if (listFiles == null) {
                return false;
            }
            boolean deleted = true;
            for (File file : listFiles) {
                // The call comes before the && so every child is tried even after one fails.
                deleted = deleteRecursively(file) && deleted;
            }
            return deleted;
        }
        directory.delete();
        return true;
    }

    public static final void logApiStatus(String appVersion, String apiName, String userName, boolean status) {
        Bundle bundle = new Bundle();
        bundle.putString("user_name", userName);
        bundle.putString("app_version", appVersion);
        bundle.putString("Status", status ? "Success" : "Failed");
        bundle.putString("Api_Name", apiName);
        FirebaseAnalytics firebaseAnalytics = BaseApplication.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("Api_Status", bundle);
        } else {
            // Logging before the application has set the analytics instance throws an
            // uninitialized-property exception.
            Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
            throw null;
        }
    }

    public static String readString(TypedArray typedArray, XmlResourceParser parser, String name, int index) {
        // The value is read only when the element carries the attribute in the Android namespace;
        // otherwise null lets the caller fall back to a default.
        if (hasAttribute(parser, name)) {
            return typedArray.getString(index);
        }
        return null;
    }

    public static boolean hasAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }

    public static synchronized boolean isInstantApp(Context context) {
        boolean instantApp;
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        if (cachedContext != null) {
            Boolean cached = cachedInstantApp;
            // Reference equality: a different application context forces a fresh answer.
            if (cached != null && cachedContext == applicationContext) {
                return cached.booleanValue();
            }
        }
        // Cleared first so a stale answer is not kept if the computation throws.
        cachedInstantApp = null;
        // API 26 and later ask the package manager. Earlier versions infer instant mode from
        // whether the instant-apps runtime class can be loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                instantApp = true;
            } catch (ClassNotFoundException unused) {
                instantApp = false;
            }
            cachedInstantApp = Boolean.valueOf(instantApp);
        }
        appContext = applicationContext;
        return cachedInstantApp.booleanValue();
    }

    public static boolean isMediaUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && "media".equals(uri.getAuthority());
    }

    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // With a theme, attribute values can resolve through theme references; no default style
        // attribute or resource is applied.
        return theme == null ? resources.obtainAttributes(set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    public static void findRootView(View view, EditorInfo outAttrs, InputConnection inputConnection) {
        if (inputConnection == null || outAttrs.hintText != null) {
            return;
        }
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            parent = parent.getParent();
        }
    }

    public void postFontFailed(int reason) {
        // Posting to the main looper makes the callback run on the UI thread whichever thread
        // reports the failure.
        new Handler(Looper.getMainLooper()).post(() -> onFontFailed(reason));
    }

    public void postTypefaceResult(Typeface typeface) {
        new Handler(Looper.getMainLooper()).post(() -> onFontRetrieved(typeface));
    }

    /**
     * Both range methods return 0 unless a subclass overrides them.
     */
    public int getViewDragRange(View view) {
        return 0;
    }

    public int getDragRangeLimit() {
        return 0;
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void onViewCaptured(View capturedChild, int activePointerId) {
    }

    public abstract void onStateChanged(int state);

    public abstract void onViewPositionChanged(View changedView, int left, int top);

    public abstract void onViewReleased(View releasedChild, float xvel, float yvel);

    public abstract int clampViewPositionHorizontal(View child, int left);

    public abstract int clampViewPositionVertical(View child, int top);

    public abstract void onFailed(Throwable throwable);

    public abstract void onFontFailed(int reason);

    public abstract void onFontRetrieved(Typeface typeface);

    public abstract boolean tryCaptureView(View view, int pointerId);
}
