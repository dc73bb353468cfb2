/*
 * Zero-argument callback bound to an m0_2 owner: mode 1 calls owner.b(), mode 0 and every other
 * value call owner.c(), and the result is always Unit.
 */
package androidx.activity;

import callbacks.Callback;

import core.Unit;

import collections.LambdaBase;

public final class f0_2 extends LambdaBase implements Callback {
    public final int b;
    public final m0_2 c;

    public f0_2(m0_2 owner, int mode) {
        super(0);
        this.b = mode;
        this.c = owner;
    }

    @Override
    public final Object invoke() {
        Unit unit;
        m0_2 owner = this.c;
        // The outer switch runs the same inner switch in every branch, so only the inner switch on
        // b picks the call; e.g. b=1 goes through outer case 1 and inner case 1 to owner.b().
        switch (this.b) {
            case 0:
                Unit unit2 = Unit.INSTANCE;
                switch (this.b) {
                    case 0:
                        owner.c();
                        break;
                    case 1:
                        owner.b();
                        break;
                    default:
                        owner.c();
                        break;
                }
                unit = unit2;
                break;
            case 1:
                Unit unit3 = Unit.INSTANCE;
                switch (this.b) {
                    case 0:
                        owner.c();
                        break;
                    case 1:
                        owner.b();
                        break;
                    default:
                        owner.c();
                        break;
                }
                unit = unit3;
                break;
            // Modes other than 0 and 1 arrive here and then reach the inner default, acting like
            // mode 0.
            default:
                Unit unit4 = Unit.INSTANCE;
                switch (this.b) {
                    case 0:
                        owner.c();
                        break;
                    case 1:
                        owner.b();
                        break;
                    default:
                        owner.c();
                        break;
                }
                unit = unit4;
                break;
        }
        return unit;
    }
}
