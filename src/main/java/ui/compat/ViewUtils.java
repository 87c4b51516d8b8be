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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.lifecycle.LifecycleOwner;

import b.q_2;

import com.dordefen.printerutility.R;
import com.dordefen.printerutility.app.BaseApplication;
import com.google.android.gms.internal.measurement.l1_2;
import com.google.android.gms.internal.measurement.x1_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import e0.n_2;

import e6.c0_2;

import j.g_2;

import java.io.File;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import v.d_2;
import v.h_2;
import v.j_2;

import w.o_2;

public abstract class ViewUtils {
    public static Context appContext;
    public static Boolean cachedInstantApp;

    public static final void setLifecycleOwner(View view, LifecycleOwner owner) {
        c0_2.f(view, "<this>");
        view.setTag(R.id.view_tree_lifecycle_owner, owner);
    }

    /**
     * With widthSpec 1 the result is true regardless of height. With widthSpec 3 and heightSpec 4
     * the result depends on layoutHeight: 2 gives false, 0 gives true.
     */
    public static boolean isSpecifiedLayout(int layoutWidth, int layoutHeight, int widthSpec, int heightSpec) {
        boolean z = widthSpec != 1 && widthSpec != 2 && (widthSpec != 4 || layoutWidth == 2);
        if (z) {
            return heightSpec == 1 || heightSpec == 2 || (heightSpec == 4 && layoutHeight != 2);
        }
        return true;
    }

