package app.integrity;

import app.crash3.CrashUtils;
import app.functions.Callback;
import app.lang.Unit;

import collections.LambdaBase;

import java.time.Instant;
import java.util.UUID;

/**
 * kind selects the result: 0 gives Unit, 1 gives the current Instant, and any other value gives a
 * fresh random UUID string. INSTANCE uses kind 2, so it returns UUIDs.
 */
public final class ValueGenerator extends LambdaBase implements Callback {
    public static final ValueGenerator INSTANCE;
    public static final ValueGenerator CURRENT_INSTANT;
    public final int kind;

    static {
        INSTANCE = new ValueGenerator(2);
        CURRENT_INSTANT = new ValueGenerator(1);
    }

    public ValueGenerator(int kind) {
        this.kind = kind;
        super(0);
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Unit.INSTANCE;
            case 1:
                Instant instantNow = Instant.now();
                CrashUtils.checkNotNullValue(instantNow, "now(...)");
                return instantNow;
            default:
                String uuid = UUID.randomUUID().toString();
                CrashUtils.checkNotNullValue(uuid, "toString(...)");
                return uuid;
        }
    }
}
