package notification;

import ru.melnonor.agent.R;

public final class NotificationIcons {
    public static final int smallIcon = R.drawable.ic_notification;

    private NotificationIcons() {
    }
}
