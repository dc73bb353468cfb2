/*
 * Static helpers for a calling feature: a persistent device identifier, encoders into okio
 * ByteStrings (Base64, hex, UTF-8, SHA-256), media-mode parsing, conversion of remote PCM16 audio
 * into mono frames, and launching the call foreground service or the incoming-call screen.
 * getDeviceId relies on the constructor, which fills the shared volatile deviceUuid once per
 * process and persists it. The two start methods share CallForegroundService.activeSessions with
 * notifySessionListeners: a callback is stored under the session id before the service intent is
 * sent, and notifySessionListeners removes that entry and hands each callback an Outcome.
 * getCallManager lazily creates the single RealtimeEngine.
 */
package app.call;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.update.Analytics;

import com.solmerel.isle.call.CallForegroundService;
import com.solmerel.isle.call.IncomingCallActivity;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFrameType;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.data.CameraId;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okio.ByteString;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.rtc.Outcome;

import navigation.NavigationCallback;

import app.rtc.MediaMode;
import app.rtc.RtcClient;
import app.rtc.NativeRemotePcmFrame;
import app.rtc.CallException;

import app.call2.CombinedBiFunction;
import app.call2.ResultFunction;

import app.crash3.CrashUtils;

import app.realtime.RealtimeEngine;

import java.util.Arrays;
import java.util.Iterator;

public final class CallUtils {

    /**
     * Process-wide UUID set by the constructor under the class lock; volatile so the unlocked
     * first null check sees a value published by another thread.
     */
    public static volatile UUID deviceUuid = null;

    /**
     * String form of deviceUuid, filled by getDeviceId; empty means not yet resolved, so a failed
     * resolution is retried on the next call.
     */
    public static String cachedDeviceId = "";

