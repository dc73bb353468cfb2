// Stand-in for the JPush SDK logger cn.jpush.android.helper.Logger: a plain logger over android.util.Log.
package cn.jpush.android.helper;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ww(String tag, String msg) {
        Log.w(tag, msg);
    }
}
