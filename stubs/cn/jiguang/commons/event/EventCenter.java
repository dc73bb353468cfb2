// Stand-in for the JCore SDK event bus cn.jiguang.commons.event.EventCenter: hands each event to
// the registered callbacks in order and returns the first non-null answer (null when no module
// answers; this stand-in ships no data-collection module).
package cn.jiguang.commons.event;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public final class EventCenter {
    private static final CopyOnWriteArrayList<EventCallback> callbacks = new CopyOnWriteArrayList<>();

    private EventCenter() {
    }

    public static void addCallback(EventCallback callback) {
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    public static Object onEvent(int action, String data, Bundle bundle, Object... args) {
        return onEvent(null, action, data, bundle, args);
    }

    public static Object onEvent(Context context, int action, String data, Bundle bundle, Object... args) {
        for (EventCallback callback : callbacks) {
            Object answer = callback.onEvent(context, action, data, bundle, args);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }
}
