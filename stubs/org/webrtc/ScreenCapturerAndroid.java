/* Stand-in for the WebRTC engine (the served Android AAR is native code for devices and cannot load on the JVM). */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures the screen granted by the projection intent; here it keeps its started and stopped state. */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent permissionData;
    private final MediaProjection.Callback callback;
    private CapturerObserver observer;
    private boolean started;
    private boolean disposed;

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        this.permissionData = permissionData;
        this.callback = callback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        if (surfaceTextureHelper == null || observer == null) throw new IllegalArgumentException("capturer needs a texture helper and an observer");
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null || disposed) throw new IllegalStateException("capturer is not initialized");
        started = true;
    }

    @Override
    public synchronized void stopCapture() {
        started = false;
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
