// Stand-in for AppCompat's AlertDialog.Builder as the decompiled code reached it: its params are filled
// field by field, then create() builds the real androidx.appcompat.app.AlertDialog from them.
package ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** Collects a dialog's texts and listeners in params and builds the AppCompat dialog from them. */
public class AlertDialogBuilder {
    public final AlertParams params = new AlertParams();
    private final Context context;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    /** A button is added only when its text was set; a null listener only dismisses the dialog. */
    public AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(params.title);
        builder.setMessage(params.message);
        if (params.positiveButtonText != null) {
            builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
        }
        if (params.negativeButtonText != null) {
            builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
        }
        return builder.create();
    }
}
