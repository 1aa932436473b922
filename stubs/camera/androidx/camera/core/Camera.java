// Stand-in for CameraX's Camera, compiled with the app because CameraX is served by no registry here:
// one lens of a stand-in camera device. The back lens has a flash unit and its sensor mounted at 90°,
// the front lens has no flash and its sensor at 270°.
package androidx.camera.core;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public final class Camera implements CameraInfo, CameraControl {

    public final int lensFacing;
    public final int sensorRotationDegrees;
    public float linearZoom;

    public Camera(int lensFacing) {
        this.lensFacing = lensFacing;
        sensorRotationDegrees = lensFacing == CameraSelector.LENS_FACING_BACK ? 90 : 270;
    }

    public CameraInfo getCameraInfo() { return this; }

    public CameraControl getCameraControl() { return this; }

    @Override public boolean hasFlashUnit() { return lensFacing == CameraSelector.LENS_FACING_BACK; }

    @Override public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        this.linearZoom = linearZoom;
        ResolvableFuture<Void> done = ResolvableFuture.create();
        done.set(null);
        return done;
    }
}
