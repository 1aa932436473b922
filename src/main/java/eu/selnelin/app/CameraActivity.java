/*
 * Runs a CameraX capture screen and returns one JPEG to the caller as an activity result.
 * startCamera gets the camera provider asynchronously, then bindCamera builds fresh preview and
 * capture use cases for the current lens and flash mode. Flip, retake and the front-lens fallback
 * all go back through bindCamera. takePhoto writes into the cache, showReview unbinds the camera
 * and shows the decoded shot, and sendShot or cancel finishes the activity. Each bind replaces
 * imageCapture and camera, so listeners read these fields at the moment they are called.
 */
package eu.selnelin.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Кастомная камера.
 *
 * Функции:
 *   - Вспышка: Off -> Auto -> On (цикл по тапу)
 *   - Фронтальная / задняя камера (flip)
 *   - Ползунок зума
 *   - Снимок с учётом EXIF ориентации
 *   - Превью до отправки: Переснять / Отправить
 *   - Обработка поворота экрана (через OrientationEventListener)
 */
public class CameraActivity extends AppCompatActivity {

    public static final String EXTRA_RESULT_URI = "result_uri";

    private PreviewView previewView;
    private ImageView review;
    private View shootBar;
    private View reviewBar;

    private ProcessCameraProvider cameraProvider;
    /**
     * Both stay null until the first successful bind, and each bindCamera swaps in new instances.
     */
    private ImageCapture imageCapture;
    private Camera camera;
    private OrientationEventListener orientationListener;

    // Режим вспышки: Off -> Auto -> On
    private int flashMode = ImageCapture.FLASH_MODE_OFF;
    // Объектив камеры: front или back
    private int lensFacing = CameraSelector.LENS_FACING_BACK;

    /**
     * The photo under review. It is null while shooting, set only once the capture callback
     * reports success, and cleared by backToShooting.
     */
    private File shotFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        previewView = findViewById(R.id.preview);
        review = findViewById(R.id.review);
        shootBar = findViewById(R.id.shootBar);
        reviewBar = findViewById(R.id.reviewBar);

        findViewById(R.id.btnShutter).setOnClickListener(v -> takePhoto());
        findViewById(R.id.btnFlip).setOnClickListener(v -> flipCamera());
        findViewById(R.id.btnFlash).setOnClickListener(v -> toggleFlash());
        findViewById(R.id.btnCancel).setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        findViewById(R.id.btnRetake).setOnClickListener(v -> backToShooting());
        findViewById(R.id.btnSend).setOnClickListener(v -> sendShot());

