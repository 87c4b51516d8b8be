/*
 * Implements LogSink with no effect. getPath returns null, so callers must allow for having no log
 * file.
 */
package app.logging;

import app.log.LogSink;

/** A sink that drops every entry. */
public final class NoopLogSink implements LogSink {
    @Override
    public void write(String methodName, long parentId) {
    }

    @Override
    public void flush() {
    }

    @Override
    public String getPath() {
        return null;
    }
}
