package app.call2;

import kotlin.jvm.internal.Lambda;

public abstract class SuspendLambdaBase extends Lambda {
    /**
     * Every subclass passes 0 to Lambda and cannot choose another value.
     */
    protected SuspendLambdaBase() {
        super(0);
    }
}
