package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import app.integrity.ClientIntegritySnapshot;
import app.integrity.SignatureCheckResult;
import app.launch.StartCheck;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-scope only: lets a test or the page driver begin behind the launch signature gate. The app's
 * own check runs unchanged (the device signals, versions and the signer hashes it finds are kept);
 * only its verdict on the signer is given as passed, since no build made here is signed by the
 * maker. The app itself keeps the gate: without this shadow it refuses to start (StartGateTest).
 */
@Implements(StartCheck.class)
public class ShadowStartCheck {

    @Implementation
    protected static ClientIntegritySnapshot collectIntegritySnapshot(Context context) {
        ClientIntegritySnapshot real = reflector(StartCheckReflector.class).collectIntegritySnapshot(context);
        SignatureCheckResult signature = real.signature;
        SignatureCheckResult passed = new SignatureCheckResult(signature.expectedSha256, signature.actualSha256Set, true,
                signature.packageName);
        return new ClientIntegritySnapshot(passed, real.deviceIntegrity, real.appVersion, real.versionCode,
                real.webViewPackageName, real.webViewVersion);
    }

    @ForType(StartCheck.class)
    interface StartCheckReflector {
        @Static
        @Direct
        ClientIntegritySnapshot collectIntegritySnapshot(Context context);
    }
}
