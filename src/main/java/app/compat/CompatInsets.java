/*
 * Immutable left, top, right and bottom offsets that convert to and from the platform Insets class
 * and compare by value field by field.
 */
package app.compat;

import android.graphics.Insets;

import androidx.activity.b_2;

public final class CompatInsets {
    /**
     * The of factory returns this one shared instance for all-zero input, while the constructor
     * always builds a new object.
     */
    public static final CompatInsets NONE = new CompatInsets(0, 0, 0, 0);

    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    public CompatInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static CompatInsets of(int left, int top, int right, int bottom) {
        return (left == 0 && top == 0 && right == 0 && bottom == 0) ? NONE : new CompatInsets(left, top, right, bottom);
    }

    public static CompatInsets fromPlatform(Insets insets) {
        // Platform insets with all four sides zero map to NONE, because the values go through of.
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public final Insets toInsets() {
        return Insets.of(this.left, this.top, this.right, this.bottom);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CompatInsets.class != obj.getClass()) {
            return false;
        }
        CompatInsets other = (CompatInsets) obj;
        return this.bottom == other.bottom && this.left == other.left && this.right == other.right && this.top == other.top;
    }

    @Override
    public final int hashCode() {
        // Folds the four fields with multiplier 31, so equal insets hash alike; for example (1, 2,
        // 3, 4) gives ((1*31+2)*31+3)*31+4 = 31810.
        return (((((this.left * 31) + this.top) * 31) + this.right) * 31) + this.bottom;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Insets{left=");
        sb.append(this.left);
        sb.append(", top=");
        sb.append(this.top);
        sb.append(", right=");
        sb.append(this.right);
        sb.append(", bottom=");
        return b_2.c(sb, this.bottom, '}');
    }
}
