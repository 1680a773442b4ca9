/*
 * A foreground service that holds at most one ScreenShareSession and keeps a persistent
 * notification with open and stop actions while it runs. A start intent from createStartIntent
 * carries the call and room ids plus the capture grant. onStartCommand checks that intent, stops
 * any running session, enters the foreground and starts a new session with this service as
 * listener. Session callbacks are posted to the main thread and acted on only when they come from
 * the current session, and destroying the service stops the session and removes the notification.
 */
package ru.melnonor.agent;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;

public final class ScreenShareService extends Service implements ScreenShareSession.ScreenShareListener {
    private static final String CHANNEL_ID = "ritm_screen_share_v1";
    private static final String ACTION_START = "ru.melnonor.agent.action.START_SCREEN_SHARE";
    private static final String EXTRA_CALL_ID = "screen_call_id";
    private static final String EXTRA_ROOM_ID = "screen_room_id";
    private static final String EXTRA_RESULT_CODE = "screen_result_code";
    private static final String EXTRA_PROJECTION_DATA = "screen_projection_data";
    /**
     * A fixed id, so every status update replaces the same foreground notification; the +1 and +2
     * offsets give the stop and open PendingIntents distinct request codes.
     */
    private static final int NOTIFICATION_ID = 1375793409;

    /**
     * Listener callbacks touch session and the notification only through this main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The current session; callbacks from any other instance are ignored by comparing against it.
     */
    private ScreenShareSession session;
    private String callId = "";
    private String roomId = "";

    @Override
    public IBinder onBind(Intent ignored) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the first startForeground.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action leaves nothing to share, so the service stops.
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String nextCallId = trimOrEmpty(intent.getStringExtra(EXTRA_CALL_ID));
        String nextRoomId = trimOrEmpty(intent.getStringExtra(EXTRA_ROOM_ID));
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
        Intent projectionData = getProjectionData(intent);
        // A missing grant, or a result code other than RESULT_OK, cannot start a capture.
        if (resultCode != Activity.RESULT_OK || projectionData == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The field is cleared before the old session is stopped. When that session later reports
        // onStopped, it no longer matches, so it does not stop the service that is about to run
        // the new session.
        ScreenShareSession previous = session;
        session = null;
        if (previous != null) {
            previous.requestStop(true, "Запущен новый показ экрана");
        }

        callId = nextCallId;
        roomId = nextRoomId;
        // startForeground runs before the session is created and started, so the service is
        // already in the foreground with the media projection type when capture begins.
        showStartingNotification("Подключаем показ экрана...");
        session = new ScreenShareSession(
            getApplicationContext(),
            callId,
            roomId,
            projectionData,
            this
        );
        session.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onStatus(ScreenShareSession source, String status) {
        mainHandler.post(() -> {
            // Example: after a restart, a status from the replaced session is dropped here,
            // because session already points to the new one.
            if (session != source) {
                return;
            }
            NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, buildNotification(status));
            }
        });
    }

    @Override
    public void onStopped(ScreenShareSession source, String status) {
        mainHandler.post(() -> {
            // Only the current session's stop ends the service; the status text is not used here.
            if (session != source) {
                return;
            }
            session = null;
            stopSelf();
        });
    }

    @Override
    public void onDestroy() {
        // The same detach-then-stop order as in onStartCommand, so the stopping session's own
        // callback is ignored.
        ScreenShareSession current = session;
        session = null;
        if (current != null) {
            current.requestStop(true, "Показ экрана остановлен");
        }
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void showStartingNotification(String text) {
        int type = 0;
        // The media projection type exists from Q; earlier versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        }
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(text),
            type
        );
    }

    private Notification buildNotification(String text) {
        // Tapping stop sends a broadcast to ScreenShareActionReceiver, which stops this service
        // and so leads to onDestroy.
        Intent stop = new Intent(this, ScreenShareActionReceiver.class);
        PendingIntent stopIntent = PendingIntent.getBroadcast(
            this,
            NOTIFICATION_ID + 1,
            stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Tapping the body reopens the call through its link in LauncherActivity, reusing an
        // instance already on top.
        Intent open = new Intent(this, LauncherActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(DeviceApi.buildCallLink(roomId, callId, false))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID + 2,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        // Blank status text falls back to a default line. OnlyAlertOnce keeps each later status
        // update from sounding or vibrating again.
        builder.setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0B9B86)
            .setContentTitle("РИТМ показывает экран")
            .setContentText(trimOrEmpty(text).isEmpty()
                ? "Экран виден собеседнику"
                : text)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Остановить", stopIntent);
        // From S the system may delay showing foreground notifications, and IMMEDIATE shows this
        // one at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE
            );
        }
        return builder.build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Low importance with no sound or vibration keeps the persistent notification silent.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Показ экрана РИТМ",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Постоянное уведомление во время демонстрации экрана в видеозвонке");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    private Intent getProjectionData(Intent intent) {
        // The typed getParcelableExtra exists from TIRAMISU; older versions use the untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(
                EXTRA_PROJECTION_DATA,
                Intent.class
            );
        }
        return intent.getParcelableExtra(EXTRA_PROJECTION_DATA);
    }

    /**
     * The action and keys here match those read in onStartCommand, which accepts the intent only
     * if resultCode is RESULT_OK and data is not null.
     */
    static Intent createStartIntent(
        Context context,
        String callId,
        String roomId,
        int resultCode,
        Intent data
    ) {
        return new Intent(context, ScreenShareService.class)
            .setAction(ACTION_START)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra(EXTRA_ROOM_ID, roomId)
            .putExtra(EXTRA_RESULT_CODE, resultCode)
            .putExtra(EXTRA_PROJECTION_DATA, data);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
