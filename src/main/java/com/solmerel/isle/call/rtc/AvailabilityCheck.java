/*
 * Wraps one of two native availability probes as a zero-argument Kotlin function that returns a
 * Boolean. kind 0 tries to load the native library and reports whether loading succeeded; kinds 1
 * and 2 ask SupportChecker.isSupported.
 */
package com.solmerel.isle.call.rtc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class AvailabilityCheck extends FunctionReferenceImpl implements Function0 {
	public final int kind;

	public AvailabilityCheck(int kind, Object receiver) {
		// The owner, name and signature passed here only describe the referenced function; which
		// probe actually runs is decided by kind in check.
		super(0, receiver, kind == 1 || kind == 2 ? SupportChecker.class : NativeVisemeNative.class, kind == 1 || kind == 2 ? "isSupported" : "isAvailable", kind == 1 || kind == 2 ? "isSupported()Z" : "isAvailable()Z", 0);
		this.kind = kind;
	}

	@Override
	public final Object invoke() {
		switch (this.kind) {
			case 0:
				return check();
			case 1:
				return check();
			default:
				return check();
		}
	}

	public final Boolean check() {
		int i = this.kind;
		Object obj = this.receiver;
		switch (i) {
			case 0:
				((NativeVisemeNative) obj).getClass();
				try {
					NativeVisemeNative.loadLibrary();
					return true;
				} catch (LinkageError e) {
					return false;
				} catch (SecurityException e) {
					return false;
				}
			case 1:
				((SupportChecker) obj).getClass();
				return Boolean.valueOf(SupportChecker.isSupported());
			default:
				((SupportChecker) obj).getClass();
				return Boolean.valueOf(SupportChecker.isSupported());
		}
	}
}
