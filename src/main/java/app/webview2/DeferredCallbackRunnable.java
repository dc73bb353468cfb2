/*
 * Wraps a Kotlin callback so it can be posted as a Runnable to a handler or scheduler; run()
 * invokes the stored callback once per run with no arguments.
 */
package app.webview2;

import kotlin.jvm.functions.Function0;

public final class DeferredCallbackRunnable implements Runnable {
  /**
   * Set by the caller as a tag, but run() invokes the callback the same way for every value,
   * including values outside 0 to 10.
   */
  public final int kind;
  public final Function0 callback;

  public DeferredCallbackRunnable(Function0 callback, int i10) {
    this.kind = i10;
    this.callback = callback;
  }

  @Override
  public final void run() {
    int i10 = this.kind;
    Function0 callback = this.callback;
    switch (i10) {
      case 0:
        callback.invoke();
        return;
      case 1:
        callback.invoke();
        return;
      case 2:
        callback.invoke();
        return;
      case 3:
        callback.invoke();
        return;
      case 4:
        callback.invoke();
        return;
      case 5:
        callback.invoke();
        return;
      case 6:
        callback.invoke();
        return;
      case 7:
        callback.invoke();
        return;
      case 8:
        callback.invoke();
        return;
      case 9:
        callback.invoke();
        return;
      case 10:
        callback.invoke();
        return;
      default:
        callback.invoke();
        return;
    }
  }
}
