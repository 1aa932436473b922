/*
 * Sends the stored push token to the server on a new background thread, but only when the WebView
 * holds a session cookie for the site. Success clears the dirty flag that FcmService sets. Any
 * failure is swallowed and leaves the flag set for a later call.
 */
package eu.selnelin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Отправляет накопившийся push-токен на сервер на /api/push/register,
 * используя cookies WebView из CookieManager.
 */
public class TokenUploader {

    private static final String PREFS = "pc_fcm";
    static final String SITE_URL = "https://messenger.example";

    public static void uploadIfPossible(Context ctx) {
        new Thread(() -> {
            try {
                SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String token = sp.getString("token", null);
                if (token == null || token.isEmpty()) return;
                // get cookie from CookieManager
                String cookie = CookieManager.getInstance().getCookie(SITE_URL);
                // Without a "connect.sid" cookie no upload is made and the token stays dirty.
                if (cookie == null || !cookie.contains("connect.sid")) return; // user not logged in
                URL url = new URL(SITE_URL + "/api/push/register");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Cookie", cookie);
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Double quotes are stripped so the token cannot end the JSON string early.
                String json = "{\"token\":\"" + token.replace("\"", "") + "\",\"platform\":\"android\"}";
                int code;
                try {
                    OutputStream os = c.getOutputStream();
                    os.write(json.getBytes("UTF-8"));
                    os.close();
                    code = c.getResponseCode();
                } finally {
                    c.disconnect();
                }
                // Integer division keeps the hundreds digit: 200 and 204 give 2, while 302 gives 3
                // and leaves the flag set.
                if (code / 100 == 2) {
                    sp.edit().putBoolean("dirty", false).apply();
                }
            } catch (Exception ignored) {}
        }).start();
    }
}
