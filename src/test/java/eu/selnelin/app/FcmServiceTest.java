/*
 * Feeds FcmService data bundles and inspects what Robolectric's notification manager keeps:
 * channel, texts, flags, full-screen intent and action. Each test reads the notification under the
 * id FcmService is expected to use: the conversation id's hash code for messages and 424242 for
 * calls. Opening a notification replays its content intent into a new MainActivity. The loaded URL
 * and the lock-screen flags of that activity show where a tap leads.
 */
package eu.selnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Messages and calls pushed through Firebase become notifications that open the app.
@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {

    // Posts a message as Firebase delivers it: data keys as they are, notification keys as gcm.n.*.
    private static Notification push(int id, String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read in pairs: even positions are keys, odd positions are values.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(bundle));
        Context context = RuntimeEnvironment.getApplication();
        // null when nothing was posted under that id, which makes the caller's assertions fail.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static MainActivity open(Notification n) {
        // The saved intent is the one the PendingIntent wraps, so this launches MainActivity as a
        // tap would.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent())
                .setup().get();
    }

    @Test public void messageOpensItsConversation() {
        // A message's id is its conversation id's hashCode, so a newer message in the same
        // conversation replaces the older notification.
        Notification n = push("c42".hashCode(), "type", "message", "convo", "c42", "title", "Anna", "body", "Hi");
        assertEquals("pc_push", n.getChannelId());
        assertEquals("Anna", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The body is also set as big text, so a long message can expand.
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        MainActivity main = open(n);
        // The tap carries open_convo, which MainActivity turns into the ?convo= query.
        assertEquals("https://messenger.example/?convo=c42",
                shadowOf(MainActivityTest.webOf(main)).getLastLoadedUrl());
        // No incoming_call extra, so the lock screen is not bypassed.
        assertFalse(shadowOf(main).getShowWhenLocked());
    }

    @Test public void notificationPayloadOverridesData() {
        // The gcm.n.* keys form the notification payload, and its title and body win over the data
        // keys of the same name.
        Notification n = push("c1".hashCode(), "convo", "c1", "title", "data title", "body", "data body",
                "gcm.n.e", "1", "gcm.n.title", "Shown title", "gcm.n.body", "Shown body");
        assertEquals("Shown title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Shown body", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test public void callRingsOverTheLockScreen() {
        // Calls use one fixed id, 424242, rather than one per conversation.
        Notification n = push(424242, "type", "call", "convo", "c7", "title", "Boris");
        assertEquals("pc_call", n.getChannelId());
        // Ongoing, so the ringing notification cannot be swiped away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The full-screen intent is what lets the call show over the lock screen.
        assertNotNull(n.fullScreenIntent);
        assertEquals("Открыть", n.actions[0].title.toString());
        // A message from the same conversation keeps its own plain way in.
        Notification message = push("c7".hashCode(), "type", "message", "convo", "c7");
        MainActivity main = open(n);
        assertTrue(shadowOf(main).getShowWhenLocked());
        assertTrue(shadowOf(main).getTurnScreenOn());
        // The message, under its own id, opens without the incoming_call flags.
        assertFalse(shadowOf(open(message)).getShowWhenLocked());
    }
}
