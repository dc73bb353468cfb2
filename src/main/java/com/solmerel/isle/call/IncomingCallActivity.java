/*
 * Shows a full-screen incoming call that can appear over the lock screen. onCreate first styles
 * the system bars dark, cancels notification 9001 and asks to be shown over the keyguard, then
 * validates the intent extras and finishes at once if any check fails. A valid call inflates the
 * layout, starts a looping ringtone when the ringer settings allow it, schedules a timeout at the
 * expiry instant and wires the answer and decline buttons. onDestroy undoes that setup: it removes
 * the pending timeout, releases the player and cancels the same notification.
 */
package com.solmerel.isle.call;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.k_2;
import androidx.activity.x_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.solmerel.isle.R;

import app.call2.ActivityWindowHelper;
import app.call2.CallAcceptClickListener;
import app.call2.CallDeclineClickListener;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

public final class IncomingCallActivity extends AppCompatActivity {

	/**
	 * Whole-string match of one or more word characters or hyphens: "call_7-b" passes, while "a b"
	 * and the empty string fail.
	 */
	public static final Regex SESSION_ID_PATTERN = new Regex("^[\\w-]+$");
	/**
	 * Requires the 8-4-4-4-12 hex layout of a UUID in either letter case; braces or missing
	 * hyphens fail.
	 */
	public static final Regex INVITE_ID_PATTERN = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread and the same handler can
	 * remove it in onDestroy.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public k_2 timeoutRunnable;
	public MediaPlayer ringtonePlayer;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int callBgColor = Color.parseColor("#1A1A1E");
		// Each window call sits in its own try block, so one failure does not skip the remaining
		// styling steps.
		if (Build.VERSION.SDK_INT >= 29) {
			try {
				x_2.w(getWindow());
			} catch (Exception unused) {
			}

			try {
				getWindow().setNavigationBarContrastEnforced(false);
			} catch (Exception unused) {
			}
		}
		try {
			getWindow().setStatusBarColor(callBgColor);
		} catch (Exception unused) {
		}
		try {
			getWindow().setNavigationBarColor(callBgColor);
		} catch (Exception unused) {
		}
		if (Build.VERSION.SDK_INT >= 28) {
			try {
				getWindow().setNavigationBarDividerColor(callBgColor);
			} catch (Exception unused) {
			}
		}
		try {
			Window window = getWindow();
			// Light icons on the dark call background.
			WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
			controller.setAppearanceLightStatusBars(false);
			controller.setAppearanceLightNavigationBars(false);
		} catch (Exception unused) {
		}

		Object notificationService = getSystemService(NOTIFICATION_SERVICE);
		NotificationManager nm = notificationService instanceof NotificationManager
			? (NotificationManager) notificationService : null;
		if (nm != null) {
			nm.cancel(9001);
		}

