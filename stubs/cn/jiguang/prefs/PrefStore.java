// Stand-in for the JCore SDK preference store (cn.jiguang.prefs): reads and writes PrefEntry
// values in SharedPreferences (String, Boolean, Integer, Long, Float).
package cn.jiguang.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {
    private PrefStore() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T read(Context context, PrefEntry<T> entry) {
        SharedPreferences prefs = context.getSharedPreferences(entry.file, Context.MODE_PRIVATE);
        if (!prefs.contains(entry.key)) {
            return entry.defaultValue;
        }
        Object stored = prefs.getAll().get(entry.key);
        return stored == null ? entry.defaultValue : (T) stored;
    }

    public static void write(Context context, PrefEntry<?>[] entries) {
        for (PrefEntry<?> entry : entries) {
            SharedPreferences.Editor editor = context.getSharedPreferences(entry.file, Context.MODE_PRIVATE).edit();
            Object value = entry.value;
            if (value == null) {
                editor.remove(entry.key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(entry.key, (Float) value);
            } else {
                editor.putString(entry.key, value.toString());
            }
            editor.commit();
        }
    }
}
