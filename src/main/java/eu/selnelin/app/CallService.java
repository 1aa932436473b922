/*
 * Keeps the process alive for the length of a call. onCreate takes a partial wake lock, registers
 * a low-importance channel and promotes the service to the foreground with a tap-to-open
 * notification. onDestroy releases the lock. The wake lock field is the only state, set in
 * onCreate and cleared in onDestroy.
 */
package eu.selnelin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

// Foreground service that keeps a partial CPU wake lock and an ongoing
// notification while a voice/video call is in progress.
public class CallService extends Service {

    /**
     * This id is separate from the "pc_call" channel that FcmService uses for incoming-call
     * pushes, so the user controls the two channels separately.
     */
    public static final String CH_CALL = "pc_calls";
    public static final int NOTIF_ID = 2;

    private PowerManager.WakeLock wl;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();

        // Partial CPU wake lock — screen can turn off, CPU keeps running.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beseda:call-cpu");
                // The lock is not reference-counted, so the single release in onDestroy frees it.
                wl.setReferenceCounted(false);
                // The timeout is 60 × 60 × 1000 = 3,600,000 ms. After that the lock drops by
                // itself even if the service keeps running.
                wl.acquire(60L * 60L * 1000L); // 1 hour safety cap
            }
        } catch (Exception ignored) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CH_CALL, getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW));
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 or later.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        Notification n = new NotificationCompat.Builder(this, CH_CALL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Идёт звонок — коснитесь, чтобы вернуться")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        try {
            // The foreground types depend on the API level. From 29 the microphone and phone-call
            // types are passed, API 34 adds media playback, and below 29 only the overload without
            // a type exists.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // Last resort — try without a type
            try { startForeground(NOTIF_ID, n); } catch (Exception ignored) {}
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A kill ends the page's call too, so the system is not asked to recreate the service.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        try {
            // isHeld skips the release once the one-hour timeout has already dropped the lock. wl
            // stays null if PowerManager was unavailable.
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception ignored) {}
        wl = null;
        super.onDestroy();
    }
}
