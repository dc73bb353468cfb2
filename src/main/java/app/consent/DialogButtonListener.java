package app.consent;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click handler for one dialog button. The host reference is cleared before dismissing, so the
 * dismiss listener's identity check finds nothing to clear.
 */
public final class DialogButtonListener implements View.OnClickListener {

    public final int kind;
    public final ConsentHost host;
    public final Dialog dialog;
    public final Function0 callback;

    public DialogButtonListener(ConsentHost host, Dialog dialog, Function0 callback, int kind) {
        this.kind = kind;
        this.host = host;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The cancel (0) and continue (1) buttons both clear the dialog, dismiss it and run their callback.
        this.host.dialog = null;
        this.dialog.dismiss();
        // Runs after the dismiss, so the callback may open a new dialog without it being cleared
        // here.
        this.callback.invoke();
    }
}
