/*
 * Exercises CameraActivity against the camera stubs, which write a real one-colour 640×480 JPEG
 * for each shot and stream no preview. chooseCapture goes through MainActivity's file chooser with
 * a capture request, so the camera gets the intent MainActivity builds. returnResult then feeds
 * the camera's result back into MainActivity, whose answers land in received. The other tests
 * start the camera from an empty intent to check shooting, review, flash and retake on their own.
 * Clicks idle the main looper so that posted work finishes before the assertions.
 */
package eu.selnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The page's file input takes a photo through CameraActivity.
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Each value the page's callback gets, in order; each answered chooser adds one entry.
     */
    private final List<Uri[]> received = new ArrayList<>();
    private MainActivity main;

    // The page asks for a capture; returns the CameraActivity that MainActivity starts for it.
    private CameraActivity chooseCapture() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // received::add serves as the page's ValueCallback.
        shadowOf(MainActivityTest.webOf(main)).getWebChromeClient().onShowFileChooser(
                MainActivityTest.webOf(main), received::add, new Capture());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return startCamera(started.intent);
    }

    private static CameraActivity startCamera(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Runs what CameraActivity posted to the main looper during setup before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void returnResult(CameraActivity camera) {
        // Delivers the camera's result code and intent to MainActivity's onActivityResult.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(),
                shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    private static File shot(CameraActivity camera) {
        // Shots are kept under cache/camera. Exactly one file there is returned; none or several
        // give null, which lets the tests check that a shot was deleted.
        File[] files = new File(camera.getCacheDir(), "camera").listFiles();
        return files.length == 1 ? files[0] : null;
    }

    @Test public void sentPhotoReachesThePage() {
        CameraActivity camera = chooseCapture();
        click(camera, R.id.btnShutter);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.reviewBar).getVisibility());
        // The review stands the back sensor's 90° frame of 640×480, decoded at half size, upright.
        Bitmap shown = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.review)).getDrawable()).getBitmap();
        // 640×480 turned a quarter turn is 480×640, and halved it is 240×320.
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        click(camera, R.id.btnSend);
        // Sending finishes the camera; its result is then replayed into MainActivity.
        assertTrue(camera.isFinishing());
        returnResult(camera);

        assertEquals(1, received.size());
        File photo = new File(received.get(0)[0].getPath());
        assertTrue(photo.exists());
        // The page is given the very file the camera kept in its cache.
        assertEquals(shot(camera), photo);
    }

    @Test public void secondTapWhileSavingKeepsTheFirstShot() throws InterruptedException {
        CameraActivity camera = startCamera(new Intent());
        // No idle after the first tap, so work posted to the main looper is still unrun when the
        // second tap comes.
        camera.findViewById(R.id.btnShutter).performClick();
        Thread.sleep(5); // the second shot is named by a later millisecond
        click(camera, R.id.btnShutter);
        click(camera, R.id.btnSend);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String sent = shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_RESULT_URI);
        // The result has to name a file that still exists after both taps.
        assertTrue(new File(Uri.parse(sent).getPath()).exists());
    }

    @Test public void flashCyclesAndDimsWithoutAFlashUnit() {
        CameraActivity camera = startCamera(new Intent());
        ImageButton flash = camera.findViewById(R.id.btnFlash);
        // The first entry is the starting icon; three taps then go off → auto → on → off.
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_auto, R.drawable.ic_flash_on,
                R.drawable.ic_flash_off};
        for (int i = 0; i < icons.length; i++) {
            if (i > 0) click(camera, R.id.btnFlash);
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
            // Full opacity while the back lens, which has a flash unit in the stub, is bound.
            assertEquals(1.0f, flash.getAlpha(), 0f);
        }
        click(camera, R.id.btnFlip);
        // After the flip to the front lens, which has no flash unit in the stub, the button dims
        // to 0.35.
        assertEquals(0.35f, flash.getAlpha(), 0f);
    }

    @Test public void retakeAndBackDeleteTheShot() {
        CameraActivity camera = startCamera(new Intent());
        // Both ways out of the review run in turn on the same activity: the Retake button, then
        // the back key.
        for (Runnable leaveReview : new Runnable[]{
                () -> click(camera, R.id.btnRetake), camera::onBackPressed}) {
            click(camera, R.id.btnShutter);
            assertTrue(shot(camera).exists());
            leaveReview.run();
            assertNull(shot(camera));
            assertEquals(View.VISIBLE, camera.findViewById(R.id.shootBar).getVisibility());
            assertEquals(View.GONE, camera.findViewById(R.id.reviewBar).getVisibility());
            // Back during the review returns to shooting instead of closing the camera.
            assertFalse(camera.isFinishing());
        }
        // The camera is bound again: the next shot reaches the review.
        click(camera, R.id.btnShutter);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.reviewBar).getVisibility());
    }

    @Test public void cancelGivesThePageNothing() {
        CameraActivity camera = chooseCapture();
        click(camera, R.id.btnCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        returnResult(camera);
        assertEquals(1, received.size());
        // A cancelled capture still answers the chooser once, with null.
        assertNull(received.get(0));
    }

    private static final class Capture extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return true; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }
}
