// Stand-in for CameraX's Preview (see Camera). The stand-in device streams no frames, so nothing is
// drawn on the surface provider.
package androidx.camera.core;

public final class Preview extends UseCase {

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {}

    public interface SurfaceProvider {}

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
