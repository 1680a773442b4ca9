/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {
    };
    boolean disposed;

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
        disposed = true;
    }
}
