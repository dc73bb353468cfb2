/*
 * Kotlin function object that lowercases one string. ClientIntegritySnapshot.signalsCsv applies it
 * after the empty filter.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import java.util.Locale;
import kotlin.text.StringsKt;

public final class LowercaseFunction extends FunctionReferenceImpl implements Function1 {

    public static final LowercaseFunction instance = new LowercaseFunction(1, StringsKt.class, "lowercase", "lowercase(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        CrashUtils.checkParameterNotNull(p0, "p0");
        // Locale.ROOT keeps the result independent of the device locale. Lowercasing before
        // distinct makes "AB" and "ab" collapse into a single entry.
        String lowercase = p0.toLowerCase(Locale.ROOT);
        CrashUtils.checkExpressionValueIsNotNull(lowercase, "toLowerCase(...)");
        return lowercase;
    }

    public LowercaseFunction(int arity, Class cls, String name, String signature, int flag) {
        super(arity, cls, name, signature, flag);
    }
}
