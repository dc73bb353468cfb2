package navigation;

import java.io.File;

import app.crash3.CrashUtils;

/**
 * Holds the file the device UUID is kept in: CallUtils reads it first and writes the derived UUID
 * to it. One instance per process; the file lies in the app's files directory.
 */
public final class NavigationCallback {

    private static volatile NavigationCallback instance;

    public final File file;

    private NavigationCallback(File file) {
        this.file = file;
    }

    public static NavigationCallback getInstance() {
        if (instance == null) {
            synchronized (NavigationCallback.class) {
                if (instance == null) {
                    instance = new NavigationCallback(new File(CrashUtils.appContext.getFilesDir(), "device_uuid"));
                }
            }
        }
        return instance;
    }
}
