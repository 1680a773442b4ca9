/*
 * Feeds OkHttp WebSocket events for one ScreenShareSession onto its scheduler. An opened socket is
 * handed to the session and triggers the pending offer, text goes to signal handling, and a close
 * or failure ends the session.
 */
package ru.melnonor.agent;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class SocketListener extends WebSocketListener {
        private final ScreenShareSession session;

        SocketListener(ScreenShareSession session) {
            this.session = session;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            session.post(() -> {
                // A socket that opens after the session stopped is closed at once instead of being
                // kept.
                if (session.stopped) {
                    webSocket.close(1000, "stopped");
                    return;
                }
                session.socket = webSocket;
                session.onSocketReady();
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            session.post(() -> session.onSignalMessage(text));
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            session.post(() -> {
                // An orderly close by the server ends the share without sending screen-stop.
                if (!session.stopped) session.endSession(false, "Показ экрана отключён");
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            session.post(() -> {
                // A failure ends the share and asks endSession to send screen-stop if sharing had
                // begun.
                if (!session.stopped) session.endSession(true, "Соединение показа экрана прервано");
            });
        }
    }
