/*
 * Static wrappers that each make one call to ContentInfo.Builder or
 * AudioManager.setCommunicationDevice. Both are platform APIs that older Android releases lack, so
 * these helpers may only run on devices that have them.
 */
package app.splash;

import android.content.ClipData;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public abstract class ApiCompat {
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void applyCommunicationDevice(AudioManager audioManager, AudioDeviceInfo deviceInfo) {
        audioManager.setCommunicationDevice(deviceInfo);
    }

    /**
     * Each setter changes the builder passed in and returns nothing, so call them before build().
     */
    public static void applyFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void applyLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    public static void applyExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
