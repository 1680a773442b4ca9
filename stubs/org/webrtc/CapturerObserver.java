/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

/** Receives the frames a capturer makes. */
public interface CapturerObserver {
}
