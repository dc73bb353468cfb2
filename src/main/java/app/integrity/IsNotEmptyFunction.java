/*
 * Kotlin function object for isNotEmpty. ClientIntegritySnapshot.signalsCsv uses it to drop
 * entries that are empty after trimming.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

public final class IsNotEmptyFunction extends FunctionReferenceImpl implements Function1 {

    public static final IsNotEmptyFunction instance = new IsNotEmptyFunction(1, StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        CrashUtils.checkParameterNotNull(p0, "p0");
        // Only length zero counts as empty. Whitespace-only strings pass, which is why
        // TrimFunction runs before this filter.
        return Boolean.valueOf(p0.length() > 0);
    }

    public IsNotEmptyFunction(int arity, Class cls, String name, String signature, int flag) {
        super(arity, cls, name, signature, flag);
    }
}
