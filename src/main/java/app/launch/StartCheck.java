package app.launch;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.webkit.WebView;

import app.integrity.ClientIntegritySnapshot;
import app.integrity.DeviceIntegrity;
import app.integrity.SignatureCheckResult;
import app.update.UpdateInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.builders.ListBuilder;

/**
 * Builds the launch integrity snapshot: the APK signer check, the device signals, the app and
 * WebView versions. MainActivity.onCreate reports it as android_integrity_launch and stops the
 * app when the signer check fails; ClientIntegrityBinder sends it with every device binding.
 */
public final class StartCheck {

    /**
     * SHA-256 (lower-case hex) of the maker's release signing certificate. The project does not
     * hold it, so it ships empty: no signer matches an empty value, and the launch gate stays in
     * force.
     */
    public static final String EXPECTED_SIGNER_SHA256 = "";

    /** Installers whose installs count as trusted: the stores the app is published through. */
    public static final Set TRUSTED_INSTALLERS = app.crash3.CrashUtils.toSetOf(new Object[] {
            "com.android.vending",
            "com.huawei.appmarket",
            "com.xiaomi.market",
            "com.heytap.market",
            "com.oppo.market",
            "com.bbk.appstore",
            "com.tencent.android.qqdownloader"
    });

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk",
            "/data/adb/magisk"
    };

    private StartCheck() {
    }

    public static ClientIntegritySnapshot collectIntegritySnapshot(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String packageName = appContext.getPackageName();
        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            packageInfo = packageManager.getPackageInfo(packageName, flags);
        } catch (Exception ignored) {
        }
        Set actual = Collections.emptySet();
        if (packageInfo != null) {
            try {
                Set hashes = UpdateInstaller.getSigningHashes(packageInfo);
                if (hashes != null) {
                    actual = hashes;
                }
            } catch (Exception ignored) {
            }
        }
        String expected = EXPECTED_SIGNER_SHA256;
        // Every signer must be the expected one; with no expected value nothing is valid.
        boolean valid = !expected.isEmpty() && !actual.isEmpty()
                && actual.stream().allMatch(hash -> expected.equalsIgnoreCase(String.valueOf(hash)));
        SignatureCheckResult signature = new SignatureCheckResult(expected, actual, valid, packageName);

        String appVersion = packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
        int versionCode = packageInfo != null ? (int) (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode) : 0;

        String webViewPackage = null;
        String webViewVersion = null;
        try {
            PackageInfo webViewInfo = WebView.getCurrentWebViewPackage();
            if (webViewInfo != null) {
                webViewPackage = webViewInfo.packageName;
                webViewVersion = webViewInfo.versionName;
            }
        } catch (Throwable ignored) {
        }
        return new ClientIntegritySnapshot(signature, collectDeviceIntegrity(appContext, packageName),
                appVersion, versionCode, webViewPackage, webViewVersion);
    }

    public static DeviceIntegrity collectDeviceIntegrity(Context context, String packageName) {
        boolean emulator = isEmulator();
        boolean rooted = isRooted();
        boolean debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        boolean tracer = tracerPid() != 0;
        boolean hooked = hookFrameworkPresent();
        String installer = installerOf(context, packageName);
        boolean trusted = installer != null && TRUSTED_INSTALLERS.contains(installer);
        // Signal names are the telemetry vocabulary (TelemetryClient.integritySignals).
        ListBuilder signals = new ListBuilder();
        if (emulator) signals.add("emulator");
        if (rooted) signals.add("rooted");
        if (debugger) signals.add("debugger_attached");
        if (tracer) signals.add("tracer_pid_present");
        if (hooked) signals.add("hook_framework_detected");
        if (installer == null) {
            signals.add("installer_unknown");
        } else if (!trusted) {
            signals.add("installer_untrusted");
        }
        signals.build();
        return new DeviceIntegrity(emulator, rooted, debugger, tracer, hooked, installer, trusted, signals);
    }

    static boolean isEmulator() {
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || fingerprint.contains("/sdk_gphone") || model.contains("emulator")
                || model.contains("android sdk built for") || hardware.contains("goldfish")
                || hardware.contains("ranchu") || product.startsWith("sdk") || product.contains("emulator")
                || new File("/dev/qemu_pipe").exists();
    }

    static boolean isRooted() {
        if (lower(Build.TAGS).contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** TracerPid from /proc/self/status: non-zero while a debugger or tracer is attached. */
    static int tracerPid() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring("TracerPid:".length()).trim());
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /** Xposed/LSPosed classes on the class path, or Frida/Substrate libraries mapped in memory. */
    static boolean hookFrameworkPresent() {
        for (String name : new String[] {"de.robv.android.xposed.XposedBridge", "de.robv.android.xposed.XposedHelpers"}) {
            try {
                Class.forName(name, false, StartCheck.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lowered = line.toLowerCase(Locale.ROOT);
                if (lowered.contains("frida") || lowered.contains("libsubstrate") || lowered.contains("xposed")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    static String installerOf(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = packageManager.getInstallSourceInfo(packageName);
                return info.getInstallingPackageName();
            }
            return packageManager.getInstallerPackageName(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
