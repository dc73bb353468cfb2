/*
 * One-argument function with two behaviours picked by kind. IDENTITY returns its input unchanged,
 * and IS_NULL returns a Boolean saying whether the input is null, the form a FilteringSequence
 * predicate needs.
 */
package sequences;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ElementFunction extends Lambda implements Function1 {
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

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return obj;
            default:
                return Boolean.valueOf(obj == null);
        }
    }
}
