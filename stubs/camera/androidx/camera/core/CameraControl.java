// Stand-in for CameraX's CameraControl (see Camera): the controls of a bound lens.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setLinearZoom(float linearZoom);
}
