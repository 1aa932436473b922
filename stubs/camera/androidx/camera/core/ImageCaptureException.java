// Stand-in for CameraX's ImageCaptureException (see Camera): a picture that could not be taken.
package androidx.camera.core;

public class ImageCaptureException extends Exception {

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
