// Stand-in for the JCore SDK class cn.jiguang.helper.ServerConfigCallback: the observer
// JCommonHelper.initServerConfig registers. It keeps the latest server/user configuration sent
// through the event bus (event 10 init, 11 sync) and answers no queries.
package cn.jiguang.helper;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.commons.event.EventCallback;

public final class ServerConfigCallback implements EventCallback {
    public final Bundle config = new Bundle();

    @Override
    public Object onEvent(Context context, int action, String data, Bundle bundle, Object... args) {
        if ((action == 10 || action == 11) && bundle != null) {
            synchronized (config) {
                config.putAll(bundle);
            }
        }
        return null;
    }
}
