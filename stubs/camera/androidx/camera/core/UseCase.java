// Stand-in for CameraX's UseCase (see Camera): what ProcessCameraProvider binds to a lens.
package androidx.camera.core;

public abstract class UseCase {
    /** The lens this use case is bound to; null while unbound. */
    public Camera camera;
}
