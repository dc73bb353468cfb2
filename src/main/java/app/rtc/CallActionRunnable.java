/*
 * Runnable that, when run, queues a CallMonitorTask on its session's executor, taking the task's
 * mode from the variant fixed at construction.
 */
package app.rtc;

import app.bridge.CallMonitorTask;

public final class CallActionRunnable implements Runnable {
    public final int variant;
    public final RtcCallSession owner;

    public CallActionRunnable(RtcCallSession owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Variant 0 queues mode 3, and every other variant, not only 1, falls to the default and
        // queues mode 2.
        switch (this.variant) {
            case 0:
                RtcCallSession owner = this.owner;
                owner.runOnExecutor(new CallMonitorTask(owner, 3));
                break;
            default:
                RtcCallSession owner2 = this.owner;
                owner2.runOnExecutor(new CallMonitorTask(owner2, 2));
                break;
        }
    }
}
