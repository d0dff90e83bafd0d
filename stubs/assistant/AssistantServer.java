/*
 * Stand-in for the assistant's server, on loopback: the userinfo endpoint checks the "tua2_" HS256
 * token against the secret it was started with and answers whether its sub is a registered user;
 * the SSO landing stands in for a user completing sign-up, registering the query's erpUserId.
 */
package assistant;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AssistantServer {

    private static final String TOKEN_PREFIX = "tua2_";

    private final String secret;
    private final Set<String> registeredUsers = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    /** port 0 takes a free one. */
    public AssistantServer(String secret, int port) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/console/api/open/auth/token/userinfo", this::userinfo);
        server.createContext("/auth/erp-sso/landing", this::landing);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void userinfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String sub = verifiedSubject(authorization == null ? "" : authorization.replaceFirst("^Bearer ", ""));
        JSONObject answer = new JSONObject();
        if (sub == null) {
            answer.put("code", 401);
            answer.put("msg", "invalid or expired token");
            respond(exchange, 401, answer.toJSONString());
        } else if (registeredUsers.contains(sub)) {
            JSONObject data = new JSONObject();
            data.put("userId", sub);
            answer.put("code", 0);
            answer.put("data", data);
            respond(exchange, 200, answer.toJSONString());
        } else {
            answer.put("code", 404);
            answer.put("msg", "user " + sub + " is not registered");
            respond(exchange, 200, answer.toJSONString());
        }
    }

    /** The token's sub when its signature is right and exp has not passed, else null. */
    private String verifiedSubject(String token) {
        try {
            String jwt = token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : token;
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JSONObject payload = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (payload.getLongValue("exp") <= System.currentTimeMillis() / 1000) {
                return null;
            }
            return payload.getString("sub");
        } catch (Exception e) {
            return null;
        }
    }

    private void landing(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String erpUserId = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if ("erpUserId".equals(keyValue[0]) && keyValue.length == 2) {
                erpUserId = URLDecoder.decode(keyValue[1], "UTF-8");
            }
        }
        if (erpUserId == null || erpUserId.isEmpty()) {
            respond(exchange, 400, "erpUserId missing");
            return;
        }
        registeredUsers.add(erpUserId);
        respond(exchange, 200, "user " + erpUserId + " registered");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
