/*
 * Shares the device screen into an existing call over WebRTC. On its own single-thread scheduler,
 * the session fetches ICE servers from the backend, builds a peer connection with a screen-capture
 * track, creates an offer and opens a WebSocket signalling channel. The offer, and any local
 * candidates found before it, go out once both the offer and the socket exist; the remote answer
 * and candidates come back through onSignalMessage. Callbacks from WebRTC and OkHttp re-post their
 * work onto the scheduler, so session state is handled on one thread. endSession tears everything
 * down once and shuts the scheduler, after which posted tasks are dropped.
 */
package ru.melnonor.agent;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.ContinualGatheringPolicy;
import org.webrtc.PeerConnection.SdpSemantics;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * Трансляция экрана в WebRTC-звонок через отдельное сигнальное соединение.
 */
final class ScreenShareSession {
    /**
     * Called on the session's scheduler thread. onStopped comes at most once per session, because
     * endSession returns early when stopped is already set.
     */
    interface ScreenShareListener {
        void onStatus(@NonNull ScreenShareSession session, @NonNull String status);

        void onStopped(@NonNull ScreenShareSession session, @NonNull String reason);
    }

    /**
     * Guards webrtcInitialized, which is shared by every session, so
     * PeerConnectionFactory.initialize runs at most once per process.
     */
    private static final Object initLock = new Object();
    private static boolean webrtcInitialized;

    private final Context appContext;
    private final String callId;
    private final String roomId;
    private final Intent intent;
    private final ScreenShareListener listener;
    /**
     * Runs every step of the session in order. endSession shuts it down, and post then stops
     * accepting tasks.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Local candidates found before the offer was sent; sendOffer flushes them, and endSession
     * clears them.
     */
    private final List<IceCandidate> iceCandidates = new ArrayList<>();

    /**
     * Set when the offer is created and cleared once it is sent or the session ends.
     */
    private SessionDescription pendingOffer;
    private OkHttpClient client;
    /**
     * Set by SocketListener when the socket opens; null before that and after the session ends.
     */
    WebSocket socket;
    private EglBase eglBase;
    private VideoCapturer capturer;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Once true it is never reset, and each queued step checks it before touching WebRTC or the
     * socket.
     */
    boolean stopped;
    /**
     * True after the offer has gone out. From then on, candidates are sent directly, and a stop
     * with notifyPeer sends screen-stop.
     */
    private boolean sharing;

    ScreenShareSession(
            @NonNull Context context,
            String callId,
            String roomId,
            @NonNull Intent intent,
            @NonNull ScreenShareListener listener
    ) {
        appContext = context.getApplicationContext();
        // Null ids become "", so the equals checks in onSignalMessage and the request headers
        // always have a value.
        this.callId = trimToEmpty(callId);
        this.roomId = trimToEmpty(roomId);
        // A copy of the projection permission intent is kept for ScreenCapturerAndroid.
        this.intent = new Intent(intent);
        this.listener = listener;
    }

    void start() {
        // Returns at once; the network work runs later on the scheduler.
        post(this::startSession);
    }

    void requestStop(boolean notifyPeer, String message) {
        // Queued behind any pending steps. After the session has ended the scheduler is shut down,
        // so the request is dropped.
        post(() -> endSession(notifyPeer, message));
    }

    private void startSession() {
        if (stopped) return;
        reportStatus("Получаем защищённый маршрут...");
        try {
            // ICE servers come first because the peer connection configuration needs them. The
            // peer connection is built before the socket, so the offer may already be waiting when
            // the socket opens.
            startPeerConnection(parseIceServers(DeviceApi.requestScreenIce(appContext, callId, roomId)));
            connectScreen();
        } catch (Exception error) {
            // Any failure (backend request, invalid reply, no usable ICE server, TLS setup) ends
            // the session without notifying the peer.
            endSession(false, "Не удалось подготовить показ экрана");
        }
    }

