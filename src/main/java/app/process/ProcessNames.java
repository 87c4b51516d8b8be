/*
 * Finds the name of the current process once and caches it in static fields. On Android P and
 * later it asks Application for the name; on earlier versions it reads the first line of
 * /proc/<pid>/cmdline and caches the pid too. Once a name is cached it is returned directly, while
 * a null result is looked up again on the next call.
 */
package app.process;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public abstract class ProcessNames {

    /**
     * Null means the name has not been found yet.
     */
    public static String processName;
    /**
     * Zero means the pid has not been read yet.
     */
    public static int pid;

    public static final char[] HEX_UPPER_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static final char[] HEX_LOWER_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getProcessName() {
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                int processId = pid;
                if (processId == 0) {
                    processId = android.os.Process.myPid();
                    pid = processId;
                }
                String name = null;
                if (processId > 0) {
                    BufferedReader processReader = null;
                    try {
                        StringBuilder sb = new StringBuilder("/proc/");
                        sb.append(processId);
                        sb.append("/cmdline");
                        String path = sb.toString();
                        // Opening the file is a disk read on the calling thread, so StrictMode
                        // allows it just for the open and the previous policy is restored even if
                        // the open throws.
                        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
                        try {
                            processReader = new BufferedReader(new FileReader(path));
                        } finally {
                            StrictMode.setThreadPolicy(oldPolicy);
                        }
                        String cmdline = processReader.readLine();
                        Intrinsics.checkNotNull(cmdline);
                        // Arguments in cmdline end in NUL characters, which trim removes because
                        // it strips every char at or below a space, so "app.process\0" becomes
                        // "app.process".
                        name = cmdline.trim();
                    } catch (IOException e) {
                        // Unreadable cmdline leaves the name null
                    } finally {
                        // The reader is closed only if the open succeeded, and any close error is
                        // ignored.
                        if (processReader != null) {
                            try {
                                processReader.close();
                            } catch (IOException unused) {
                            }
                        }
                    }
                }
                processName = name;
            }
        }
        return processName;
    }
}
