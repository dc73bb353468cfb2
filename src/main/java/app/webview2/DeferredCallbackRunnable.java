package app.webview2;

public final class DeferredCallbackRunnable implements Runnable {
  public final int kind;
  public final w2.a_2 callback;

  public DeferredCallbackRunnable(w2.a_2 callback, int i10) {
    this.kind = i10;
    this.callback = callback;
  }

  @Override
  public final void run() {
    int i10 = this.kind;
    w2.a_2 callback = this.callback;
    switch (i10) {
      case 0:
        callback.a();
        return;
      case 1:
        callback.a();
        return;
      case 2:
        callback.a();
        return;
      case 3:
        callback.a();
        return;
      case 4:
        callback.a();
        return;
      case 5:
        callback.a();
        return;
      case 6:
        callback.a();
        return;
      case 7:
        callback.a();
        return;
      case 8:
        callback.a();
        return;
      case 9:
        callback.a();
        return;
      case 10:
        callback.a();
        return;
      default:
        callback.a();
        return;
    }
  }
}
