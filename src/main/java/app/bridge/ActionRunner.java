package app.bridge;

import app.crash3.CrashUtils;
import app.webview2.DeferredCallbackRunnable;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Mode 0 only casts its argument to String. Modes 1 and 2 run the argument as a Function0 on a new
 * thread. An argument of the wrong type throws ClassCastException.
 */
public final class ActionRunner extends Lambda implements Function1 {
    public static final ActionRunner MODE_ZERO = new ActionRunner(0);
    public static final ActionRunner MODE_ONE  = new ActionRunner(1);
    public static final ActionRunner MODE_TWO  = new ActionRunner(2);
    public final int mode;

    public ActionRunner(int mode) {
        super(1);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (mode) {
            case 0: {
                // The argument is only checked to be a String; nothing else happens.
                String value = (String) p1;
                break;
            }
            case 1: {
                runAction((Function0) p1);
                break;
            }
            default: {
                runAction((Function0) p1);
                break;
            }
        }
        return Unit.INSTANCE;
    }

    public final void runAction(Function0 action) {
        Thread thread;
        switch (mode) {
            case 1: {
                // The null check runs on the caller's thread, so a null action throws before any
                // thread is started.
                CrashUtils.checkParameterNotNull(action, "task");
                thread = new Thread(new DeferredCallbackRunnable(action, 3), "signed-integrity-get");
                break;
            }
            default: {
                CrashUtils.checkParameterNotNull(action, "action");
                thread = new Thread(new DeferredCallbackRunnable(action, 4));
                break;
            }
        }
        thread.start();
    }
}
