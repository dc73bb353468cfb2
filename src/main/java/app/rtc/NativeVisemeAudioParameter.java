/*
 * Immutable value pairing a parameter id with a float scale and an enabled flag, compared field by
 * field.
 */
package app.rtc;

import app.crash3.CrashUtils;

public final class NativeVisemeAudioParameter {
    public final boolean enabled;
    public final String id;
    public final float scale;

    /**
     * Argument order is id, scale, enabled, which differs from the field declaration order.
     */
    public NativeVisemeAudioParameter(String id, float scale, boolean enabled) {
        this.id = id;
        this.scale = scale;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeVisemeAudioParameter)) {
            return false;
        }
        NativeVisemeAudioParameter nativeVisemeAudioParameter = (NativeVisemeAudioParameter) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, and
        // Float.hashCode below agrees with it, keeping equals and hashCode consistent.
        if (!CrashUtils.equalsNullSafe(this.id, nativeVisemeAudioParameter.id) || Float.compare(this.scale, nativeVisemeAudioParameter.scale) != 0 || this.enabled != nativeVisemeAudioParameter.enabled) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // id is dereferenced directly, so it must be non-null for hashing.
        return Boolean.hashCode(this.enabled) + ((Float.hashCode(this.scale) + this.id.hashCode() * 31) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("NativeVisemeAudioParameter(id=");
        sb.append(this.id);
        sb.append(", scale=");
        sb.append(this.scale);
        sb.append(", enabled=");
        sb.append(this.enabled);
        sb.append(')');
        return sb.toString();
    }
}