		// From API 27 the helper calls and a keyguard dismissal request are used; older releases
		// set the dismiss-keyguard, show-when-locked and turn-screen-on window flags instead.
		if (Build.VERSION.SDK_INT >= 27) {
			ActivityWindowHelper.showOverLockscreen(this);
			ActivityWindowHelper.turnScreenOn(this);
			Object keyguardService = getSystemService(KEYGUARD_SERVICE);
			KeyguardManager km = keyguardService instanceof KeyguardManager
				? (KeyguardManager) keyguardService : null;
			if (km != null) {
				km.requestDismissKeyguard(this, null);
			}
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		// A missing session or invite id ends the activity. A missing caller name falls back to
		// "AI", and a missing expiry becomes the empty string, which fails the later parse check.
		String sessionId = getIntent().getStringExtra("session_id");
		if (sessionId == null) {
			finish();
			return;
		}
		String callerName = getIntent().getStringExtra("caller_name");
		if (callerName == null) {
			callerName = "AI";
		}
		String inviteId = getIntent().getStringExtra("invite_id");
		if (inviteId == null) {
			finish();
			return;
		}
		String expiresIso = getIntent().getStringExtra("expires_at");
		if (expiresIso == null) {
			expiresIso = "";
		}

		// The trimmed expiry is parsed first as an ISO date-time with an offset and then as an
		// Instant. A blank value, or failure of both parses, leaves expiresAt null and the
		// activity finishes.
		String normalized = StringsKt.trim((CharSequence) expiresIso).toString();
		Instant expiresAt = null;
		if (!StringsKt.isBlank(normalized)) {
			try {
				expiresAt = OffsetDateTime.parse(normalized).toInstant();
			} catch (DateTimeParseException ignored1) {
				try {
					expiresAt = Instant.parse(normalized);
				} catch (DateTimeParseException ignored2) {
				}
			}
		}

		if (expiresAt == null) {
			finish();
			return;
		}
		// isAfter is false when the expiry equals now, so an expiry at exactly the current instant
		// is rejected too.
		if (!SESSION_ID_PATTERN.matches(sessionId)
			|| !INVITE_ID_PATTERN.matches(inviteId)
			|| !expiresAt.isAfter(Instant.now())) {
			finish();
			return;
		}

		// The layout is inflated only after validation, so a rejected intent never shows the call
		// screen.
		setContentView(R.layout.activity_incoming_call);

		Object audioService = getSystemService(AUDIO_SERVICE);
		AudioManager audioManager = audioService instanceof AudioManager ? (AudioManager) audioService : null;
		if (audioManager != null) {
			// Ring only in normal ringer mode with audible notification volume.
			int i = (audioManager.getRingerMode() == 2 && audioManager.getStreamVolume(5) > 0) ? 1 : 0;
			if (i == 1) {
				MediaPlayer player = null;
				AssetFileDescriptor afd = null;
				try {
					player = new MediaPlayer();
					player.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build());
					// The descriptor is closed and nulled right after setDataSource, so the catch
					// block cannot close it twice. Any failure releases the player and leaves
					// ringtonePlayer null, so onDestroy has nothing to stop.
					afd = getResources().openRawResourceFd(R.raw.ringtone);
					if (afd != null) {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						afd = null;
						player.setLooping(true);
						player.prepare();
						player.start();
						ringtonePlayer = player;
					}
				} catch (Exception ignored) {
					if (afd != null) {
						try {
							afd.close();
						} catch (Exception ignoredClose) {
						}
					}
					if (player != null) {
						player.release();
					}
				}
			}
		}

		// Time has passed since validation, so the delay is recomputed. An expiry 30000 ms ahead
		// posts the timeout 30000 ms out; a result at or below zero finishes instead.
		long delayMs = expiresAt.toEpochMilli() - Instant.now().toEpochMilli();
		if (delayMs <= 0) {
			finish();
		} else {
			timeoutRunnable = new k_2(19, this);
			handler.postDelayed(timeoutRunnable, delayMs);
		}

		Button btnAnswer = findViewById(R.id.btn_answer);
		if (btnAnswer != null) {
			btnAnswer.setOnClickListener(new CallAcceptClickListener(this, sessionId, inviteId, expiresAt));
		}

		Button btnDecline = findViewById(R.id.btn_decline);
		if (btnDecline != null) {
			btnDecline.setOnClickListener(new CallDeclineClickListener(this));
		}

		TextView tvCallerName = findViewById(R.id.tv_caller_name);
		if (tvCallerName != null) {
			tvCallerName.setText(callerName);
		}
	}

	@Override
	public final void onDestroy() {
		// Removing the callback keeps the timeout from running against a destroyed activity.
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
		if (ringtonePlayer != null) {
			// stop can throw IllegalStateException when the player is not in a stoppable state;
			// release still runs afterwards.
			try {
				ringtonePlayer.stop();
			} catch (Exception ignored) {
			}
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		Object notificationService = getSystemService(NOTIFICATION_SERVICE);
		NotificationManager nm = notificationService instanceof NotificationManager
			? (NotificationManager) notificationService : null;
		if (nm != null) {
			nm.cancel(9001);
		}
		super.onDestroy();
	}

}
