/*
 * On dismissal, clears the host's dialog reference only if it still points at the dialog this
 * listener was made for; a different dialog held by the host is left as is.
 */
package app.consent;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final ConsentHost host;
    public final Dialog dialog;

    public DialogDismissListener(ConsentHost host, Dialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if ((Dialog) this.host.dialog == this.dialog) {
            this.host.dialog = null;
        }
    }
}
