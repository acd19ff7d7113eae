/*
 * Switches a service between background and foreground use. Below API 26 it leaves the foreground
 * and removes notification 42. From API 26 it puts the service in the foreground under id 42 with
 * a quiet, low-importance notification. That notification is hidden from the lock screen, and
 * tapping it opens MainActivity.
 */
package org.tordanex.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class BackgroundPolicy {
    static void enter(Service target) {
        // Below API 26 this leaves the foreground and cancels notification 42; newer versions use
        // the nested Api26 class.
        if (Build.VERSION.SDK_INT < 26) {
            target.stopForeground(true);
            ((NotificationManager)target.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(42);
            return;
        }
        Api26.enter(target);
    }

    static final class Api26 {
        static void enter(Service target) {
            NotificationManager manager = (NotificationManager)target.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel has low importance with no sound, vibration, lights or badge.
            NotificationChannel channel = new NotificationChannel("legacy_connection_v2",
                    L.tr(target, "In esecuzione"), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false); channel.enableVibration(false);
            channel.enableLights(false); channel.setSound(null, null);
            // VISIBILITY_SECRET on both the channel and the notification keeps it off the lock
            // screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(target, "legacy_connection_v2");
            builder.setSmallIcon(MessageNotifications.icon(target));
            builder.setContentTitle("WhatsApp").setContentText(L.tr(target, "In esecuzione"));
            builder.setVisibility(Notification.VISIBILITY_SECRET);
            builder.setPriority(Notification.PRIORITY_LOW).setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setShowWhen(false);
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setContentIntent(PendingIntent.getActivity(target, 0,
                    new Intent(target, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Id 42 matches the id cancelled on older API levels.
            target.startForeground(42, builder.build());
        }
    }
}
