/*
 * Lazily walks a FilteringSequence's underlying sequence, yielding only elements whose predicate
 * result equals sendWhen. state is -1 when the next element has not been looked up yet, 1 when one
 * is buffered in nextItem, and 0 when the source is exhausted.
 */
package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class FilteringIterator implements Iterator, KMappedMarker {
    public Object nextItem;
    public final FilteringSequence filter;
    public final Iterator iterator;
    public int state;

    public FilteringIterator(FilteringSequence filteringSequence) {
        this.filter = filteringSequence;
        this.iterator = filteringSequence.sequence.iterator();
        this.state = -1;
    }

    public final void computeNext() {
        while (true) {
            Iterator it = this.iterator;
            if (!it.hasNext()) {
                break;
            }
            Object objNext = it.next();
            FilteringSequence filteringSequence = this.filter;
            // The predicate must return a non-null Boolean. With IS_NULL and sendWhen false, null
            // elements are skipped and all others pass.
            if (((Boolean) filteringSequence.predicate.invoke(objNext)).booleanValue() == filteringSequence.sendWhen) {
                this.nextItem = objNext;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        if (this.state == -1) {
            computeNext();
        }
        return this.state == 1;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (this.state == -1) {
            computeNext();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object obj = this.nextItem;
        // Clearing the slot drops the iterator's reference to the returned element, and -1 makes
        // the next call search again.
        this.nextItem = null;
        this.state = -1;
        return obj;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
