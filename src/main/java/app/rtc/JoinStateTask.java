/*
 * Reacts to one room-state change for the client. While a connect is pending (pendingCallback
 * non-null), state 0 finishes it with Unit and any other state finishes it with an RTC_JOIN_FAILED
 * failure. With no connect pending, a nonzero state is reported as RTC_ENGINE_ERROR only once the
 * client has joined, and state 0 is ignored.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;
import com.ss.bytertc.engine.data.CameraId;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import app.crash3.CrashUtils;

public final class JoinStateTask extends Lambda implements Function0 {
   public final RtcClient client;
   public final int state;
   public final String extraInfo;

   public JoinStateTask(RtcClient client, String roomId, String uid, int state, String extraInfo) {
      // Arity 0 matches the no-argument invoke below.
      super(0);
      this.client = client;
      this.state = state;
      this.extraInfo = extraInfo;
   }

   @Override
   public final Object invoke() {
      CameraId id = RtcClient.DEFAULT_CAMERA_ID;
      RtcClient rtcClient = this.client;
      Function1 pendingCallback = rtcClient.pendingCallback;
      Unit unit = Unit.INSTANCE;
      String empty = "";
      String info = this.extraInfo;
      int roomState = this.state;
      if (pendingCallback != null) {
         if (roomState == 0) {
            RtcClient.finishConnect(rtcClient, unit);
         } else {
            // A null extraInfo gives an empty suffix, e.g. state 3 yields "...: 3, extra: ".
            RtcException error = new RtcException("RTC_JOIN_FAILED", "Room state changed with failure state: " + roomState + ", extra: " + (info != null ? info : empty));
            RtcClient.finishConnect(rtcClient, CrashUtils.toFailure(error));
         }
      } else if (roomState != 0 && rtcClient.joined) {
         RtcException error = new RtcException("RTC_ENGINE_ERROR", "Room state changed after join: " + roomState + ", extra: " + (info != null ? info : empty));
         RtcClient.reportError(rtcClient, error);
      }

      return unit;
   }
}
