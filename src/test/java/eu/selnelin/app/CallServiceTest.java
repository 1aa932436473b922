/*
 * Drives a call through the JavaScript bridge that MainActivity registers as "Android", then
 * checks the CallService that Robolectric records. The service is started in the foreground with
 * notification id 2 on a low-importance "pc_calls" channel. It holds a wake lock, returns
 * START_NOT_STICKY, and releases the lock once it is destroyed after callEnded.
 */
package eu.selnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

// The page's call keeps CallService in the foreground until it ends.
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    @Test public void callKeepsTheAppInTheForegroundUntilItEnds() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge object is the activity itself, so the cast gives MainActivity back.
        MainActivity page = (MainActivity) shadowOf(MainActivityTest.webOf(main)).getJavascriptInterface("Android");

        page.callStarted();
        // Robolectric only records the start request and does not run the service, so the test
        // builds the service from the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, started)
                .create().startCommand(0, 1);
        // Killed with the app, the service is not brought back without a call.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(started, 0, 1));
        ShadowService shadow = shadowOf(service.get());
        assertEquals(2, shadow.getLastForegroundNotificationId());
        assertEquals("pc_calls", shadow.getLastForegroundNotification().getChannelId());
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("pc_calls");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // getLatestWakeLock returns the wake lock created last, which the test takes to be
        // CallService's.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        page.callEnded();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CallService.class.getName(), stopped.getComponent().getClassName());
        // Stopping is again only recorded; destroy runs onDestroy, which has to release the lock.
        service.destroy();
        assertFalse(lock.isHeld());
    }
}
