// Stand-in for CameraX's CameraInfo (see Camera): what a bound lens can do.
package androidx.camera.core;

public interface CameraInfo {
    boolean hasFlashUnit();
}
