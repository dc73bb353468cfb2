/*
 * Lazily yields those elements of a source iterator whose key, computed by keySelector, has not
 * been seen before, keeping the first element for each key. hasNext and next share one look-ahead
 * slot governed by state. Every key seen stays in a HashSet for the iterator's whole life.
 */
package sequences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class DistinctIterator implements Iterator, KMappedMarker {
    public Object nextItem;
    public IteratorState state;
    public final Iterator source;
    public final Function1 keySelector;
    public final HashSet observedKeys;

    public DistinctIterator(Iterator it, Function1 function1) {
        CrashUtils.checkParameterNotNull(it, "source");
        CrashUtils.checkParameterNotNull(function1, "keySelector");
        this.state = IteratorState.NotReady;
        this.source = it;
        this.keySelector = function1;
        this.observedKeys = new HashSet();
    }

    public final boolean computeNext() {
        IteratorState currentState = this.state;
        IteratorState failed = IteratorState.Failed;
        // state stays at Failed while a scan runs, so if the source or keySelector threw during an
        // earlier scan, any later call stops here instead of resuming half-way.
        if (currentState == failed) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        int ordinal = currentState.ordinal();
        // Ordinal 0 returns true and ordinal 2 returns false, neither touching the source; only
        // the remaining state goes on to scan.
        if (ordinal == 0) {
            return true;
        }
        if (ordinal == 2) {
            return false;
        }
        this.state = failed;
        while (true) {
            Iterator it = this.source;
            if (it.hasNext()) {
                Object item = it.next();
                Object key = this.keySelector.invoke(item);
                // HashSet.add returns false for a key already present, so duplicates are skipped.
                // For example, with a lowercasing key the items a, A, b yield a and b.
                if (this.observedKeys.add(key)) {
                    this.nextItem = item;
                    this.state = IteratorState.Ready;
                    break;
                }
            } else {
                this.state = IteratorState.Done;
                break;
            }
        }
        return this.state == IteratorState.Ready;
    }

    public final Object nextElement() {
        if (!computeNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to NotReady makes the following hasNext or next scan for a fresh item.
        this.state = IteratorState.NotReady;
        return this.nextItem;
    }

    public final void throwReadOnly() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return computeNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        return nextElement();
    }

    @Override // java.util.Iterator
    public final void remove() {
        throwReadOnly();
        throw null;
    }
}
