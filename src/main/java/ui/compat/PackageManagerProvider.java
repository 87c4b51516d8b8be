/*
 * Hands out a single shared PackageManagerWrapper, created on the first call and returned
 * unchanged on every later call.
 */
package ui.compat;

import android.content.Context;

import com.google.android.gms.common.wrappers.PackageManagerWrapper;

/** Holds one shared PackageManagerWrapper, created lazily with the application context. */
public final class PackageManagerProvider {
    public static final PackageManagerProvider instance = new PackageManagerProvider();
    /**
     * Null until the first getPackageManager call; set at most once under the instance's lock.
     */
    public PackageManagerWrapper packageManager = null;

    /**
     * The context must be non-null; after the first call it is no longer used, because the stored
     * wrapper is returned whatever context is passed.
     */
    public static PackageManagerWrapper getPackageManager(Context context) {
        PackageManagerProvider provider = PackageManagerProvider.instance;
        PackageManagerWrapper result;
        // Locking the shared instance ensures only one wrapper is ever created, even when several
        // threads call this at the same time.
        synchronized (provider) {
            if (provider.packageManager == null) {
                Context wrapperContext = context;
                // The application context is preferred so the wrapper does not hold on to a
                // shorter-lived context. The given context is used only when there is none.
                if (context.getApplicationContext() != null) {
                    wrapperContext = context.getApplicationContext();
                }
                provider.packageManager = new PackageManagerWrapper(wrapperContext);
            }
            result = provider.packageManager;
        }
        return result;
    }
}
