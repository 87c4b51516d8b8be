/*
 * Acts as a thread's uncaught-exception handler. It turns the throwable's stack trace into text,
 * writes that text to a new file in the given directory, and echoes it to logcat. It then passes
 * the thread and throwable to the wrapped handler, whether or not the file write succeeded.
 */
package com.jalvalia.android.logs;

import android.util.Log;

import com.jalvalia.android.api.impl.ExceptionHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashLogExceptionHandler implements Thread.UncaughtExceptionHandler  {

    private static final String TAG = CrashLogExceptionHandler.class.getSimpleName();
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private String filepath;

    public CrashLogExceptionHandler(String filepath, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
        this.defaultExceptionHandler = defaultExceptionHandler;
        this.filepath = filepath;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //get stacktrace into string
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        try {
            // The random number plus the current milliseconds keep the names of separate crash
            // files apart. The name ends with the token that ExceptionHandler also uses.
            String traceFileName = "jalvalia"+Math.random()+System.currentTimeMillis()+ExceptionHandler.STACKTRACE_TOKEN;
            Log.d(TAG, "Writing unhandled exception to: "+filepath+"/"+traceFileName);
            //flush into trace file
            BufferedWriter out = new BufferedWriter(new FileWriter(filepath+"/"+traceFileName));
            out.write(writer.toString());
            out.flush();
            out.close();
        } catch (Exception ex) {
            // send notice of error writing file
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
        // output to logcat
        Log.d(TAG, writer.toString());
        // pass the exception on to the default handler
        defaultExceptionHandler.uncaughtException(t, e);
    }
}
