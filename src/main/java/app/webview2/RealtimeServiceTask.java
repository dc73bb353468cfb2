/*
 * Function0 adapter around a realtime engine, where kind chooses what invoke does. Some kinds run
 * an action and return Unit: start the engine, reset it and stop the foreground service, connect
 * with reason network, or clear connection state. Others build collaborators from the engine's
 * shared fields: a notifier, a connection manager, or a dependencies object. The dependencies
 * object is handed three further tasks, of kinds 3, 4 and 5, as its functions.
 */
package app.webview2;

import android.content.Context;
import android.content.Intent;

import app.crash3.CrashUtils;
import app.realtime.RealtimeConnectionManager;
import app.realtime.RealtimeDependencies;
import app.realtime.RealtimeEngine;
import app.realtime.RealtimeNotifier;
import com.solmerel.isle.realtime.RealtimeForegroundService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RealtimeServiceTask extends Lambda implements Function0 {
    public final int kind;
    public final RealtimeEngine realtime;

    public RealtimeServiceTask(RealtimeEngine realtimeEngine, int i) {
        super(0);
        this.kind = i;
        this.realtime = realtimeEngine;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                runAction();
                return unit;
            case 1:
                runAction();
                return unit;
            // Kinds 2, 3, 6 and 7 return a value and never reach runAction.
            case 2:
                RealtimeEngine realtimeEngine2 = this.realtime;
                return new RealtimeNotifier(realtimeEngine2.scope, realtimeEngine2.sseClient, realtimeEngine2.tokenClient, realtimeEngine2.connection, realtimeEngine2.storage, realtimeEngine2.bridge);
            case 3:
                // Kind 3 only touches the engine and yields null.
                this.realtime.getClass();
                return null;
            case 4:
                runAction();
                return unit;
            case 5:
                runAction();
                return unit;
            case 6:
                RealtimeEngine realtimeEngine4 = this.realtime;
                Context context2 = realtimeEngine4.context;
                // The dependencies receive kind 3 as a function returning null, kind 4 to connect
                // with reason network, and kind 5 to clear connection state.
                return new RealtimeDependencies(context2, new RealtimeServiceTask(realtimeEngine4, 3), new RealtimeServiceTask(realtimeEngine4, 4), new RealtimeServiceTask(realtimeEngine4, 5));
            case 7:
                RealtimeEngine realtimeEngine5 = this.realtime;
                return new RealtimeConnectionManager(realtimeEngine5.scope, realtimeEngine5.sseClient, realtimeEngine5.callFactory, realtimeEngine5.bridge, realtimeEngine5.networkWatcher);
            default:
                runAction();
                return unit;
        }
    }

    public final void runAction() {
        switch (this.kind) {
            case 0:
                this.realtime.start();
                return;
            case 1:
                RealtimeEngine realtimeEngine = this.realtime;
                // The engine is reset first, and then the foreground service is stopped through an
                // intent aimed at the service class in the engine's context.
                realtimeEngine.reset();
                RealtimeForegroundService service = RealtimeForegroundService.sInstance;
                Context context = realtimeEngine.context;
                CrashUtils.checkParameterNotNull(context, "context");
                context.stopService(new Intent(context, RealtimeForegroundService.class));
                return;
            case 4:
                this.realtime.getEngine().connect("network");
                return;
            case 5:
                RealtimeEngine realtimeEngine3 = this.realtime;
                RealtimeConnectionManager engine = realtimeEngine3.getEngine();
                // All connection flags, timestamps and the attempt counter are cleared together
                // under the manager's lock. The idle and connect jobs are cancelled afterwards,
                // once that lock is released.
                synchronized (engine.lock) {
                    engine.connected = false;
                    engine.connecting = false;
                    engine.streamStartMs = 0L;
                    engine.lastActivityMs = 0L;
                    engine.idleCheckSuppressed = false;
                    engine.attempts = 0L;
                }
                engine.cancelIdleJob();
                engine.cancelConnectJob();
                realtimeEngine3.getClass();
                return;
            default:
                this.realtime.start();
                return;
        }
    }
}
