/*
 * Sets a shared boolean reference to true once the dialog is shown, so whoever holds the same
 * reference can check afterwards whether the dialog appeared.
 */
package app.webview2;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class ShowMarkListener implements DialogInterface.OnShowListener {
  public final Ref.BooleanRef purposeWasShown;

  public ShowMarkListener(Ref.BooleanRef purposeWasShown) {
    this.purposeWasShown = purposeWasShown;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    Ref.BooleanRef shownFlag = this.purposeWasShown;
    shownFlag.element = true;
  }
}
