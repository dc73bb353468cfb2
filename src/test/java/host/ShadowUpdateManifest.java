package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import app.update.UpdateManifest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-scope only: lets a test begin behind the update manifest's signature check, as
 * ShadowStartCheck does for the launch gate. The app's own check runs unchanged against its
 * embedded key; only its verdict is given as passed, since the local server can't sign with the
 * maker's key. The app itself keeps the check: without this shadow it refuses the manifest
 * (UpdateTest).
 */
@Implements(UpdateManifest.class)
public class ShadowUpdateManifest {
    @RealObject
    private UpdateManifest realManifest;

    @Implementation
    protected boolean verifySignature() {
        reflector(UpdateManifestReflector.class, realManifest).verifySignature();
        return true;
    }

    @ForType(UpdateManifest.class)
    interface UpdateManifestReflector {
        @Direct
        boolean verifySignature();
    }
}
