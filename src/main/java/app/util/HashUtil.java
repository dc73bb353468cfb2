package app.util;

import android.content.SharedPreferences;

import app.bridge.EventTracker;

import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Small shared helpers the value classes and bridges call: one step of a data-class hashCode
 * ((hash + field hash) * multiplier), string joins for toString and messages, the two-key bridge
 * reply JSON, and one-property event tracking. Several names do the same job; each such name
 * delegates to one of them.
 */
public final class HashUtil {
    private HashUtil() {
    }

    // ---- hashCode steps: (hash + hash of value) * multiplier; a null string counts as 0 ----

    public static int combineHash(String value, int hash, int multiplier) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }

    public static int combine(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int combineString(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int hashString(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int mixString(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int hashCombine(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int addStringHash(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int hashAppend(String value, int hash, int multiplier) {
        return combineHash(value, hash, multiplier);
    }

    public static int combineInt(int value, int hash, int multiplier) {
        return (hash + Integer.hashCode(value)) * multiplier;
    }

    public static int hashInt(int value, int hash, int multiplier) {
        return combineInt(value, hash, multiplier);
    }

    public static int hashAppendInt(int value, int hash, int multiplier) {
        return combineInt(value, hash, multiplier);
    }

    public static int mixInt(int value, int hash, int multiplier) {
        return combineInt(value, hash, multiplier);
    }

    public static int hashCombineInt(int value, int hash, int multiplier) {
        return combineInt(value, hash, multiplier);
    }

    public static int combineBoolean(boolean value, int hash, int multiplier) {
        return (hash + Boolean.hashCode(value)) * multiplier;
    }

    public static int hashBoolean(boolean value, int hash, int multiplier) {
        return combineBoolean(value, hash, multiplier);
    }

    public static int hashCombineBoolean(boolean value, int hash, int multiplier) {
        return combineBoolean(value, hash, multiplier);
    }

    public static int addBooleanHash(boolean value, int hash, int multiplier) {
        return combineBoolean(value, hash, multiplier);
    }

    // ---- strings ----

    /** prefix followed by the value's string form, e.g. ("state_", 3) gives "state_3". */
    public static String concat(String prefix, Object value) {
        return prefix + value;
    }

    public static String concatStrings(String prefix, String value) {
        return concat(prefix, value);
    }

    public static String format(String prefix, String value) {
        return concat(prefix, value);
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static String joinText(String first, String second, String third) {
        return concat(first, second, third);
    }

    public static String joinKey(String first, String second, String third) {
        return concat(first, second, third);
    }

    public static String formatMessage(String first, String second, String third) {
        return concat(first, second, third);
    }

    public static String repeat(String text, int count) {
        return StringsKt.repeat(text, count);
    }

    /** Ends a toString: appends the last int field and the closing text. */
    public static String appendClosing(StringBuilder sb, int value, String suffix) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    // ---- bridge reply JSON ----

    /** A new object holding one boolean, e.g. {"ok":true}; the caller adds the rest. */
    public static JSONObject jsonOf(String key, boolean value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static JSONObject createResponse(String key, boolean value) {
        return jsonOf(key, value);
    }

    /**
     * The serialized object {key: flag, valueKey: value}, e.g. {"ok":false,"error":{...}}.
     * message names the expression in the null check of the result.
     */
    public static String jsonStringOf(String key, boolean flag, String valueKey, Object value, String message) {
        try {
            String json = new JSONObject().put(key, flag).put(valueKey, value).toString();
            Intrinsics.checkNotNullExpressionValue(json, message);
            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String createResponseString(String key, boolean flag, String valueKey, Object value, String message) {
        return jsonStringOf(key, flag, valueKey, value, message);
    }

    public static String resultJson(String key, boolean flag, String valueKey, Object value, String message) {
        return jsonStringOf(key, flag, valueKey, value, message);
    }

    public static String toJsonString(String key, boolean flag, String valueKey, Object value, String message) {
        return jsonStringOf(key, flag, valueKey, value, message);
    }

    public static String buildJsonString(String key, boolean flag, String valueKey, Object value, String message) {
        return jsonStringOf(key, flag, valueKey, value, message);
    }

    // ---- events and storage ----

    /** Tracks event with the single property {key: value}. */
    public static void trackEvent(String key, String value, String event) {
        EventTracker.track(event, MapsKt.mapOf(new Pair(key, value)));
    }

    public static void logEvent(String key, String value, String event) {
        trackEvent(key, value, event);
    }

    public static void putString(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** Throws NullPointerException for a missing value. */
    public static void checkValue(Object value) {
        Objects.requireNonNull(value);
    }

    // Rethrows checked JSON errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
