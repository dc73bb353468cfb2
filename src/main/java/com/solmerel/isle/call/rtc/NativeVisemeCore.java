/*
 * Owns one native analyzer context through handle, where 0 means closed. requiredSampleCount and
 * analyze refuse a closed core, and analyze accepts only chunks whose length equals the required
 * count. close destroys the context once and does nothing on later calls.
 */
package com.solmerel.isle.call.rtc;

import app.rtc.CallFailureException;

public final class NativeVisemeCore implements AutoCloseable {
	public long handle;

	public final int requiredSampleCount() throws CallFailureException {
		long j = this.handle;
		if (j == 0) {
			throw new CallFailureException("MOTION_SYNC_ANALYZER_CLOSED", "MotionSync analyzer is closed");
		}
		int requiredSampleCount = NativeVisemeNative.requiredSampleCount(j);
		if (requiredSampleCount > 0) {
			return requiredSampleCount;
		}
		// Zero or negative counts from native code are treated as a failure rather than returned.
		throw new CallFailureException("MOTION_SYNC_ANALYZE_FAILED", "MotionSync Core returned an invalid required sample count");
	}

	@Override
	public final void close() {
		long j = this.handle;
		if (j == 0) {
			return;
		}
		NativeVisemeNative.destroy(j);
		this.handle = 0L;
	}

	public final float[] analyze(float[] pcm) {
		try {
			long j = this.handle;
			if (j != 0 && pcm.length == requiredSampleCount()) {
				try {
					return NativeVisemeNative.analyze(j, pcm);
				} catch (IllegalStateException e) {
					String message = e.getMessage();
					if (message == null) {
						message = "MotionSync Core analysis failed";
					}
					throw new CallFailureException("MOTION_SYNC_ANALYZE_FAILED", message);
				}
			} else {
				throw new CallFailureException("MOTION_SYNC_ANALYZE_FAILED", "MotionSync Core received an invalid analysis chunk");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
