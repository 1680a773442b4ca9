/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

/** Holds a context until released. */
public class EglBase {
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (context == null) throw new IllegalStateException("EglBase has been released");
        return context;
    }

    public void release() {
        context = null;
    }
}
