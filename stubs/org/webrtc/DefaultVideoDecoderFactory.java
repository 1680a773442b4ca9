/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {
    }
}
