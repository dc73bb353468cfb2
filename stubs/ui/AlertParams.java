// Stand-in for AppCompat's AlertController.AlertParams as the decompiled code reached it (the library keeps
// the builder's params private): the texts and listeners a dialog is built from.
package ui;

import android.content.DialogInterface;

/** The fields an AlertDialogBuilder is filled with before create(). */
public class AlertParams {
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
}