    // Loads the stored device UUID, or derives one from ANDROID_ID (random as fallback) and stores it.
    public CallUtils(Context context) {
        // Double-checked locking: the outer check skips the lock once the id exists, and the inner
        // check stops two threads that both saw null from deriving it twice.
        if (deviceUuid == null) {
            synchronized (CallUtils.class) {
                if (deviceUuid == null) {
                    String id = null;
                    NavigationCallback storage = NavigationCallback.getInstance();
                    try {
                        id = Analytics.readFileText(storage.file.getAbsolutePath());
                    } catch (Throwable ignored) {
                    }
                    if (id != null) {
                        // The stored text must parse as a UUID; this line is not inside a try, so
                        // malformed contents make fromString throw out of the constructor.
                        deviceUuid = UUID.fromString(id);
                    } else {
                        String androidId = null;
                        try {
                            androidId = Settings.Secure.getString(
                                    context.getContentResolver(),
                                    Settings.Secure.ANDROID_ID
                            );
                        } catch (Throwable ignored) {
                        }
                        try {
                            if (androidId != null) {
                                // nameUUIDFromBytes hashes the ANDROID_ID into a name-based UUID,
                                // so the same device yields the same id again even if the stored
                                // file is lost; a random UUID is used only when ANDROID_ID is
                                // unavailable.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                deviceUuid = UUID.randomUUID();
                            }
                        } catch (Throwable ignored) {
                        }
                        // Persisting lets later processes read this id at the file read above
                        // instead of deriving it again; write failures are swallowed and the
                        // in-memory id is still used.
                        try {
                            NavigationCallback writer = NavigationCallback.getInstance();
                            Analytics.writeFileText(writer.file, deviceUuid.toString(), false);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * The CallUtils created here is discarded and exists only for the constructor's side effect of
     * filling deviceUuid; synchronized so concurrent callers do not race on cachedDeviceId.
     */
    public static synchronized String getDeviceId(Context context) {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            new CallUtils(context);
            UUID uuid = deviceUuid;
            if (uuid != null) {
                cachedDeviceId = uuid.toString();
            }
        }
        return cachedDeviceId;
    }

    public static String toBase64(byte[] input) {
        // Flags are NO_PADDING and NO_WRAP (1|2) plus URL_SAFE (8): one line using '-' and '_'
        // with no '=' padding, so three input bytes give four characters and two bytes give three.
        String encoded = Base64.encodeToString(input, 3 | 8);
        CrashUtils.checkExpressionValueIsNotNull(encoded, "encodeToString(...)");
        return encoded;
    }

    /**
     * The entry is removed rather than read, so each registered callback list is invoked at most
     * once and a second call with the same id returns without doing anything. Empty ids return
     * early because the start methods never register under them.
     */
    public static void notifySessionListeners(Object failure, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        List callbacks = (List) CallForegroundService.activeSessions.remove(sessionId);
        if (callbacks == null) {
            return;
        }
        for (Function1 callback : (List<Function1>) callbacks) {
            callback.invoke(new Outcome(failure));
        }
    }

    public static Intent createIncomingCallIntent(
            Context context,
            String sessionId,
            String callerName,
            String callId,
            String inviteId,
            String expiresAt
    ) {
        CrashUtils.checkParameterNotNull(context, "context");
        CrashUtils.checkParameterNotNull(sessionId, "sessionId");
        CrashUtils.checkParameterNotNull(callId, "callId");
        CrashUtils.checkParameterNotNull(inviteId, "inviteId");
        Intent intent = new Intent(context, IncomingCallActivity.class);
        // NEW_TASK allows launching from a non-Activity context; SINGLE_TOP delivers to an
        // instance already on top instead of stacking another; NO_USER_ACTION keeps the launch
        // from counting as the user leaving the current activity. callerName and expiresAt are not
        // checked and may go in as null extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("caller_name", callerName);
        intent.putExtra("call_id", callId);
        intent.putExtra("invite_id", inviteId);
        intent.putExtra("expires_at", expiresAt);
        return intent;
    }

    public static ByteString decodeHex(String hex) {
        // Each byte needs two digits, so odd lengths are rejected before allocating.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException(("Unexpected hex string: " + hex).toString());
        }

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble shifted left four bits plus the low nibble: "fF" gives 15<<4 + 15 = 255,
            // stored as byte -1, and "0a" gives 10.
            int d1 = hexDigit(hex.charAt(i * 2)) << 4;
            int d2 = hexDigit(hex.charAt(i * 2 + 1));
            bytes[i] = (byte) (d1 + d2);
        }
        return ByteString.of(bytes);
    }

    // One hex digit, either case; anything else is rejected like the odd length above.
    private static int hexDigit(char c) {
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
        }
        return digit;
    }

    public static ByteString utf8ToByteString(String str) {
        CrashUtils.checkParameterNotNull(str, "<this>");
        Charset charset = Charsets.UTF_8;
        byte[] bytes = str.getBytes(charset);
        CrashUtils.checkExpressionValueIsNotNull(bytes, "this as java.lang.String).getBytes(charset)");
        ByteString byteString = ByteString.of(bytes);
        return byteString;
    }

    /**
     * Returns the first MediaMode whose value equals the input after normalization, or null when
     * none matches.
     */
    public static MediaMode findMediaMode(String value) {
        Object result = null;
        Iterator it = Arrays.asList(MediaMode.values()).iterator();
        while (true) {
            if (it.hasNext()) {
                Object mode = it.next();
                String str = null;
                String str2 = ((MediaMode) mode).value;
                if (value != null) {
                    // Trimming and lower-casing with Locale.ROOT make the match ignore surrounding
                    // spaces and case independently of the device locale; the normalization is
                    // redone for every mode but gives the same result each time.
                    String trim = StringsKt.trim((CharSequence) value).toString();
                    if (trim != null) {
                        trim = trim.toLowerCase(Locale.ROOT);
                        CrashUtils.checkExpressionValueIsNotNull(trim, "toLowerCase(...)");
                    }
                    str = trim;
                }
                if (CrashUtils.equalsNullSafe(str2, str)) {
                    result = mode;
                    break;
                }
            } else {
                break;
            }
        }
        return (MediaMode) result;
    }

    // Always returns false; the input is only trimmed.
    public static boolean validateString(String input) {
        String trim = StringsKt.trim((CharSequence) input).toString();
        if ((Object) trim instanceof Void) {
            CrashUtils.checkParameterNotNull((Void) (Object) trim, "element");
        }
        return false;
    }

    public static Object convertToPcm16Frame(
            ByteBuffer buffer,
            int byteCount,
            AudioFrameType frameType,
            AudioChannel channel,
            AudioSampleRate rate) {
        CameraId trackId = RtcClient.DEFAULT_CAMERA_ID;
        long timestampMs = SystemClock.elapsedRealtime();

        int channels = channel.value();
        // Only 48000 Hz PCM16 with one or two channels is accepted, and byteCount must be
        // positive, a whole number of frames (channels × 2 bytes) and fit in the buffer; for
        // stereo, 3840 bytes passes (3840 % 4 == 0) while 3842 fails.
        if (frameType != AudioFrameType.FRAME_TYPE_PCM16
                || rate.value() != 48000
                || (channels != 1 && channels != 2)
                || byteCount <= 0
                || (byteCount % (channels * 2)) != 0
                || buffer.capacity() < byteCount) {
            // Format errors are returned as a value from CrashUtils.toFailure rather than thrown,
            // so the Object result is either that failure or a NativeRemotePcmFrame.
            return CrashUtils.toFailure(new CallException(
                    "MOTION_SYNC_PCM_FORMAT_INVALID",
                    "Remote PCM must be 48000Hz mono/stereo signed PCM16"
            ));
        }

        // The duplicate has its own position and limit, so reading does not move the caller's
        // buffer; reading starts at index 0 regardless of the caller's position, in little-endian
        // order.
        ByteBuffer input = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) input).position(0);
        ((Buffer) input).limit(byteCount);
        // Each sample is 2 bytes, so stereo 3840 bytes gives 3840/2/2 = 960 frames, 20 ms at 48000
        // Hz; the output holds one mono sample per frame.
        int frameCount = byteCount / 2 / channels;
        short[] samples = new short[frameCount];
        if (channels == 1) {
            for (int index = 0; index < frameCount; index++) {
                samples[index] = input.getShort();
            }
        } else {
            // Downmix stereo to mono by averaging the two channels.
            for (int index = 0; index < frameCount; index++) {
                int left = input.getShort();
                int right = input.getShort();
                // The sum of two shorts fits in an int and division truncates toward zero: 32767
                // and 32767 give 32767, while -32768 and -32767 give -32767, so the average
                // already lies in short range before coerceIn.
                samples[index] = (short) Analytics.coerceIn((left + right) / 2, Short.MIN_VALUE, Short.MAX_VALUE);
            }
        }

        return new NativeRemotePcmFrame(samples, rate.value(), timestampMs);
    }

