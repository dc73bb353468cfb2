/*
 * Zero-argument function whose result depends on kind: 0 yields Unit, 1 the current Instant, and
 * any other value a fresh random UUID string.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.time.Instant;
import java.util.UUID;

public final class ValueGenerator extends Lambda implements Function0 {
    public static final ValueGenerator INSTANCE;
    public static final ValueGenerator CURRENT_INSTANT;
    public final int kind;

    static {
        // INSTANCE uses kind 2, so each call returns a new random 36-character hyphenated UUID
        // string. CURRENT_INSTANT uses kind 1 and reads the system clock on every call.
        INSTANCE = new ValueGenerator(2);
        CURRENT_INSTANT = new ValueGenerator(1);
    }

    public ValueGenerator(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            case 1:
                Instant instantNow = Instant.now();
                CrashUtils.checkExpressionValueIsNotNull(instantNow, "now(...)");
                return instantNow;
            default:
                String uuid = UUID.randomUUID().toString();
                CrashUtils.checkExpressionValueIsNotNull(uuid, "toString(...)");
                return uuid;
        }
    }
}
