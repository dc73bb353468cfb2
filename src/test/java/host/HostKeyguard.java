package host;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/** Android takes a null callback for requestDismissKeyguard; Robolectric's keyguard throws on it when unlocked. */
@Implements(KeyguardManager.class)
public class HostKeyguard extends ShadowKeyguardManager {
    @Override
    @Implementation
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        super.requestDismissKeyguard(activity, callback != null ? callback : new KeyguardManager.KeyguardDismissCallback() {
        });
    }
}
