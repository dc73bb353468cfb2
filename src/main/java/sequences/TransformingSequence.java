package sequences;

import java.util.Iterator;

import functions.Callback;
import functions.Transform;

/**
 * One class for three sequence shapes chosen by kind: 0 distinct with transformer as key selector,
 * 1 mapped, anything else generated from the callback.
 */
public final class TransformingSequence implements Sequence {
    public final int kind;
    public final Object source;
    public final Transform transformer;

    public TransformingSequence(Sequence sequence, Transform function1, int i) {
        this.kind = i;
        this.source = sequence;
        this.transformer = function1;
    }

    /**
     * Callback-backed form always uses kind 2.
     */
    public TransformingSequence(Callback callback, Transform function1) {
        this.kind = 2;
        this.source = callback;
        this.transformer = function1;
    }

    @Override // sequences.Sequence
    public final Iterator iterator() {
        Object obj = this.source;
        switch (this.kind) {
            case 0:
                return new DistinctIterator(((Sequence) obj).iterator(), this.transformer);
            case 1:
                return new MappingIterator(this);
            default:
                return new GeneratorIterator(this);
        }
    }
}
