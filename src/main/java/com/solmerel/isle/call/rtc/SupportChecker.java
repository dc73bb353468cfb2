/*
 * Decides whether the native viseme analyzer can run on this device.
 */
package com.solmerel.isle.call.rtc;

import android.os.Build;

import app.crash3.CrashUtils;

import kotlin.collections.ArraysKt;

public final class SupportChecker {

	public static final SupportChecker INSTANCE = new SupportChecker();

	// Requires a 64-bit ARM process and a loadable native library.
	public static boolean isSupported() {
		boolean is64Bit = android.os.Process.is64Bit();
		String[] strArr2 = Build.SUPPORTED_ABIS;
		CrashUtils.checkExpressionValueIsNotNull(strArr2, "SUPPORTED_ABIS");
		AvailabilityCheck availabilityCheck = new AvailabilityCheck(0, NativeVisemeNative.INSTANCE);
		// The conditions short-circuit, so the library load is attempted only in a 64-bit process
		// on a device that lists arm64-v8a.
		if (is64Bit && ArraysKt.contains(strArr2, "arm64-v8a") && (Boolean) availabilityCheck.invoke()) {
			return true;
		}
		return false;
	}
}
