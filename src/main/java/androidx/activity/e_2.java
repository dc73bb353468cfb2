/*
 * Runnable acting on a q_2 host by mode a: 0 invalidates the options menu, and any other value
 * runs q_2.j(host) and ignores two known framework failures.
 */
package androidx.activity;

import app.crash3.CrashUtils;

public final class e_2 implements Runnable {
    public final int a;
    public final q_2 b;

    public e_2(q_2 b, int a) {
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        int mode = this.a;
        q_2 host = this.b;
        switch (mode) {
            case 0:
                CrashUtils.checkParameterNotNull(host, "this$0");
                host.invalidateOptionsMenu();
                return;
            default:
                CrashUtils.checkParameterNotNull(host, "this$0");
                try {
                    q_2.j(host);
                    return;
                } catch (IllegalStateException e) {
                    // Matched by exact message: the state-loss error raised after instance state
                    // was saved is dropped; any other IllegalStateException is rethrown.
                    if (CrashUtils.equalsNullSafe(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e2) {
                    // Likewise only the NPE for a missing fragment host handler is dropped; other
                    // NPEs propagate.
                    if (CrashUtils.equalsNullSafe(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e2;
                }
        }
    }
}
