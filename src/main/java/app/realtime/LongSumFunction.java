/*
 * Kotlin two-argument function that adds two Long values and returns the boxed sum; a null
 * argument fails the parameter check before any unboxing. INSTANCE is one shared object built with
 * arity 2.
 */
package app.realtime;

import app.crash3.CrashUtils;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function2;

public final class LongSumFunction extends Lambda implements Function2 {
    public static final LongSumFunction INSTANCE = new LongSumFunction(2);

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Long first = (Long) obj;
        Long second = (Long) obj2;
        CrashUtils.checkParameterNotNull(first, "a");
        CrashUtils.checkParameterNotNull(second, "b");
        long longValue = first;
        return second + longValue;
    }

    public LongSumFunction(int arity) {
        super(arity);
    }
}
