package app.webview2;

import android.content.DialogInterface;

public final class ShowMarkListener implements DialogInterface.OnShowListener {
  public final x2.k_2 purposeWasShown;

  public ShowMarkListener(x2.k_2 purposeWasShown) {
    this.purposeWasShown = purposeWasShown;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    x2.k_2 shownFlag = this.purposeWasShown;
    shownFlag.a = true;
  }
}
