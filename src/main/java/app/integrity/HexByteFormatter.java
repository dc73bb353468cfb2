/*
 * One-argument function that formats a number as a two-digit lowercase hex byte.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

public final class HexByteFormatter extends Lambda implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter(1);

    public HexByteFormatter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object value) {
        // The number is narrowed to a byte first, and %02x on a Byte adds 256 to negatives: 10
        // gives 0a, -1 gives ff, and 300 gives 2c.
        String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
        CrashUtils.checkExpressionValueIsNotNull(hex, "format(...)");
        return hex;
    }
}