    /**
     * min is checked first, so if min > max any value below min returns min. Example:
     * clampFloat(15, 0, 10) is 10.
     */
    public static float clampFloat(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            File[] listFiles = directory.listFiles();
            // null means the directory could not be listed, and false is returned without visiting
            // anything.
            if (listFiles == null) {
                return false;
            }
            boolean z = true;
            for (File file : listFiles) {
                // The recursive call comes first so every child is still tried after an earlier
                // failure.
                z = deleteRecursively(file) && z;
            }
            return z;
        }
        directory.delete();
        return true;
    }

    /**
     * Finds or creates the group of the widget for the given orientation, merging groups when needed,
     * and adds the widget and the dependents of its anchors to it.
     */
    public static o_2 obtainGroup(d_2 widget, int orientation, ArrayList groups, o_2 group) {
        // -1 means the widget has no group yet in this orientation.
        int groupId = orientation == 0 ? widget.n0 : widget.o0;
        // If the widget already belongs to another group, the passed group is merged into it and
        // removed from the list.
        if (groupId != -1 && (group == null || groupId != group.b)) {
            for (int index = 0; index < groups.size(); index++) {
                o_2 existing = (o_2) groups.get(index);
                if (existing.b == groupId) {
                    if (group != null) {
                        group.c(orientation, existing);
                        groups.remove(group);
                    }
                    group = existing;
                    break;
                }
            }
        } else if (groupId != -1) {
            // The widget is already in the passed group, so nothing changes.
            return group;
        }
        if (group == null) {
            // A helper with no group joins the group of its first child that has one.
            if (widget instanceof j_2) {
                j_2 helper = (j_2) widget;
                int childGroupId = -1;
                for (int childIndex = 0; childIndex < helper.r0; childIndex++) {
                    d_2 child = helper.q0[childIndex];
                    if ((orientation == 0 && (childGroupId = child.n0) != -1) || (orientation == 1 && (childGroupId = child.o0) != -1)) {
                        break;
                    }
                }
                if (childGroupId != -1) {
                    for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
                        o_2 candidate = (o_2) groups.get(groupIndex);
                        if (candidate.b == childGroupId) {
                            group = candidate;
                            break;
                        }
                    }
                }
            }
            if (group == null) {
                o_2 created = new o_2();
                created.a = new ArrayList();
                created.d = null;
                created.e = -1;
                // Ids come from a static counter, so each new group gets the next number.
                int nextId = o_2.f;
                o_2.f = nextId + 1;
                created.b = nextId;
                created.c = orientation;
                group = created;
            }
            groups.add(group);
        }
        ArrayList members = group.a;
        // This check stops the anchor calls below from adding the same widget again when they
        // reach it through its neighbours.
        if (!members.contains(widget)) {
            members.add(widget);
            if (widget instanceof h_2) {
                h_2 guideline = (h_2) widget;
                // A guideline's anchor is linked in the orientation opposite to u0.
                guideline.t0.c(guideline.u0 == 0 ? 1 : 0, group, groups);
            }
            int id = group.b;
            if (orientation == 0) {
                widget.n0 = id;
                widget.I.c(orientation, group, groups);
                widget.K.c(orientation, group, groups);
            } else {
                widget.o0 = id;
                widget.J.c(orientation, group, groups);
                widget.M.c(orientation, group, groups);
                widget.L.c(orientation, group, groups);
            }
            widget.P.c(orientation, group, groups);
        }
        return group;
    }

    public static final void logApiStatus(String appVersion, String apiName, String userName, boolean status) {
        Bundle bundle = new Bundle();
        bundle.putString("user_name", userName);
        bundle.putString("app_version", appVersion);
        bundle.putString("Status", status ? "Success" : "Failed");
        bundle.putString("Api_Name", apiName);
        FirebaseAnalytics firebaseAnalytics = BaseApplication.firebaseAnalytics;
        // Analytics must be set up first; if it is missing, the method throws instead of dropping
        // the event.
        if (firebaseAnalytics != null) {
            l1_2 measurement = firebaseAnalytics.a;
            measurement.b(new x1_2(measurement, null, "Api_Status", bundle, false));
        } else {
            c0_2.r("firebaseAnalytics");
            throw null;
        }
    }

    public static e0.d_2 readComplexColor(TypedArray typedArray, XmlPullParser parser, Resources.Theme theme, String name, int index) {
        if (hasAttribute(parser, name)) {
            TypedValue peekValue = new TypedValue();
            typedArray.getValue(index, peekValue);
            int i = peekValue.type;
            // Types 28 to 31 are the TypedValue colour-integer types, which are wrapped directly.
            // Any other type is loaded as a colour resource.
            if (i < 28 || i > 31) {
                Resources resources = typedArray.getResources();
                int resourceId = typedArray.getResourceId(index, 0);
                e0.d_2 color;
                try {
                    color = e0.d_2.b(resources, resourceId, theme);
                } catch (Exception e) {
                    // An inflation failure is logged and falls back to colour 0, the same as a
                    // missing attribute.
                    Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
                    color = null;
                }
                if (color != null) {
                    return color;
                }
            } else {
                return new e0.d_2(null, null, peekValue.data);
            }
        }
        return new e0.d_2(null, null, 0);
    }

    public static String readString(TypedArray typedArray, XmlResourceParser parser, String name, int index) {
        if (hasAttribute(parser, name)) {
            return typedArray.getString(index);
        }
        return null;
    }

    public static boolean hasAttribute(XmlPullParser parser, String name) {
        // Only attributes in the android namespace count.
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }

    /**
     * The answer is cached per application context and recomputed when a different one is passed.
     * The lock keeps the cache and its context in step.
     */
    public static synchronized boolean isInstantApp2(Context context) {
        boolean z;
        Context applicationContext = context.getApplicationContext();
        Context context2 = appContext;
        if (context2 != null) {
            Boolean bool = cachedInstantApp;
            if (bool != null && context2 == applicationContext) {
                return bool.booleanValue();
            }
        }
        int i = Build.VERSION.SDK_INT;
        cachedInstantApp = null;
        // On API 26 and later the package manager answers. Older versions check whether the
        // instant-apps runtime class can be loaded.
        if (i >= 26) {
            cachedInstantApp = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                z = true;
            } catch (ClassNotFoundException unused) {
                z = false;
            }
            cachedInstantApp = Boolean.valueOf(z);
        }
        appContext = applicationContext;
        return cachedInstantApp.booleanValue();
    }

    public static boolean isMediaUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && "media".equals(uri.getAuthority());
    }

    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, theme attributes stay unresolved. With one, no default style attribute
        // or style resource is applied.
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

    public void postResultCode(int resultCode) {
        // The result is delivered on the main thread, whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new n_2(resultCode, 0, this));
    }

    public void postTypefaceResult(Typeface typeface) {
        new Handler(Looper.getMainLooper()).post(new q_2(2, this, typeface));
    }

    /**
     * The default range of 0 applies unless a subclass overrides it.
     */
    public int getViewDragRange(View view) {
        return 0;
    }

    public int getDragRangeLimit() {
        return 0;
    }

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

    public abstract void onFontRequestResult(g_2 result);

    public abstract boolean tryCaptureView(View view, int i);
}
