/*
 * Holds the six colour values the permission dialog paints with, and compares and hashes them by
 * value.
 */
package app.consent;

public final class PermissionPurposeStyle {
    /**
     * Fill colour of the dialog's rounded card.
     */
    public final int background;
    /**
     * Passed to createButton for both the cancel and the continue button.
     */
    public final int brand;
    /**
     * Passed to createButton for the continue button.
     */
    public final int onBrand;
    /**
     * Only its alpha channel is used, as the dim amount behind the dialog.
     */
    public final int overlay;
    /**
     * Heading text colour, also passed to createButton for the cancel button.
     */
    public final int textPrimary;
    /**
     * Colour of the scrolling message text.
     */
    public final int textSecondary;
    public PermissionPurposeStyle(int background, int textPrimary, int textSecondary, int brand, int onBrand, int overlay) {
        this.background = background;
        this.textPrimary = textPrimary;
        this.textSecondary = textSecondary;
        this.brand = brand;
        this.onBrand = onBrand;
        this.overlay = overlay;
    }

    @Override
    public final boolean equals(Object o) {
        boolean z;
        if (this == o) {
            z = true;
        } else if (!(o instanceof PermissionPurposeStyle)) {
            z = false;
        } else {
            PermissionPurposeStyle permissionPurposeStyle = (PermissionPurposeStyle) o;
            if (this.background != permissionPurposeStyle.background) {
                z = false;
            } else if (this.textPrimary != permissionPurposeStyle.textPrimary) {
                z = false;
            } else if (this.textSecondary != permissionPurposeStyle.textSecondary) {
                z = false;
            } else if (this.brand != permissionPurposeStyle.brand) {
                z = false;
            } else if (this.onBrand != permissionPurposeStyle.onBrand) {
                z = false;
            } else if (this.overlay == permissionPurposeStyle.overlay) {
                z = true;
            } else {
                z = false;
            }
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Combines the six values with multiplier 31 in declaration order, so styles that are
        // equal also hash alike.
        return (((((((((Integer.hashCode(this.background) * 31) + Integer.hashCode(this.textPrimary)) * 31) + Integer.hashCode(this.textSecondary)) * 31) + Integer.hashCode(this.brand)) * 31) + Integer.hashCode(this.onBrand)) * 31) + Integer.hashCode(this.overlay);
    }

    @Override
    public final String toString() {
        return "PermissionPurposeStyle(background=" + this.background + ", textPrimary=" + this.textPrimary + ", textSecondary=" + this.textSecondary + ", brand=" + this.brand + ", onBrand=" + this.onBrand + ", overlay=" + this.overlay + ")";
    }
}
