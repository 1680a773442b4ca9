/*
 * Keeps this install's identity and calls the backend's native JSON endpoints. A random device id
 * and secret, plus a short-lived bind code, live in one private preferences file and are created
 * when first needed. Every request body starts from buildDeviceInfo, which carries the id, secret
 * and version code. postJson makes the blocking HTTP POST: the FCM upload and call actions run it
 * on one shared background thread, while requestScreenIce blocks its caller. Room links, call
 * links and the socket URL are all built from getBackendUrl.
 */
package ru.melnonor.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Служебные вызовы нативного API: привязка устройства и регистрация FCM. */
abstract class DeviceApi {
    /**
     * One worker thread for uploadFcmToken and sendCallAction, so their requests run one at a time
     * in the order they were queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * One SecureRandom shared by every generated secret and bind code.
     */
    private static final SecureRandom random = new SecureRandom();

    /** The backend's base address: the system property ritm.backend, by default the production one. */
    static String getBackendUrl() {
        return System.getProperty("ritm.backend", "https://backend.example/agent-kanban");
    }

    /**
     * Package-visible access to readVersionCode; gives 0 when the package info cannot be read.
     */
    static long getAppVersionCode(Context context) {
        return readVersionCode(context);
    }

    /** Короткоживущий код привязки; заменяется новым, если старше 8 минут. */
    static synchronized String getBindCode(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The identity is ensured first, so the first caller of any identity method also creates
        // the id and secret before a code is handed out.
        ensureDeviceCredentials(prefs);
        String code = prefs.getString("bind_code", "");
        // A missing timestamp reads as 0, so a code without one always counts as expired below.
        long createdAt = prefs.getLong("bind_created_at", 0);
        // 8 × 60 × 1000 = 480000 ms; a code made at time t is returned unchanged until t + 480000
        // and replaced on the first call after that. The long literals keep the product in long
        // arithmetic.
        if (code.isEmpty() || System.currentTimeMillis() - createdAt > 8L * 60L * 1000L) {
            code = generateSecret();
            prefs.edit()
                    .putString("bind_code", code)
                    .putLong("bind_created_at", System.currentTimeMillis())
                    .apply();
        }
        return code;
    }

    /**
     * Adds the call id to the room link, and nativeCallAction=accept when asked; for room r1, call
     * c1 and accept the query becomes
     * ?source=android&view=chats&room=r1&call=c1&nativeCallAction=accept. A null call id gives an
     * empty call parameter.
     */
    static Uri buildCallLink(String roomId, String callId, boolean acceptNativeIntent) {
        Uri.Builder builder = buildRoomLink(roomId)
                .buildUpon()
                .appendQueryParameter("call", callId != null ? callId : "");
        if (acceptNativeIntent) {
            builder.appendQueryParameter("nativeCallAction", "accept");
        }
        return builder.build();
    }

    static Uri buildRoomLink(String roomId) {
        // Builds the backend base followed by "/?source=android&view=chats&room=<id>". Uri.Builder
        // encodes the room id, and a null id gives an empty room parameter.
        return Uri.parse(getBackendUrl() + "/")
                .buildUpon()
                .appendQueryParameter("source", "android")
                .appendQueryParameter("view", "chats")
                .appendQueryParameter("room", roomId != null ? roomId : "")
                .build();
    }

