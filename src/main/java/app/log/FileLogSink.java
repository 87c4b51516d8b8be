/*
 * Writes log entries to a file opened lazily in append mode, so earlier contents survive. Both
 * methods synchronize on the sink, so lines written from different threads do not interleave.
 */
package app.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Appends one line per entry, "methodName parentId", to a file. */
public final class FileLogSink implements LogSink {
    public final File file;
    public Writer writer;

    public FileLogSink(File file) {
        this.file = file;
    }

    @Override
    public synchronized void write(String methodName, long parentId) {
        try {
            // The writer opens on the first write. If opening fails, writer stays null and the
            // next write tries again.
            if (this.writer == null) {
                this.writer = new FileWriter(this.file, true);
            }
            this.writer.write(methodName + " " + parentId + "\n");
        } catch (IOException ignored) {
            // A log line that cannot be written is dropped.
        }
    }

    @Override
    public synchronized void flush() {
        try {
            if (this.writer != null) {
                // Lines may wait in the writer's buffer until this is called.
                this.writer.flush();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public String getPath() {
        return this.file.getPath();
    }
}
