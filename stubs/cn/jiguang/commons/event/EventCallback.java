// Stand-in for the JCore SDK event callback (cn.jiguang.commons.event): a module registered with
// EventCenter answers the events it handles and returns null for the others.
package cn.jiguang.commons.event;

import android.content.Context;
import android.os.Bundle;

public interface EventCallback {
    Object onEvent(Context context, int action, String data, Bundle bundle, Object... args);
}
