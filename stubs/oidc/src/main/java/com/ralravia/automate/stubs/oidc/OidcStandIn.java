package com.ralravia.automate.stubs.oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for an OpenID Connect sign-in service, not a rebuild of one. It answers only the
 * calls the Scheduler's OIDC clients make, from what it is sent:
 * GET .../.well-known/openid-configuration (discovery, under any path), GET /jwks (its RSA key),
 * GET /authorize (signs in the user named by login_hint and answers a form that posts the code and
 * state to redirect_uri), POST /token (the code's id and access tokens, RS256-signed, with the
 * nonce of the authorize request), GET /userinfo (the claims of a bearer access token) and, for
 * Microsoft sign-in, Graph's GET /v1.0/me and /v1.0/me/memberOf.
 * Claims: sub, email, name and preferred_username are the login_hint; groups is empty.
 * Start: java -cp stubs/oidc/target/classes com.ralravia.automate.stubs.oidc.OidcStandIn [port]
 */
public final class OidcStandIn {

    private final HttpServer server;
    private final KeyPair keys;
    private final String keyId = UUID.randomUUID().toString();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private OidcStandIn(HttpServer server) throws GeneralSecurityException {
        this.server = server;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0 for a free one). */
    public static OidcStandIn start(int port) throws IOException, GeneralSecurityException {
        OidcStandIn oidc = new OidcStandIn(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        // discovery under any path, so a service whose well-known URL names its provider finds it too
        oidc.server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/.well-known/openid-configuration")) {
                oidc.discovery(exchange);
            } else {
                answer(exchange, 404, "text/plain", "not found");
            }
        });
        oidc.server.createContext("/jwks", oidc::jwks);
        oidc.server.createContext("/authorize", oidc::authorize);
        oidc.server.createContext("/token", oidc::token);
        oidc.server.createContext("/userinfo", oidc::userInfo);
        oidc.server.createContext("/v1.0/me", oidc::graphMe);
        oidc.server.start();
        return oidc;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void discovery(HttpExchange exchange) throws IOException {
        String url = url();
        answer(exchange, 200, "application/json", "{\"issuer\":\"" + url + "\",\"authorization_endpoint\":\"" + url + "/authorize\","
                + "\"token_endpoint\":\"" + url + "/token\",\"userinfo_endpoint\":\"" + url + "/userinfo\",\"jwks_uri\":\"" + url + "/jwks\","
                + "\"response_types_supported\":[\"code\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
    }

    private void jwks(HttpExchange exchange) throws IOException {
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        answer(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + keyId
                + "\",\"n\":\"" + base64(unsigned(publicKey.getModulus())) + "\",\"e\":\"" + base64(unsigned(publicKey.getPublicExponent())) + "\"}]}");
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String user = query.get("login_hint");
        if (user == null || query.get("redirect_uri") == null) {
            answer(exchange, 400, "text/plain", "login_hint and redirect_uri are needed");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] { user, query.get("nonce"), query.get("client_id") });
        answer(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                + query.get("redirect_uri") + "\"><input type=\"hidden\" name=\"code\" value=\"" + code + "\"/>"
                + "<input type=\"hidden\" name=\"state\" value=\"" + query.getOrDefault("state", "") + "\"/></form></body></html>");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] grant = request.get("code") == null ? null : codes.remove(request.get("code"));
        if (grant == null) {
            answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        try {
            String accessToken = jwt(claims(grant[0], grant[2], null));
            accessTokens.put(accessToken, grant[0]);
            answer(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + accessToken
                    + "\",\"id_token\":\"" + jwt(claims(grant[0], grant[2], grant[1])) + "\"}");
        } catch (GeneralSecurityException e) {
            answer(exchange, 500, "text/plain", e.toString());
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            answer(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else {
            answer(exchange, 200, "application/json", claims(user, null, null));
        }
    }

    /** Microsoft Graph's /v1.0/me (the signed-in user) and /v1.0/me/memberOf (no groups) for a bearer access token. */
    private void graphMe(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            answer(exchange, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
        } else if (exchange.getRequestURI().getPath().endsWith("/memberOf")) {
            answer(exchange, 200, "application/json", "{\"value\":[]}");
        } else {
            String quoted = "\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            answer(exchange, 200, "application/json", "{\"id\":" + quoted + ",\"userPrincipalName\":" + quoted + ",\"mail\":" + quoted
                    + ",\"displayName\":" + quoted + "}");
        }
    }

    private String claims(String user, String audience, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        String quoted = "\"" + user.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return "{\"iss\":\"" + url() + "\",\"sub\":" + quoted + ",\"email\":" + quoted + ",\"name\":" + quoted + ",\"preferred_username\":" + quoted
                + ",\"groups\":[]" + (audience == null ? "" : ",\"aud\":\"" + audience + "\"") + (nonce == null ? "" : ",\"nonce\":\"" + nonce + "\"")
                + ",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}";
    }

    private String jwt(String claims) throws GeneralSecurityException {
        String content = base64(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + keyId + "\"}").getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + base64(signature.sign());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        OidcStandIn oidc = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("OpenID Connect stand-in at " + oidc.url());
    }
}
