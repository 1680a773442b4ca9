package ru.melnonor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends BackendTest {
    @Test
    public void launchRegistersTheDeviceAndOpensTheWebApp() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        awaitDeviceApi();
        JSONObject device = backend.devices.get(DeviceApi.getDeviceId(context));
        assertEquals(DeviceApi.getDeviceSecret(context), device.getString("deviceSecret"));
        assertEquals(DeviceApi.getBindCode(context), device.getString("bindCode"));
        assertTrue(device.getString("fcmToken").length() > 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backend.url() + "/?source=android&view=chats&room=", browser.getData().toString());
        assertTrue(activity.isFinishing());

        // A notification tap hands its own link on.
        Uri room = DeviceApi.buildCallLink("direct:1", "c1", true);
        activity = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, room)).setup().get();
        assertEquals(room, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void newTokenIsUploadedAndBlankTokenSendsNothing() throws Exception {
        RitmFirebaseMessagingService service = Robolectric.buildService(RitmFirebaseMessagingService.class).create().get();
        service.onNewToken("  ");
        awaitDeviceApi();
        assertTrue(backend.devices.isEmpty());
        service.onNewToken(" token-1 ");
        awaitDeviceApi();
        assertEquals("token-1", backend.devices.get(DeviceApi.getDeviceId(context)).getString("fcmToken"));
    }

    @Test
    public void backendErrorsLeaveTheAppQuiet() throws Exception {
        MockWebServer failing = new MockWebServer();
        failing.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        System.setProperty("ritm.backend", failing.url("/agent-kanban").toString());
        DeviceApi.uploadFcmToken(context, "token");
        awaitDeviceApi();
        assertEquals("/agent-kanban/api/native/device/register", failing.takeRequest().getPath());
        failing.shutdown();
    }

    @Test
    public void bindCodeIsKeptForEightMinutesThenReplaced() {
        String code = DeviceApi.getBindCode(context);
        assertEquals(code, DeviceApi.getBindCode(context));
        setBindAge(7);
        assertEquals(code, DeviceApi.getBindCode(context));
        setBindAge(9);
        assertNotEquals(code, DeviceApi.getBindCode(context));
    }

    private void setBindAge(int minutes) {
        context.getSharedPreferences("ritm_native_device", 0).edit()
                .putLong("bind_created_at", System.currentTimeMillis() - minutes * 60_000L).commit();
    }

    @Test
    public void concurrentFirstCallsMakeOneDeviceIdentity() throws Exception {
        Set<String> ids = ConcurrentHashMap.newKeySet();
        CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException ignored) {
                }
                ids.add(DeviceApi.getDeviceId(context) + "/" + DeviceApi.getDeviceSecret(context));
            });
            threads[i].start();
        }
        start.countDown();
        for (Thread thread : threads) thread.join();
        assertEquals(1, ids.size());
    }

    @Test
    public void linksCarryTheirKeys() {
        Uri link = DeviceApi.buildCallLink(null, null, false);
        assertEquals(new HashSet<>(java.util.List.of("source", "view", "room", "call")), link.getQueryParameterNames());
        assertEquals("", link.getQueryParameter("call"));
        assertEquals("accept", DeviceApi.buildCallLink("r", "c", true).getQueryParameter("nativeCallAction"));
        assertEquals("ws" + backend.url().substring(4) + "/api/chat/socket", DeviceApi.getSocketUrl());
    }
}
