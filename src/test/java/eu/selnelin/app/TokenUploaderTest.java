/*
 * Runs a local HTTPS MessengerSite for each test and drives FcmService.onNewToken. It then waits
 * on the "dirty" flag in the "pc_fcm" preferences, which stays true while a token still has to be
 * sent. The session is the connect.sid cookie set in WebView's CookieManager. Without a cookie no
 * request is made, an empty session is refused and the token stays dirty, and a later finished
 * page load in MainActivity sends the pending token.
 */
package eu.selnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

// A new push token reaches the messenger site once the user's session is there.
@RunWith(RobolectricTestRunner.class)
public class TokenUploaderTest {

    private MessengerSite site;
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("pc_fcm", Context.MODE_PRIVATE);

    /**
     * A fresh server for each test, stopped afterwards so that port 443 is free for the next one.
     */
    @Before public void startSite() throws Exception { site = new MessengerSite(); }

    @After public void stopSite() { site.close(); }

    private static void newToken(String token) {
        Robolectric.setupService(FcmService.class).onNewToken(token);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 200 tries, about 10 s, because the upload finishes
        // asynchronously.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test public void newTokenReachesTheSiteWithTheSession() throws Exception {
        CookieManager.getInstance().setCookie(TokenUploader.SITE_URL, "connect.sid=s1");
        newToken("tok-1");
        // dirty defaults to true here, so a missing flag is not taken as done.
        await(() -> !prefs.getBoolean("dirty", true));
        assertEquals(List.of(new MessengerSite.Registration("s1", "tok-1", "android")), site.registrations);
    }

    @Test public void loggedOutTokenGoesUpAfterAPageLoad() throws Exception {
        newToken("tok-2");
        Thread.sleep(300);
        // No session cookie, so no request reaches the site at all.
        assertEquals(0, site.requests.get());
        assertTrue(prefs.getBoolean("dirty", false));

        CookieManager.getInstance().setCookie(TokenUploader.SITE_URL, "connect.sid=s2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.webOf(main);
        // Robolectric's WebView loads nothing, so the finished load is signalled by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, TokenUploader.SITE_URL);
        await(() -> !prefs.getBoolean("dirty", true));
        assertEquals(List.of(new MessengerSite.Registration("s2", "tok-2", "android")), site.registrations);
    }

    @Test public void emptySessionIsRefusedAndQuotesAreDropped() throws Exception {
        CookieManager.getInstance().setCookie(TokenUploader.SITE_URL, "connect.sid=");
        newToken("tok-3");
        // One request arrives, and the site answers 401 because the session is empty.
        await(() -> site.requests.get() == 1);
        Thread.sleep(300);
        // After the refusal the token is still marked dirty.
        assertTrue(prefs.getBoolean("dirty", false));
        assertEquals(List.of(), site.registrations);

        CookieManager.getInstance().setCookie(TokenUploader.SITE_URL, "connect.sid=s3");
        // The quote characters are dropped before sending, so the site registers tok-4.
        newToken("to\"k\"-4");
        await(() -> !prefs.getBoolean("dirty", true));
        assertEquals(List.of(new MessengerSite.Registration("s3", "tok-4", "android")), site.registrations);
    }
}
