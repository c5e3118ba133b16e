/*
 * Plain stand-in for an OpenID Connect sign-in service (generic, Google and Microsoft shapes),
 * not a rebuild of one. It serves only the calls the Scheduler's OIDC clients and workers make:
 * the discovery document (at any path ending in /.well-known/openid-configuration, so
 * "{tenant}/v2.0/..." works as well), the keys, the browser's authorize page, the token endpoint,
 * user info, and Microsoft Graph's /v1.0/me and /v1.0/me/memberOf. The RSA key is made at start
 * and every token is signed with it (RS256). Nobody is asked for a password: the user is the
 * login_hint of the authorize request and the groups are its "groups" parameter (comma separated).
 *
 * Start: java -cp stubs/oidc/target/oidc-1.0.0-SNAPSHOT.jar com.ralravia.automate.stubs.oidc.OidcStub [port]
 */
package com.ralravia.automate.stubs.oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OidcStub {

    private static final String WELL_KNOWN = "/.well-known/openid-configuration";

    private final HttpServer server;
    private final KeyPair keyPair;
    private final String keyId = UUID.randomUUID().toString();
    /** Claims of the signed-in user by authorization code, refresh token and access token. */
    private final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> accessTokens = new ConcurrentHashMap<>();

    public OidcStub(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        OidcStub stub = new OidcStub(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("OIDC stand-in at " + stub.getBaseUrl() + WELL_KNOWN);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.endsWith(WELL_KNOWN)) {
                String prefix = getBaseUrl() + path.substring(0, path.length() - WELL_KNOWN.length());
                Map<String, Object> discovery = new LinkedHashMap<>();
                discovery.put("issuer", prefix);
                discovery.put("authorization_endpoint", prefix + "/authorize");
                discovery.put("token_endpoint", prefix + "/token");
                discovery.put("userinfo_endpoint", prefix + "/userinfo");
                discovery.put("jwks_uri", prefix + "/keys");
                answer(exchange, 200, "application/json", json(discovery));
            } else if (path.endsWith("/keys")) {
                RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
                Map<String, Object> jwk = new LinkedHashMap<>();
                jwk.put("kty", "RSA");
                jwk.put("use", "sig");
                jwk.put("alg", "RS256");
                jwk.put("kid", keyId);
                jwk.put("n", base64(unsigned(key.getModulus())));
                jwk.put("e", base64(unsigned(key.getPublicExponent())));
                answer(exchange, 200, "application/json", json(Map.of("keys", List.of(jwk))));
            } else if (path.endsWith("/authorize")) {
                authorize(exchange, query);
            } else if (path.endsWith("/token")) {
                token(exchange, getBaseUrl() + path.substring(0, path.length() - "/token".length()),
                        form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                // Tokens stay valid for the life of the process, even past their exp claim. A real
                // provider rejects expired tokens.
                Map<String, Object> claims = authorization == null ? null : accessTokens.get(authorization.substring(authorization.indexOf(' ') + 1));
                if (claims == null) {
                    answer(exchange, 401, "application/json", json(Map.of("error", "invalid_token")));
                } else if (path.endsWith("/userinfo")) {
                    answer(exchange, 200, "application/json", json(claims));
                } else if (path.endsWith("/v1.0/me")) {
                    Map<String, Object> me = new LinkedHashMap<>();
                    me.put("id", claims.get("sub"));
                    me.put("displayName", claims.get("name"));
                    me.put("userPrincipalName", claims.get("preferred_username"));
                    me.put("mail", claims.get("email"));
                    answer(exchange, 200, "application/json", json(me));
                } else if (path.endsWith("/v1.0/me/memberOf")) {
                    List<Object> groups = new ArrayList<>();
                    for (Object group : (List<?>) claims.get("groups")) {
                        // The group name also serves as the id. In Microsoft Graph a group id is a
                        // GUID.
                        groups.add(Map.of("@odata.type", "#microsoft.graph.group", "id", group, "displayName", group));
                    }
                    answer(exchange, 200, "application/json", json(Map.of("value", groups)));
                } else {
                    answer(exchange, 404, "application/json", json(Map.of("error", "not_found")));
                }
            }
        } catch (Exception e) {
            answer(exchange, 500, "application/json", json(Map.of("error", String.valueOf(e))));
        }
    }

    /** The browser's sign-in page: answers with the form that posts the code back (form_post). */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.get("login_hint");
        // Any redirect_uri is accepted, unlike a real provider, which redirects only to addresses
        // registered for the client.
        if (user == null || query.get("redirect_uri") == null) {
            answer(exchange, 400, "text/plain", "login_hint and redirect_uri are needed");
            return;
        }
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        claims.put("name", user.contains("@") ? user.substring(0, user.indexOf('@')) : user);
        claims.put("preferred_username", user);
        claims.put("email", user);
        claims.put("groups", query.get("groups") == null ? List.of() : List.of(query.get("groups").split(",")));
        claims.put("aud", query.get("client_id"));
        if (query.get("nonce") != null) {
            claims.put("nonce", query.get("nonce"));
        }
        if (query.get("code_challenge") != null) {
            claims.put("code_challenge", query.get("code_challenge"));
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, claims);
        // The code always comes back as a form post, whatever response_mode asks for. The standard
        // default for the code flow is the query string.
        String html = "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(query.get("redirect_uri")) + "\">"
                + "<input type=\"hidden\" name=\"code\" value=\"" + code + "\"/>"
                + "<input type=\"hidden\" name=\"state\" value=\"" + escape(query.getOrDefault("state", "")) + "\"/>"
                + "</form></body></html>";
        answer(exchange, 200, "text/html", html);
    }

    /** Tokens signed by the issuer of the discovery document that names this token endpoint. */
    private void token(HttpExchange exchange, String issuer, Map<String, String> form) throws IOException, GeneralSecurityException {
        Map<String, Object> claims;
        // No client secret is checked for any grant, unlike a real provider, which authenticates
        // the client here.
        String grantType = form.getOrDefault("grant_type", "");
        if (grantType.equals("authorization_code")) {
            claims = codes.remove(form.getOrDefault("code", ""));
            Object challenge = claims == null ? null : claims.remove("code_challenge");
            // The challenge is always taken as S256 and code_challenge_method is ignored, so a
            // client using the plain method gets invalid_grant. RFC 7636 allows plain.
            if (challenge != null && !challenge.equals(base64(MessageDigest.getInstance("SHA-256")
                    .digest(form.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII))))) {
                claims = null;
            }
        } else if (grantType.equals("refresh_token")) {
            claims = refreshTokens.get(form.getOrDefault("refresh_token", ""));
        } else if (grantType.equals("client_credentials")) {
            claims = new LinkedHashMap<>(Map.of("sub", form.getOrDefault("client_id", ""), "groups", List.of()));
        } else {
            claims = null;
        }
        if (claims == null) {
            answer(exchange, 400, "application/json", json(Map.of("error", "invalid_grant")));
            return;
        }
        String accessToken = sign(claims, issuer);
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, claims);
        refreshTokens.put(refreshToken, claims);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3600);
        answer.put("access_token", accessToken);
        answer.put("id_token", accessToken);
        answer.put("refresh_token", refreshToken);
        answer(exchange, 200, "application/json", json(answer));
    }

    private String sign(Map<String, Object> claims, String issuer) throws GeneralSecurityException {
        Map<String, Object> payload = new LinkedHashMap<>(claims);
        long now = System.currentTimeMillis() / 1000;
        payload.put("iss", issuer);
        payload.put("iat", now);
        payload.put("exp", now + 3600);
        payload.put("jti", UUID.randomUUID().toString());
        String header = base64(json(Map.of("alg", "RS256", "typ", "JWT", "kid", keyId)).getBytes(StandardCharsets.UTF_8));
        String body = header + "." + base64(json(payload).getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + base64(signature.sign());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** JSON of maps, lists, strings, numbers and booleans. */
    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> members = new ArrayList<>();
            map.forEach((key, member) -> members.add(json(key.toString()) + ":" + json(member)));
            return "{" + String.join(",", members) + "}";
        } else if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(item -> items.add(json(item)));
            return "[" + String.join(",", items) + "]";
        } else if (value instanceof String text) {
            StringBuilder quoted = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return quoted.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
