/*
 * Turns incoming message envelopes into status-bar notifications, one per chat plus a summary,
 * queued through a NotificationQueue. offer parses and filters the JSON, queues the message and
 * calls schedule, which posts the flush runnable on the main handler after the queue's delay.
 * flush takes at most one message, publishes it, reports the post time and schedules again. The
 * queue and the scheduled and closed flags are guarded by this instance's monitor. The static
 * current field lets static cancel calls reach the newest instance's queue. visibleChat suppresses
 * notifications for the chat on screen.
 */
package org.tordanex.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

final class MessageNotifications {
    static interface Publisher {
        void post(String tag, int identifier, Notification notification);
        void cancel(String tag, int identifier);
    }

    private static final String SUMMARY_TAG = "message-summary";
    /**
     * Holds the chat on screen, or is empty when none is shown; empty matches nothing, since offer
     * rejects empty chats.
     */
    private static volatile String visibleChat = "";
    private static volatile MessageNotifications current;

    private final Context context;
    private final Handler main;
    private final Publisher publisher;
    private final NotificationQueue queue = new NotificationQueue();
    /**
     * True while flush is posted on the handler, so schedule never posts it twice.
     */
    private boolean scheduled;
    private boolean closed;
    private final Runnable flush = new Runnable() {
        public void run() {
            synchronized (MessageNotifications.this) {
                scheduled = false;
                if (closed) return;
                long now = SystemClock.elapsedRealtime();
                NotificationQueue.Message message = queue.take(now);
                if (message != null) {
                    try { publish(message); } catch (Exception ignored) {}
                    queue.posted(SystemClock.elapsedRealtime());
                }
                schedule();
            }
        }
    };

    MessageNotifications(Context context) {
        this(context, new Handler(Looper.getMainLooper()), system(context));
    }

    MessageNotifications(Context context, Handler main, Publisher publisher) {
        this.context = context.getApplicationContext();
        this.main = main;
        this.publisher = publisher;
        // Each new instance replaces current; close clears it only if it still points here.
        current = this;
    }

    private static Publisher system(final Context context) {
        final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return new Publisher() {
            public void post(String tag, int identifier, Notification notification) {
                manager.notify(tag, identifier, notification);
            }
            public void cancel(String tag, int identifier) {
                manager.cancel(tag, identifier);
            }
        };
    }

    static int icon(Context context) {
        int logo = Ui.drawable(context, "notification_logo");
        return logo != 0 ? logo : context.getApplicationInfo().icon;
    }

    private static int id(String chatJid) {
        int value = chatJid.hashCode();
        return value == 42 ? 43 : value;
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    }

    /**
     * Cuts to maximum chars plus an ellipsis, stepping back one char when the cut would split a
     * surrogate pair. With maximum 256, 300 chars give 256 chars plus "…". maximum must be at
     * least 1.
     */
    private static String bounded(String value, int maximum) {
        if (value.length() <= maximum) return value;
        int end = Character.isHighSurrogate(value.charAt(maximum - 1))
            ? maximum - 1 : maximum;
        return value.substring(0, end) + "…";
    }

    void offer(String envelope) {
        try {
            JSONObject notification = new JSONObject(envelope);
            String chat = notification.optString("chat");
            // Drops envelopes with no chat, chats over 256 chars, the chat on screen, and muted
            // chats. ts is in seconds, and 0 or a missing value falls back to now.
            if (chat.length() == 0 || chat.length() > 256
                || chat.equals(visibleChat)
                || settings().getBoolean("muted@" + chat, false)) return;
            long time = notification.optLong("ts");
            if (time <= 0) time = System.currentTimeMillis() / 1000L;
            NotificationQueue.Message message =
                new NotificationQueue.Message(
                    chat, bounded(notification.optString("name"), 256),
                    bounded(notification.optString("text"), 1024), time);
            synchronized (this) {
                if (closed) return;
                queue.offer(message, SystemClock.elapsedRealtime());
                schedule();
            }
        } catch (Exception ignored) {}
    }

