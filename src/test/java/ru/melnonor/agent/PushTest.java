package ru.melnonor.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTest {
    private RitmFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void createService() {
        service = Robolectric.buildService(RitmFirebaseMessagingService.class).create().get();
        manager = context.getSystemService(NotificationManager.class);
    }

    private void push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification callNotification() {
        return shadowOf(manager).getNotification(DeviceApi.toNotificationId("c1"));
    }

    private JSONObject awaitAction() throws InterruptedException {
        awaitDeviceApi();
        return backend.actions.get(0);
    }

    @Test
    public void incomingCallPostsAFullScreenNotificationWithAnswerAndDecline() throws Exception {
        push("type", "incoming_call", "callId", "c2");
        push("type", "incoming_call", "roomId", "r2");
        assertEquals(0, shadowOf(manager).size());

        push("type", "incoming_call", "callId", "c1", "roomId", "r1", "callerName", "Анна", "media", "video");
        Notification notification = callNotification();
        assertNotNull(notification.fullScreenIntent);

        // Decline: its broadcast rejects the call at the backend.
        PendingIntent decline = notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        decline.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject action = awaitAction();
        assertEquals("c1", action.getString("callId"));
        assertEquals("r1", action.getString("roomId"));
        assertEquals("reject", action.getString("action"));
        assertNull(callNotification());
    }

    @Test
    public void answerOpensTheCallAndAcceptsIt() throws Exception {
        push("type", "incoming_call", "callId", "c1", "roomId", "r1");
        PendingIntent answer = callNotification().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(answer).getSavedIntent()).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(context, LauncherActivity.class), opened.getComponent());
        assertEquals(DeviceApi.buildCallLink("r1", "c1", true), opened.getData());
        assertTrue(activity.isFinishing());
        assertNull(callNotification());
        assertEquals("accept", awaitAction().getString("action"));
    }

    @Test
    public void callEndedRemovesTheNotificationAndClosesTheCallScreen() {
        push("type", "incoming_call", "callId", "c1", "roomId", "r1");
        Intent screen = new Intent(context, IncomingCallActivity.class).putExtra("ritm_call_id", "c1");
        ActivityController<IncomingCallActivity> controller = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup();
        push("type", "call_ended", "callId", "other");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
        push("type", "call_ended", "callId", "c1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(callNotification());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void chatMessagesStackUpToSixLinesOnceEach() {
        push("type", "chat_message", "title", "t", "body", "no room");
        assertEquals(0, shadowOf(manager).size());
        push("type", "chat_message", "roomId", "r1", "messageId", "m0", "body", "line 0");
        Notification first = shadowOf(manager).getNotification(DeviceApi.toNotificationId("r1"));
        assertNull(first.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        push("type", "chat_message", "roomId", "r1", "messageId", "m0", "body", "line 0");
        for (int i = 1; i <= 6; i++) {
            push("type", "chat_message", "roomId", "r1", "messageId", "m" + i, "body", "line " + i);
        }
        Notification notification = shadowOf(manager).getNotification(DeviceApi.toNotificationId("r1"));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(new String[]{"line 1", "line 2", "line 3", "line 4", "line 5", "line 6"},
                java.util.Arrays.stream(lines).map(CharSequence::toString).toArray());
        assertEquals("6 новых сообщений", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void messageCountTakesTheRussianPluralForm() throws Exception {
        Method format = RitmFirebaseMessagingService.class.getDeclaredMethod("formatNewMessageCount", int.class);
        format.setAccessible(true);
        assertEquals("1 новое сообщение", format.invoke(null, 1));
        assertEquals("2 новых сообщения", format.invoke(null, 2));
        assertEquals("5 новых сообщений", format.invoke(null, 5));
        assertEquals("11 новых сообщений", format.invoke(null, 11));
        assertEquals("21 новое сообщение", format.invoke(null, 21));
    }

    @Test
    public void pushesRegisterAgainWithTheProviderWhenOneIsInstalled() {
        push("type", "chat_message", "roomId", "r1", "body", "b");
        assertNull(shadowOf(context).getNextStartedService());

        ComponentName provider = new ComponentName("com.google.android.gms", "com.google.android.gms.Register");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(provider);
        shadowOf(context.getPackageManager()).addIntentFilterForService(provider,
                new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
        push("type", "incoming_call", "callId", "c1", "roomId", "r1");
        Intent register = shadowOf(context).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gms", register.getPackage());
        assertEquals(context.getPackageName(),
                register.getParcelableExtra("app", PendingIntent.class).getCreatorPackage());
    }
}
