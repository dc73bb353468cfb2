/*
 * Clears the host's current dialog only when it is the one being cancelled, so a newer dialog
 * stays referenced, and then always runs the cancel callback.
 */
package app.consent;

import android.app.Dialog;
import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final ConsentHost host;
    public final Function0 cancelCallback;

    public DialogCancelListener(ConsentHost host, Function0 cancelCallback) {
        this.host = host;
        this.cancelCallback = cancelCallback;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if ((Dialog) this.host.dialog == dialogInterface) {
            this.host.dialog = null;
        }
        this.cancelCallback.invoke();
    }
}
