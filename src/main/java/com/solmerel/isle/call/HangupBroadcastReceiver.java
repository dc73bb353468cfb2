/*
 * Handles the hangup broadcast: when the action matches and the weakly held main activity still
 * exists, it posts a MainActivityAction built with code 3 to that activity's UI thread; otherwise
 * it does nothing.
 */
package com.solmerel.isle.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.crash3.CrashUtils;

import app.webview2.MainActivityAction;

import com.solmerel.isle.MainActivity;

import java.lang.ref.Reference;

public final class HangupBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		CrashUtils.checkParameterNotNull(context, "context");
		CrashUtils.checkParameterNotNull(intent, "intent");
		// A null action also fails this comparison and returns early.
		if (!CrashUtils.equalsNullSafe(intent.getAction(), "com.solmerel.isle.call.ACTION_HANGUP")) {
			return;
		}
		// The main activity is held weakly; it may already be gone.
		Reference reference = MainActivity.instanceRef;
		if (reference != null) {
			MainActivity activity = (MainActivity) reference.get();
			if (activity != null) {
				activity.runOnUiThread(new MainActivityAction(activity, 3));
			}
		}
	}
}
