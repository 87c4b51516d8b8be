package app.core;

import app.support.Checks;

import app.lazy.LazyValue;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
	public final Thread.UncaughtExceptionHandler defaultHandler;
	public final LazyValue memoryInfo;

	public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
		// Must be built from RUNTIME: the casts to Runtime below fail for any other provider kind.
		this.memoryInfo = new LazyValue(RuntimeProvider.RUNTIME);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		Checks.checkNotNullParameter(thread, "thread");
		Checks.checkNotNullParameter(ex, "ex");
		long maxMemory = ((Runtime) this.memoryInfo.get()).maxMemory();
		long freeMemory = ((Runtime) this.memoryInfo.get()).freeMemory();
		// Used is heap in use, e.g. total 100 MB minus free 40 MB gives 60; with max 256 MB,
		// available is 196.
		long used = ((Runtime) this.memoryInfo.get()).totalMemory() - freeMemory;
		long available = maxMemory - used;
		Checks.getReporter().recordException(ex);
		Checks.getReporter().keys.put("used_memory", Long.toString(used));
		Checks.getReporter().keys.put("available_memory", Long.toString(available));
		// Runs last, so the exception and memory keys are recorded before default handling takes
		// over.
		this.defaultHandler.uncaughtException(thread, ex);
	}
}