    private void schedule() {
        if (closed || scheduled) return;
        // A negative delay from the queue means nothing is posted and scheduled stays false.
        // Callers hold the monitor.
        long delay = queue.delay(SystemClock.elapsedRealtime());
        if (delay < 0) return;
        scheduled = true;
        main.postDelayed(flush, delay);
    }

    private void publish(NotificationQueue.Message message) {
        SharedPreferences preferences = settings();
        String chat = message.chat;
        String suffix = message.summary() ? "" : "@" + chat;
        // Visibility and mute are checked again, since they can change while the message waits;
        // summary messages skip this check.
        if (!message.summary()
            && (chat.equals(visibleChat)
                || preferences.getBoolean("muted@" + chat, false))) return;
        // Per-chat keys such as "sound@chat" fall back to the global key, which defaults to true.
        // A summary has an empty suffix, so it reads only the global keys.
        boolean sound = preferences.getBoolean(
            "sound" + suffix, preferences.getBoolean("sound", true));
        boolean vibration = preferences.getBoolean(
            "vibrate" + suffix, preferences.getBoolean("vibrate", true));
        boolean alert = sound || vibration;
        String title = message.summary() ? "WhatsApp" : message.name;
        // With no name, a chat ending in the user-address suffix is shown as "+" and the part
        // before '@'; other chats get the fixed app title.
        if (title.length() == 0) {
            title = chat.endsWith("@s.whatsapp.net")
                ? "+" + chat.substring(0, chat.indexOf('@')) : "WhatsApp";
        }
        String body = message.summary()
            ? L.tr(context, "Nuovi messaggi")
            : (preferences.getBoolean(
                "preview" + suffix, preferences.getBoolean("preview", true))
                ? L.media(context, message.text)
                : L.tr(context, "Nuovo messaggio"));
        Intent intent = new Intent(context, MainActivity.class);
        // Every PendingIntent uses request code 0, so the per-chat action keeps them apart;
        // FLAG_UPDATE_CURRENT refreshes the extras of the one that matches.
        intent.setAction(message.summary() ? SUMMARY_TAG : "chat:" + chat);
        if (message.summary()) intent.putExtra("notificationMessages", true);
        else {
            intent.putExtra("notificationChat", chat);
            intent.putExtra("notificationName", title);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Sound is requested only when sound is on, while lights are always set. With neither
        // sound nor vibration, setOnlyAlertOnce keeps updates silent.
        Notification.Builder builder =
            new Notification.Builder(context)
                .setSmallIcon(icon(context)).setContentTitle(title)
                .setContentText(body).setWhen(message.timestamp * 1000L)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setDefaults(alert && sound
                    ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
                    : Notification.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(!alert);
        if (alert) {
            builder.setTicker(title + ": " + body);
            if (vibration) builder.setVibrate(new long[] { 0L, 180L });
        }
        String tag = message.summary() ? SUMMARY_TAG : chat;
        publisher.post(tag, id(tag), builder.getNotification());
    }

    private synchronized void cancelPending(String chat) {
        queue.cancel(chat);
        // When the queue is empty after the cancel, the pending flush is unposted too.
        if (queue.size() == 0) {
            main.removeCallbacks(flush);
            scheduled = false;
        }
        String tag = chat.length() == 0 ? SUMMARY_TAG : chat;
        publisher.cancel(tag, id(tag));
    }

    static void cancelChat(Context context, String chatJid) {
        if (chatJid.length() == 0) return;
        MessageNotifications active = current;
        if (active != null) active.cancelPending(chatJid);
        else ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(chatJid, id(chatJid));
    }

    static void clearSummary(Context context) {
        MessageNotifications active = current;
        if (active != null) active.cancelPending("");
        else ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(SUMMARY_TAG, id(SUMMARY_TAG));
    }

    static void visibleConversation(Context context, String chatJid) {
        visibleChat = chatJid == null ? "" : chatJid;
        // Opening a chat also clears that chat's existing notification.
        if (visibleChat.length() > 0)
            cancelChat(context, visibleChat);
    }

    synchronized void close() {
        // After this, offer and flush return early and queued messages are dropped.
        closed = true;
        main.removeCallbacks(flush);
        scheduled = false;
        queue.clear();
        if (current == this) current = null;
    }
}
