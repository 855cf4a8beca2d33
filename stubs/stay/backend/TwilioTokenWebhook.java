// Stand-in for the stay backend's chat token webhook (POST /webhooks/twilio/token), a server that
// can't be had here. It reads the request that AccessTokenFetcher sends ({device, id, userData})
// and answers {"token": ...}: a new Twilio access token, made at the time of the request, that
// grants chat to the user the request names (its id) for an hour, signed with a key of its own.
// A request that names no user is answered {"error": ...}. Set going on this machine, on the port
// of the chat_token_host setting (res/xml/app_config.xml).
package stay.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioTokenWebhook {

    static final long TOKEN_SECONDS = 3600;

    private final HttpServer server;
    private final byte[] key = new byte[32];

    /** Starts answering on this machine's loopback address, on the given port. */
    public TwilioTokenWebhook(int port) throws IOException {
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webhooks/twilio/token", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String id = request.optString("id");
            answer = id.isEmpty() ? new JSONObject().put("error", "No user in the request").toString()
                    : new JSONObject().put("token", token(id)).toString();
        } catch (JSONException | GeneralSecurityException e) {
            status = 400;
            answer = "{\"error\":\"Unreadable request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A signed JWT (HS256) whose grants give the identity chat, expiring TOKEN_SECONDS from now. */
    private String token(String identity) throws JSONException, GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject grants = new JSONObject().put("identity", identity)
                .put("chat", new JSONObject().put("service_sid", "IS-stay"));
        JSONObject payload = new JSONObject().put("jti", "SK-stay-" + now).put("grants", grants)
                .put("iat", now).put("exp", now + TOKEN_SECONDS);
        String content = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return content + "." + base64(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
