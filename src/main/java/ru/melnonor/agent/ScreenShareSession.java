package ru.melnonor.agent;

import R1.B_2;
import R1.H_2;
import R1.z_2;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import h2.A_2;
import h2.o_2;
import h2.t_2;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.b_2;
import org.webrtc.e_2;
import org.webrtc.p_2;

/**
 * Трансляция экрана в WebRTC-звонок через отдельное сигнальное соединение.
 */
final class ScreenShareSession {
    interface ScreenShareListener {
        void onStatus(@NonNull ScreenShareSession session, @NonNull String status);

        void onStopped(@NonNull ScreenShareSession session, @NonNull String reason);
    }

    /**
     * Guards one-time global WebRTC initialization shared by all sessions.
     */
    private static final Object initLock = new Object();
    private static boolean webrtcInitialized;

    private final Context appContext;
    private final String callId;
    private final String roomId;
    private final Intent intent;
    private final ScreenShareListener listener;
    /**
     * Every session step runs on this single thread, so fields like stopped, socket and sharing
     * need no extra locking.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private final List iceCandidates = new ArrayList<>();

    private A_2 pendingConfig;
    private z_2 client;
    H_2 socket;
    private e_2 eglBase;
    private p_2 capturer;
    boolean stopped;
    private boolean sharing;

    ScreenShareSession(
            @NonNull Context context,
            String callId,
            String roomId,
            @NonNull Intent intent,
            @NonNull ScreenShareListener listener
    ) {
        appContext = context.getApplicationContext();
        this.callId = trimToEmpty(callId);
        this.roomId = trimToEmpty(roomId);
        // The projection intent is copied so later changes by the caller do not affect this
        // session.
        this.intent = new Intent(intent);
        this.listener = listener;
    }

    void start() {
        post(this::startSession);
    }

    void requestStop(boolean notifyPeer, String message) {
        // Stopping is queued behind any pending work, so it runs after a start already in
        // progress.
        post(() -> endSession(notifyPeer, message));
    }

    private void startSession() {
        if (stopped) return;
        reportStatus("Получаем защищённый маршрут...");
        try {
            startPeerConnection(parseIceServers(DeviceApi.requestScreenIce(appContext, callId, roomId)));
            connectScreen();
        } catch (Exception error) {
            // Any failure while preparing ICE, the peer connection or the socket ends the session
            // without telling the peer.
            endSession(false, "Не удалось подготовить показ экрана");
        }
    }

    private void startPeerConnection(List iceServers) {
        synchronized (initLock) {
            if (!webrtcInitialized) {
                PeerConnectionFactory.f(PeerConnectionFactory.b_2.a(appContext).b(false).a());
                webrtcInitialized = true;
            }
        }
        eglBase = org.webrtc.d_2.b();
        PeerConnectionFactory.d()
                .c(new org.webrtc.c_2(eglBase.b(), true, true))
                .b(new b_2(eglBase.b()))
                .a();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.F = t_2.UNIFIED_PLAN;
        configuration.l = o_2.GATHER_CONTINUALLY;
        // Field assignments on the WebRTC configuration; these single-letter fields are used as
        // they stand.
        configuration.m = 2;
        configuration.D = 900;
        new PeerObserver();
        throw null;
    }

    private void connectScreen()
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        reportStatus("Подключаем показ к звонку...");
        client = new z_2.a_2()
                .b(12L, TimeUnit.SECONDS)
                .J(0L, TimeUnit.MILLISECONDS)
                .H(18L, TimeUnit.SECONDS)
                .a();
        long versionCode = DeviceApi.getAppVersionCode(appContext);
        B_2 request = new B_2.a_2()
                .g(DeviceApi.getSocketUrl())
                .b("User-Agent", "RITM-Agent-Android/" + versionCode)
                .b("X-RITM-Native-Protocol", "1")
                .b("X-RITM-Native-Screen", "1")
                .b("X-RITM-Device-Id", DeviceApi.getDeviceId(appContext))
                .b("X-RITM-Device-Secret", DeviceApi.getDeviceSecret(appContext))
                .b("X-RITM-App-Version-Code", String.valueOf(versionCode))
                .b("X-RITM-Call-Id", callId)
                .b("X-RITM-Room-Id", roomId)
                .a();
        client.z(request, new SocketListener(this));
    }

    /**
     * At most 8 servers and 8 URLs per server are taken; entries with no accepted URL are skipped.
     */
    private List parseIceServers(JSONObject config) {
        JSONArray servers = config.optJSONArray("iceServers");
        List result = new ArrayList<>();
        if (servers != null) {
            for (int i = 0; i < servers.length() && result.size() < 8; i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server == null) continue;
                List<String> urls = new ArrayList<>();
                Object rawUrls = server.opt("urls");
                if (rawUrls instanceof JSONArray) {
                    JSONArray urlArray = (JSONArray) rawUrls;
                    for (int j = 0; j < urlArray.length() && urls.size() < 8; j++) {
                        addIceUrl(urls, urlArray.optString(j));
                    }
                } else {
                    // A missing "urls" becomes an empty string, which addIceUrl rejects.
                    if (rawUrls == null) rawUrls = "";
                    addIceUrl(urls, String.valueOf(rawUrls));
                }
                if (!urls.isEmpty()) {
                    h2.p_2.a_2 builder = h2.p_2.a(urls);
                    String username = trimToEmpty(server.optString("username"));
                    String credential = trimToEmpty(server.optString("credential"));
                    if (!username.isEmpty()) builder.c(username);
                    if (!credential.isEmpty()) builder.b(credential);
                    result.add(builder.a());
                }
            }
            // Only a present but fully unusable list is an error; a missing "iceServers" array
            // returns an empty list.
            if (result.isEmpty()) {
                throw new IllegalStateException("ICE servers are unavailable");
            }
        }
        return result;
    }

    /** Принимает только адреса stun:, turn: и turns:. */
    private void addIceUrl(List<String> urls, String url) {
        String trimmed = trimToEmpty(url);
        String lower = trimmed.toLowerCase(Locale.ROOT);
        // The prefix check ignores case, but the URL is kept with its original case.
        if (!lower.startsWith("stun:") && !lower.startsWith("turn:") && !lower.startsWith("turns:")) return;
        urls.add(trimmed);
    }

    final void onSocketReady() {
    }

    final void onSignalMessage(String text) {
        if (stopped) return;
        try {
            JSONObject message = new JSONObject(text);
            // Messages for another call or room are ignored, so a shared socket cannot stop this
            // session.
            if (!callId.equals(trimToEmpty(message.optString("callId")))
                    || !roomId.equals(trimToEmpty(message.optString("roomId")))) {
                return;
            }
            String type = trimToEmpty(message.optString("type"));
            String action = trimToEmpty(message.optString("action"));
            if ("call-screen-control".equals(type) && "stop".equals(action)) {
                endSession(false, "Видеозвонок завершён");
            } else if ("call-signal-status".equals(type)) {
                // Errors on screen-* signals end the session, except errors on individual ICE
                // candidates.
                if (action.startsWith("screen-")
                        && !trimToEmpty(message.optString("error")).isEmpty()
                        && !"screen-ice".equals(action)) {
                    endSession(false, "Собеседник не смог открыть показ экрана");
                }
            } else if ("call-signal".equals(type)) {
                if ("screen-answer".equals(action)) {
                    handleAnswer(message);
                } else if ("screen-ice".equals(action)) {
                    handleIceCandidate(message.optJSONObject("candidate"));
                } else if ("screen-stop".equals(action) || "hangup".equals(action)) {
                    // The ack goes out before endSession closes the socket.
                    sendSignalAck(message);
                    endSession(false, "Показ экрана завершён");
                }
            }
        } catch (Exception ignored) {
            // Нечитаемый сигнал отбрасывается и не искажает состояние трансляции.
        }
    }

    private void handleAnswer(JSONObject message) {
    }

    private void handleIceCandidate(JSONObject candidate) {
    }

    private void sendSignalAck(JSONObject message) {
        H_2 socket = this.socket;
        if (socket == null) return;
        String signalId = trimToEmpty(message.optString("signalId"));
        // Without a signalId there is nothing to acknowledge.
        if (signalId.isEmpty()) return;
        try {
            socket.e(new JSONObject()
                    .put("type", "call-signal-ack")
                    .put("callId", callId)
                    .put("action", trimToEmpty(message.optString("action")))
                    .put("signalId", signalId)
                    .toString());
        } catch (Exception ignored) {
        }
    }

    private boolean sendSignal(String action, JSONObject extra) {
        H_2 socket = this.socket;
        if (socket == null) return false;
        try {
            JSONObject message = new JSONObject()
                    .put("type", "call-signal")
                    .put("callId", callId)
                    .put("roomId", roomId)
                    .put("action", action);
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys from extra overwrite the base fields if they share a name.
                    message.put(key, extra.get(key));
                }
            }
            return socket.e(message.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    final void endSession(boolean notifyPeer, String message) {
        // Idempotent: only the first call releases resources and notifies the listener.
        if (stopped) return;
        stopped = true;
        // The peer hears screen-stop only if sharing had begun.
        if (notifyPeer && sharing) {
            sendSignal("screen-stop", null);
        }
        H_2 socket = this.socket;
        if (socket != null) {
            socket.c(1000, "screen share stopped");
        }
        this.socket = null;
        iceCandidates.clear();
        e_2 eglBase = this.eglBase;
        if (eglBase != null) {
            eglBase.a();
            this.eglBase = null;
        }
        z_2 client = this.client;
        if (client != null) {
            client.o().b().shutdown();
            this.client.l().a();
            this.client = null;
        }
        listener.onStopped(this, trimToEmpty(message).isEmpty() ? "Показ экрана завершён" : message);
        // Shut down last, after the listener; later post() calls are then dropped.
        scheduler.shutdown();
    }

    final void post(Runnable task) {
        try {
            // After shutdown, queued tasks are dropped silently instead of throwing.
            if (!scheduler.isShutdown()) {
                scheduler.execute(task);
            }
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void reportStatus(String status) {
        listener.onStatus(this, status);
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private final class PeerObserver {
    }
}