    private void startPeerConnection(List iceServers) {
        synchronized (initLock) {
            if (!webrtcInitialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setEnableInternalTracer(false).createInitializationOptions());
                webrtcInitialized = true;
            }
        }
        // The EGL context is shared by the encoder, the decoder and the capture texture helper, so
        // endSession releases it only after those are disposed.
        eglBase = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        // Continual gathering keeps producing candidates after network changes; PeerObserver
        // forwards them whenever they arrive.
        configuration.continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.iceCandidatePoolSize = 2;
        configuration.screencastMinBitrate = 900;
        peerConnection = factory.createPeerConnection(configuration, new PeerObserver());
        // The system stopping the projection ends the session like the Stop action.
        capturer = new ScreenCapturerAndroid(intent, new ProjectionCallback() {
            @Override
            public void onStop() {
                requestStop(true, "Показ экрана остановлен");
            }
        });
        // ScreenCapturerAndroid reports itself as a screencast, so the source is tuned for screen
        // content.
        videoSource = factory.createVideoSource(capturer.isScreencast());
        surfaceTextureHelper = SurfaceTextureHelper.create("ScreenCapture", eglBase.getEglBaseContext());
        // The capturer must be initialized with the texture helper and the source's observer
        // before startCapture.
        capturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Captures at the full display size in pixels, e.g. 1080 × 2400 at 15 frames per second.
        capturer.startCapture(metrics.widthPixels, metrics.heightPixels, 15);
        peerConnection.addTrack(factory.createVideoTrack("screen", videoSource), Collections.singletonList("screen"));
        // The offer callback arrives on a WebRTC thread and is re-posted. The stopped check skips
        // it if the session ended meanwhile, since peerConnection is then null.
        peerConnection.createOffer(new SdpStep() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                post(() -> {
                    if (stopped) return;
                    peerConnection.setLocalDescription(new SdpStep(), offer);
                    // The offer waits here until the socket is ready.
                    pendingOffer = offer;
                    sendOffer();
                });
            }
        }, new MediaConstraints());
    }

    private void connectScreen()
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        reportStatus("Подключаем показ к звонку...");
        // A read timeout of 0 means none, so an idle signalling socket stays open; pings every 18
        // s keep it alive and detect a dead connection.
        client = new OkHttpClient.Builder()
                .connectTimeout(12L, TimeUnit.SECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS)
                .pingInterval(18L, TimeUnit.SECONDS)
                .build();
        long versionCode = DeviceApi.getAppVersionCode(appContext);
        // The device id and secret identify the device, and the call and room ids tie this socket
        // to one call.
        Request request = new Request.Builder()
                .url(DeviceApi.getSocketUrl())
                .header("User-Agent", "RITM-Agent-Android/" + versionCode)
                .header("X-RITM-Native-Protocol", "1")
                .header("X-RITM-Native-Screen", "1")
                .header("X-RITM-Device-Id", DeviceApi.getDeviceId(appContext))
                .header("X-RITM-Device-Secret", DeviceApi.getDeviceSecret(appContext))
                .header("X-RITM-App-Version-Code", String.valueOf(versionCode))
                .header("X-RITM-Call-Id", callId)
                .header("X-RITM-Room-Id", roomId)
                .build();
        // Connects asynchronously; the open socket, messages and failures arrive through
        // SocketListener.
        client.newWebSocket(request, new SocketListener(this));
    }

    private List parseIceServers(JSONObject config) {
        JSONArray servers = config.optJSONArray("iceServers");
        List result = new ArrayList<>();
        if (servers != null) {
            // Keeps at most 8 servers, each with at most 8 accepted URLs; the URL limit counts
            // only accepted entries, so rejected ones do not use it up. Entries that are not
            // objects are skipped.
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
                    // A missing urls field becomes "", which addIceUrl rejects, so that server is
                    // skipped.
                    if (rawUrls == null) rawUrls = "";
                    addIceUrl(urls, String.valueOf(rawUrls));
                }
                if (!urls.isEmpty()) {
                    PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
                    // A blank username or credential is left out of the server instead of being
                    // set empty.
                    String username = trimToEmpty(server.optString("username"));
                    String credential = trimToEmpty(server.optString("credential"));
                    if (!username.isEmpty()) builder.setUsername(username);
                    if (!credential.isEmpty()) builder.setPassword(credential);
                    result.add(builder.createIceServer());
                }
            }
            // An iceServers list with no usable entry throws, and startSession then ends the
            // session.
            if (result.isEmpty()) {
                throw new IllegalStateException("ICE servers are unavailable");
            }
        }
        return result;
    }

    /** Принимает только адреса stun:, turn: и turns:. */
    private void addIceUrl(List<String> urls, String url) {
        String trimmed = trimToEmpty(url);
        // The prefix test ignores case, but the URL is kept as given, so "TURN:host" is accepted
        // and stored unchanged.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("stun:") && !lower.startsWith("turn:") && !lower.startsWith("turns:")) return;
        urls.add(trimmed);
    }

    final void onSocketReady() {
        // Called once the socket is set. Whichever of socket-open and offer-created happens second
        // triggers the send.
        sendOffer();
    }

    /** Sends the offer once both it and the socket are ready, then the candidates that waited for it. */
    private void sendOffer() {
        if (pendingOffer == null || socket == null) return;
        try {
            // If the send fails, the offer stays pending and sharing stays false.
            if (!sendSignal("screen-offer", new JSONObject().put("sdp", pendingOffer.description))) return;
        } catch (JSONException e) {
            return;
        }
        pendingOffer = null;
        // sharing is set before the flush, so candidates found from now on bypass the queue.
        sharing = true;
        for (IceCandidate candidate : iceCandidates) {
            sendCandidate(candidate);
        }
        iceCandidates.clear();
    }

    private void sendCandidate(IceCandidate candidate) {
        try {
            // Sent as {"candidate": {"candidate", "sdpMid", "sdpMLineIndex"}} on top of the
            // standard signal fields.
            sendSignal("screen-ice", new JSONObject().put("candidate", new JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)));
        } catch (JSONException ignored) {
        }
    }

    final void onSignalMessage(String text) {
        if (stopped) return;
        try {
            JSONObject message = new JSONObject(text);
            // Messages for another call or room are ignored. Ids are trimmed on both sides; for a
            // c1/r1 session, a message with roomId "r2" is dropped.
            if (!callId.equals(trimToEmpty(message.optString("callId")))
                    || !roomId.equals(trimToEmpty(message.optString("roomId")))) {
                return;
            }
            String type = trimToEmpty(message.optString("type"));
            String action = trimToEmpty(message.optString("action"));
            if ("call-screen-control".equals(type) && "stop".equals(action)) {
                endSession(false, "Видеозвонок завершён");
            } else if ("call-signal-status".equals(type)) {
                // Only an error status for a screen- action other than screen-ice ends the share;
                // a failed candidate delivery is tolerated.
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
                    sendSignalAck(message);
                    endSession(false, "Показ экрана завершён");
                }
            }
        } catch (Exception ignored) {
            // Нечитаемый сигнал отбрасывается и не искажает состояние трансляции.
        }
    }

    private void handleAnswer(JSONObject message) {
        String sdp = message.optString("sdp");
        // After the session ends peerConnection is null, so a late answer is ignored.
        if (peerConnection == null || sdp.isEmpty()) return;
        peerConnection.setRemoteDescription(new SdpStep(), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        // The status is reported as soon as the description is handed to WebRTC; a later failure
        // reaches endSession through SdpStep.
        reportStatus("Экран виден собеседнику");
    }

    private void handleIceCandidate(JSONObject candidate) {
        if (peerConnection == null || candidate == null) return;
        String sdp = candidate.optString("candidate");
        if (sdp.isEmpty()) return;
        peerConnection.addIceCandidate(new IceCandidate(
                candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), sdp));
    }

    private void sendSignalAck(JSONObject message) {
        WebSocket socket = this.socket;
        if (socket == null) return;
        String signalId = trimToEmpty(message.optString("signalId"));
        // Only signals that carry a signalId are acknowledged; the ack echoes the action and call
        // id.
        if (signalId.isEmpty()) return;
        try {
            socket.send(new JSONObject()
                    .put("type", "call-signal-ack")
                    .put("callId", callId)
                    .put("action", trimToEmpty(message.optString("action")))
                    .put("signalId", signalId)
                    .toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false when there is no socket, when OkHttp refuses the message (for example while
     * the socket is closing), or on a JSON error. Keys from extra are copied after the base
     * fields, so a same-named key replaces it.
     */
    private boolean sendSignal(String action, JSONObject extra) {
        WebSocket socket = this.socket;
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
                    message.put(key, extra.get(key));
                }
            }
            return socket.send(message.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    final void endSession(boolean notifyPeer, String message) {
        if (stopped) return;
        // Set first, so nested or later calls return at once.
        stopped = true;
        // The peer is told only if it ever received the offer.
        if (notifyPeer && sharing) {
            sendSignal("screen-stop", null);
        }
        WebSocket socket = this.socket;
        if (socket != null) {
            // 1000 is the normal WebSocket close code.
            socket.close(1000, "screen share stopped");
        }
        this.socket = null;
        iceCandidates.clear();
        pendingOffer = null;
        // Teardown goes capture before source, peer connection before factory, and EGL last, so
        // nothing is disposed while something else still uses it.
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and teardown continues.
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
            capturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        EglBase eglBase = this.eglBase;
        if (eglBase != null) {
            eglBase.release();
            this.eglBase = null;
        }
        OkHttpClient client = this.client;
        if (client != null) {
            // Stops OkHttp's dispatcher threads and drops pooled connections.
            client.dispatcher().executorService().shutdown();
            this.client.connectionPool().evictAll();
            this.client = null;
        }
        // A blank message falls back to the default stop text.
        listener.onStopped(this, trimToEmpty(message).isEmpty() ? "Показ экрана завершён" : message);
        // shutdown lets tasks already queued run; each of them sees stopped and returns.
        scheduler.shutdown();
    }

    final void post(Runnable task) {
        try {
            // The isShutdown check covers the usual case, and the catch covers a shutdown racing
            // with this call.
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

    /** Each local candidate goes out as screen-ice; those found before the offer went out wait for it. */
    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Candidates arrive on a WebRTC thread. They are re-posted so the sharing check and
            // the queue stay on the session thread.
            post(() -> {
                if (stopped) return;
                if (sharing) {
                    sendCandidate(candidate);
                } else {
                    iceCandidates.add(candidate);
                }
            });
        }
    }

    /** A failed description step ends the session; WebRTC calls back off the session thread. */
    private class SdpStep implements SdpObserver {
        /**
         * Successful steps need no action here; offer success is handled by the override in
         * startPeerConnection.
         */
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Ends the session without notifying the peer.
            post(() -> endSession(false, "Не удалось подготовить показ экрана"));
        }

        @Override
        public void onSetFailure(String error) {
            onCreateFailure(error);
        }
    }
}
