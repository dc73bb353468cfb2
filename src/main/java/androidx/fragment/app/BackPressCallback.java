package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import app.webview2.NativeBackRunnable;

import com.solmerel.isle.MainActivity;

/**
 * MainActivity's back handler: lets the page handle back first (NativeBackRunnable asks
 * window.__nativeBack), then the native route handling. isNavigating drops presses while one is in
 * flight; the sequence number lets late results of an older press be told apart.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isNavigating) {
            return;
        }
        mainActivity.isNavigating = true;
        long seq = mainActivity.navigationSeq + 1L;
        mainActivity.navigationSeq = seq;
        new NativeBackRunnable(seq, mainActivity).run();
    }
}
