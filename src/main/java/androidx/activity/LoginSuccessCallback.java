package androidx.activity;

import com.solmerel.isle.MainActivity;

import app.webview2.MainActivityAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The web-session hook NativeAuthBridge runs after a login (WebSessionManager.refreshPermissions,
 * once the push token is synced). On the main thread it offers the notification prompt
 * (MainActivityAction kind 0, at most once per 48 h) and starts the realtime service, which needs
 * the session that now exists.
 */
public final class LoginSuccessCallback extends Lambda implements Function0 {
    /** The lambda id MainActivity builds it with (2); there is one behaviour. */
    public final int kind;
    public final MainActivity activity;

    public LoginSuccessCallback(int kind, MainActivity activity) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(() -> {
            new MainActivityAction(mainActivity, 0).run();
            mainActivity.startRealtimeServiceIfAllowed();
        });
        return Unit.INSTANCE;
    }
}
