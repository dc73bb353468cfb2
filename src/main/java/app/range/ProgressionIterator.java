/*
 * Int iterator over an arithmetic progression from first to last by step, with last itself
 * returned. remove always throws because the sequence is read-only.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class ProgressionIterator implements Iterator, KMappedMarker {
    public final int end;
    public final int step;
    public boolean hasMore;
    public int next;

    public ProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean hasMore = true;
        // Empty when the first value already lies beyond the last one in the step's direction
        if (step > 0 ? first > last : first < last) {
            hasMore = false;
        }
        this.hasMore = hasMore;
        this.next = !hasMore ? last : first;
    }

    public final Object nextElement() {
        return nextInt();
    }

    /**
     * Iteration stops only when the returned value equals end. With first 1, last 7 and step 3 it
     * yields 1, 4, 7, and then hasNext is false. An empty iterator starts with next equal to end
     * and hasMore false, so nextInt throws NoSuchElementException at once.
     */
    public final int nextInt() {
        int i = this.next;
        if (i == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next = this.step + i;
        }
        return i;
    }

    public final void throwReadOnly() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        return nextElement();
    }

    @Override
    public final void remove() {
        throwReadOnly();
        throw null;
    }
}
