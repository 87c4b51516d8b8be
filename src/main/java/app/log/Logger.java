/*
 * Holds a LogStore and the current LogSink, which starts as the shared no-op sink.
 */
package app.log;

import java.io.File;

import app.storage.LogStore;

import app.logging.NoopLogSink;

public final class Logger {
	public static final NoopLogSink NOOP = new NoopLogSink();
	public final LogStore store;
	public LogSink sink;

	public Logger(LogStore store) {
		this.store = store;
		this.sink = NOOP;
	}

	public Logger(LogStore store, String fileName) {
		this(store);
		LogSink noop = NOOP;
		noop.flush();
		this.sink = noop;
		// With a file name, the sink becomes a FileLogSink over the store's "userlog" file; with
		// null, it stays no-op.
		if (fileName != null) {
			File file = store.getFile(fileName, "userlog");
			this.sink = new FileLogSink(file);
		}
	}
}
