/*
 * Records each uncaught exception in Firebase Crashlytics, with used and available heap figures as
 * custom keys. It then passes the exception on to the wrapped handler, so the platform's normal
 * crash handling still runs afterwards.
 */
package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	public final Thread.UncaughtExceptionHandler defaultHandler;
	public final Lazy runtime;

	public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
		// The Runtime is obtained once, on the first getValue call, through
		// RuntimeProvider.RUNTIME.
		this.runtime = LazyKt.lazy(RuntimeProvider.RUNTIME);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		Intrinsics.checkNotNullParameter(thread, "thread");
		Intrinsics.checkNotNullParameter(ex, "ex");
		long maxMemory = ((Runtime) this.runtime.getValue()).maxMemory();
		long freeMemory = ((Runtime) this.runtime.getValue()).freeMemory();
		// Used memory is the heap now allocated minus its free part. Available is the heap limit
		// less that: max 256, total 100 and free 40 give used 60 and available 196.
		long used = ((Runtime) this.runtime.getValue()).totalMemory() - freeMemory;
		long available = maxMemory - used;
		FirebaseCrashlytics.getInstance().recordException(ex);
		FirebaseCrashlytics.getInstance().setCustomKey("used_memory", Long.toString(used));
		FirebaseCrashlytics.getInstance().setCustomKey("available_memory", Long.toString(available));
		this.defaultHandler.uncaughtException(thread, ex);
	}
}
