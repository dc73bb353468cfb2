/*
 * Function that turns one byte-valued Number into two lowercase hex digits, masking with 0xff so
 * negative bytes stay positive: -1 becomes ff and 10 becomes 0a. refreshOnce uses the shared
 * INSTANCE.
 */
package app.auth;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import java.util.Arrays;

import app.crash3.CrashUtils;

public final class HexByteFormatter extends Lambda implements Function1 {
    public HexByteFormatter(int arity) {
        super(arity);
    }
    @Override
    public final Object invoke(Object it) {
        String str = String.format("%02x",
                Arrays.copyOf(new Object[]{Integer.valueOf(((Number) it).byteValue() & 0xff)}, 1));
        CrashUtils.checkExpressionValueIsNotNull(str, "format(...)");
        return str;
    }
    public static final HexByteFormatter INSTANCE = new HexByteFormatter(1);
}
