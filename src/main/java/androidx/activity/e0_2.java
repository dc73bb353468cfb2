/*
 * Back-event handler for an m0_2 owner, run as a one-argument function: invoke casts its argument
 * to c_2, runs e and returns Unit. In mode 0 it makes the last enabled d0_2 in the owner's
 * callback deque the current callback owner.c, calling owner.b() first if one was already current.
 */
package androidx.activity;

import callbacks.Function1;

import collections.DequeList;

import core.Unit;

import app.crash3.CrashUtils;

import java.util.ListIterator;

import collections.LambdaBase;

public final class e0_2 extends LambdaBase implements Function1 {
    public final int b;
    public final m0_2 c;

    public e0_2(m0_2 owner, int mode) {
        super(1);
        this.b = mode;
        this.c = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        // Both cases make the same call; the mode only matters inside e.
        switch (this.b) {
            case 0:
                e((c_2) obj);
                break;
            default:
                e((c_2) obj);
                break;
        }
        return Unit.INSTANCE;
    }

    public final void e(c_2 backEvent) {
        Object found = null;
        m0_2 owner = this.c;
        switch (this.b) {
            case 0: {
                CrashUtils.checkParameterNotNull(backEvent, "backEvent");
                DequeList callbacks = owner.b;
                // Starting the iterator at the size makes previous() walk from last to first; with
                // [A on, B off, C on] C is picked, and with none enabled the result is null.
                ListIterator listIterator = callbacks.listIterator(callbacks.getSize());
                // Picks the last enabled callback.
                while (listIterator.hasPrevious()) {
                    Object candidate = listIterator.previous();
                    if (((d0_2) candidate).a) {
                        found = candidate;
                        break;
                    }
                }
                d0_2 callback = (d0_2) found;
                // A callback that is already current goes through owner.b() before it is replaced.
                if (owner.c != null) {
                    owner.b();
                }
                owner.c = callback;
                return;
            }
            default:
                CrashUtils.checkParameterNotNull(backEvent, "backEvent");
                // The other mode searches only while no callback is current and leaves owner
                // unchanged.
                if (owner.c == null) {
                    DequeList callbacks = owner.b;
                    ListIterator listIterator = callbacks.listIterator(callbacks.getSize());
                    while (listIterator.hasPrevious()) {
                        Object candidate = listIterator.previous();
                        if (((d0_2) candidate).a) {
                            found = candidate;
                            break;
                        }
                    }
                    d0_2 callback = (d0_2) found;
                    return;
                }
                return;
        }
    }
}
