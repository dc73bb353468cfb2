package sequences;

import java.util.Iterator;

import markers.ReadOnlyMarker;

/**
 * Lazy map: the transformer runs on each next call and results are not cached.
 */
public final class MappingIterator implements Iterator, ReadOnlyMarker {
    public final TransformingSequence sequence;
    public final Iterator iterator;

    public MappingIterator(TransformingSequence transformingSequence) {
        this.sequence = transformingSequence;
        this.iterator = ((Sequence) transformingSequence.source).iterator();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        // Mapping never drops elements, so availability is exactly the source's.
        return this.iterator.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        return this.sequence.transformer.apply(this.iterator.next());
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
