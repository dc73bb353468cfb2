package androidx.activity;

import com.solmerel.isle.MainActivity;

import app.webview2.MainActivityAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Login-success hook of MainActivity (kind 2), run by the auth bridge once a session is set. After
 * login the page can get AI call alerts, so the notification permission prompt
 * (MainActivityAction kind 0, which keeps its own 48 h cool-down) is run on the UI thread.
 */
public final class l0_2 extends Lambda implements Function0 {
    public final int b;
    public final Object c;

    public l0_2(int kind, Object target) {
        super(0);
        this.b = kind;
        this.c = target;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = (MainActivity) this.c;
        // The hook may run on a bridge thread; the prompt needs the UI thread and a live activity.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new MainActivityAction(activity, 0));
        }
        return Unit.INSTANCE;
    }
}
