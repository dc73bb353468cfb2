/*
 * Static helpers that drain a Sequence, either into one string with a separator or into a List.
 */
package sequences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.crash3.CrashUtils;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

public abstract class SequenceUtils {
    public static String joinToString(Sequence sequence, String str) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        Iterator it = sequence.iterator();
        int i = 0;
        while (it.hasNext()) {
            Object next = it.next();
            // The separator goes before every element except the first. For example, 1, 2, 3 with
            // ", " gives "1, 2, 3", and an empty sequence gives an empty string.
            i++;
            if (i > 1) {
                sb.append((CharSequence) str);
            }
            // Each element is appended through StringsKt.appendElement with no transform.
            StringsKt.appendElement(sb, next, null);
        }
        sb.append((CharSequence) "");
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Empty and single-element cases return the shared empty list or a singleton list, so callers must
     * not assume an ArrayList.
     */
    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return CollectionsKt.emptyList();
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return CrashUtils.singletonListOf(next);
        }
        // Two or more elements go into a new ArrayList, in iteration order.
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
