/*
 * Dependencies for NetworkChangeCallback: the application context plus three Function0 callbacks,
 * one returning the current id for snapshots and two run when the network becomes available or is
 * lost.
 */
package app.realtime;

import android.content.Context;

import app.crash3.CrashUtils;
import app.webview2.RealtimeServiceTask;
import kotlin.jvm.functions.Function0;

public final class RealtimeDependencies {
    public NetworkChangeCallback networkCallback;

    public final Context context;

    public final Function0 channelIdProvider;

    public final Function0 onAvailableAction;

    public final Function0 onLostAction;

    public RealtimeDependencies(Context context, RealtimeServiceTask channelIdProvider, RealtimeServiceTask onAvailableAction, RealtimeServiceTask onLostAction) {
        // Only the context is null-checked, and it is reported under the name appContext.
        CrashUtils.checkParameterNotNull(context, "appContext");
        this.context = context;
        this.channelIdProvider = channelIdProvider;
        this.onAvailableAction = onAvailableAction;
        this.onLostAction = onLostAction;
    }
}
