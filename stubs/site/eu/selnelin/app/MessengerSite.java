// Stand-in for the messenger site, compiled with the tests: the push-token endpoint that TokenUploader
// posts to, as an HTTPS server on 127.0.0.1:443. The hosts file beside it names that address
// messenger.example, and its certificate is the self-signed one in site.p12, the trust store that
// the tests' JVM is given.
package eu.selnelin.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class MessengerSite implements AutoCloseable {

    record Registration(String session, String token, String platform) {}

    final List<Registration> registrations = new CopyOnWriteArrayList<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpsServer server;

    MessengerSite() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/push/register", this::register);
        server.start();
    }

    // POST /api/push/register: 401 without a session, 400 without a token, else 200.
    private void register(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String session = "";
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("connect.sid=")) session = cookie.substring("connect.sid=".length());
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (session.isEmpty()) {
            status = 401;
        } else {
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            String token = json.optString("token");
            if (token.isEmpty()) {
                status = 400;
            } else {
                registrations.add(new Registration(session, token, json.optString("platform")));
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override public void close() { server.stop(0); }
}
