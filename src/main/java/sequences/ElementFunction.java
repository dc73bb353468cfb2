package sequences;

import collections.LambdaBase;
import functions.Transform;

/**
 * Shared element functions: IDENTITY returns its input, IS_NULL returns whether the input is null
 * as a Boolean.
 */
public final class ElementFunction extends LambdaBase implements Transform {
    public static final ElementFunction IDENTITY;
    public static final ElementFunction IS_NULL;
    public final int kind;

    static {
        ElementFunction elementFunction = new ElementFunction(0);
        IDENTITY = elementFunction;
        ElementFunction elementFunction2 = new ElementFunction(1);
        IS_NULL = elementFunction2;
    }

    public ElementFunction(int i) {
        super(1);
        this.kind = i;
    }

    @Override // functions.Transform
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return obj;
            default:
                // With a FilteringSequence whose sendWhen is false this drops null elements.
                return Boolean.valueOf(obj == null);
        }
    }
}
