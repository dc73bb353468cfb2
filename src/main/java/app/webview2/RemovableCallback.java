/*
 * Handle for a runnable posted with a delay to MainActivity's main handler; cancel() removes that
 * runnable. The fields are cast in cancel(), so they must hold a MainActivity and a Runnable.
 */
package app.webview2;

import com.solmerel.isle.MainActivity;

import app.webview.ScheduledTask;

public final class RemovableCallback implements ScheduledTask {
  public final Object activity;
  public final Object runnable;

  public RemovableCallback(Object activity, Object runnable) {
    this.activity = activity;
    this.runnable = runnable;
  }

  @Override
  public final void cancel() {
    MainActivity mainActivity = (MainActivity) this.activity;
    Runnable runnable = (Runnable) this.runnable;
    mainActivity.mainHandler.removeCallbacks(runnable);
  }
}
