package androidx.activity;

import java.io.Serializable;

import app.storage.AssetFileLoader;

/**
 * Executor task of AssetFileLoader.dispatch (kind 2): hands the status and its data to the
 * loader's callback on the executor's thread.
 */
public final class m_2 implements Runnable {
    public final Object a;
    public final int b;
    public final Object c;
    public final int d;

    public m_2(Object target, int type, Serializable data, int kind) {
        this.a = target;
        this.b = type;
        this.c = data;
        this.d = kind;
    }

    @Override
    public final void run() {
        AssetFileLoader loader = (AssetFileLoader) this.a;
        loader.callback.onResult(this.b, this.c);
    }
}
