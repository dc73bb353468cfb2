/*
 * Holds one lip-sync frame as an immutable value, compared field by field. Two frames are equal
 * only when the sequence numbers and all six weights match.
 */
package app.rtc;

/**
 * One analysed lip-sync frame: its running sequence number and the weights of silence and the
 * five vowels, as sent to the page in a viseme_v1 event.
 */
public final class VisemeSequence {
    public final long sequence;
    public final float silence;
    public final float vowelA;
    public final float vowelI;
    public final float vowelU;
    public final float vowelE;
    public final float vowelO;

    public VisemeSequence(long sequence, float silence, float vowelA, float vowelI, float vowelU, float vowelE, float vowelO) {
        this.sequence = sequence;
        this.silence = silence;
        this.vowelA = vowelA;
        this.vowelI = vowelI;
        this.vowelU = vowelU;
        this.vowelE = vowelE;
        this.vowelO = vowelO;
    }

    /**
     * Float.compare is used instead of ==, so NaN weights count as equal to each other, while 0.0
     * and -0.0 count as different. This matches the float hash below, which keeps equal frames in
     * the same hash bucket.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VisemeSequence)) {
            return false;
        }
        VisemeSequence v = (VisemeSequence) other;
        return this.sequence == v.sequence && Float.compare(this.silence, v.silence) == 0 && Float.compare(this.vowelA, v.vowelA) == 0
                && Float.compare(this.vowelI, v.vowelI) == 0 && Float.compare(this.vowelU, v.vowelU) == 0
                && Float.compare(this.vowelE, v.vowelE) == 0 && Float.compare(this.vowelO, v.vowelO) == 0;
    }

    /**
     * Long.hashCode folds the 64-bit sequence into 32 bits as high XOR low. Each weight is then
     * mixed in by the usual times-31 step, in field order. Reordering these steps changes every
     * hash value but not equality.
     */
    public final int hashCode() {
        int result = Long.hashCode(this.sequence);
        result = (result * 31) + Float.hashCode(this.silence);
        result = (result * 31) + Float.hashCode(this.vowelA);
        result = (result * 31) + Float.hashCode(this.vowelI);
        result = (result * 31) + Float.hashCode(this.vowelU);
        result = (result * 31) + Float.hashCode(this.vowelE);
        return (result * 31) + Float.hashCode(this.vowelO);
    }

    public final String toString() {
        // Used only for logs and debugging; the field order matches the constructor.
        return "VisemeSequence(sequence=" + this.sequence + ", silence=" + this.silence + ", vowelA=" + this.vowelA + ", vowelI=" + this.vowelI
                + ", vowelU=" + this.vowelU + ", vowelE=" + this.vowelE + ", vowelO=" + this.vowelO + ")";
    }
}
