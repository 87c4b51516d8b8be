/*
 * Destination for log entries, each a method name with a parent id.
 */
package app.log;

public interface LogSink {
	void write(String methodName, long parentId);

	void flush();

	String getPath();
}
