// Stand-in for the APM-lite ("npth") crash SDK's runtime config, with the three settings
// app.crash3.CrashUtils reads: how many logcat lines to dump, their minimum level, debug logging.
package com.ralnevan.lite.runtime;

import android.util.Log;

public final class ConfigManager {
    private int logcatDumpCount = 500;
    private int logcatLevel = Log.INFO;
    private boolean debugMode;

    public int getLogcatDumpCount() {
        return logcatDumpCount;
    }

    public void setLogcatDumpCount(int count) {
        logcatDumpCount = count;
    }

    public int getLogcatLevel() {
        return logcatLevel;
    }

    public void setLogcatLevel(int level) {
        logcatLevel = level;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
