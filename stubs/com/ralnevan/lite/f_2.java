// Stand-in for the APM-lite ("npth") crash SDK's global state, as app.crash3.CrashUtils reads it:
// the application context (a), the SDK config (e), the "dump process state" switch (l) and the
// current process name (f()).
package com.ralnevan.lite;

import android.content.Context;

import com.ralnevan.lite.runtime.ConfigManager;

import java.io.FileInputStream;

public final class f_2 {
    public static Context a;
    public static ConfigManager e = new ConfigManager();
    public static boolean l;
    private static String processName;

    private f_2() {
    }

    /** Name of the running process, read once from /proc/self/cmdline. */
    public static String f() {
        if (processName == null) {
            String name = null;
            try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
                byte[] buffer = new byte[256];
                int read = in.read(buffer);
                int end = 0;
                while (end < read && buffer[end] != 0) {
                    end++;
                }
                if (end > 0) {
                    name = new String(buffer, 0, end, "UTF-8").trim();
                }
            } catch (Exception ignored) {
            }
            if (name == null || name.isEmpty()) {
                name = a != null ? a.getPackageName() : "main";
            }
            processName = name;
        }
        return processName;
    }
}
