/*
 * Singleton helper gathering platform glue for a native call layer: lifecycle dispatch to
 * activities, photo picker resolution, MIME selection and media permission checks. It also parses
 * a viseme analysis profile strictly from JSON and handles storage methods by answering every
 * request with an error response. Most instance methods are pass-throughs or empty hooks, so the
 * static helpers and parseVisemeProfile carry the behaviour. getInstance creates one shared object
 * lazily; the other constructors build objects that hold no state.
 */
package app.nativebridge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;
import android.os.Build;
import android.os.Message;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;


import app.bridge.ErrorCode;
import app.bridge.NativeCallBridge;
import app.call.CallUtils;
import app.crash3.CrashUtils;
import app.rtc.CallFailureException;
import app.rtc.MediaMode;
import app.rtc.NativeVisemeAudioParameter;
import app.rtc.ProfileParams;
import app.rtc.VisemeAnalysisProfile;
import app.storage.LoadCallback;

import app.util.HashUtil;
import kotlin.text.StringsKt;

import app.message.MessageHolder;

import org.json.JSONArray;
import org.json.JSONObject;


import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NativeBridge implements LoadCallback {

    /**
     * Volatile, so a thread that sees a non-null value in getInstance's unlocked check also sees a
     * fully constructed object.
     */
    public static volatile NativeBridge instance;
    public NativeBridge() {}
    // Only opens the preferences file; the handle is not kept.
    public NativeBridge(Context context) { context.getSharedPreferences("native_bridge_storage", Context.MODE_PRIVATE); }
    /**
     * Whatever kind is passed, both branches only check that configuration is non-null; nothing is
     * stored.
     */
    public NativeBridge(Configuration configuration, int kind) { if (kind != 1) { CrashUtils.checkParameterNotNull(configuration, "newConfig"); return; } CrashUtils.checkParameterNotNull(configuration, "newConfig"); }
    /**
     * Double-checked locking: once the instance is set, the fast path skips the lock. The second
     * null check inside the lock stops two racing threads from each creating an object.
     */
    public static NativeBridge getInstance() { if (instance != null) return instance;
        synchronized (NativeBridge.class) { if (instance == null) { instance = new NativeBridge(); } } return instance; }

    /**
     * Forwards the event only when the activity is a LifecycleOwner whose lifecycle is a
     * LifecycleRegistry; for any other activity the call does nothing.
     */
    public static void handleLifecycleEvent(Activity activity, Lifecycle.Event event) { CrashUtils.checkParameterNotNull(activity, "activity"); CrashUtils.checkParameterNotNull(event, "event"); if (activity instanceof LifecycleOwner) { LifecycleOwner lifecycleOwner = (LifecycleOwner) activity; Lifecycle lifecycle = lifecycleOwner.getLifecycle(); if (lifecycle instanceof LifecycleRegistry) { ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event); } } }
    /**
     * Returns null when no activity on the device handles the picker action.
     */
    public static ResolveInfo resolveGmsPhotoPicker(Context context) { CrashUtils.checkParameterNotNull(context, "context"); Intent gmsPickerIntent = new Intent("com.google.android.gms.provider.action.PICK_IMAGES"); return context.getPackageManager().resolveActivity(gmsPickerIntent, 1114112); }
    /**
     * Same lookup as resolveGmsPhotoPicker but with the AndroidX picker action, and likewise null
     * when nothing resolves.
     */
    public static ResolveInfo resolveAndroidxPhotoPicker(Context context) { CrashUtils.checkParameterNotNull(context, "context"); Intent androidxPickerIntent = new Intent("androidx.activity.result.contract.action.PICK_IMAGES"); return context.getPackageManager().resolveActivity(androidxPickerIntent, 1114112); }
    /**
     * Image-only and video-only map to wildcard types, and a single MIME type passes through as
     * given. ImageAndVideo yields null, and any other subtype throws NoWhenBranchMatchedException.
     */
    public static String getPickerMimeType(PickVisualMedia.VisualMediaType accessInput) { String mimeType; CrashUtils.checkParameterNotNull(accessInput, "input"); if (accessInput instanceof PickVisualMedia.ImageOnly) { mimeType = "image/*"; } else if (accessInput instanceof PickVisualMedia.VideoOnly) { mimeType = "video/*"; } else if (accessInput instanceof PickVisualMedia.SingleMimeType) { mimeType = ((PickVisualMedia.SingleMimeType) accessInput).getMimeType(); } else { if (!(accessInput instanceof PickVisualMedia.ImageAndVideo)) { throw new kotlin.NoWhenBranchMatchedException(); } mimeType = null; } return mimeType; }

    /**
     * On API 29 and up, lifecycle callbacks are registered on the activity. The tagged
     * ReportFragment is added only if none exists, and executePendingTransactions attaches it at
     * once so a later lookup by tag finds it.
     */
    public static void addLifecycleReportFragment(Activity activity) { CrashUtils.checkParameterNotNull(activity, "activity"); if (Build.VERSION.SDK_INT >= 29) { ReportFragment.LifecycleCallbacks.Companion.getClass(); activity.registerActivityLifecycleCallbacks(new ReportFragment.LifecycleCallbacks()); } FragmentManager fragmentManager = activity.getFragmentManager(); Fragment existingFragment = fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag"); if (existingFragment == null) { FragmentTransaction transaction = fragmentManager.beginTransaction(); ReportFragment lifecycleReportFragment = new ReportFragment(); transaction.add(lifecycleReportFragment, "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit(); fragmentManager.executePendingTransactions(); } }
    /**
     * The microphone is checked first, so VIDEO with neither permission gives
     * MIC_PERMISSION_DENIED. The camera matters only for VIDEO, and null means nothing is missing.
     */
    public static String getMediaPermissionError(MediaMode mediaMode, boolean hasMicPermission, boolean hasCameraPermission) { CrashUtils.checkParameterNotNull(mediaMode, "mediaMode"); if (!hasMicPermission) { return "MIC_PERMISSION_DENIED"; } if (mediaMode == MediaMode.VIDEO && !hasCameraPermission) { return "CAMERA_PERMISSION_DENIED"; } return null; }

    // Validates a viseme profile envelope and returns its parameters in canonical shape order.
    public static VisemeAnalysisProfile parseVisemeProfile(Object rawProfile) throws CallFailureException {
        // Every rejection throws CallFailureException with INVALID_PARAMS. opt returns null for a
        // missing key, so a missing field and a wrongly typed field fail the same instanceof
        // check.
        JSONObject profileObject = rawProfile instanceof JSONObject ? (JSONObject) rawProfile : null;
        if (profileObject == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme profile envelope");
        Number versionNumber = profileObject.opt("version") instanceof Number ? (Number) profileObject.opt("version") : null;
        if (versionNumber == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme profile version");
        // The version is compared as a double, so 1 and 1.0 both pass while 2 and 1.5 fail.
        if (versionNumber.doubleValue() != 1.0) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme profile version");
        String analysisType = profileObject.opt("analysisType") instanceof String ? (String) profileObject.opt("analysisType") : null;
        if (analysisType == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis type");
        // Only the analysis type CRI is accepted.
        if (!CrashUtils.equalsNullSafe(analysisType, "CRI")) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis type");
        JSONArray parameters = profileObject.optJSONArray("audioParameters");
        if (parameters == null) throw new CallFailureException("INVALID_PARAMS", "Missing native viseme audio parameters");
        // The entry count must equal the number of canonical names before any entry is read.
        if (parameters.length() != NativeCallBridge.visemeNames.size()) throw new CallFailureException("INVALID_PARAMS", "Native viseme profile must contain six canonical Shapes");
        LinkedHashMap parsedParameters = new LinkedHashMap();
        int parameterCount = parameters.length();
        for (int index = 0; index < parameterCount; index++) {
            Object rawParameter = parameters.opt(index);
            JSONObject parameterObject = rawParameter instanceof JSONObject ? (JSONObject) rawParameter : null;
            if (parameterObject == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme audio parameter");
            String shapeId = parameterObject.opt("id") instanceof String ? (String) parameterObject.opt("id") : null;
            if (shapeId == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme audio parameter");
            Number scaleNumber = parameterObject.opt("scale") instanceof Number ? (Number) parameterObject.opt("scale") : null;
            if (scaleNumber == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme audio parameter");
            Boolean enabledFlag = parameterObject.opt("enabled") instanceof Boolean ? (Boolean) parameterObject.opt("enabled") : null;
            if (enabledFlag == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme audio parameter");
            boolean enabled = enabledFlag;
            // Scale is narrowed to float before the checks, so a double too large for float, such
            // as 1e40, becomes infinite and is rejected. A negative scale is also rejected, while
            // zero is allowed.
            float scale = scaleNumber.floatValue();
            // An id outside the canonical names, or one already seen earlier in the array, is
            // rejected, so each name appears at most once.
            if (!NativeCallBridge.visemeNames.contains(shapeId) || parsedParameters.containsKey(shapeId) || Float.isInfinite(scale) || Float.isNaN(scale) || scale < 0.0f) {
                throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme audio parameter");
            }
            parsedParameters.put(shapeId, new NativeVisemeAudioParameter(shapeId, scale, enabled));
        }
        JSONObject postProcessingObject = profileObject.optJSONObject("postProcessing");
        if (postProcessingObject == null) throw new CallFailureException("INVALID_PARAMS", "Missing native viseme post-processing");
        Number blendRatioNumber = postProcessingObject.opt("blendRatio") instanceof Number ? (Number) postProcessingObject.opt("blendRatio") : null;
        if (blendRatioNumber == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme post-processing");
        Number smoothingNumber = postProcessingObject.opt("smoothing") instanceof Number ? (Number) postProcessingObject.opt("smoothing") : null;
        if (smoothingNumber == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme post-processing");
        Number analysisRateNumber = postProcessingObject.opt("analysisRateFps") instanceof Number ? (Number) postProcessingObject.opt("analysisRateFps") : null;
        if (analysisRateNumber == null) throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme post-processing");
        float blendRatio = blendRatioNumber.floatValue();
        double smoothingValue = smoothingNumber.doubleValue();
        double analysisRateFps = analysisRateNumber.doubleValue();
        // blendRatio must lie in 0..1 inclusive, and smoothing must be a whole number in 1..100
        // (12.0 passes as 12, 12.5 fails). analysisRateFps may be fractional within 1..120.
        if (Float.isInfinite(blendRatio) || Float.isNaN(blendRatio) || !(0.0f <= blendRatio && blendRatio <= 1.0f)
                || Double.isInfinite(smoothingValue) || Double.isNaN(smoothingValue) || smoothingValue % 1.0d != 0.0d || !(1.0d <= smoothingValue && smoothingValue <= 100.0d)
                || Double.isInfinite(analysisRateFps) || Double.isNaN(analysisRateFps) || !(1.0d <= analysisRateFps && analysisRateFps <= 120.0d)) {
            throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme post-processing");
        }
        // Rebuilds the parameter list in the order of NativeCallBridge.visemeNames rather than
        // input order. The initial capacity is the name count when the names form a collection,
        // otherwise 10.
        Iterable visemeNames = (Iterable) NativeCallBridge.visemeNames;
        ArrayList orderedAudioParameters = new ArrayList(CollectionsKt.collectionSizeOrDefault(visemeNames, 10));
        for (String shapeId : (Iterable<String>) visemeNames) {
            NativeVisemeAudioParameter audioParameter = (NativeVisemeAudioParameter) parsedParameters.get(shapeId);
            if (audioParameter == null) throw new CallFailureException("INVALID_PARAMS", HashUtil.concatStrings("Missing native viseme Shape ", shapeId));
            orderedAudioParameters.add(audioParameter);
        }
        // The cast of smoothing to int is exact, because the check above already required a whole
        // number.
        return new VisemeAnalysisProfile(analysisType, orderedAudioParameters,
                new ProfileParams(blendRatio, (int) smoothingValue, analysisRateFps));
    }

    /**
     * Returns the given connection unchanged; the EditorInfo is not read.
     */
    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) { return inputConnection; }
    /**
     * Returns the listener unchanged.
     */
    public KeyListener filterKeyListener(KeyListener keyListener) { return keyListener; }
    /**
     * Never asks for filtering.
     */
    public boolean shouldFilterSpannable(Spannable spannable) { return false; }
    /**
     * The visibility, focus, compression, attach and result callbacks are all empty.
     */
    public void onWindowVisibility(boolean isVisible) {}
    public void onFocusChanged(boolean isFocused) {}
    @Override
    public void onCompressed() {}
    public void onAttached(boolean isAttached) {}
    @Override
    public void onResult(int resultCode, Object result) {}
    /**
     * Every branch returns an error response built by CrashUtils.buildErrorResponse; no stored
     * value is read or written.
     */
    public String handleStorageMethod(String method, JSONObject params) { String keyJson;
        switch (method) {
            // optString returns an empty string when key is absent, so a missing key and an empty
            // key both give IO_ERROR with Missing key. Any other key is passed to
            // CallUtils.validateString and then answered with PERMISSION_DENIED.
            case "getItem": { String storageKey = params.optString("key"); CrashUtils.checkNotNull(storageKey); if (storageKey.isEmpty()) { ErrorCode errorCode = ErrorCode.IO_ERROR; keyJson = CrashUtils.buildErrorResponse(errorCode, "Missing key", null); } else { CallUtils.validateString(storageKey); keyJson = CrashUtils.buildErrorResponse(ErrorCode.PERMISSION_DENIED, "Storage key is not allowlisted", null); } return keyJson; }
            // setItem and removeItem have the same two outcomes as getItem.
            case "setItem": { String storageKey = params.optString("key"); CrashUtils.checkNotNull(storageKey); if (storageKey.isEmpty()) { ErrorCode errorCode = ErrorCode.IO_ERROR; keyJson = CrashUtils.buildErrorResponse(errorCode, "Missing key", null); } else { CallUtils.validateString(storageKey); keyJson = CrashUtils.buildErrorResponse(ErrorCode.PERMISSION_DENIED, "Storage key is not allowlisted", null); } return keyJson; }
            case "removeItem": { String storageKey = params.optString("key"); CrashUtils.checkNotNull(storageKey); if (storageKey.isEmpty()) { ErrorCode errorCode = ErrorCode.IO_ERROR; keyJson = CrashUtils.buildErrorResponse(errorCode, "Missing key", null); } else { CallUtils.validateString(storageKey); keyJson = CrashUtils.buildErrorResponse(ErrorCode.PERMISSION_DENIED, "Storage key is not allowlisted", null); } return keyJson; }
            // Unknown methods get UNSUPPORTED with the method name appended; for example, clear
            // gives Unsupported storage method: clear.
            default: { ErrorCode errorCode = ErrorCode.UNSUPPORTED; StringBuilder errorMessage = new StringBuilder("Unsupported storage method: "); errorMessage.append(method); return CrashUtils.buildErrorResponse(errorCode, errorMessage.toString(), null); }
        }
    }

    // True when the holder's message callback is the given runnable; a null runnable matches a missing callback.
    public boolean matchesCallback(Object target, Object data) {
        MessageHolder messageHolder = (MessageHolder) target;
        Runnable item = (Runnable) data;
        // With a null runnable, a null holder, a holder without a message, and a message without a
        // callback all count as a match.
        if (item == null) { Message msg = messageHolder == null ? null : messageHolder.message; if (msg == null || msg.getCallback() == null) {
            return true;
        }
            return false; }
        // A non-null runnable never matches a null holder or a missing message. Otherwise the
        // runnable's equals decides the match against the message callback.
        if (messageHolder == null) { return false; }
        Message msg2 = messageHolder.message;
        if (msg2 != null && item.equals(msg2.getCallback())) { return true; }
        return false;
    }

}
