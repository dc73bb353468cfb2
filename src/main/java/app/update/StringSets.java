package app.update;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Comma-separated settings (hosts, path prefixes) as ordered sets.
 */
public final class StringSets {
    private StringSets() {
    }

    /** Splits on ',', trims each entry and drops the blank ones; the order of the list is kept. */
    public static Set splitToSet(String csv) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String part : csv.split(",", -1)) {
            String trimmed = StringsKt.trim((CharSequence) part).toString();
            if (!StringsKt.isBlank(trimmed)) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
