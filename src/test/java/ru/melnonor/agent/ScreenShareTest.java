package ru.melnonor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest extends BackendTest {
    private static final String CALL = "3f2b8c1e-5a7d-4e9f-8b6a-1c2d3e4f5a6b";
    private static final String ROOM = "direct:0123456789abcdef0123456789abcdef";

    private final OkHttpClient client = new OkHttpClient();
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private WebSocket web;

    @After
    public void closeWebSide() {
        if (web != null) web.cancel();
        client.dispatcher().executorService().shutdown();
    }

    /** The web side of the call joins the call's socket at the stand-in. */
    private void joinWebSide() throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        web = client.newWebSocket(new Request.Builder().url(DeviceApi.getSocketUrl()).header("X-RITM-Call-Id", CALL).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        open.countDown();
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        try {
                            received.add(new JSONObject(text));
                        } catch (Exception ignored) {
                        }
                    }
                });
        assertTrue(open.await(10, TimeUnit.SECONDS));
    }

    private ServiceController<ScreenShareService> startShare(boolean registered) throws Exception {
        if (registered) {
            DeviceApi.uploadFcmToken(context, "token");
            awaitDeviceApi();
        }
        ServiceController<ScreenShareService> controller = Robolectric.buildService(ScreenShareService.class,
                ScreenShareService.createStartIntent(context, CALL, ROOM, Activity.RESULT_OK, new Intent())).create();
        controller.startCommand(0, 1);
        return controller;
    }

    private JSONObject next(String action) throws InterruptedException {
        while (true) {
            JSONObject message = received.poll(10, TimeUnit.SECONDS);
            if (message == null) throw new AssertionError("no " + action);
            if (action.equals(message.optString("action"))) return message;
        }
    }

    private void send(String action, JSONObject extra) throws Exception {
        extra.put("type", "call-signal").put("callId", CALL).put("roomId", ROOM).put("action", action);
        web.send(extra.toString());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String statusText() {
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1375793409);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void shareSendsTheOfferTradesCandidatesAndStops() throws Exception {
        joinWebSide();
        ServiceController<ScreenShareService> controller = startShare(true);
        JSONObject offer = next("screen-offer");
        assertEquals(ROOM, offer.getString("roomId"));
        assertTrue(offer.getString("sdp").contains("m=video"));
        JSONObject local = next("screen-ice").getJSONObject("candidate");
        assertTrue(local.getString("candidate").contains(" typ host"));
        assertEquals("0", local.getString("sdpMid"));

        send("screen-answer", new JSONObject().put("sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\n"));
        send("screen-ice", new JSONObject().put("candidate", new JSONObject()
                .put("candidate", "candidate:9 1 udp 1 127.0.0.1 40000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)));
        await(() -> "Экран виден собеседнику".equals(statusText()));
        Object session = field(controller.get(), "session");
        Object peer = field(session, "peerConnection");
        await(() -> {
            try {
                return ((List<?>) field(peer, "remoteCandidates")).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(SessionDescription.Type.ANSWER, ((SessionDescription) field(peer, "remoteDescription")).type);

        // Stop from the notification stops the service, and the peer hears screen-stop.
        new ScreenShareActionReceiver().onReceive(context, null);
        assertEquals(new ComponentName(context, ScreenShareService.class), shadowOf(context).getNextStoppedService().getComponent());
        controller.destroy();
        assertEquals(CALL, next("screen-stop").getString("callId"));
        await(() -> {
            try {
                return (Boolean) field(session, "stopped") && field(session, "capturer") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void peerHangupIsAckedAndEndsTheShareWhileOtherCallsAreIgnored() throws Exception {
        joinWebSide();
        ServiceController<ScreenShareService> controller = startShare(true);
        next("screen-offer");
        web.send(new JSONObject().put("type", "call-signal").put("callId", "other").put("roomId", ROOM)
                .put("action", "hangup").put("signalId", "s-other").toString());
        send("hangup", new JSONObject().put("signalId", "s-1"));
        JSONObject ack = next("hangup");
        assertEquals("call-signal-ack", ack.getString("type"));
        assertEquals("s-1", ack.getString("signalId"));
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void refusedIceEndsTheShareWithoutASocket() throws Exception {
        ServiceController<ScreenShareService> controller = startShare(false);
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("/agent-kanban/api/native/call/screen/ice", backend.server.takeRequest().getPath());
        assertEquals(1, backend.server.getRequestCount());
    }

    @Test
    public void theLinkAsksForConsentAndStartsTheShare() {
        Uri link = Uri.parse("ritmagent://screen-share?call=" + CALL + "&room=" + ROOM);
        Activity activity = Robolectric.buildActivity(ScreenShareActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Показ экрана отменён", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(context).getNextStartedService());

        activity = Robolectric.buildActivity(ScreenShareActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(CALL, start.getStringExtra("screen_call_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badLinksShowTheirToastAndStopLinksStopTheShare() {
        String[] bad = {"call=not-a-uuid&room=" + ROOM, "call=" + CALL + "&room=direct:xyz"};
        for (String query : bad) {
            Activity activity = Robolectric.buildActivity(ScreenShareActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("ritmagent://screen-share?" + query))).setup().get();
            assertEquals("Не удалось определить видеозвонок", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        }
        Robolectric.buildActivity(ScreenShareActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ritmagent://screen-share?action=stop"))).setup();
        assertEquals(new ComponentName(context, ScreenShareService.class), shadowOf(context).getNextStoppedService().getComponent());
    }
}
