package app.update;

import android.content.Context;

import app.auth.SessionRefresher;
import app.auth.TokenPresence;
import app.auth.TokenStore;
import app.integrity.ClientIntegrityBinder;
import app.integrity.DeviceKeyManager;
import app.integrity.ErrorCodes;
import app.integrity.SignedRequestFactory;
import app.rtc.PermissionProbe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.builders.MapBuilder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Base of the native call events posted to the page (Connected, Transcript, Ended, ...; see
 * NativeCallBridge.dispatchCallEvent). It also holds the app's shared statics: the
 * SessionRefresher factory, session and SSE-code checks, and thin calls into the Kotlin stdlib
 * and coroutines.
 */
public abstract class Analytics {

    // ---- SessionRefresher factory ----

    /**
     * A refresher over tokenStore that signs with the device key over the app's integrity
     * snapshot and binds the device through ClientIntegrityBinder.
     */
    public static SessionRefresher createSessionRefresher(Context context, TokenStore tokenStore) {
        Context appContext = context.getApplicationContext();
        SignedRequestFactory signer = new SignedRequestFactory(new PermissionProbe(appContext, 2), new DeviceKeyManager());
        return new SessionRefresher(tokenStore, signer, new ClientIntegrityBinder(appContext));
    }

    public static SessionRefresher createRefresher(Context context, TokenStore tokenStore) {
        return createSessionRefresher(context, tokenStore);
    }

    public static SessionRefresher forContext(Context context, TokenStore tokenStore) {
        return createSessionRefresher(context, tokenStore);
    }

    // ---- session and code checks ----

    /** True when a refresh token is stored and the session is active and device-bound. */
    public static boolean isSessionValid(TokenPresence refreshToken, boolean boundSession) {
        return refreshToken == TokenPresence.PRESENT && boundSession;
    }

    public static boolean isEnabledFor(TokenPresence refreshToken, boolean boundSession) {
        return isSessionValid(refreshToken, boundSession);
    }

    /** Server codes of an SSE token failure after which the session itself has to change. */
    private static final Set<String> TERMINAL_CODES = SetsKt.setOf(
            "account_restricted",
            "client_integrity_reauth_required",
            "client_integrity_upgrade_required",
            "client_integrity_blocked");

    public static boolean isTerminalCode(String code) {
        return TERMINAL_CODES.contains(code);
    }

    /** Exact, case-sensitive lookup in the stable code list of ErrorCodes. */
    public static boolean isKnownCode(String code) {
        return ErrorCodes.KNOWN_CODES.contains(code);
    }

    // ---- misc ----

    public static boolean isTraceEnabled() {
        return androidx.tracing.Trace.isEnabled();
    }

    /** EXIF orientation to clockwise rotation: 6 gives 90, 3 gives 180, 8 gives 270, else 0. */
    public static int exifOrientationToDegrees(int orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    public static double toDouble(float value) {
        return value;
    }

    // ---- ranges (kotlin.ranges.RangesKt) ----

    public static long coerceAtLeast(long value, long minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static long atLeast(long value, long minimum) {
        return coerceAtLeast(value, minimum);
    }

    public static long coerceAtMost(long value, long maximum) {
        return RangesKt.coerceAtMost(value, maximum);
    }

    public static long atMost(long value, long maximum) {
        return coerceAtMost(value, maximum);
    }

    public static long coerceIn(long value, long minimum, long maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static float clampToUnit(float value) {
        return RangesKt.coerceIn(value, 0f, 1f);
    }

    /** from until toExclusive, e.g. (0, 8) covers 0..7. */
    public static IntRange rangeOf(int from, int toExclusive) {
        return RangesKt.until(from, toExclusive);
    }

    // ---- maps (kotlin.collections.MapsKt) ----

    public static Map mapOf(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }

    public static Map singletonMap(Pair pair) {
        return MapsKt.mapOf(pair);
    }

    public static Map toMap(Pair pair) {
        return singletonMap(pair);
    }

    public static Map buildParams(Pair pair) {
        return singletonMap(pair);
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    /**
     * Finishes a map filled by the caller: a stdlib MapBuilder is sealed read-only; any other map
     * is returned as it is.
     */
    public static Map build(Map builder) {
        return builder instanceof MapBuilder ? MapsKt.build(builder) : builder;
    }

    public static Map buildMap(Map builder) {
        return build(builder);
    }

    public static Map sanitize(Map builder) {
        return build(builder);
    }

    // ---- files and streams (kotlin.io) ----

    public static byte[] readBytes(File file) {
        return FilesKt.readBytes(file);
    }

    public static long copyStream(InputStream input, OutputStream output) {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }

    public static String readFileText(String path) {
        return FilesKt.readText(new File(path), StandardCharsets.UTF_8);
    }

    public static void writeFileText(File file, String text, boolean append) {
        if (append) {
            FilesKt.appendText(file, text, StandardCharsets.UTF_8);
        } else {
            FilesKt.writeText(file, text, StandardCharsets.UTF_8);
        }
    }

    /** Writes the sources into target one after another, replacing what target held. */
    public static void concatenateFiles(File target, List<File> sources) throws IOException {
        try (OutputStream output = new FileOutputStream(target)) {
            for (File source : sources) {
                try (InputStream input = new FileInputStream(source)) {
                    ByteStreamsKt.copyTo(input, output, 8192);
                }
            }
        }
    }

    // ---- coroutines ----

    public static Job launch(CoroutineScope scope, Function2 block) {
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    public static void cancelJob(Job job) {
        job.cancel((CancellationException) null);
    }
}
