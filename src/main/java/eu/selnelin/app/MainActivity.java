/*
 * Shows the messenger site in a full-screen WebView and links it to the rest of the app. onCreate
 * asks for camera, microphone and, from API 33, notification permission, sets up the WebView, then
 * loads either the conversation named by the launching intent or the site root. The page's script
 * calls back through the "Android" object to start and stop CallService. File inputs go to
 * CameraActivity or the system picker, and onActivityResult hands the pick to the pending
 * callback. After each finished page load, a push token marked dirty in the "pc_fcm" preferences
 * is sent up.
 */
package eu.selnelin.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Start of the app: the messenger site in a WebView, which the page drives. Notifications from
// FcmService open it with "open_convo" and "incoming_call".
public class MainActivity extends AppCompatActivity {

    private static final int REQ_PERMISSIONS = 1;
    /**
     * onActivityResult ignores any result that does not carry REQ_FILE.
     */
    private static final int REQ_FILE = 2;

    private WebView web;
    /**
     * The page's pending file-chooser callback, held from onShowFileChooser until onActivityResult
     * answers it; null while no pick is open.
     */
    private ValueCallback<Uri[]> fileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: a recreated activity has saved state, so the prompt is not
        // repeated each time the activity is rebuilt.
        if (savedInstanceState == null) {
            List<String> perms = new ArrayList<>(Arrays.asList(
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS);
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), REQ_PERMISSIONS);
        }

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The page calls Android.callStarted() / Android.callEnded().
        web.addJavascriptInterface(this, "Android");
        web.setWebViewClient(new WebViewClient() {
            // A token that found the user logged out goes up once a page with the session has loaded.
            @Override public void onPageFinished(WebView view, String url) {
                // The flag is read on every finished load, so an upload is tried after each one
                // for as long as the flag stays set.
                if (getSharedPreferences("pc_fcm", MODE_PRIVATE).getBoolean("dirty", false)) {
                    TokenUploader.uploadIfPossible(getApplicationContext());
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                fileCallback = callback;
                // A capture request opens the in-app camera; otherwise the picker intent built
                // from the page's accept types is used.
                Intent pick = params.isCaptureEnabled()
                        ? new Intent(MainActivity.this, CameraActivity.class)
                        : params.createIntent();
                startActivityForResult(pick, REQ_FILE);
                // Returning true tells the WebView that the callback will be answered, which
                // onActivityResult does.
                return true;
            }
        });
        setContentView(web);
        // openFrom loads the named conversation itself, so the root is loaded only when there is
        // none, and a launch from a notification makes a single load.
        if (!openFrom(getIntent())) web.loadUrl(TokenUploader.SITE_URL);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest notification tap.
        setIntent(intent);
        // An intent without a conversation leaves the current page as it is.
        openFrom(intent);
    }

    // Applies a notification's extras; true when a conversation was loaded.
    private boolean openFrom(Intent intent) {
        // These Activity methods exist from API 27; below it this step is skipped.
        if (intent.getBooleanExtra("incoming_call", false) && Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        String convo = intent.getStringExtra("open_convo");
        if (convo == null) return false;
        // Uri.encode escapes the id, e.g. "team chat/1" becomes "team%20chat%2F1".
        web.loadUrl(TokenUploader.SITE_URL + "/?convo=" + Uri.encode(convo));
        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for another request, or one with no pending callback, is dropped.
        if (requestCode != REQ_FILE || fileCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null) {
            String shot = data.getStringExtra(CameraActivity.EXTRA_RESULT_URI);
            // The photo path from CameraActivity's extra is preferred over the item a system
            // picker returns in getData.
            result = new Uri[]{shot != null ? Uri.parse(shot) : data.getData()};
        }
        // null, from a cancel or a missing intent, tells the page nothing was chosen; the callback
        // is cleared so it is never answered twice.
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    /**
     * Called from the page's script on a WebView thread, not the main thread; a service started
     * this way has to call startForeground soon after.
     */
    @JavascriptInterface public void callStarted() {
        ContextCompat.startForegroundService(this, new Intent(this, CallService.class));
    }

    @JavascriptInterface public void callEnded() {
        // Stopping a service that is not running does nothing.
        stopService(new Intent(this, CallService.class));
    }
}
