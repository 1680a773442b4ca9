package notification;

import android.app.Notification;
import android.content.Context;

public final class BuilderFactory {
    private BuilderFactory() {
    }

    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
