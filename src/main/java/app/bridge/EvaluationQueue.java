/*
 * Runs script evaluations one at a time. Queued evaluations are taken first in FIFO order, then
 * the single pending slot. Each one goes to the dispatcher with its script and a completion action
 * that holds this queue. The running flag is set before each dispatch. While it is true, runNext
 * does nothing until something clears it.
 */
package app.bridge;

import java.util.ArrayDeque;

import kotlin.jvm.functions.Function2;
import app.webview2.CallbackAction;

public final class EvaluationQueue {
    public final Function2 dispatcher;
    /**
     * A single slot that is used only when the FIFO queue is empty. It is cleared as soon as it is
     * taken, so it runs at most once.
     */
    public Evaluation pending;
    public final ArrayDeque<Evaluation> queue = new ArrayDeque<>();
    public boolean running;

    public EvaluationQueue(Function2 dispatcher) {
        this.dispatcher = dispatcher;
    }

    // Runs the next queued evaluation, or else the pending one, unless one is still running.
    public final void runNext() {
        Evaluation next;
        if (this.running) {
            return;
        }
        if (!this.queue.isEmpty()) {
            next = this.queue.removeFirst();
        } else {
            next = this.pending;
            if (next == null) {
                next = null;
            } else {
                this.pending = null;
            }
        }
        if (next == null) {
            return;
        }
        // The flag is set before invoking the dispatcher, so a nested runNext call made during
        // dispatch returns early instead of starting a second evaluation.
        this.running = true;
        this.dispatcher.invoke(next.script, new CallbackAction(next, 3, this));
    }
}
