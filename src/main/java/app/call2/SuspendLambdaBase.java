package app.call2;

import collections.LambdaBase;

public abstract class SuspendLambdaBase extends LambdaBase {
    /**
     * Every subclass passes 0 to LambdaBase and cannot choose another value.
     */
    protected SuspendLambdaBase() {
        super(0);
    }
}
