/*
 * Adapts a Sequence to Iterable so it can be used in for-each loops and Iterable APIs; each
 * iterator call asks the sequence for a new iterator.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class SequenceIterable implements Iterable, KMappedMarker {
    public final Sequence sequence;

    public SequenceIterable(Sequence sourceSequence) {
        this.sequence = sourceSequence;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return this.sequence.iterator();
    }
}
