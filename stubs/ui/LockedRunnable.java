// Stand-in for a library's serial executor (the AndroidX shape: tasks queued in execute() run one after
// another on a delegate executor). Its task wrapper lambda was folded into androidx.activity.p_2 kind 1,
// which runs the task and then calls scheduleNext().
package ui;

import androidx.activity.p_2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Runs the tasks given to execute() one at a time, in order, on the delegate executor. */
public class LockedRunnable implements Executor {
    private final Executor delegate;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public LockedRunnable(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void execute(Runnable command) {
        tasks.offer(new p_2(this, 1, command));
        if (active == null) {
            scheduleNext();
        }
    }

    /** Hands the next queued task, if any, to the delegate. */
    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            delegate.execute(active);
        }
    }
}
