// Stand-in for the JCore SDK preference entry (cn.jiguang.prefs): one typed value in a named
// SharedPreferences file, with its default.
package cn.jiguang.prefs;

public final class PrefEntry<T> {
    public final String file;
    public final String key;
    public final T defaultValue;
    public T value;

    public PrefEntry(String file, String key, T defaultValue) {
        this.file = file;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public PrefEntry<T> setValue(T value) {
        this.value = value;
        return this;
    }
}
