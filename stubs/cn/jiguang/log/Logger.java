// Stand-in for the JCore logger cn.jiguang.log.Logger: a plain logger over android.util.Log.
package cn.jiguang.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
