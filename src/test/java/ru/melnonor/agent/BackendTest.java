package ru.melnonor.agent;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** Starts the backend stand-in for each test and points the app's backend setting at it. */
abstract class BackendTest {
    Backend backend;
    Application context;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(new JSONArray().put(new JSONObject().put("urls", "stun:127.0.0.1:3478")));
        System.setProperty("ritm.backend", backend.url());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() throws IOException {
        System.clearProperty("ritm.backend");
        backend.server.shutdown();
    }

    /** Waits until every request queued on DeviceApi's worker before this call has ended. */
    static void awaitDeviceApi() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        DeviceApi.sendCallAction(RuntimeEnvironment.getApplication(), "drain", "", "drain", done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }
}
