/*
 * One sequence type whose iteration strategy is picked by kind. Kind 0 yields elements with
 * distinct transformer keys, kind 1 yields the transformer applied to each element, and any other
 * kind hands the sequence to GeneratorIterator.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class TransformingSequence implements Sequence {
    public final int kind;
    public final Object source;
    public final Function1 transformer;

    public TransformingSequence(Sequence sequence, Function1 function1, int i) {
        this.kind = i;
        this.source = sequence;
        this.transformer = function1;
    }

    /**
     * In this generator form, source holds a Function0 rather than a Sequence; kinds 0 and 1 cast
     * source to Sequence, so they must never be paired with this form.
     */
    public TransformingSequence(Function0 callback, Function1 function1) {
        this.kind = 2;
        this.source = callback;
        this.transformer = function1;
    }

    @Override // kotlin.sequences.Sequence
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
