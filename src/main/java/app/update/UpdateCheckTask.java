/*
 * Background job that fetches the update manifest through its UpdateChecker and routes the outcome
 * with the callback. A manifest goes to onManifestReceived, while a null result becomes a
 * no-update decision for the listeners. The checker's inFlight flag is reset on every exit path.
 */
package app.update;

import java.util.concurrent.atomic.AtomicBoolean;

import app.crash3.CrashUtils;

import kotlin.jvm.functions.Function1;

public final class UpdateCheckTask implements Runnable {
    public final Function1 callback;
    public final boolean force;
    public final UpdateChecker owner;

    public UpdateCheckTask(UpdateChecker updateChecker, boolean force, Function1 function1) {
        this.owner = updateChecker;
        this.force = force;
        this.callback = function1;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean force = this.force;
        UpdateChecker updateChecker = this.owner;
        CrashUtils.checkParameterNotNull(updateChecker, "this$0");
        AtomicBoolean atomicBoolean = updateChecker.inFlight;
        try {
            UpdateManifest fetchManifest = updateChecker.fetchManifest(force);
            Function1 function1 = this.callback;
            try {
                if (fetchManifest != null) {
                    updateChecker.onManifestReceived(fetchManifest, function1);
                } else {
                    // A null manifest is reported as a decision with no manifest, shouldUpdate
                    // false and isForced false.
                    updateChecker.notifyListeners(new UpdateDecision(null, false, false), function1);
                }
                atomicBoolean.set(false);
            } catch (Throwable error) {
                atomicBoolean.set(false);
                throw error;
            }
        } catch (Throwable outerError) {
            // Reached when fetchManifest itself throws. The flag is cleared before the error
            // propagates, so inFlight never stays set after a failure.
            atomicBoolean.set(false);
            throw outerError;
        }
    }
}
