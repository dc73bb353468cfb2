package app.media;

import app.bridge.ErrorCode;

/** Completes the pending media request as cancelled when the dialog is cancelled. */
public final class DialogCancelHandler implements android.content.DialogInterface.OnCancelListener {

    public final MediaPicker owner;

    public DialogCancelHandler(MediaPicker owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(android.content.DialogInterface d) {
        // Ends the pending request as CANCELLED so the caller blocked in awaitResult returns at
        // once. If nothing is pending, completeRequest does nothing.
        owner.completeRequest(new MediaResult(null, ErrorCode.CANCELLED, "User cancelled", 1));
    }
}
