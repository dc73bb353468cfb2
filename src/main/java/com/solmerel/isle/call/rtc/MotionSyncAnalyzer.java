/*
 * Manages a native viseme analyzer for a call and the diagnostics around it. start validates a
 * VisemeAnalysisProfile and confirms native support. It then runs a setup task on a single worker
 * thread and, only after that task returns, zeroes the statistics and marks the analyzer active.
 * abort, cancel and stop each clear the buffer bookkeeping and increment generation under lock.
 * abort also closes the core and reports through onAborted; cancel queues a follow-up on the
 * worker; stop closes the analyzer for good and shuts the executor down.
 */
package com.solmerel.isle.call.rtc;

import androidx.activity.p_2;


import app.rtc.CallException;
import app.rtc.CallFailureException;
import app.rtc.NativeVisemeAudioParameter;
import app.rtc.NativeVisemeDiagnostics;
import app.rtc.ProfileParams;
import app.rtc.RemoteStreamStatus;
import app.rtc.VisemeAnalysisProfile;

import app.crash3.CrashUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;


import app.webview2.DeferredCallbackRunnable;
import app.webview2.NamedThreadFactory;
import app.webview2.RtcCallbackTask;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MotionSyncAnalyzer {
	/**
	 * Order matters: start demands the profile's parameter ids in exactly this sequence, and
	 * accumulate relies on indexes 1 to 5 meaning A, I, U, E, O.
	 */
	public static final List<String> VISEME_LABELS = CrashUtils.listOfArgs(new String[]{"Silence", "A", "I", "U", "E", "O"});
	public final AvailabilityCheck availability;
	public NativeVisemeCore core;
	public long countA;
	public long countE;
	public long countI;
	public long countO;
	public long countU;
	public final ExecutorService executor;
	public final VisemeAnalyzerFactory factory;
	public long frameCount;
	public long processedCount;
	public double frameIntervalMs;
	public Function1 onAborted;
	public Function1 onStopped;
	public long lateCount = 0;
	public long warmupCount = 0;
	public long resetCount = 0;
	public int sampleCount = 0;
	public Long lastTimestamp = null;
	public Double maxFps = null;
	public float peakA = 0.0f;
	public float peakI = 0.0f;
	public float peakU = 0.0f;
	public float peakE = 0.0f;
	public float peakO = 0.0f;
	/**
	 * Guards the lifecycle flags, generation and buffer state, and is held while start resets the
	 * statistics and while snapshot reads them.
	 */
	public final Object lock = new Object();
	public boolean active = false;
	public boolean closed = false;
	public final BufferCounter counter = new BufferCounter(0);
	public float[] pendingChunk = null;
	public boolean hasPending = false;
	public long generation = 0;
	public long lastTime = 0;
	/**
	 * Long.MIN_VALUE marks that nothing has been emitted yet; resetOnStop restores this value.
	 */
	public long lastEmitTime = Long.MIN_VALUE;
	/**
	 * Sequence number of the last viseme frame handed to onStarted; the drain loop increments it per frame.
	 */
	public long frameSequence = 0;
	public Function1 onStarted;

	public MotionSyncAnalyzer() {
		AvailabilityCheck availability = new AvailabilityCheck(2, SupportChecker.INSTANCE);
		VisemeAnalyzerFactory factory = new VisemeAnalyzerFactory(1, NativeVisemeNative.INSTANCE, NativeVisemeNative.class, "create", "create(Lcom/solmerel/isle/call/rtc/NativeVisemeAnalysisProfileV1;)Lcom/solmerel/isle/call/rtc/NativeVisemeCoreAnalyzing;");
		ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
		CrashUtils.checkExpressionValueIsNotNull(newSingleThreadExecutor, "newSingleThreadExecutor(...)");
		this.availability = availability;
		this.factory = factory;
		this.executor = newSingleThreadExecutor;
		// 1000 / 30 = 33.33 ms, the frame interval for 30 frames per second.
		this.frameIntervalMs = 33.333333333333336;
	}

	/**
	 * Clears the native core's internal state without destroying it, then forgets the pending
	 * chunk and the last emit time. Finally it reports the reason through onStopped. A core whose
	 * handle is 0 is left alone.
	 */
	public static void resetOnStop(MotionSyncAnalyzer motionSyncAnalyzer, RemoteStreamStatus remoteStreamStatus) {
		CrashUtils.checkParameterNotNull(motionSyncAnalyzer, "this$0");
		CrashUtils.checkParameterNotNull(remoteStreamStatus, "$reason");
		NativeVisemeCore nativeVisemeCore = motionSyncAnalyzer.core;
		if (nativeVisemeCore != null) {
			long j = nativeVisemeCore.handle;
			if (j != 0) {
				NativeVisemeNative.clear(j);
			}
		}
		motionSyncAnalyzer.lastEmitTime = Long.MIN_VALUE;
		motionSyncAnalyzer.pendingChunk = null;
		Function1 onStopped = motionSyncAnalyzer.onStopped;
		if (onStopped != null) {
			onStopped.invoke(remoteStreamStatus);
		}
	}

	// Runs the task on the worker thread and waits, unwrapping the worker's failure.
	public final void runOnWorker(RtcCallbackTask runnable) {
		// Blocks until the single worker finishes the task. It must not be called from that
		// worker, because it would wait on its own queued task. CallFailureException, other
		// unchecked exceptions and errors pass through unchanged; any other cause is wrapped as
		// MOTION_SYNC_INIT_FAILED. An InterruptedException from get reaches the outer catch and is
		// rethrown as is.
		try {
			try {
				this.executor.submit(new DeferredCallbackRunnable(runnable, 8)).get();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				Throwable th = cause == null ? e : cause;
				if (th instanceof CallFailureException) {
					throw th;
				}
				if (th instanceof RuntimeException) {
					throw th;
				}
				if (th instanceof Error) {
					throw th;
				}
				String message = th.getMessage();
				if (message == null) {
					message = "MotionSync worker failed";
				}
				throw new CallFailureException("MOTION_SYNC_INIT_FAILED", message);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Only an active analyzer is aborted, so a second call returns early. The state change happens
	 * under lock, while closing the core and calling onAborted happen outside it, so the callback
	 * never runs while holding the lock.
	 */
	public final void abort(CallException callException) {
		synchronized (this.lock) {
			if (this.active) {
				this.resetCount++;
				this.active = false;
				this.generation++;
				BufferCounter bufferCounter = this.counter;
				bufferCounter.head = 0;
				bufferCounter.count = 0;
				this.hasPending = false;
				this.maxFps = null;
			} else {
				return;
			}
		}
		NativeVisemeCore nativeVisemeCore = this.core;
		if (nativeVisemeCore != null) {
			nativeVisemeCore.close();
		}
		this.core = null;
		this.pendingChunk = null;
		Function1 onAborted = this.onAborted;
		if (onAborted != null) {
			onAborted.invoke(callException);
		}
	}

	/**
	 * Does nothing unless active. Unlike abort, it keeps active true and leaves the core open, and
	 * it queues its follow-up on the worker without waiting for it.
	 */
	public final void cancel(final RemoteStreamStatus remoteStreamStatus) {
		synchronized (this.lock) {
			if (this.active) {
				this.generation++;
				BufferCounter bufferCounter = this.counter;
				bufferCounter.head = 0;
				bufferCounter.count = 0;
				this.hasPending = false;
			} else {
				return;
			}
		}
		this.executor.execute(new p_2(this, 13, remoteStreamStatus));
	}

	public final NativeVisemeDiagnostics snapshot() {
		NativeVisemeDiagnostics nativeVisemeDiagnostics;
		synchronized (this.lock) {
			// Duration is sampleCount over a fixed 48 kHz rate, in truncated milliseconds: 96000
			// samples give 2000, and 100 samples give 2.
			nativeVisemeDiagnostics = new NativeVisemeDiagnostics(this.frameCount, this.processedCount, this.lateCount, this.warmupCount, this.resetCount, (int) ((double) this.sampleCount / 48000 * 1000), this.lastTimestamp, this.maxFps, this.peakA, this.peakI, this.peakU, this.peakE, this.peakO, this.countA, this.countI, this.countU, this.countE, this.countO);
		}
		return nativeVisemeDiagnostics;
	}

	/**
	 * Validation runs before any state changes, so a rejected profile leaves the analyzer as it
	 * was. Accepted values: version 1 with type "CRI", ids matching VISEME_LABELS in order, finite
	 * non-negative scales, smoothingAlpha in 0..1, medianWindow in 1..100 and maxFps in 1..120.
	 */
	public final void start(final VisemeAnalysisProfile visemeAnalysisProfile) throws CallFailureException {
		double d;
		if (visemeAnalysisProfile.version != 1 || !CrashUtils.equalsNullSafe(visemeAnalysisProfile.analysisType, "CRI")) {
			throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
		}
		List<NativeVisemeAudioParameter> list = visemeAnalysisProfile.audioParameters;
		ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
		for (NativeVisemeAudioParameter nativeVisemeAudioParameter : list) {
			arrayList2.add(nativeVisemeAudioParameter.id);
		}
		if (!CrashUtils.equalsNullSafe(arrayList2, VISEME_LABELS)) {
			throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
		}
		List<NativeVisemeAudioParameter> list2 = list;
		if (!(list2 instanceof Collection) || !list2.isEmpty()) {
			for (NativeVisemeAudioParameter nativeVisemeAudioParameter2 : list2) {
				float f3 = nativeVisemeAudioParameter2.scale;
				if (Float.isInfinite(f3) || Float.isNaN(f3) || nativeVisemeAudioParameter2.scale < 0.0f) {
					throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
				}
			}
		}
		ProfileParams profileParams = visemeAnalysisProfile.postProcessing;
		float f4 = profileParams.smoothingAlpha;
		if (Float.isInfinite(f4) || Float.isNaN(f4)) {
			throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
		}
		ProfileParams profileParams2 = visemeAnalysisProfile.postProcessing;
		if (profileParams2.smoothingAlpha < 0.0f || profileParams2.smoothingAlpha > 1.0f) {
			throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
		}
		// medianWindow 100 passes and 101 fails.
		if (!(1 <= profileParams2.medianWindow && profileParams2.medianWindow < 101)) {
			throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
		}
		double d2 = profileParams2.maxFps;
		if (Double.isInfinite(d2) || Double.isNaN(d2) || ((d = visemeAnalysisProfile.postProcessing.maxFps) < 1.0d || d > 120.0d)) {
			throw new CallFailureException("INVALID_PARAMS", "Invalid native viseme analysis profile");
		}
		// This check comes after parameter validation, so an invalid profile reports
		// INVALID_PARAMS even on an unsupported device.
		if (!(Boolean) this.availability.invoke()) {
			throw new CallFailureException("MOTION_SYNC_UNAVAILABLE", "MotionSync Native Core is unavailable");
		}
		// The analyzer stays inactive while the worker task runs; a closed analyzer cannot be
		// restarted.
		synchronized (this.lock) {
			if (this.closed) {
				throw new CallFailureException("MOTION_SYNC_ANALYZER_CLOSED", "MotionSync analyzer is closed");
			}
			this.active = false;
			this.generation++;
			BufferCounter bufferCounter = this.counter;
			bufferCounter.head = 0;
			bufferCounter.count = 0;
			this.hasPending = false;
		}
		runOnWorker(new RtcCallbackTask(this, 16, visemeAnalysisProfile));
		// Reached only if the worker task returned normally; on failure active stays false and the
		// old statistics remain.
		synchronized (this.lock) {
			this.frameCount = 0L;
			this.processedCount = 0L;
			this.lateCount = 0L;
			this.warmupCount = 0L;
			this.resetCount = 0L;
			this.sampleCount = 0;
			this.lastTimestamp = null;
			this.maxFps = Double.valueOf(visemeAnalysisProfile.postProcessing.maxFps);
			this.peakA = 0.0f;
			this.peakI = 0.0f;
			this.peakU = 0.0f;
			this.peakE = 0.0f;
			this.peakO = 0.0f;
			this.countA = 0L;
			this.countI = 0L;
			this.countU = 0L;
			this.countE = 0L;
			this.countO = 0L;
			this.active = true;
		}
	}

	/**
	 * Only the first call proceeds; later calls return at the closed check. The worker task runs
	 * only if the analyzer was active, and the executor is shut down either way, so it accepts no
	 * new tasks afterwards.
	 */
	public final void stop(final RemoteStreamStatus remoteStreamStatus) {
		boolean z;
		boolean z2;
		synchronized (this.lock) {
			if (this.closed) {
				z = false;
			} else {
				this.closed = true;
				z = true;
			}
		}
		if (!z) {
			return;
		}
		synchronized (this.lock) {
			z2 = this.active;
			this.active = false;
			this.generation++;
			BufferCounter bufferCounter = this.counter;
			bufferCounter.head = 0;
			bufferCounter.count = 0;
			this.hasPending = false;
			this.maxFps = null;
		}
		if (z2) {
			runOnWorker(new RtcCallbackTask(this, 17, remoteStreamStatus));
		}
		this.executor.shutdown();
	}

	// Tracks per-viseme peaks and counts frames with a single dominant viseme.
	public final void accumulate(float[] fArr) {
		// Needs at least six scores in VISEME_LABELS order. Peaks update on every frame, but a
		// count rises only when one of A to O holds the largest score alone and that score is
		// positive. For [0, 0.2, 0.7, 0.1, 0, 0] the maximum 0.7 appears only at index 2, so
		// countI grows. A tie such as two 0.5 values, a Silence winner or an all-zero frame counts
		// nothing.
		this.peakA = Math.max(this.peakA, fArr[1]);
		this.peakI = Math.max(this.peakI, fArr[2]);
		this.peakU = Math.max(this.peakU, fArr[3]);
		this.peakE = Math.max(this.peakE, fArr[4]);
		this.peakO = Math.max(this.peakO, fArr[5]);
		int length = fArr.length;
		Float fValueOf = null;
		if (length != 0) {
			float fMax = fArr[0];
			IntIterator it = IntProgression.Companion.fromClosedRange(1, fArr.length - 1, 1).iterator();
			while (it.hasNext()) {
				fMax = Math.max(fMax, fArr[it.nextInt()]);
			}
			fValueOf = Float.valueOf(fMax);
		}
		if (fValueOf != null) {
			float fFloatValue = fValueOf.floatValue();
			if (fFloatValue <= 0.0f) {
				return;
			}
			int length2 = fArr.length;
			int i = -1;
			for (int i2 = 0; i2 < length2; i2++) {
				if (fArr[i2] == fFloatValue) {
					if (i >= 0) {
						return;
					} else {
						i = i2;
					}
				}
			}
			if (i == 1) {
				this.countA++;
				return;
			}
			if (i == 2) {
				this.countI++;
				return;
			}
			if (i == 3) {
				this.countU++;
			} else if (i == 4) {
				this.countE++;
			} else if (i == 5) {
				this.countO++;
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
