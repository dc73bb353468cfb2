/*
 * Lists the module names the bridge accepts and, for each module, the method names allowed on it,
 * as fixed sets built once from string arrays. The first group is named after its entries. The
 * second group gives those same set objects the names the route policy uses, so editing one entry
 * list changes both names at once. Some names sit in more than one set: getAccessToken,
 * suspendSession and clearSession are in both the session and token sets, and available is in both
 * the voice and availability sets.
 */
package app.bridge;

import app.crash3.CrashUtils;

import java.util.Set;

public final class BridgeMethodSets {
    /**
     * Thirteen module names; SUPPORTED_MODULES below is this same set object.
     */
    public static final Set modules = CrashUtils.toSetOf(new String[]{"auth", "integrity", "storage", "voice", "media", "sse", "notifications", "call", "payment", "sound", "chatInputPrefs", "appIcon", "privacy"});
    public static final Set permissionMethods = CrashUtils.toSetOf(new String[]{"getStatus", "accept", "decline"});
    public static final Set sessionMethods = CrashUtils.toSetOf(new String[]{"setSession", "setRefreshToken", "suspendSession", "clearSession", "getAccessToken"});
    /**
     * A subset of sessionMethods: the three calls that read or end a session, without setSession
     * or setRefreshToken.
     */
    public static final Set tokenMethods = CrashUtils.toSetOf(new String[]{"getAccessToken", "suspendSession", "clearSession"});
    public static final Set storageMethods = CrashUtils.toSetOf(new String[]{"getItem", "setItem", "removeItem"});
    public static final Set mediaMethods = CrashUtils.toSetOf(new String[]{"pickImage", "pickImages", "pickMedia", "takePhoto", "captureMedia", "recordVideo", "compressImage", "saveRemoteImage", "uploadToPresign"});
    /**
     * A subset of mediaMethods holding only the two pickers and the presigned upload.
     */
    public static final Set imageMethods = CrashUtils.toSetOf(new String[]{"pickImage", "pickImages", "uploadToPresign"});
    public static final Set audioPlaybackMethods = CrashUtils.toSetOf(new String[]{"start", "stop", "cancel", "playAudio", "stopAudio"});
    /**
     * Backs CHAT_SSE_METHODS, so an sse call such as bind or diagExport is checked against this
     * list.
     */
    public static final Set voiceMethods = CrashUtils.toSetOf(new String[]{"available", "start", "stop", "bind", "diagStatus", "diagExport", "diagSetVerbose"});
    public static final Set availabilityMethods = CrashUtils.toSetOf(new String[]{"available", "showLocal"});
    public static final Set nativeRtcMethods = CrashUtils.toSetOf(new String[]{"reportState", "prepareAudioSession", "setAudioRoute", "getAudioDiagnostics", "getCapabilities", "startNativeRtcCall", "endNativeRtcCall", "setNativeRtcMicMuted", "configureNativeRtcVisemeV1", "switchNativeRtcVideoCamera", "sendNativeRtcVisualObservationV1", "setNativeRtcVideoPreviewFrame", "clearNativeRtcVideoPreviewFrame"});
    public static final Set soundMethods = CrashUtils.toSetOf(new String[]{"getMuted", "setMuted", "playLoop", "stopLoop", "playOnce"});
    /**
     * The get and set half of soundMethods, reused as SETTINGS_SOUND_METHODS.
     */
    public static final Set muteMethods = CrashUtils.toSetOf(new String[]{"getMuted", "setMuted"});
    /**
     * Used as STOPPABLE_SOUND_IDS, so through that name these entries serve as sound ids rather
     * than method names.
     */
    public static final Set ringMethods = CrashUtils.toSetOf(new String[]{"ringtone", "ringback", "hangup", "message"});
    public static final Set prefsMethods = CrashUtils.toSetOf(new String[]{"getPrefs", "setPrefs"});
    public static final Set iconMethods = CrashUtils.toSetOf(new String[]{"getState", "setIcon"});
    public static final Set paymentMethods = CrashUtils.toSetOf(new String[]{"alipay", "wechat"});
    /**
     * The names the route policy in NativeBridge.call reads; each is the set above that holds those
     * entries (for example the sse methods are in voiceMethods).
     */
    public static final Set SUPPORTED_MODULES = modules;
    public static final Set PRIVACY_METHODS = permissionMethods;
    public static final Set LOGIN_AUTH_METHODS = sessionMethods;
    public static final Set APP_AUTH_METHODS = tokenMethods;
    public static final Set NOTIFICATION_METHODS = availabilityMethods;
    public static final Set STOPPABLE_SOUND_IDS = ringMethods;
    public static final Set PAYMENT_METHODS = paymentMethods;
    public static final Set SETTINGS_SOUND_METHODS = muteMethods;
    public static final Set CHAT_INPUT_PREFS_METHODS = prefsMethods;
    public static final Set CHAT_SSE_METHODS = voiceMethods;
    public static final Set CHAT_CALL_METHODS = nativeRtcMethods;
    public static final Set CHAT_MEDIA_METHODS = mediaMethods;
    public static final Set CHAT_SOUND_METHODS = soundMethods;
    public static final Set CHAT_VOICE_METHODS = audioPlaybackMethods;
    public static final Set ME_MEDIA_METHODS = imageMethods;
    public static final Set APP_ICON_METHODS = iconMethods;
    public static final Set ME_STORAGE_METHODS = storageMethods;
}
