/*
 * Iterates a mapping TransformingSequence and applies its transformer to each source element only
 * when next is called; hasNext just asks the source.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class MappingIterator implements Iterator, KMappedMarker {
    public final TransformingSequence sequence;
    public final Iterator iterator;

    public MappingIterator(TransformingSequence transformingSequence) {
        this.sequence = transformingSequence;
        // Casts source to Sequence, so this works only for instances built with a Sequence source,
        // not for the generator form that holds a Function0.
        this.iterator = ((Sequence) transformingSequence.source).iterator();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        return this.sequence.transformer.invoke(this.iterator.next());
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
