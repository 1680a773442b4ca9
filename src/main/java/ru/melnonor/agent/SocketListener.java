package ru.melnonor.agent;

import R1.D_2;
import R1.H_2;
import R1.I_2;

/**
 * Moves every socket event onto the session thread, so handlers never race with session state.
 */
class SocketListener extends I_2 {
        private final ScreenShareSession session;

        SocketListener(ScreenShareSession session) {
            this.session = session;
        }

        @Override
        public void f(H_2 webSocket, D_2 response) {
            session.post(() -> {
                // A socket opened after the session stopped is closed at once and never stored.
                if (session.stopped) {
                    webSocket.c(1000, "stopped");
                    return;
                }
                session.socket = webSocket;
                session.onSocketReady();
            });
        }

        @Override
        public void e(H_2 webSocket, String text) {
            session.post(() -> session.onSignalMessage(text));
        }

        @Override
        public void a(H_2 webSocket, int code, String reason) {
            session.post(() -> {
                // A normal close ends the session without notifying the peer.
                if (!session.stopped) session.endSession(false, "Показ экрана отключён");
            });
        }

        @Override
        public void c(H_2 webSocket, Throwable error, D_2 response) {
            session.post(() -> {
                // A failure asks to notify the peer, though the socket is usually unusable by
                // then.
                if (!session.stopped) session.endSession(true, "Соединение показа экрана прервано");
            });
        }
    }