    /**
     * Synchronized on the class like the other identity methods, so two concurrent first calls
     * cannot each create and save a different id.
     */
    static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        ensureDeviceCredentials(prefs);
        return prefs.getString("device_id", "");
    }

    static synchronized String getDeviceSecret(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Returns the same stored secret that buildDeviceInfo puts into request bodies.
        ensureDeviceCredentials(prefs);
        return prefs.getString("device_secret", "");
    }

    /**
     * The caller must hold the DeviceApi class lock. If either value is missing, both are
     * replaced, so a lost secret also gives the device a new id. apply() updates the in-memory
     * preferences at once and writes to disk later, so reads right after this call already see the
     * new values.
     */
    private static void ensureDeviceCredentials(SharedPreferences prefs) {
        String id = prefs.getString("device_id", "");
        String secret = prefs.getString("device_secret", "");
        if (!id.isEmpty() && !secret.isEmpty()) return;
        prefs.edit()
                .putString("device_id", UUID.randomUUID().toString())
                .putString("device_secret", generateSecret())
                .apply();
    }

    private static long readVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 and later report the long version code, whose high bits can hold a major
            // version; older releases only expose the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            //noinspection deprecation
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // An unreadable package reports version 0, which postJson also uses as its User-Agent
            // fallback.
            return 0L;
        }
    }

    /**
     * Base object for every request body. Only the credential check runs under the class lock; the
     * reads after it still see the saved values because apply() has already updated memory.
     */
    private static JSONObject buildDeviceInfo(Context context) {
        SharedPreferences prefs = getPreferences(context);
        synchronized (DeviceApi.class) {
            ensureDeviceCredentials(prefs);
        }
        JSONObject info = new JSONObject();
        // A failed put is ignored, and the object keeps whichever fields were added before it.
        try {
            info.put("deviceId", prefs.getString("device_id", ""));
            info.put("deviceSecret", prefs.getString("device_secret", ""));
            info.put("appVersionCode", readVersionCode(context));
        } catch (Exception ignored) {
        }
        return info;
    }

    /**
     * The same id always gives the same positive number, for notification ids and request codes:
     * the low 24 bits of its hash under the top byte 0x52; a null id hashes as the string "null".
     */
    static int toNotificationId(String id) {
        // The mask keeps bits 0–23 and the OR sets bits 24–31 to 0x52, so every result lies in
        // 1375731712..1392508927 (0x52000000..0x52FFFFFF).
        return 0x52000000 | (String.valueOf(id).hashCode() & 0x00FFFFFF);
    }

    /**
     * Blocking POST of the body as UTF-8 JSON. Returns the parsed reply, or an empty object for an
     * empty 2xx body. Throws IllegalStateException for any other status and JSONException for a
     * body that is not JSON.
     */
    private static JSONObject postJson(String endpoint, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            // 12 s to connect and 12 s per read, so a stalled backend fails the request instead of
            // holding the worker thread.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-RITM-Native-Protocol", "1");
            // The version is read from the body itself, so a body without appVersionCode sends
            // version 0.
            connection.setRequestProperty("User-Agent", "RITM-Agent-Android/" + body.optLong("appVersionCode", 0));
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact byte length, not the character count, so the body is sent with a
            // Content-Length instead of being buffered or chunked.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            // A non-2xx reply keeps its body in the error stream, which may be null. Either stream
            // is read fully before the status is checked.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String text = stream == null ? "" : readStream(stream);
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("RITM native API HTTP " + status);
            }
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // The application context is used, so a context from any caller reaches the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences("ritm_native_device", Context.MODE_PRIVATE);
    }

    /**
     * Forces a new bind code now and restarts its 8-minute window, whatever the age of the current
     * code.
     */
    static synchronized void rotateBindCode(Context context) {
        SharedPreferences prefs = getPreferences(context);
        ensureDeviceCredentials(prefs);
        prefs.edit()
                .putString("bind_code", generateSecret())
                .putLong("bind_created_at", System.currentTimeMillis())
                .apply();
    }

    private static String generateSecret() {
        // 32 random bytes in URL-safe Base64 with no padding or line breaks: 256 bits make
        // ceil(256 / 6) = 43 characters.
        byte[] buffer = new byte[32];
        random.nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String readStream(InputStream stream) throws IOException {
        // Closes the given stream when done. A read of 0 bytes adds nothing and -1 ends the loop.
        // Decoding happens only at the end, so a multibyte UTF-8 character split across chunks
        // stays intact.
        try (InputStream input = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) >= 0) {
                if (read > 0) buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void refreshFcmToken(Context context) {
        // Only the application context is captured, so the pending listener does not hold the
        // caller's context. A failed or empty token request is dropped without retry.
        Context appContext = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) uploadFcmToken(appContext, task.getResult());
                });
    }

    static void uploadFcmToken(Context context, String fcmToken) {
        // Blank tokens are rejected on the calling thread. The upload then runs on the shared
        // worker and sends the device info, the trimmed token and the current bind code, which
        // getBindCode may renew first. Network and HTTP errors are ignored.
        if (fcmToken == null || fcmToken.trim().isEmpty()) return;
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            JSONObject payload = buildDeviceInfo(appContext);
            try {
                payload.put("fcmToken", fcmToken.trim());
                payload.put("bindCode", getBindCode(appContext));
                postJson(getBackendUrl() + "/api/native/device/register", payload);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs postJson on the caller's thread, so it must be called off the main thread. The reply
     * must have ok set to true and a data object; only that data object is returned.
     */
    static JSONObject requestScreenIce(
            Context context,
            String callId,
            String roomId
    ) throws IOException, JSONException {
        JSONObject payload = buildDeviceInfo(context.getApplicationContext());
        payload.put("callId", callId != null ? callId : "");
        payload.put("roomId", roomId != null ? roomId : "");
        JSONObject response = postJson(getBackendUrl() + "/api/native/call/screen/ice", payload);
        JSONObject data = response.optJSONObject("data");
        if (!response.optBoolean("ok", false) || data == null) {
            throw new IllegalStateException("RITM screen ICE response is invalid");
        }
        return data;
    }

    static String getSocketUrl() {
        // http(s) becomes ws(s): "ws" takes the place of "http".
        return "ws" + getBackendUrl().substring(4) + "/api/chat/socket";
    }

    static void sendCallAction(
            Context context,
            String callId,
            String roomId,
            String action,
            @Nullable Runnable completion
    ) {
        // Queues the request on the shared worker and returns at once. A null action is sent as
        // reject. completion runs on the worker after the attempt, whether the request succeeded,
        // failed or threw.
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            try {
                JSONObject payload = buildDeviceInfo(appContext);
                payload.put("callId", callId != null ? callId : "");
                payload.put("roomId", roomId != null ? roomId : "");
                payload.put("action", action != null ? action : "reject");
                postJson(getBackendUrl() + "/api/native/call/action", payload);
            } catch (Exception ignored) {
            } finally {
                if (completion != null) completion.run();
            }
        });
    }
}
