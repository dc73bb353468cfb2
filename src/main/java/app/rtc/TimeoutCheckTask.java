/*
 * A zero-argument task over an RtcClient whose kind picks one check; it runs that check when
 * invoked and always returns Unit. Kind 0 leaves the room unless the client still needs release.
 * Kind 1 reapplies the audio route when the engine exists and no release is pending. Kind 2
 * finishes a leave in progress with the recorded leave errors, and any other kind finishes it with
 * leave_timeout appended.
 */
package app.rtc;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class TimeoutCheckTask extends Lambda implements Function0 {
    public final int kind;
    public final RtcClient client;

    public TimeoutCheckTask(final RtcClient client, final int n) {
        super(0);
        this.kind = n;
        this.client = client;
    }

    @Override
    public final Object invoke() {
        final Unit instance = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                this.runCheck();
                break;
            }
            case 1: {
                this.runCheck();
                break;
            }
            case 2: {
                this.runCheck();
                break;
            }
            default: {
                this.runCheck();
                break;
            }
        }
        return instance;

    }

    public final void runCheck() {
        final int kind = this.kind;
        final RtcClient client = this.client;
        switch (kind) {
            case 0: {
                if (!client.needsRelease) {
                    client.leaveRoom(null, true);
                }
                break;
            }
            case 1: {
                if (client.needsRelease) {
                    break;
                }
                if (client.engine == null) {
                    break;
                }
                client.applyAudioRoute();
                break;
            }
            case 2: {
                if (client.leaving) {
                    // Only a leave that is still in progress is finished; otherwise nothing
                    // happens.
                    client.resetState(RtcClient.leaveResult(client.leaveErrors));
                    break;
                }
                break;
            }
            default: {
                if (client.leaving) {
                    // A copy is extended, so the client's own error list is not changed; errors
                    // [a] become [a, leave_timeout].
                    final ArrayList mutableList = (ArrayList) CollectionsKt.toMutableList((java.util.Collection) client.leaveErrors);
                    mutableList.add("leave_timeout");
                    client.resetState(RtcClient.leaveResult(mutableList));
                }
                break;
            }
        }
    }
}
