package org.tordanex.local;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

final class BackgroundPolicy {
    static void enter(Service target) {
        // Below API 26 this leaves the foreground and cancels notification 42; newer versions use
        // the separate class.
        if (Build.VERSION.SDK_INT < 26) {
            target.stopForeground(true);
            ((NotificationManager)target.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(42);
            return;
        }
        BackgroundPolicy$Api26.enter(target);
    }
}
