/*
 * Kotlin function reference that turns a VisemeAnalysisProfile into a NativeVisemeCore by calling
 * create on its NativeVisemeNative receiver.
 */
package com.solmerel.isle.call.rtc;

import app.rtc.VisemeAnalysisProfile;

import app.crash3.CrashUtils;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class VisemeAnalyzerFactory extends FunctionReferenceImpl implements Function1 {
	public VisemeAnalyzerFactory(int arity, Object receiver, Class owner, String name, String signature) {
		super(arity, receiver, owner, name, signature, 0);
	}

	/**
	 * The receiver must be a NativeVisemeNative and the argument a non-null profile, or the cast
	 * or the null check throws.
	 */
	@Override
	public final Object invoke(Object obj) {
		VisemeAnalysisProfile visemeAnalysisProfile = (VisemeAnalysisProfile) obj;
		CrashUtils.checkParameterNotNull(visemeAnalysisProfile, "p0");
		return ((NativeVisemeNative) this.receiver).create(visemeAnalysisProfile);
	}
}
