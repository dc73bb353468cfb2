/*
 * Function1 mappers selected by type. Type 0 turns a regex MatchResult into the Integer that its
 * matched text parses to. Types 1 and 2 render a number's low byte as two lowercase hex digits.
 */
package app.update;

import java.util.Arrays;

import app.crash3.CrashUtils;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class ValueMapper extends Lambda implements Function1 {
    public static final ValueMapper MATCH_TO_TEXT = new ValueMapper(0);
    public static final ValueMapper BYTE_TO_HEX = new ValueMapper(1);
    public static final ValueMapper BYTE_TO_HEX_DEFAULT = new ValueMapper(2);
    public final int type;

    public ValueMapper(int type) {
        super(1);
        this.type = type;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0:
                MatchResult matchResultWrapper = (MatchResult) obj;
                CrashUtils.checkParameterNotNull(matchResultWrapper, "it");
                String group = matchResultWrapper.getValue();
                CrashUtils.checkExpressionValueIsNotNull(group, "group(...)");
                // Returns null instead of throwing when the text is not a valid Int: "42" gives
                // 42, but "99999999999" overflows and gives null.
                return StringsKt.toIntOrNull(group);
            default:
                // Any Number is narrowed with byteValue, so 300 becomes 44 before formatting.
                return formatByte(((Number) obj).byteValue());
        }
    }

    public final CharSequence formatByte(byte value) {
        switch (this.type) {
            case 1:
                // %02x on a Byte prints its unsigned value, so -1 gives "ff" and 10 gives "0a";
                // both branches produce identical output.
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
                CrashUtils.checkExpressionValueIsNotNull(format, "format(...)");
                return format;
            default:
                String format2 = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
                CrashUtils.checkExpressionValueIsNotNull(format2, "format(...)");
                return format2;
        }
    }
}
