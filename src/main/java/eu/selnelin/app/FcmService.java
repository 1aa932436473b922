/*
 * Turns incoming push messages into notifications and keeps the push token for upload. onNewToken
 * stores the token and a dirty flag in the "pc_fcm" preferences, which TokenUploader reads and
 * clears after a successful upload. onMessageReceived merges the data and notification payloads
 * and passes the fields to showNotification. That method picks the call or message channel, the
 * notification id and the tap intent.
 */
package eu.selnelin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {

    private static final String PREFS = "pc_fcm";
    private static final String KEY_TOKEN = "token";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Запоминаем токен и помечаем его как ещё не отправленный.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // dirty stays true until TokenUploader gets a 2xx reply, so a skipped or failed upload
        // leaves it set for a later attempt.
        sp.edit()
                .putString(KEY_TOKEN, token)
                .putBoolean("dirty", true)
                .apply();
        // Пытаемся сразу отправить токен на сервер с cookie WebView. Это best-effort.
        try {
            TokenUploader.uploadIfPossible(getApplicationContext());
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);
        // These defaults apply when a key is absent. convo stays null when the message names no
        // conversation.
        String title = "Prime-Chat", body = "Новое сообщение", type = "message", convo = null;
        Map<String, String> d = msg.getData();
        if (d != null) {
            if (d.get("title") != null) title = d.get("title");
            if (d.get("body") != null)  body = d.get("body");
            if (d.get("type") != null)  type = d.get("type");
            if (d.get("convo") != null) convo = d.get("convo");
        }
        // The notification payload is read after the data map, so its title and body win when both
        // carry them.
        if (msg.getNotification() != null) {
            if (msg.getNotification().getTitle() != null) title = msg.getNotification().getTitle();
            if (msg.getNotification().getBody()  != null) body  = msg.getNotification().getBody();
        }
        showNotification(title, body, type, convo);
    }

    private void showNotification(String title, String body, String type, String convo) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Only the exact type "call" counts as a call. Any other or absent type shows as a
        // message.
        boolean isCall = "call".equals(type);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH_PUSH, "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Уведомления о новых сообщениях");
            nm.createNotificationChannel(ch);
            // The message channel is created on every notification, while the call channel is
            // created only once a call arrives.
            if (isCall) {
                NotificationChannel cc = new NotificationChannel(CH_CALL, "Звонки",
                        NotificationManager.IMPORTANCE_HIGH);
                cc.setDescription("Входящие звонки");
                cc.enableVibration(true);
                // The pattern alternates off and on times in ms: it starts at once, then gives
                // three 1000 ms buzzes with 800 ms pauses between them.
                cc.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800, 1000});
                nm.createNotificationChannel(cc);
            }
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity receives the conversation under "open_convo" and a true "incoming_call"
        // flag. With SINGLE_TOP, an activity already on top gets them through onNewIntent.
        if (convo != null) open.putExtra("open_convo", convo);
        if (isCall) open.putExtra("incoming_call", true);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // A request code of its own for calls and for each conversation keeps FLAG_UPDATE_CURRENT
        // from overwriting the extras of the others. Hash collisions share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this,
                isCall ? 424242 : (convo != null ? convo.hashCode() : 0), open, piFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, isCall ? CH_CALL : CH_PUSH)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        if (isCall) {
            b.setCategory(NotificationCompat.CATEGORY_CALL)
             .setOngoing(true)
             .setVibrate(new long[]{0, 1000, 800, 1000, 800, 1000})
             .setFullScreenIntent(pi, true)
             .addAction(R.drawable.ic_notify, "Открыть", pi);
        } else {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
             .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }
        // Ids follow the request codes. A new call replaces the old one under 424242, and a
        // conversation's hashCode makes its newer messages replace older ones. Messages without a
        // conversation take the current time cast to int, so each gets its own notification.
        int id = isCall ? 424242 : (convo != null ? convo.hashCode() : (int) System.currentTimeMillis());
        nm.notify(id, b.build());
    }

    // Channel IDs
    public static final String CH_PUSH = "pc_push";
    public static final String CH_CALL = "pc_call";
}
