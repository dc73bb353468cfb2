package app.consent;

import android.app.Dialog;
import android.content.DialogInterface;

import app.core.ConsentHost;

import app.function.Callback;

/**
 * Clears the host's dialog reference on cancel, but only if the host still points at this dialog,
 * so a newer dialog is never cleared.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final ConsentHost host;
    public final Callback cancelCallback;

    public DialogCancelListener(ConsentHost host, Callback cancelCallback) {
        this.host = host;
        this.cancelCallback = cancelCallback;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if ((Dialog) this.host.dialog == dialogInterface) {
            this.host.dialog = null;
        }
        // Runs on every cancel, even when the host already moved on to another dialog.
        this.cancelCallback.invoke();
    }
}
