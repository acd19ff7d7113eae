/*
 * Runs a single call as a foreground service. onStartCommand binds the service to one call id,
 * takes a wake lock, goes foreground and starts a thread that polls /call-status every 500 ms.
 * Polled statuses, engineUpdate pushes and action replies all pass through publish, which stores
 * lastState and refreshes the ringtone, notification and CALL_CHANGED broadcast on the main
 * thread. CallAudio is opened lazily under mediaLock once audio should flow. Hangup, reject,
 * failures and terminal statuses all funnel into endLocally, whose recordEnd lets only the first
 * caller clear running before teardown and stopSelf.
 */
package org.tordanex.local;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class CallService extends Service {
	/**
	 * Used as the foreground notification id and as request code for the content intent (64) and
	 * the hangup action (65).
	 */
	private static final int NOTIFICATION = 64;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance.
	 */
	static volatile CallService current;
	/**
	 * Replaced by a new object on each change rather than edited, so publish's posted runnable can
	 * detect a newer status by reference.
	 */
	static volatile JSONObject lastState = new JSONObject();
	static volatile String localError = "";

	/**
	 * One thread, so answer, generic actions and media-failure checks run one at a time in
	 * submission order.
	 */
	private final ExecutorService actions = Executors.newSingleThreadExecutor();
	/**
	 * Created while the service is constructed on the main thread, so posted runnables run there
	 * and may touch the ringtone and notifications.
	 */
	private final Handler main = new Handler();
	/**
	 * mediaLock guards creating, using and closing media; stateLock makes the running and id
	 * checks atomic with writes to lastState.
	 */
	private final Object mediaLock = new Object();
	private final Object stateLock = new Object();

	/**
	 * Never cleared after a call ends, which is what makes the service refuse a different call
	 * later.
	 */
	private volatile String id = "";
	private volatile boolean running;
	/**
	 * One-shot per service instance; once set it also keeps the ringtone off.
	 */
	private volatile boolean answerRequested;
	/**
	 * Stored even before media exists, so ensureMedia can apply them when the audio opens.
	 */
	private volatile boolean desiredMute;
	private volatile boolean desiredSpeaker;

	private Thread pollThread;
	private CallAudio media;
	private Ringtone ringtone;
	private PowerManager.WakeLock wake;

	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public void onCreate() {
		super.onCreate();
		current = this;
	}

	static Intent intent(Context context, String id, String action) {
		Intent intent = new Intent(context, CallService.class);
		intent.putExtra("id", id);
		intent.setAction(action);
		return intent;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent or a call id there is nothing to bind to.
		if (intent == null) return START_NOT_STICKY;
		final String callId = intent.getStringExtra("id");
		if (callId == null || callId.length() == 0) return START_NOT_STICKY;
		// While a call runs, intents for any other call are ignored.
		if (running && !id.equals(callId)) return START_NOT_STICKY;
		// A late intent for a call that already ended only stops the service and rebroadcasts,
		// instead of restarting it.
		if (!running && callId.equals(lastState.optString("id")) && CallState.terminal(lastState)) {
			stopSelf();
			changed();
			return START_NOT_STICKY;
		}
		// The bound call has ended, so this instance accepts no further call.
		if (!running && id.length() > 0) return START_NOT_STICKY;
		if (!running) {
			id = callId;
			running = true;
			localError = "";
			// Earlier state is kept only when it belongs to this same call.
			if (!callId.equals(lastState.optString("id"))) lastState = new JSONObject();
			try {
				wake = ((PowerManager) getSystemService(POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WhatsAppLegacy:call");
				wake.setReferenceCounted(false);
				// Partial wake lock with a 7,200,000 ms (two hour) timeout; not reference counted,
				// so one release frees it. If it can't be taken, the call goes on without it.
				wake.acquire(7200000);
			} catch (Exception ignored) {
			}
			// Starts with an empty status, so the notification shows the default title and
			// in-progress text until the first publish.
			startForeground(NOTIFICATION, notification(new JSONObject()));
			pollThread = new Thread(new Runnable() {
				@Override public void run() { poll(); }
			}, "CallStatus");
			pollThread.start();
		}
		// Reached for new and already running calls alike, so notification actions work on a live
		// call.
		final String action = intent.getAction();
		if ("answer".equals(action)) {
			answer();
		} else if ("reject".equals(action) || "hangup".equals(action)) {
			action(action);
		}
		return START_NOT_STICKY;
	}

	private void submit(Runnable task) {
		// Drops tasks once the call has ended; after shutdownNow in onDestroy, execute throws and
		// the task is dropped too.
		if (!running) return;
		try {
			actions.execute(task);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Any exception, including a status for another id, counts as a failure; three in a row, about
	 * 1.5 s of sleeps plus request time, end the call as failed, and a good status resets the
	 * count. A terminal status is published and ends the loop.
	 */
	private void poll() {
		int failures = 0;
		while (running) {
			try {
				JSONObject status = CallApi.request(this, "/call-status", null);
				if (!id.equals(status.optString("id"))) throw new IOException("Chiamata non più disponibile");
				if (CallState.terminal(status)) {
					publish(status);
					return;
				}
				String state = status.optString("state");
				boolean answered = status.optBoolean("accepted");
				// Outgoing calls get audio as soon as they connect; incoming calls only once the
				// status reports them accepted.
				if ((state.equals("connecting") || state.equals("active"))
						&& (!status.optBoolean("incoming") || answered)) {
					try {
						synchronized (mediaLock) {
							ensureMedia();
							if (running && media != null) media.enable();
						}
					} catch (Exception ex) {
						// A media error ends the call directly instead of counting as a poll
						// failure.
						fail(message(ex));
						return;
					}
				}
				publish(status);
				failures = 0;
			} catch (Exception ex) {
				failures++;
				if (failures >= 3) {
					fail("Connessione al servizio interrotta");
					return;
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				// The interrupt from endLocally or onDestroy ends polling here.
				return;
			}
		}
	}

	private void changed() {
		// Restricted to this app's package, so only its own receivers get the broadcast.
		sendBroadcast(new Intent(getPackageName() + ".CALL_CHANGED").setPackage(getPackageName()));
	}

	void engineUpdate(JSONObject status) {
		publish(status);
	}

	private void publish(final JSONObject status) {
		if (!id.equals(status.optString("id"))) return;
		if (CallState.terminal(status)) {
			// Terminal statuses never go through the normal path; the reason defaults to
			// remote_hangup when the status has none.
			endLocally(status, status.optString("reason", "remote_hangup"));
			return;
		}
		synchronized (stateLock) {
			// Rechecked under stateLock so a status racing with recordEnd can't overwrite the
			// recorded end after running was cleared.
			if (!running || !id.equals(status.optString("id"))) return;
			lastState = status;
		}
		main.post(new Runnable() {
			@Override public void run() {
				// Skips the UI work if a newer status was stored before this runnable ran.
				if (!running || lastState != status) return;
				String state = status.optString("state");
				// Rings only for an incoming ringing call not yet accepted remotely nor answered
				// locally.
				boolean ringing = status.optBoolean("incoming") && state.equals("ringing")
						&& !status.optBoolean("accepted") && !answerRequested;
				if (ringing) startRingtone();
				else stopRingtone();
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
						.notify(NOTIFICATION, notification(status));
				changed();
			}
		});
	}

	/**
	 * Idempotent: opens CallAudio once, applies the stored mute and speaker values, then publishes
	 * it to media. If open fails, or the call ends meanwhile, the new instance is closed and an
	 * exception thrown, so media never holds a half-built object. CallAudio's error callback goes
	 * through mediaFailure.
	 */
	private void ensureMedia() throws Exception {
		synchronized (mediaLock) {
			if (media != null) return;
			if (!running) throw new IOException("Chiamata terminata");
			CallAudio created = new CallAudio(this, id, new CallAudio.Listener() {
				@Override public void error(String message) {
					mediaFailure(message);
				}
			});
			try {
				created.open();
				if (!running) {
					created.close();
					throw new IOException("Chiamata terminata");
				}
				created.mute(desiredMute);
				created.speaker(desiredSpeaker);
				media = created;
			} catch (Exception ex) {
				created.close();
				throw ex;
			}
		}
	}

	synchronized void answer() {
		// synchronized plus the flag makes answering one-shot even when taps and intents arrive
		// together.
		if (!running || answerRequested) return;
		answerRequested = true;
		main.post(new Runnable() {
			@Override public void run() { stopRingtone(); }
		});
		submit(new Runnable() {
			@Override public void run() {
				try {
					// Audio is opened before the server is told to answer, and enabled afterwards
					// unless the reply is already terminal.
					ensureMedia();
					JSONObject action = CallApi.action(id, "answer");
					action.put("value", false);
					JSONObject status = CallApi.request(CallService.this, "/call-action", action);
					publish(status);
					synchronized (mediaLock) {
						if (running && media != null && !CallState.terminal(status)) media.enable();
					}
				} catch (Exception ex) {
					fail(message(ex));
				}
			}
		});
	}

	void action(final String action) {
		// Hangup and reject end the call locally first so the UI updates without waiting for the
		// network; reject records the reason declined.
		if (action.equals("hangup") || action.equals("reject")) {
			String callId = id;
			// endLocally returns false once the call has already ended, so a repeated hangup sends
			// no second request.
			if (endLocally(null, action.equals("reject") ? "declined" : "local_hangup")) {
				terminalRequest(callId, action);
			}
			return;
		}
		submit(new Runnable() {
			@Override public void run() {
				try {
					publish(CallApi.request(CallService.this, "/call-action", CallApi.action(id, action)));
				} catch (Exception ex) {
					fail(message(ex));
				}
			}
		});
	}

	/**
	 * Uses its own thread and the application context because endLocally has already cleared
	 * running, which makes submit drop tasks, and the service may be destroyed before the request
	 * finishes. Errors are ignored.
	 */
	private void terminalRequest(final String callId, final String action) {
		final Context appContext = getApplicationContext();
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					CallApi.request(appContext, "/call-action", CallApi.action(callId, action));
				} catch (Exception ignored) {
				}
			}
		}, "CallTerminate").start();
	}

	/**
	 * The desired value is kept for media opened later; the live media is changed under mediaLock
	 * so it can't race with closeMedia.
	 */
	void mute(boolean muted) {
		desiredMute = muted;
		synchronized (mediaLock) {
			if (media != null) media.mute(muted);
		}
	}

	void speaker(boolean enabled) {
		desiredSpeaker = enabled;
		synchronized (mediaLock) {
			if (media != null) media.speaker(enabled);
		}
	}

	/**
	 * Reports the requested value, which media may not have yet.
	 */
	boolean muted() {
		return desiredMute;
	}

	boolean speaker() {
		return desiredSpeaker;
	}

	/**
	 * Before failing on a media error, asks the server whether the call already ended; if so that
	 * terminal status, with its own reason, wins.
	 */
	private void mediaFailure(final String message) {
		submit(new Runnable() {
			@Override public void run() {
				try {
					JSONObject status = CallApi.request(CallService.this, "/call-status", null);
					if (id.equals(status.optString("id")) && CallState.terminal(status)) {
						publish(status);
						return;
					}
				} catch (Exception ignored) {
				}
				fail(message);
			}
		});
	}

	/**
	 * Records the message for the UI, ends the call with state failed and tells the server
	 * media-error.
	 */
	private void fail(String message) {
		if (!running) return;
		localError = message;
		String callId = id;
		if (endLocally(null, "media_error")) terminalRequest(callId, "media-error");
	}

	/**
	 * Only the first caller while running gets true. It copies the given status or lastState
	 * through toString so the stored object is new, then fills in the id, a final state
	 * (media_error gives failed, declined gives declined, anything else ended), an ended time in
	 * seconds and the reason. Example: lastState {state: active} with local_hangup becomes state
	 * ended, ended now/1000, reason local_hangup. If copying fails, lastState stays as it was but
	 * the call still ends.
	 */
	private boolean recordEnd(JSONObject status, String reason) {
		synchronized (stateLock) {
			if (!running) return false;
			if (status != null && !id.equals(status.optString("id"))) return false;
			try {
				JSONObject ended = new JSONObject((status == null ? lastState : status).toString());
				ended.put("id", id);
				if (!CallState.terminal(ended)) {
					ended.put("state", reason.equals("media_error") ? "failed"
							: reason.equals("declined") ? "declined" : "ended");
				}
				if (ended.optLong("ended") == 0) {
					ended.put("ended", System.currentTimeMillis() / 1000);
				}
				if (ended.optString("reason").length() == 0) ended.put("reason", reason);
				lastState = ended;
			} catch (Exception ignored) {
			}
			running = false;
			return true;
		}
	}

	private boolean endLocally(JSONObject status, String reason) {
		if (!recordEnd(status, reason)) return false;
		// Stops polling at once; the thread exits from sleep on the interrupt or at its next
		// running check.
		if (pollThread != null) pollThread.interrupt();
		main.post(new Runnable() {
			@Override public void run() {
				stopRingtone();
				releaseWake();
				stopForeground(true);
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel("calls", id.hashCode());
				changed();
			}
		});
		// Media is closed off the main thread, and stopSelf is posted only after the close
		// returns.
		new Thread(new Runnable() {
			@Override public void run() {
				closeMedia();
				main.post(new Runnable() {
					@Override public void run() { stopSelf(); }
				});
			}
		}, "CallRelease").start();
		return true;
	}

	private void closeMedia() {
		synchronized (mediaLock) {
			if (media != null) {
				media.close();
				media = null;
			}
		}
	}

	private void releaseWake() {
		try {
			if (wake != null && wake.isHeld()) wake.release();
		} catch (Exception ignored) {
		}
	}

	private Notification notification(JSONObject status) {
		Intent open = new Intent(this, CallActivity.class);
		open.putExtra("id", id);
		// CLEAR_TOP with SINGLE_TOP brings back an existing call screen instead of stacking a new
		// one.
		open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent click = PendingIntent.getActivity(this, NOTIFICATION, open,
				PendingIntent.FLAG_UPDATE_CURRENT);
		String name = status.optString("name", "WhatsApp");
		boolean ringing = status.optBoolean("incoming") && status.optString("state").equals("ringing");
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(MessageNotifications.icon(this))
				.setContentTitle(name)
				.setContentText(L.tr(this, ringing ? "Chiamata in arrivo" : "Chiamata in corso"))
				.setContentIntent(click)
				.setOngoing(true);
		// The hangup button needs addAction, reached only through Api16 on API 16 and later.
		if (Build.VERSION.SDK_INT >= 16) {
			Api16.end(builder, PendingIntent.getService(this, NOTIFICATION + 1,
					intent(this, id, "hangup"), PendingIntent.FLAG_UPDATE_CURRENT), L.tr(this, "Riaggancia"));
		}
		return builder.getNotification();
	}

	/**
	 * Holds the API 16 call in its own class, so CallService's methods don't reference addAction.
	 */
	@TargetApi(16)
	private static class Api16 {
		static void end(Notification.Builder builder, PendingIntent intent, String label) {
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, label, intent);
		}
	}

	private void startRingtone() {
		// Does nothing while a ringtone plays or when the ringer is silent or vibrate; any error
		// leaves the call silent.
		if (ringtone != null) return;
		try {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
			ringtone = RingtoneManager.getRingtone(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null) ringtone.play();
		} catch (Exception ignored) {
		}
	}

	private void stopRingtone() {
		if (ringtone != null) {
			try {
				ringtone.stop();
			} catch (Exception ignored) {
			}
			ringtone = null;
		}
	}

	@Override public void onDestroy() {
		// Records an end with reason service_stopped if nothing ended the call, then releases
		// everything again; each release checks for already freed resources, so running after
		// endLocally is harmless.
		recordEnd(null, "service_stopped");
		running = false;
		if (pollThread != null) pollThread.interrupt();
		stopRingtone();
		closeMedia();
		releaseWake();
		actions.shutdownNow();
		stopForeground(true);
		if (current == this) current = null;
		changed();
		super.onDestroy();
	}

	private static String message(Exception ex) {
		// Falls back to the exception's class name when it has no message.
		return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
	}
}