    public static void startConnectedCall(
            Context context,
            String sessionId,
            String callerName,
            MediaMode mediaMode,
            Function1 callback
    ) {
        CrashUtils.checkParameterNotNull(context, "context");
        CrashUtils.checkParameterNotNull(mediaMode, "mediaMode");
        // A callback is registered only for a non-empty session id, matching
        // notifySessionListeners, which ignores empty ids; registering before sending the intent
        // lets a failure below reach it.
        if (callback != null && !TextUtils.isEmpty(sessionId)) {
            CallForegroundService.activeSessions.compute(
                    sessionId,
                    new CombinedBiFunction(new ResultFunction(0, callback), 0)
            );
        }

        Intent intent = new Intent(context, CallForegroundService.class);
        intent.setAction("com.solmerel.isle.call.START_CONNECTED");
        intent.putExtra("session_id", sessionId);
        intent.putExtra("caller_name", callerName != null ? callerName : "AI");
        intent.putExtra("media_mode", mediaMode.value);
        try {
            // If the platform refuses to start the foreground service, the exception becomes a
            // failure delivered to the callbacks registered above, which also removes them from
            // activeSessions.
            context.startForegroundService(intent);
        } catch (Exception e) {
            notifySessionListeners(CrashUtils.toFailure(e), sessionId);
        }
    }

    /**
     * Works exactly like startConnectedCall, differing only in the intent action, which the
     * service receives.
     */
    public static void startDialingCall(
            Context context,
            String sessionId,
            String callerName,
            MediaMode mediaMode,
            Function1 callback
    ) {
        CrashUtils.checkParameterNotNull(context, "context");
        CrashUtils.checkParameterNotNull(mediaMode, "mediaMode");
        if (callback != null && !TextUtils.isEmpty(sessionId)) {
            CallForegroundService.activeSessions.compute(
                    sessionId,
                    new CombinedBiFunction(new ResultFunction(0, callback), 0)
            );
        }

        Intent intent = new Intent(context, CallForegroundService.class);
        intent.setAction("com.solmerel.isle.call.START_DIALING");
        intent.putExtra("session_id", sessionId);
        intent.putExtra("caller_name", callerName != null ? callerName : "AI");
        intent.putExtra("media_mode", mediaMode.value);
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            notifySessionListeners(CrashUtils.toFailure(e), sessionId);
        }
    }

    public static ByteString bytesToByteString(byte[] digest) {
        ByteString empty = ByteString.EMPTY;
        return ByteString.of(digest, 0, digest.length);
    }

    public static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        CrashUtils.checkParameterNotNull(bytes, "bytes");
        // A SHA-256 digest is always 32 bytes; a NoSuchAlgorithmException from getInstance is
        // passed on to the caller.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bArr = digest.digest(bytes);
        CrashUtils.checkExpressionValueIsNotNull(bArr, "digest(...)");
        return bArr;
    }

    /**
     * Double-checked creation of the shared RealtimeEngine; the application context is passed so
     * the long-lived engine does not hold on to the caller's context.
     */
    public RealtimeEngine getCallManager(Context context) {
        CrashUtils.checkParameterNotNull(context, "context");
        RealtimeEngine mgr = RealtimeEngine.instance;
        if (mgr == null) {
            synchronized (this) {
                mgr = RealtimeEngine.instance;
                if (mgr == null) {
                    Context appCtx = context.getApplicationContext();
                    CrashUtils.checkExpressionValueIsNotNull(appCtx, "getApplicationContext(...)");
                    mgr = new RealtimeEngine(appCtx);
                    RealtimeEngine.instance = mgr;
                }
            }
        }
        return mgr;
    }

    public CallUtils() {
    }
}
