// Stand-in for CameraX's ProcessCameraProvider (see androidx.camera.core.Camera): the one camera
// device of the process, which binds use cases to its back or front lens.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider DEVICE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> ready = ResolvableFuture.create();
        ready.set(DEVICE);
        return ready;
    }

    /**
     * The owner is ignored: unlike CameraX, use cases stay bound when its lifecycle ends, until
     * unbindAll.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Camera camera = new Camera(selector.lensFacing);
        for (UseCase useCase : useCases) {
            useCase.camera = camera;
            bound.add(useCase);
        }
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) useCase.camera = null;
        bound.clear();
    }
}
