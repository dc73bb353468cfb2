/*
 * Groups the thirteen objects that serve bridge calls into one holder that can be passed around as
 * a unit. The constructor stores each argument once, and because every field is final nothing is
 * reassigned afterwards.
 */
package app.bridge;

import app.nativebridge.NativeBridge;
import sse.SseMethodHandler;


public final class BridgeServices {
    public final NativeAuthBridge audio;
    public final IntegrityModule network;
    public final NativeBridge media;
    public final VoiceBridge storage;
    public final MediaBridge permissions;
    public final SseMethodHandler imagePicker;
    public final LocalNotificationBridge notifications;
    public final NativeCallBridge sounds;
    public final PaymentBridge voice;
    public final SoundPlayer rtc;
    public final ChatInputPrefsBridge prefs;
    public final LauncherIconManager payments;
    public final ConsentHost telemetry;

    /**
     * Fields are filled by position, not by name, so a field's name does not describe its type:
     * audio holds the NativeAuthBridge, media the NativeBridge, imagePicker the SseMethodHandler,
     * payments the LauncherIconManager, and so on. Pick a field by its declared type.
     */
    public BridgeServices(NativeAuthBridge nativeAuthBridge, IntegrityModule integrityModule, NativeBridge nativeBridge, VoiceBridge voiceBridge, MediaBridge mediaBridge, SseMethodHandler sseMethodHandler, LocalNotificationBridge localNotificationBridge, NativeCallBridge nativeCallBridge, PaymentBridge paymentBridge, SoundPlayer soundPlayer, ChatInputPrefsBridge chatInputPrefsBridge, LauncherIconManager launcherIconManager, ConsentHost consentHost) {
        this.audio = nativeAuthBridge;
        this.network = integrityModule;
        this.media = nativeBridge;
        this.storage = voiceBridge;
        this.permissions = mediaBridge;
        this.imagePicker = sseMethodHandler;
        this.notifications = localNotificationBridge;
        this.sounds = nativeCallBridge;
        this.voice = paymentBridge;
        this.rtc = soundPlayer;
        this.prefs = chatInputPrefsBridge;
        this.payments = launcherIconManager;
        this.telemetry = consentHost;
    }

}
