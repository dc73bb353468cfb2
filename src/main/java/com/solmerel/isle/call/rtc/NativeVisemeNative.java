/*
 * Bridges Java to the isle_motionsync native library through JNI. create loads the library, turns
 * a profile into parallel scale and enabled arrays, builds a native context and wraps its handle
 * in a NativeVisemeCore. The static wrappers forward analyze, clear, destroy and
 * requiredSampleCount to private native methods on the shared instance. A successful library load
 * is recorded once per process through a volatile flag and a lock.
 */
package com.solmerel.isle.call.rtc;

import app.rtc.CallFailureException;
import app.rtc.NativeVisemeAudioParameter;
import app.rtc.ProfileParams;
import app.rtc.VisemeAnalysisProfile;

import app.crash3.CrashUtils;

import kotlin.collections.CollectionsKt;


import java.util.ArrayList;
import java.util.List;

final class NativeVisemeNative {

	public static final NativeVisemeNative INSTANCE = new NativeVisemeNative();
	public static final Object lock = new Object();
	/**
	 * volatile lets the unsynchronized fast check in loadLibrary see a load that finished on
	 * another thread.
	 */
	public static volatile boolean loaded = false;

	public static final float[] analyze(long handle, float[] samples) {
		return INSTANCE.nativeAnalyze(handle, samples);
	}

	public static final void clear(long handle) {
		INSTANCE.nativeClear(handle);
	}

	public static final void destroy(long handle) {
		INSTANCE.nativeDestroy(handle);
	}

	public static final int requiredSampleCount(long handle) {
		return INSTANCE.nativeRequiredSampleCount(handle);
	}

	public final NativeVisemeCore create(VisemeAnalysisProfile profile) {
		try {
			String fallbackMessage = "MotionSync Core context creation failed";
			CrashUtils.checkParameterNotNull(profile, "profile");
			List<NativeVisemeAudioParameter> params = profile.audioParameters;
			long handle;
			try {
				loadLibrary();
				// Both arrays follow the parameter order, one entry per parameter: three
				// parameters with enabled set to true, false and true yield the bytes 1, 0, 1.
				ArrayList scaleList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(params, 10));
				for (NativeVisemeAudioParameter param : params) {
					scaleList.add(Float.valueOf(param.scale));
				}
				float[] scales = CollectionsKt.toFloatArray(scaleList);
				ArrayList enabledList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(params, 10));
				for (NativeVisemeAudioParameter param : params) {
					enabledList.add(Byte.valueOf(param.enabled ? (byte) 1 : (byte) 0));
				}
				byte[] enabled = CollectionsKt.toByteArray(enabledList);
				ProfileParams postProcessing = profile.postProcessing;
				handle = nativeCreate(scales, enabled, postProcessing.smoothingAlpha, postProcessing.medianWindow);
			} catch (LinkageError e) {
				String msg = e.getMessage();
				if (msg == null) {
					msg = "MotionSync Native library is unavailable";
				}
				throw new CallFailureException("MOTION_SYNC_UNAVAILABLE", msg);
			} catch (IllegalStateException e) {
				String msg = e.getMessage();
				if (msg == null) {
					msg = fallbackMessage;
				}
				throw new CallFailureException("MOTION_SYNC_INIT_FAILED", msg);
			}
			if (handle == 0L) {
				throw new CallFailureException("MOTION_SYNC_INIT_FAILED", "MotionSync Core context creation failed");
			}
			NativeVisemeCore core = new NativeVisemeCore();
			core.handle = handle;
			// A context that reports no usable sample count is destroyed before the exception is
			// thrown, so its handle is not left without an owner.
			if (INSTANCE.nativeRequiredSampleCount(handle) <= 0) {
				destroy(core.handle);
				core.handle = 0L;
				throw new CallFailureException("MOTION_SYNC_INIT_FAILED", "MotionSync Core returned an invalid required sample count");
			}
			return core;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public static void loadLibrary() {
		if (loaded) return;
		synchronized (lock) {
			// Rechecked under the lock so that two threads racing past the first check load only
			// once. If System.loadLibrary throws, loaded stays false and a later call tries again.
			if (!loaded) {
				System.loadLibrary("isle_motionsync");
				loaded = true;
			}
		}
	}

	/**
	 * JNI binds these private methods to the loaded library; every one except nativeCreate takes
	 * the handle that nativeCreate returned.
	 */
	private final native long nativeCreate(float[] scales, byte[] enabled, float smoothingAlpha, int medianWindow);

	private final native float[] nativeAnalyze(long handle, float[] pcm);

	private final native void nativeClear(long handle);

	private final native int nativeRequiredSampleCount(long handle);

	private final native void nativeDestroy(long handle);

	public NativeVisemeNative() {
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
