package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Lazy generator: the first item comes from the sequence's callback, each later one from the
 * transformer applied to the previous item, and a null item ends the sequence. state -2 means
 * nothing computed yet, -1 means the next item is not computed, 1 means nextItem holds it, 0 means
 * done.
 */
public final class GeneratorIterator implements Iterator, KMappedMarker {
    public Object nextItem;
    public final TransformingSequence sequence;
    public int state;

    public GeneratorIterator(TransformingSequence transformingSequence) {
        this.sequence = transformingSequence;
        this.state = -2;
    }

    public final void computeNext() {
        TransformingSequence transformingSequence = this.sequence;
        if (this.state == -2) {
            this.nextItem = ((Function0) transformingSequence.source).invoke();
        } else {
            // The previous item is kept after next() because it is the input of this step.
            this.nextItem = transformingSequence.transformer.invoke(this.nextItem);
        }
        this.state = this.nextItem == null ? 0 : 1;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        if (this.state < 0) {
            computeNext();
        }
        return this.state == 1;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (this.state < 0) {
            computeNext();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object obj = this.nextItem;
        this.state = -1;
        return obj;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
