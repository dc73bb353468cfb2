/*
 * Compares Files or Strings depending on sortKind. Kinds 0 and 1 order Files by name ascending,
 * kind 2 orders by last-modified time newest first, and kind 3 oldest first. Every other kind
 * compares Strings character by character from index 4 on.
 */
package app.realtime;

import java.io.File;
import java.util.Comparator;
import app.crash3.CrashUtils;

public final class LogOrderComparator implements Comparator {
    public final int sortKind;

    public LogOrderComparator(int sortKind) {
        this.sortKind = sortKind;
    }

    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        // The casts follow sortKind, so passing Strings to kinds 0–3, or Files to any other kind,
        // throws ClassCastException.
        switch (this.sortKind) {
            case 0:
                return CrashUtils.compareValues(((File) a).getName(), ((File) b).getName());
            case 1:
                return CrashUtils.compareValues(((File) a).getName(), ((File) b).getName());
            case 2:
                return CrashUtils.compareValues(((File) b).lastModified(), ((File) a).lastModified());
            case 3:
                return CrashUtils.compareValues(((File) a).lastModified(), ((File) b).lastModified());
            default:
                String left = (String) a;
                String right = (String) b;
                CrashUtils.checkParameterNotNull(left, "a");
                CrashUtils.checkParameterNotNull(right, "b");
                // Compares from the fifth character on; shorter strings sort first on a common prefix.
                int min = Math.min(left.length(), right.length());
                // The first four characters never take part, so "ab-x1" and "cd-x1" compare as
                // equal, while "logA7" sorts after "logB3" because '7' is greater than '3'.
                for (int i = 4; i < min; i++) {
                    char leftChar = left.charAt(i);
                    char rightChar = right.charAt(i);
                    if (leftChar != rightChar) {
                        // The characters differ here, so the result is always exactly 1 or -1,
                        // never 0.
                        return CrashUtils.compareInts(leftChar, rightChar) >= 0 ? 1 : -1;
                    }
                }
                int leftLength = left.length();
                int rightLength = right.length();
                if (leftLength == rightLength) {
                    return 0;
                }
                return leftLength >= rightLength ? 1 : -1;
        }
    }
}