        // Обновляем target rotation при повороте устройства — чтобы фото всегда было ровно
        orientationListener = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int deg) {
                // ORIENTATION_UNKNOWN comes when the device lies nearly flat. Returning early
                // keeps the last target rotation.
                if (deg == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                int rotation;
                // Sensor degrees turn the other way from Surface rotations. For example, 100 falls
                // in the 45–134 band and gives ROTATION_270, 200 gives ROTATION_180, and both 10
                // and 330 give ROTATION_0.
                if (deg >= 45 && deg < 135) rotation = Surface.ROTATION_270;
                else if (deg >= 135 && deg < 225) rotation = Surface.ROTATION_180;
                else if (deg >= 225 && deg < 315) rotation = Surface.ROTATION_90;
                else rotation = Surface.ROTATION_0;
                if (imageCapture != null) {
                    imageCapture.setTargetRotation(rotation);
                }
            }
        };

        // Binding finishes later, so imageCapture and camera are still null when onCreate returns.
        startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bindCamera and the toast in the catch run on
        // the UI thread.
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindCamera();
            } catch (Exception e) {
                Toast.makeText(this, "Камера недоступна", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera() {
        if (cameraProvider == null) return;
        // Use cases from an earlier bind are released first, which lets flip and retake rebuild
        // everything from scratch.
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();
        // Carries the chosen flash mode into the new capture use case, so a flip keeps it.
        imageCapture.setFlashMode(flashMode);

        CameraSelector selector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        try {
            // This throws when no camera matches the selector. CameraX then starts and stops the
            // bound camera with this activity's lifecycle.
            camera = cameraProvider.bindToLifecycle(this, selector, preview, imageCapture);
            applyFlash();
            setupZoom();
            updateFlashIcon();
            // Orientation listener включаем только когда камера привязана
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        } catch (Exception e) {
            // Если фронтальная камера недоступна — возвращаемся к задней
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                lensFacing = CameraSelector.LENS_FACING_BACK;
                bindCamera();
            } else {
                Toast.makeText(this, "Не удалось запустить камеру", Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void flipCamera() {
        lensFacing = (lensFacing == CameraSelector.LENS_FACING_BACK)
                ? CameraSelector.LENS_FACING_FRONT
                : CameraSelector.LENS_FACING_BACK;
        bindCamera();
        updateFlashIcon();
    }

    private void toggleFlash() {
        // Cycles OFF → AUTO → ON → OFF, and any other value goes to AUTO. The new mode goes to the
        // current capture use case at once and stays in the field for later binds.
        if (flashMode == ImageCapture.FLASH_MODE_AUTO) {
            flashMode = ImageCapture.FLASH_MODE_ON;
        } else if (flashMode == ImageCapture.FLASH_MODE_ON) {
            flashMode = ImageCapture.FLASH_MODE_OFF;
        } else {
            flashMode = ImageCapture.FLASH_MODE_AUTO;
        }
        applyFlash();
        updateFlashIcon();
    }

    private void applyFlash() {
        try {
            if (imageCapture != null) imageCapture.setFlashMode(flashMode);
        } catch (Exception ignored) {}
    }

    private void updateFlashIcon() {
        ImageButton btn = findViewById(R.id.btnFlash);
        if (btn == null) return;
        int resId;
        if (flashMode == ImageCapture.FLASH_MODE_ON) resId = R.drawable.ic_flash_on;
        else if (flashMode == ImageCapture.FLASH_MODE_AUTO) resId = R.drawable.ic_flash_auto;
        else resId = R.drawable.ic_flash_off;
        btn.setImageResource(resId);
        // Если у камеры нет вспышки (фронталка часто) — приглушаем кнопку
        boolean hasFlash = false;
        try {
            // If the camera is null or the lookup throws, the lens counts as having no flash and
            // the button gets alpha 0.35.
            hasFlash = (camera != null) && camera.getCameraInfo().hasFlashUnit();
        } catch (Exception ignored) {}
        btn.setAlpha(hasFlash ? 1.0f : 0.35f);
    }

    private void setupZoom() {
        SeekBar sb = findViewById(R.id.zoomBar);
        if (sb == null || camera == null) return;
        // The listener reads the camera field on every change, so after a rebind it drives the new
        // camera without being registered again.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (camera == null) return;
                try {
                    // The progress is divided by 100 to fit CameraX's 0–1 linear zoom, so progress
                    // 50 gives 0.5.
                    camera.getCameraControl().setLinearZoom(progress / 100f);
                } catch (Exception ignored) {}
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // Сбросить зум при каждом bindCamera
        sb.setProgress(0);
    }

    private void takePhoto() {
        if (imageCapture == null) return;
        try {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists()) dir.mkdirs();

            // Очистим старые фото (>1 часа)
            File[] old = dir.listFiles();
            if (old != null) {
                for (File f : old) {
                    // Deletes files last modified more than 3,600,000 ms (one hour) ago. Pruning
                    // happens only when a shot is taken.
                    if (System.currentTimeMillis() - f.lastModified() > 3600_000L) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                }
            }
            // shotFile becomes this file only once it is saved, so a second shutter tap before
            // then cannot make review and send use an unwritten file.
            File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            ImageCapture.OutputFileOptions opts =
                    new ImageCapture.OutputFileOptions.Builder(file).build();
            // Callbacks run on the main executor, so showReview can touch views directly. On
            // error, shotFile keeps its previous value.
            imageCapture.takePicture(opts, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(ImageCapture.OutputFileResults r) {
                        shotFile = file;
                        showReview();
                    }
                    @Override public void onError(ImageCaptureException e) {
                        Toast.makeText(CameraActivity.this, "Не удалось снять фото", Toast.LENGTH_SHORT).show();
                    }
                });
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось снять фото", Toast.LENGTH_SHORT).show();
        }
    }

    private void showReview() {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so a 4000×3000 shot decodes as 2000×1500, a
            // quarter of the pixels.
            o.inSampleSize = 2;
            // decodeFile returns null on failure. applyExifRotation passes null through, and the
            // review then shows nothing.
            Bitmap bmp = BitmapFactory.decodeFile(shotFile.getAbsolutePath(), o);
            // Поворачиваем bitmap согласно EXIF ориентации
            bmp = applyExifRotation(bmp, shotFile.getAbsolutePath());
            review.setImageBitmap(bmp);
        } catch (Exception ignored) {}

        // Останавливаем preview — экономим батарею пока показываем фото
        if (cameraProvider != null) cameraProvider.unbindAll();
        // Re-enabled by bindCamera when the user retakes.
        if (orientationListener != null) orientationListener.disable();

        previewView.setVisibility(View.GONE);
        review.setVisibility(View.VISIBLE);
        shootBar.setVisibility(View.GONE);
        reviewBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a matrix from the EXIF orientation tag and draws a transformed copy. For example,
     * ROTATE_90 on a 2000×1500 bitmap gives 1500×2000. A missing tag reads as NORMAL, and any
     * exception returns the input unchanged.
     */
    private Bitmap applyExifRotation(Bitmap bmp, String path) {
        if (bmp == null) return null;
        try {
            ExifInterface ex = new ExifInterface(path);
            int orient = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix m = new Matrix();
            // Normal, transpose, transverse and unknown values return the bitmap unchanged.
            switch (orient) {
                case ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_90: m.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.postScale(1, -1); break;
                default: return bmp;
            }
            Bitmap rotated = Bitmap.createBitmap(
                    bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap may return the same instance. The input is recycled only when a new
            // bitmap replaced it, so the returned bitmap is never recycled.
            if (rotated != bmp) bmp.recycle();
            return rotated;
        } catch (Exception e) {
            return bmp;
        }
    }

    private void backToShooting() {
        // Deleting the rejected shot means it does not wait for the one-hour pruning.
        if (shotFile != null) {
            try { //noinspection ResultOfMethodCallIgnored
                shotFile.delete();
            } catch (Exception ignored) {}
            shotFile = null;
        }
        review.setImageBitmap(null);
        review.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        reviewBar.setVisibility(View.GONE);
        shootBar.setVisibility(View.VISIBLE);
        // Rebinding also re-enables the orientation listener and resets zoom to 0.
        bindCamera();
    }

    private void sendShot() {
        // If the file is missing, the result is RESULT_CANCELED instead of a URI that points at
        // nothing.
        if (shotFile == null || !shotFile.exists()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_URI, Uri.fromFile(shotFile).toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override public void onBackPressed() {
        // In review, back discards the shot and returns to the viewfinder instead of leaving.
        if (reviewBar.getVisibility() == View.VISIBLE) {
            backToShooting();
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Each cleanup step has its own try, so a failure disabling the listener does not stop the
        // unbind.
        try {
            if (orientationListener != null) orientationListener.disable();
        } catch (Exception ignored) {}
        try {
            if (cameraProvider != null) cameraProvider.unbindAll();
        } catch (Exception ignored) {}
    }
}
