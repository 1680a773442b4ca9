/*
 * Stand-in for the agent-kanban backend (a server that can't be had here): the native API's
 * endpoints and the chat socket, served on 127.0.0.1 by okhttp's mockwebserver.
 */
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend extends Dispatcher {
    private static final String BASE = "/agent-kanban";

    public final MockWebServer server = new MockWebServer();
    /** Registered devices by deviceId, each the body it registered with. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Call actions as received: callId, roomId, action. */
    public final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    private final Map<String, List<WebSocket>> calls = new ConcurrentHashMap<>();
    private final JSONArray iceServers;

    public Backend(JSONArray iceServers) throws IOException {
        this.iceServers = iceServers;
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The address for the app's ritm.backend setting. */
    public String url() {
        return server.url(BASE).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = String.valueOf(request.getPath());
        try {
            switch (path.startsWith(BASE) ? path.substring(BASE.length()) : path) {
                case "/api/native/device/register": {
                    JSONObject body = body(request);
                    String deviceId = body.optString("deviceId");
                    if (deviceId.isEmpty() || body.optString("deviceSecret").isEmpty()
                            || body.optString("fcmToken").isEmpty()) {
                        return json(400, new JSONObject().put("ok", false));
                    }
                    devices.put(deviceId, body);
                    return json(200, new JSONObject().put("ok", true));
                }
                case "/api/native/call/screen/ice": {
                    JSONObject body = body(request);
                    JSONObject device = devices.get(body.optString("deviceId"));
                    if (device == null || !device.optString("deviceSecret").equals(body.optString("deviceSecret"))) {
                        return json(403, new JSONObject().put("ok", false));
                    }
                    return json(200, new JSONObject().put("ok", true)
                            .put("data", new JSONObject().put("iceServers", iceServers)));
                }
                case "/api/native/call/action": {
                    JSONObject body = body(request);
                    actions.add(new JSONObject()
                            .put("callId", body.optString("callId"))
                            .put("roomId", body.optString("roomId"))
                            .put("action", body.optString("action")));
                    return json(200, new JSONObject().put("ok", true));
                }
                case "/api/chat/socket":
                    return new MockResponse().withWebSocketUpgrade(new Relay(String.valueOf(request.getHeader("X-RITM-Call-Id"))));
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    /** Reads a copy, so the recorded request keeps its body. */
    private static JSONObject body(RecordedRequest request) throws JSONException {
        return new JSONObject(request.getBody().clone().readUtf8());
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    /** Sockets with the same call id join one call; each text goes to the call's other sockets. */
    private final class Relay extends WebSocketListener {
        private final String callId;

        Relay(String callId) {
            this.callId = callId;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            calls.computeIfAbsent(callId, key -> new CopyOnWriteArrayList<>()).add(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            for (WebSocket other : calls.getOrDefault(callId, List.of())) {
                if (other != socket) other.send(text);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            leave(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            leave(socket);
        }

        private void leave(WebSocket socket) {
            List<WebSocket> sockets = calls.get(callId);
            if (sockets != null) sockets.remove(socket);
        }
    }

    /** Starts the stand-in with the ICE server URLs given as arguments and serves until stopped. */
    public static void main(String[] args) throws Exception {
        JSONArray iceServers = new JSONArray();
        for (String url : args) {
            iceServers.put(new JSONObject().put("urls", url));
        }
        Backend backend = new Backend(iceServers);
        System.out.println("Backend stand-in at " + backend.url());
        Thread.currentThread().join();
    }
}
