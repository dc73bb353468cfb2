/*
 * A Kotlin two-argument function whose meaning depends on type. Type 0 takes a String and a
 * possibly null List, adds the payload to the list and returns the list. Every other type takes
 * the local RtcNetworkQuality and a list, then queues an RtcCallbackTask built from the payload
 * RtcCallSession, code 10 and that quality on the session's executor.
 */
package app.call2;

import java.util.ArrayList;
import java.util.List;

import app.crash3.CrashUtils;
import app.rtc.RtcCallSession;
import app.rtc.RtcNetworkQuality;
import app.webview2.RtcCallbackTask;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ResultFunction extends Lambda implements Function2 {
    public final int type;
    public final Object payload;

    /**
     * Passes 2 to Lambda, matching the two parameters invoke takes.
     */
    public ResultFunction(int type, Object payload) {
        super(2);
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object param1, Object param2) {
        switch (this.type)
        {
            case 0: {
                String key = (String) param1;
                List list = (List) param2;
                CrashUtils.checkParameterNotNull(key, "<anonymous parameter 0>");
                // A null list gets a new ArrayList. Otherwise the caller's list is changed in
                // place and returned, so the same instance comes back.
                if (list == null) {
                    list = new ArrayList<>();
                }
                // For type 0 the payload must be a Function1, or this throws ClassCastException.
                list.add((Function1) payload);
                return list;
            }
            default: {
                // These branches expect param1 to be an RtcNetworkQuality and the payload to be an
                // RtcCallSession; other classes throw ClassCastException.
                RtcNetworkQuality local = (RtcNetworkQuality) param1;
                List remoteList = (List) param2;
                CrashUtils.checkParameterNotNull((Object) local, "local");
                CrashUtils.checkParameterNotNull((Object) remoteList, "<anonymous parameter 1>");
                ((RtcCallSession)this.payload).runOnExecutor(
                        new RtcCallbackTask((RtcCallSession)this.payload,
                                10, local));
                // This branch works through the queued task, so it returns Unit rather than a
                // value.
                return Unit.INSTANCE;
            }
        }
    }
}
