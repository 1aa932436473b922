// Stand-in for CameraX's ImageCapture (see Camera): takePicture writes a real one-colour JPEG frame
// from the bound lens, tagged with the EXIF orientation that turns it upright.
package androidx.camera.core;

import android.view.Surface;

import androidx.exifinterface.media.ExifInterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

public final class ImageCapture extends UseCase {

    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_FILE_IO = 1;

    private int flashMode = FLASH_MODE_OFF;
    private int targetRotation = Surface.ROTATION_0;

    public void setFlashMode(int flashMode) { this.flashMode = flashMode; }

    public void setTargetRotation(int rotation) { targetRotation = rotation; }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        // As in CameraX, the picture is taken and saved after this call returns, by the lens bound then.
        executor.execute(() -> takePicture(options, callback));
    }

    private void takePicture(OutputFileOptions options, OnImageSavedCallback callback) {
        try {
            // The sensor's mounting less the device's turn (a mirrored front lens adds them) is how far
            // a viewer turns the frame clockwise to stand it upright.
            int deviceDegrees = targetRotation * 90;
            int degrees = camera.lensFacing == CameraSelector.LENS_FACING_BACK
                    ? camera.sensorRotationDegrees - deviceDegrees + 360
                    : camera.sensorRotationDegrees + deviceDegrees;
            BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            boolean flashFires = flashMode == FLASH_MODE_ON && camera.hasFlashUnit();
            g.setColor(flashFires ? Color.LIGHT_GRAY : Color.DARK_GRAY);
            g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
            g.dispose();
            if (!ImageIO.write(frame, "jpg", options.file)) throw new IllegalStateException("no JPEG writer");
            ExifInterface exif = new ExifInterface(options.file);
            exif.resetOrientation();
            exif.rotate(degrees % 360);
            exif.saveAttributes();
        } catch (Exception e) {
            callback.onError(new ImageCaptureException(ERROR_FILE_IO, "Cannot save the picture", e));
            return;
        }
        callback.onImageSaved(new OutputFileResults());
    }

    public static final class Builder {
        public Builder setCaptureMode(int captureMode) { return this; }

        public ImageCapture build() { return new ImageCapture(); }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class OutputFileResults {}

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
