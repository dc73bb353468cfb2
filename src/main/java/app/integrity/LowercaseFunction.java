package app.integrity;

import app.crash3.CrashUtils;
import collections.FunctionReference;
import functions.Function1;
import java.util.Locale;
import text.StringExtensions;

/**
 * Lowercases one String for sequence pipelines.
 */
public final class LowercaseFunction extends FunctionReference implements Function1 {

    public static final LowercaseFunction instance = new LowercaseFunction(1, StringExtensions.class, "lowercase", "lowercase(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        CrashUtils.checkParameterNotNull(p0, "p0");
        // Locale.ROOT keeps the result independent of the device locale. Under a Turkish locale,
        // "I" would otherwise become a dotless i.
        String lowercase = p0.toLowerCase(Locale.ROOT);
        CrashUtils.checkNotNullValue(lowercase, "toLowerCase(...)");
        return lowercase;
    }

    public LowercaseFunction(int arity, Class cls, String name, String signature, int flag) {
        super(arity, cls, name, signature, flag);
    }
}
