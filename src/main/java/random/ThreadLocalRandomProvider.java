package random;

import app.crash3.CrashUtils;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import rng.RandomSource;

/**
 * This hands out the calling thread's ThreadLocalRandom. The instance belongs to that thread and
 * should not be passed to others.
 */
public final class ThreadLocalRandomProvider extends RandomSource {
    @Override
    public final Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        CrashUtils.checkNotNullValue(current, "current(...)");
        return current;
    }
}
