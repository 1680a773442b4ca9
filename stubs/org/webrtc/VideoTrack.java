/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

public class VideoTrack {
    private final String id;

    VideoTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
