/*
 * Builds and shows the permission explanation dialog once its colour style arrives, acting only
 * while the host still holds this same dialog. A null style or a finishing or destroyed activity
 * cancels the dialog instead. Otherwise it builds a rounded card with a heading, a scrolling
 * message that appends a fixed note to the purpose text, and cancel and continue buttons. Each
 * button's DialogButtonListener clears the host's dialog, dismisses it and runs the matching
 * callback. Dimming and width are applied to the window after show.
 */
package app.consent;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.crash3.CrashUtils;

public final class PermissionDialog extends Lambda implements Function1 {

    public final ConsentHost owner;

    public final Dialog dialog;

    public final String purposeText;

    public final Function0 onContinue;

    public final Function0 onCancel;

    public PermissionDialog(ConsentHost consentHost, Dialog dialog, String str, Function0 callback, Function0 callback2) {
        super(1);
        this.owner = consentHost;
        this.dialog = dialog;
        this.purposeText = str;
        this.onContinue = callback;
        this.onCancel = callback2;
    }

    @Override
    public final Object invoke(Object obj) {
        PermissionPurposeStyle it = (PermissionPurposeStyle) obj;
        // A style that arrives after the host has moved to another dialog or cleared it is
        // ignored, so a late result cannot show an outdated dialog.
        if ((Dialog) this.owner.dialog == this.dialog) {
            if (it == null || ((Activity) this.owner.activity).isFinishing() || ((Activity) this.owner.activity).isDestroyed()) {
                // The reference is read and cleared before cancel, so any cancel listener already
                // sees the host holding null.
                Dialog staleDialog = (Dialog) this.owner.dialog;
                this.owner.dialog = null;
                if (staleDialog != null) {
                    staleDialog.cancel();
                }
            } else {
                LinearLayout box = new LinearLayout((Activity) this.owner.activity);
                // Orientation 1 is vertical, stacking title, scrolling message and button row from
                // top to bottom.
                box.setOrientation(1);
                box.setPadding(this.owner.dp(20), this.owner.dp(20), this.owner.dp(20), this.owner.dp(20));
                GradientDrawable background = new GradientDrawable();
                background.setColor(it.background);
                background.setCornerRadius((float) this.owner.dp(12));
                box.setBackground(background);

                // The pane title reuses the heading text, so accessibility services announce the
                // dialog by the same title.
                ViewCompat.setAccessibilityPaneTitle(box, "权限说明");
                box.setElevation((float) this.owner.dp(8));
                TextView title = new TextView((Activity) this.owner.activity);
                title.setId(android.R.id.title);
                title.setText("权限说明");
                title.setTextColor(it.textPrimary);
                title.setTextSize(18.0f);
                // Style 1 is bold; the wght 600 variation setting also takes effect for fonts that
                // have a weight axis.
                title.setTypeface(Typeface.create("sans-serif", 1));
                title.setFontVariationSettings("'wght' 600");
                title.setIncludeFontPadding(false);
                CrashUtils.setFontLineSpacing(title, this.owner.lineSpacing());
                ViewCompat.setAccessibilityHeading(title, true);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here full-width and as tall as the
                // heading.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = this.owner.dp(12);

                box.addView(title, params);
                ScrollView scroll = new ScrollView((Activity) this.owner.activity);
                TextView message = new TextView((Activity) this.owner.activity);
                message.setId(android.R.id.message);
                message.setText(this.purposeText + "\n\n点击“继续”后，由系统询问是否授权。取消不影响其他功能。");
                message.setTextColor(it.textSecondary);
                message.setTextSize(16.0f);
                message.setIncludeFontPadding(false);
                CrashUtils.setFontLineSpacing(message, this.owner.lineSpacing());
                scroll.addView(message, new ViewGroup.LayoutParams(-1, -2));
                // Weight 1 gives the scroll view the height left after the title and button row,
                // so a long purpose text scrolls while the other parts stay visible.
                box.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1.0f));
                LinearLayout buttons = new LinearLayout((Activity) this.owner.activity);
                // 8388629 is END combined with CENTER_VERTICAL, placing both buttons at the end
                // edge of the row.
                buttons.setGravity(8388629);
                View cancelButton = this.owner.createButton("取消", android.R.id.button2, it.textPrimary, 0, it.brand);
                // Kind 0 marks cancel and kind 1 continue; both listeners share the host and
                // dialog, so either click clears the host's reference before its callback.
                cancelButton.setOnClickListener(new DialogButtonListener(this.owner, this.dialog, this.onCancel, 0));
                buttons.addView(cancelButton);
                View allowButton = this.owner.createButton("继续", android.R.id.button1, it.onBrand, it.brand, it.onBrand);
                allowButton.setElevation((float) this.owner.dp(1));
                allowButton.setOnClickListener(new DialogButtonListener(this.owner, this.dialog, this.onContinue, 1));
                ViewGroup.MarginLayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
                buttonParams.setMarginStart(this.owner.dp(12));
                buttons.addView(allowButton, buttonParams);
                LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
                actionParams.topMargin = this.owner.dp(20);
                box.addView(buttons, actionParams);
                this.dialog.setContentView(box);
                Window window = this.dialog.getWindow();
                CrashUtils.checkNotNull(window);
                // A transparent window background leaves the card's rounded background as the
                // dialog's visible shape.
                window.setBackgroundDrawable(new ColorDrawable(0));
                this.dialog.show();
                Window window2 = this.dialog.getWindow();
                CrashUtils.checkNotNull(window2);
                // Flag 2 is FLAG_DIM_BEHIND; the dim amount uses only the overlay colour's alpha,
                // e.g. alpha 153 gives 0.6.
                window2.addFlags(2);
                window2.setDimAmount(((float) Color.alpha(it.overlay)) / 255.0f);
                // Width is 90% of the screen width less 32dp, capped at 400dp: at density 3 on a
                // 1080px screen, (1080 - 96) * 0.9 = 885.6 rounds to 886, below the 1200 cap.
                int horizontal = ((Activity) this.owner.activity).getResources().getDisplayMetrics().widthPixels - this.owner.dp(32);
                window2.setLayout(Math.min(this.owner.dp(400), CrashUtils.roundToInt(((float) horizontal) * 0.9f)), -2);
            }
        }
        return Unit.INSTANCE;
    }
}
