package sequences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.crash3.CrashUtils;
import iteration.EmptyLists;
import text.Utils;

public abstract class SequenceUtils extends SequenceBase {
    /**
     * Separator goes only before the second and later elements: three elements give two
     * separators, an empty sequence gives "".
     */
    public static String joinToString(Sequence sequence, String str) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        Iterator it = sequence.iterator();
        int i = 0;
        while (it.hasNext()) {
            Object next = it.next();
            i++;
            if (i > 1) {
                sb.append((CharSequence) str);
            }
            Utils.appendElement(sb, next, null);
        }
        sb.append((CharSequence) "");
        String string = sb.toString();
        CrashUtils.checkNotNullValue(string, "toString(...)");
        return string;
    }

    /**
     * Empty and single-element cases return EmptyLists.EMPTY or a singleton list, so callers must
     * not assume an ArrayList.
     */
    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyLists.EMPTY;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return CrashUtils.singletonListOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
