/*
 * Receives Firebase Cloud Messaging data messages and turns them into local notifications,
 * choosing a path by the trimmed "type" field. Incoming calls get a full-screen, ongoing call
 * notification with answer and reject actions, call_ended cancels that notification, and chat
 * messages are merged into one inbox-style notification per room or tag. Both call and chat
 * messages run registerPushToken first, and each show path recreates the notification channels
 * before building. Chat notifications keep no state in fields: each new message reads the lines
 * and ids back from the notification currently shown under the same id, appends, trims to six and
 * posts again. New FCM tokens are passed to DeviceApi for upload.
 */
package ru.melnonor.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lookup.PackageLookup;

import registry.Registrar;

public class RitmFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Android keeps the sound, vibration and importance of a channel once it exists, so the
     * settings in createNotificationChannels take effect only under a channel id that has not been
     * created yet.
     */
    private static final String INCOMING_CALL_CHANNEL_ID = "ritm_incoming_calls_v2";
    private static final String CHAT_CHANNEL_ID = "ritm_messages_v1";
    /**
     * Extras key under which each posted chat notification carries its message ids, so that
     * loadNotificationState can read them back to skip redelivered messages.
     */
    private static final String CHAT_MESSAGE_IDS_EXTRA = "ru.melnonor.agent.CHAT_MESSAGE_IDS";
    /**
     * Upper bound for both the shown lines and the remembered ids of one chat notification.
     */
    private static final int MAX_CHAT_LINES = 6;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The FCM library calls this whenever the token rotates, and the new token is forwarded
        // unchanged.
        DeviceApi.uploadFcmToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // A missing or blank type becomes "", which matches no branch, so such messages are
        // dropped without any notification.
        String type = trimOrEmpty(data.get("type"));
        if ("incoming_call".equals(type)) {
            // Registration runs before the notification is shown, and only for calls and chats,
            // not for call_ended.
            registerPushToken(this);
            showIncomingCall(data);
            return;
        }
        if ("call_ended".equals(type)) {
            // An empty or missing callId makes cancelCallNotification return without doing
            // anything.
            cancelCallNotification(trimOrEmpty(data.get("callId")));
            return;
        }
        if ("chat_message".equals(type)) {
            registerPushToken(this);
            showChatMessage(data);
        }
    }

    private void showChatMessage(Map<String, String> data) {
        // Channels are ensured on every message, so the post never targets a channel that does not
        // exist yet.
        createNotificationChannels(this);
        String roomId = trimOrEmpty(data.get("roomId"));
        String title = trimOrEmpty(data.get("title"));
        String body = trimOrEmpty(data.get("body"));
        String tag = trimOrEmpty(data.get("tag"));
        String messageId = trimOrEmpty(data.get("messageId"));
        // A room id is required because it builds the tap link and, when there is no tag, the
        // notification id.
        if (roomId.isEmpty()) {
            return;
        }
        if (title.isEmpty()) {
            title = "РИТМ";
        }
        if (body.isEmpty()) {
            body = "Новое сообщение";
        }
        // Without a server id, a fallback is built from sentAt and the body hash. For example,
        // sentAt "100" and body "hi" give "100:" followed by "hi".hashCode(). Two identical bodies
        // with the same sentAt, or with none, collapse to one id, and the second is treated as a
        // duplicate.
        if (messageId.isEmpty()) {
            messageId = trimOrEmpty(data.get("sentAt")) + ":" + body.hashCode();
        }

        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(DeviceApi.buildRoomLink(roomId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code comes from the room, so each room gets its own PendingIntent rather
        // than one shared by every chat.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                DeviceApi.toNotificationId(roomId),
                intent,
                pendingIntentFlags()
        );

        // A non-empty tag groups messages under one notification regardless of room; otherwise
        // each room has its own notification id.
        int notificationId = DeviceApi.toNotificationId(tag.isEmpty() ? roomId : tag);
        MessageBuffer buffer = loadNotificationState(notificationId);
        // A redelivered message with a known id leaves the buffer unchanged, but the notification
        // is still posted again.
        if (!buffer.messageIds.contains(messageId)) {
            buffer.lines.add(body);
            buffer.messageIds.add(messageId);
        }
        while (buffer.lines.size() > MAX_CHAT_LINES) {
            buffer.lines.remove(0);
        }
        while (buffer.messageIds.size() > MAX_CHAT_LINES) {
            buffer.messageIds.remove(0);
        }

        Notification.InboxStyle style = new Notification.InboxStyle()
                .setBigContentTitle(title);
        for (CharSequence line : buffer.lines) {
            style.addLine(line);
        }
        // The count summary appears only when more than one line is buffered.
        if (buffer.lines.size() > 1) {
            style.setSummaryText(formatNewMessageCount(buffer.lines.size()));
        }

        Notification.Builder builder = createBuilder(CHAT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(18, 151, 135))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(style)
                .setNumber(buffer.lines.size())
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Storing the trimmed id list in the notification's own extras is what lets the next
        // loadNotificationState call find it.
        builder.getExtras().putStringArrayList(CHAT_MESSAGE_IDS_EXTRA, buffer.messageIds);
        notifySafely(notificationId, builder.build());
    }

    private void showIncomingCall(Map<String, String> data) {
        createNotificationChannels(this);
        String callId = trimOrEmpty(data.get("callId"));
        String roomId = trimOrEmpty(data.get("roomId"));
        String callerName = trimOrEmpty(data.get("callerName"));
        // Any media value other than exactly "video" falls back to "audio".
        String media = "video".equals(trimOrEmpty(data.get("media"))) ? "video" : "audio";
        // Both ids are required, because the call id keys the notification and all three request
        // codes below.
        if (callId.isEmpty() || roomId.isEmpty()) {
            return;
        }
        if (callerName.isEmpty()) {
            callerName = "Сотрудник РИТМ";
        }

        Intent answerIntent = buildCallIntent(IncomingCallActivity.class, callId, roomId, callerName, media);
        // Request codes callId+1, +2 and +3 keep the three PendingIntents apart. The content and
        // accept intents share a target and differ only in extras, which PendingIntent matching
        // ignores, so a shared code would make FLAG_UPDATE_CURRENT merge them.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                DeviceApi.toNotificationId(callId) + 1,
                answerIntent,
                pendingIntentFlags()
        );

        Intent acceptIntent = buildCallIntent(IncomingCallActivity.class, callId, roomId, callerName, media);
        acceptIntent.putExtra("ritm_call_action", "accept");
        // SINGLE_TOP with CLEAR_TOP lets accept reach an IncomingCallActivity already opened by
        // the full-screen intent, instead of stacking a second one.
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent acceptPending = PendingIntent.getActivity(
                this,
                DeviceApi.toNotificationId(callId) + 2,
                acceptIntent,
                pendingIntentFlags()
        );

        // Reject goes to a broadcast receiver, so declining opens no screen.
        Intent rejectIntent = buildCallIntent(CallActionReceiver.class, callId, roomId, callerName, media);
        rejectIntent.putExtra("ritm_call_action", "reject");
        PendingIntent rejectPending = PendingIntent.getBroadcast(
                this,
                DeviceApi.toNotificationId(callId) + 3,
                rejectIntent,
                pendingIntentFlags()
        );

        // The notification is ongoing and not auto-cancelled, so it stays until it is cancelled by
        // id or times out. The content intent doubles as the full-screen intent that shows the
        // call screen.
        Notification.Builder builder = createBuilder(INCOMING_CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Color.rgb(18, 151, 135))
                .setContentTitle("video".equals(media) ? "Входящий видеозвонок РИТМ" : "Входящий звонок РИТМ")
                .setContentText(callerName)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true);
        // From O onward, sound and vibration come from the call channel and the notification
        // removes itself after 55 seconds. Older versions have no channels or timeout, so the
        // ringtone and the same vibration pattern are set on the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setTimeoutAfter(55_000L);
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setVibrate(new long[]{0, 600, 250, 600, 250, 900});
        }
        // CallStyle needs S and takes the decline intent before the answer intent. Earlier
        // versions get plain actions and maximum priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                    new Person.Builder()
                            .setName(callerName)
                            .setImportant(true)
                            .build(),
                    rejectPending,
                    acceptPending
            ));
        } else {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отклонить", rejectPending)
                    .addAction(android.R.drawable.sym_action_call, "Ответить", acceptPending)
                    .setPriority(Notification.PRIORITY_MAX);
        }
        // Posted under the plain callId id, which is the same id that cancelCallNotification
        // cancels.
        notifySafely(DeviceApi.toNotificationId(callId), builder.build());
    }

    private Notification.Builder createBuilder(String channelId) {
        // The channel-aware constructor exists only from O; on older versions channelId is not
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, channelId);
        }
        return new Notification.Builder(this);
    }

    private void notifySafely(int id, Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // A SecurityException from notify is swallowed, so the notification is just not shown and
        // message handling does not crash.
        try {
            manager.notify(id, notification);
        } catch (SecurityException ignored) {
        }
    }

    private int pendingIntentFlags() {
        // UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. IMMUTABLE is
        // needed from S, where every PendingIntent must declare its mutability.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    // Picks the Russian plural form for the message count.
    private static String formatNewMessageCount(int count) {
        // Example: 1 and 21 give "новое сообщение"; 2 to 4 and 23 give "новых сообщения"; 11 to 14
        // and 112 hit the first branch; 5 and 25 fall to the default.
        int mod10 = count % 10;
        int mod100 = count % 100;
        if (mod100 >= 11 && mod100 <= 14) {
            return count + " новых сообщений";
        }
        if (mod10 == 1) {
            return count + " новое сообщение";
        }
        if (mod10 >= 2 && mod10 <= 4) {
            return count + " новых сообщения";
        }
        return count + " новых сообщений";
    }

    static void registerPushToken(Context context) {
        // This method is static so other components can call it with any Context. Registration
        // happens only when the lookup returns a match with a non-blank name, and any
        // RuntimeException from the lookup or the registration is swallowed.
        try {
            PackageLookup.Match provider = PackageLookup.find(context.getPackageManager());
            String providerPackage = provider == null ? "" : trimOrEmpty(provider.name);
            if (!providerPackage.isEmpty()) {
                Registrar.register(context.getApplicationContext(), providerPackage);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Restores the shown lines and message ids from the active notification with this id.
    private MessageBuffer loadNotificationState(int notificationId) {
        // An empty buffer is returned when the manager is missing, when no active notification has
        // this id, or when listing throws SecurityException.
        MessageBuffer buffer = new MessageBuffer();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return buffer;
        }
        try {
            // Only the first active notification with a matching id is read, because the loop
            // breaks after it.
            StatusBarNotification[] active = manager.getActiveNotifications();
            for (StatusBarNotification candidate : active) {
                if (candidate.getId() != notificationId) {
                    continue;
                }
                Notification previous = candidate.getNotification();
                Bundle extras = previous.extras;
                // EXTRA_TEXT_LINES is where InboxStyle keeps its lines, so this reads back what
                // the previous post added; null and empty lines are skipped.
                CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (lines != null) {
                    for (CharSequence line : lines) {
                        if (line != null && line.length() > 0) {
                            buffer.lines.add(line);
                        }
                    }
                }
                ArrayList<String> ids = extras.getStringArrayList(CHAT_MESSAGE_IDS_EXTRA);
                if (ids != null) {
                    buffer.messageIds.addAll(ids);
                }
                break;
            }
        } catch (SecurityException ignored) {
        }
        return buffer;
    }

    /**
     * Mutable accumulator for one chat notification. messageIds is an ArrayList because
     * Bundle.putStringArrayList requires that type.
     */
    private static final class MessageBuffer {
        final List<CharSequence> lines = new ArrayList<>();
        final ArrayList<String> messageIds = new ArrayList<>();
    }

    private Intent buildCallIntent(
        Class<?> target,
        String callId,
        String roomId,
        String callerName,
        String media
    ) {
        // Every call intent carries the same four extras under these keys, whichever class it
        // targets.
        Intent intent = new Intent(this, target);
        intent.putExtra("ritm_call_id", callId);
        intent.putExtra("ritm_room_id", roomId);
        intent.putExtra("ritm_caller_name", callerName);
        intent.putExtra("ritm_call_media", media);
        return intent;
    }

    private void cancelCallNotification(String callId) {
        if (callId.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // This cancels the id showIncomingCall posted under. The finish broadcast with the
            // call id is sent even when the manager is unavailable.
            manager.cancel(DeviceApi.toNotificationId(callId));
        }
        IncomingCallActivity.sendCallFinishedBroadcast(this, callId);
    }

    private static String trimOrEmpty(String value) {
        // Null becomes "", so callers only ever need to test isEmpty().
        return value == null ? "" : value.trim();
    }

    static void createNotificationChannels(Context context) {
        // Channels exist only from O; earlier versions set sound on each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
            (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Creating a channel that already exists leaves its sound and importance as they were, so
        // calling this on every message is harmless.
        NotificationChannel incomingCalls = new NotificationChannel(
                INCOMING_CALL_CHANNEL_ID,
                "Входящие звонки РИТМ",
                NotificationManager.IMPORTANCE_HIGH
        );
        incomingCalls.setDescription("Системные входящие аудио- и видеозвонки между сотрудниками");
        incomingCalls.enableVibration(true);
        incomingCalls.setVibrationPattern(new long[]{0, 600, 250, 600, 250, 900});
        incomingCalls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Ringtone usage makes the system treat the channel sound as a ringtone rather than as a
        // notification sound.
        incomingCalls.setSound(ringtone, audioAttributes);
        manager.createNotificationChannel(incomingCalls);

        NotificationChannel messages = new NotificationChannel(
                CHAT_CHANNEL_ID,
                "Сообщения РИТМ",
                NotificationManager.IMPORTANCE_HIGH
        );
        messages.setDescription("Личные сообщения и рабочие чаты РИТМ");
        messages.enableVibration(true);
        // Chat content is hidden on a secure lock screen, which matches the VISIBILITY_PRIVATE set
        // on each chat notification.
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(messages);
    }
}
