package app.integrity;

import app.crash3.CrashUtils;
import collections.FunctionReference;
import functions.Function1;
import text.StringExtensions;
import text.StringUtils;

/**
 * Function object for sequence pipelines that trims one String. A null argument is rejected before
 * trimming.
 */
public final class TrimFunction extends FunctionReference implements Function1 {

    public static final TrimFunction instance = new TrimFunction(1, StringExtensions.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        CrashUtils.checkParameterNotNull(p0, "p0");
        return StringUtils.trim(p0).toString();
    }

    public TrimFunction(int arity, Class cls, String name, String signature, int flag) {
        super(arity, cls, name, signature, flag);
    }
}
