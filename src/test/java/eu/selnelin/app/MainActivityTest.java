/*
 * Checks how MainActivity starts: the site root is loaded with JavaScript and DOM storage on, and
 * camera, microphone and notification permissions are requested. The expected permission list
 * assumes Robolectric runs at API 33 or higher. Conversations named by the launch intent or by
 * later intents are then loaded with their id URL-encoded, and an intent without one changes
 * nothing.
 */
package eu.selnelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The app starts on the messenger site and opens the conversations that notifications name.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MainActivity hands the WebView to setContentView, so it is the first child of the content
     * frame; the other tests reach the WebView through here.
     */
    static WebView webOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void opensTheSiteAndNamedConversations() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webOf(main);
        assertEquals("https://messenger.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        Intent open = new Intent(main, MainActivity.class).putExtra("open_convo", "team chat/1");
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, open).setup();
        web = webOf(opened.get());
        // The space becomes %20 and the slash %2F.
        assertEquals("https://messenger.example/?convo=team%20chat%2F1", shadowOf(web).getLastLoadedUrl());

        opened.newIntent(new Intent().putExtra("open_convo", "c2"));
        // onNewIntent reloads in the same WebView instance.
        assertEquals("https://messenger.example/?convo=c2", shadowOf(web).getLastLoadedUrl());
        // A new intent without a conversation leaves the page as it is.
        opened.newIntent(new Intent());
        assertEquals("https://messenger.example/?convo=c2", shadowOf(web).getLastLoadedUrl());
    }
}
