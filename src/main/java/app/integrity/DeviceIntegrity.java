/*
 * Records the findings of one device check as a value object. It holds five boolean findings, the
 * installer package name with a trusted-installer flag, and the list of signal names that
 * ClientIntegritySnapshot.signalMap merges into its risk set. Equality and hashing cover all eight
 * fields.
 */
package app.integrity;

import app.crash3.CrashUtils;
import app.util.HashUtil;
import java.util.List;
import kotlin.collections.builders.ListBuilder;

public final class DeviceIntegrity {

    public final boolean isEmulator;
    public final boolean isRooted;
    public final boolean debuggerAttached;
    public final boolean tracerPidPresent;
    public final boolean hookFrameworkDetected;
    public final String installerPackage;
    public final boolean trustedInstaller;
    public final List signals;

    public DeviceIntegrity(
            boolean isEmulator,
            boolean isRooted,
            boolean debuggerAttached,
            boolean tracerPidPresent,
            boolean hookFrameworkDetected,
            String installerPackage,
            boolean trustedInstaller,
            ListBuilder signals) {
        // Only signals is null-checked. installerPackage may be null and is compared null-safely
        // in equals. The ListBuilder is stored by reference as the signals list.
        CrashUtils.checkParameterNotNull(signals, "signals");
        this.isEmulator = isEmulator;
        this.isRooted = isRooted;
        this.debuggerAttached = debuggerAttached;
        this.tracerPidPresent = tracerPidPresent;
        this.hookFrameworkDetected = hookFrameworkDetected;
        this.installerPackage = installerPackage;
        this.trustedInstaller = trustedInstaller;
        this.signals = signals;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceIntegrity)) {
            return false;
        }
        DeviceIntegrity otherDeviceIntegrity = (DeviceIntegrity) other;
        if (this.isEmulator != otherDeviceIntegrity.isEmulator) {
            return false;
        }
        if (this.isRooted != otherDeviceIntegrity.isRooted) {
            return false;
        }
        if (this.debuggerAttached != otherDeviceIntegrity.debuggerAttached) {
            return false;
        }
        if (this.tracerPidPresent != otherDeviceIntegrity.tracerPidPresent) {
            return false;
        }
        if (this.hookFrameworkDetected != otherDeviceIntegrity.hookFrameworkDetected) {
            return false;
        }
        if (!CrashUtils.equalsNullSafe(this.installerPackage, otherDeviceIntegrity.installerPackage)) {
            return false;
        }
        if (this.trustedInstaller != otherDeviceIntegrity.trustedInstaller) {
            return false;
        }
        // List equality goes element by element. The same signals in another order therefore make
        // two readings unequal.
        if (!CrashUtils.equalsNullSafe(this.signals, otherDeviceIntegrity.signals)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from isEmulator's hash and folds the remaining fields in declaration
        // order, each step taking the previous result and 31. The hash of signals is added last,
        // with no further multiply.
        int result = Boolean.hashCode(this.isEmulator) * 31;
        int result2 = HashUtil.hashBoolean(this.isRooted, result, 31);
        int result3 = HashUtil.hashBoolean(this.debuggerAttached, result2, 31);
        int result4 = HashUtil.hashBoolean(this.tracerPidPresent, result3, 31);
        int result5 = HashUtil.hashBoolean(this.hookFrameworkDetected, result4, 31);
        int result6 = HashUtil.hashString(this.installerPackage, result5, 31);
        int result7 = HashUtil.hashBoolean(this.trustedInstaller, result6, 31);
        return this.signals.hashCode() + result7;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Result(isEmulator=");
        sb.append(this.isEmulator);
        sb.append(", isRooted=");
        sb.append(this.isRooted);
        sb.append(", debuggerAttached=");
        sb.append(this.debuggerAttached);
        sb.append(", tracerPidPresent=");
        sb.append(this.tracerPidPresent);
        sb.append(", hookFrameworkDetected=");
        sb.append(this.hookFrameworkDetected);
        sb.append(", installerPackage=");
        sb.append(this.installerPackage);
        sb.append(", trustedInstaller=");
        sb.append(this.trustedInstaller);
        sb.append(", signals=");
        sb.append(this.signals);
        sb.append(")");
        return sb.toString();
    }
}
