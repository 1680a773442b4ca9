package foreground;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** The foreground service type is passed from Q on; older releases have no typed call. */
    public static void start(Service service, int id, Notification notification, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, type);
        } else {
            service.startForeground(id, notification);
        }
    }

    public static void stop(Service service, int flags) {
        service.stopForeground(flags);
    }
}
