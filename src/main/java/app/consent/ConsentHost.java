package app.consent;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.crash3.CrashUtils;

/**
 * Holds the permission purpose dialog of one activity. At most one dialog is current: showing a
 * new one cancels the previous one, so its cancel callback still runs. The colours come from the
 * style provider, which answers asynchronously through a PermissionDialog.
 */
public final class ConsentHost {

    public final Activity activity;

    /**
     * Called with the style callback; it answers with a PermissionPurposeStyle, or null when no
     * style can be had.
     */
    public final Function1 styleProvider;

    public Dialog dialog;

    public ConsentHost(Activity activity, Function1 styleProvider) {
        CrashUtils.checkParameterNotNull(activity, "activity");
        CrashUtils.checkParameterNotNull(styleProvider, "styleProvider");
        this.activity = activity;
        this.styleProvider = styleProvider;
    }

    public final int dp(int value) {
        return CrashUtils.roundToInt(((float) value) * this.activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Line height in pixels for the dialog texts, 24sp, so it follows the user's font scale.
     */
    public final int lineSpacing() {
        return CrashUtils.roundToInt(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24.0f, this.activity.getResources().getDisplayMetrics()));
    }

    /**
     * A rounded text button. A fillColor of 0 leaves it transparent; the ripple is masked to the
     * rounded shape so it also shows on a transparent button.
     */
    public final View createButton(String text, int id, int textColor, int fillColor, int rippleColor) {
        TextView button = new TextView(this.activity);
        button.setId(id);
        button.setText(text);
        button.setTextColor(textColor);
        button.setTextSize(16.0f);
        // Style 1 is bold.
        button.setTypeface(Typeface.create("sans-serif", 1));
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(64));
        button.setMinHeight(dp(40));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setClickable(true);
        button.setFocusable(true);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(fillColor);
        fill.setCornerRadius((float) dp(8));
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(-1);
        mask.setCornerRadius((float) dp(8));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), fill, mask));
        return button;
    }

    /**
     * Explains why the permissions are needed before the system asks. The text lists the purposes
     * of the given permissions in order, one per line. onContinue runs when the user goes on,
     * onCancel on cancel, back, or when the dialog cannot be shown. Returns the dialog, or null
     * when the activity is already going away (onCancel has then run).
     */
    public final Dialog show(String[] permissions, Map purposes, Function0 onContinue, Function0 onCancel) {
        CrashUtils.checkParameterNotNull(permissions, "permissions");
        CrashUtils.checkParameterNotNull(purposes, "purposes");
        CrashUtils.checkParameterNotNull(onContinue, "onContinue");
        CrashUtils.checkParameterNotNull(onCancel, "onCancel");
        // The previous dialog is released first, then cancelled, so its own request ends as
        // cancelled and its listeners do not touch the new one.
        Dialog previous = this.dialog;
        this.dialog = null;
        if (previous != null) {
            previous.cancel();
        }
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            onCancel.invoke();
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String permission : permissions) {
            Object purpose = purposes.get(permission);
            if (purpose != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(purpose);
            }
        }
        Dialog dialog = new Dialog(this.activity);
        // The panel draws its own title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogCancelListener(this, onCancel));
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
        this.dialog = dialog;
        this.styleProvider.invoke(new PermissionDialog(this, dialog, text.toString(), onContinue, onCancel));
        return dialog;
    }
}
