/*
 * Opens files from the APK assets through an AssetManager file descriptor and hands typed work
 * items to an executor. The constructor picks one of several AccessValid byte arrays from the
 * running SDK level and stores it as key. A FileNotFoundException whose message mentions
 * compression is reported to the LoadCallback, and the stream comes back null.
 */
package app.storage;

import android.content.res.AssetManager;
import android.os.Build;

import androidx.activity.m_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

/**
 * AssetFileLoader opens files from the APK assets and hands work to an executor.
 * A compressed asset is reported through callback.onCompressed().
 */
public final class AssetFileLoader {

    public final Executor executor;
    public final LoadCallback callback;
    public final String assetName;
    public final File file;
    public byte[] buffer;
    public boolean loading = false;
    public AccessError[] entries;
    /**
     * Null below API 26, because no branch in the constructor matches those levels.
     */
    public final byte[] key;

    public AssetFileLoader(AssetManager am, Executor executor, LoadCallback callback,
                           String assetName, File file) {
        this.executor = executor;
        this.callback = callback;
        this.assetName = assetName;
        this.file = file;
        // Select the bytes matching the running Android version
        int api = Build.VERSION.SDK_INT;
        byte[] k = null;
        // The branches are checked from the newest level down: API 31 and later share one array,
        // and API 28 through 30 share another.
        if (api >= Build.VERSION_CODES.S) {
            k = AccessValid.forSdk31; // API 31+
        } else if (api == Build.VERSION_CODES.O) {
            k = AccessValid.forSdk26; // API 26
        } else if (api == Build.VERSION_CODES.O_MR1) {
            k = AccessValid.forSdk27; // API 27
        } else if (api >= Build.VERSION_CODES.P && api <= Build.VERSION_CODES.R) {
            k = AccessValid.forSdk28; // API 28-30
        }
        this.key = k;
    }

    public final FileInputStream openAssetStream(AssetManager am, String path) throws IOException {
        FileInputStream fis = null;
        try {
            // AssetManager.openFd only works for assets stored uncompressed in the APK, and a
            // compressed asset makes it throw FileNotFoundException.
            fis = am.openFd(path).createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            // Only a message containing that word calls the callback. Any other
            // FileNotFoundException also ends with a null return, while other IOExceptions go to
            // the caller.
            if (msg != null && msg.contains("compressed")) {
                callback.onCompressed();
            }
        }
        // Callers must handle a null stream.
        return fis;
    }

    public final void dispatch(int type, Serializable data) {
        // Each call builds a new task from this loader, the type and the data. The task runs
        // whenever the executor schedules it, which may be on another thread than the caller.
        m_2 task = new m_2(this, type, data, 2);
        executor.execute(task);
    }
}
