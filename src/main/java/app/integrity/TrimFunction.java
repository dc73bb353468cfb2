/*
 * Kotlin function object that trims one string. It is the first step of
 * ClientIntegritySnapshot.signalsCsv.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

public final class TrimFunction extends FunctionReferenceImpl implements Function1 {

    public static final TrimFunction instance = new TrimFunction(1, StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        CrashUtils.checkParameterNotNull(p0, "p0");
        // Kotlin trim removes leading and trailing whitespace, so " ab\t" becomes "ab".
        return StringsKt.trim((CharSequence) p0).toString();
    }

    public TrimFunction(int arity, Class cls, String name, String signature, int flag) {
        super(arity, cls, name, signature, flag);
    }
}
