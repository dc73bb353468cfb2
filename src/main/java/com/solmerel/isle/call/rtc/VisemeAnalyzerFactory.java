package com.solmerel.isle.call.rtc;

import app.rtc.VisemeAnalysisProfile;

import app.crash3.CrashUtils;

import w2.l_2;

import collections.g_2;

public final class VisemeAnalyzerFactory extends g_2 implements l_2 {
	public VisemeAnalyzerFactory(int arity, Object receiver, Class owner, String name, String signature) {
		super(arity, receiver, owner, name, signature);
	}

	/**
	 * Forwards a non-null profile to create on the bound receiver, which must be a
	 * NativeVisemeNative.
	 */
	@Override
	public final Object c(Object obj) {
		VisemeAnalysisProfile visemeAnalysisProfile = (VisemeAnalysisProfile) obj;
		CrashUtils.checkParameterNotNull(visemeAnalysisProfile, "p0");
		return ((NativeVisemeNative) this.b).create(visemeAnalysisProfile);
	}
}
