/*
 * Adapts a Kotlin Function2 to java.util.function.BiFunction, passing both arguments through
 * unchanged and casting the result according to kind.
 */
package app.call2;

import java.util.List;
import java.util.function.BiFunction;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function2;

public final class CombinedBiFunction implements BiFunction {
    /**
     * kind 0 selects the List cast, and every other value selects the Long cast.
     */
    public final int kind;
    public final Function2 function;

    public CombinedBiFunction(Function2 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override public final Object apply(Object param1, Object param2) {
        Function2 function = this.function;
        switch (kind)
        {
            case 0: {
                CrashUtils.checkParameterNotNull(function, "$tmp0");
                // If the wrapped function returns something other than a List or Long for its
                // kind, the cast throws ClassCastException.
                return (List<?>) function.invoke(param1, param2);
            }
            default: {
                CrashUtils.checkParameterNotNull(function, "$tmp0");
                return (Long) function.invoke(param1, param2);
            }
        }
    }
}
