/*
 * Replacement of the prevention server, which is not to be had: a separate small program, not part
 * of the app, for trying and testing the anti-tamper plug-in (WNInterfacePrevention) on this
 * machine. It listens on loopback and registers the entries of a reference package (a zip).
 *
 *   java stubs/prevention-server/PreventionServer.java <port> <reference package>
 *
 * /getPreventToken  gives a new token for the session (JSESSIONID cookie; a new one where none is
 *                   sent) and sets the cookie.
 * /checkAppVerify   refuses a token that is not the one given to that session (a reply without the
 *                   lists); else lists each entry of the reference package as {name, entry, hash},
 *                   the hash the lowercase hex MD5 of the entry, entries under assets/ as bundles and
 *                   the rest as resources.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PreventionServer {

    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");

    /** The token given to each session. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final String reference;

    PreventionServer(String reference) {
        this.reference = reference;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        PreventionServer prevention = new PreventionServer(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getPreventToken", prevention::token);
        server.createContext("/checkAppVerify", prevention::verify);
        server.start();
        System.out.println("PreventionServer listening on http://localhost:" + port + " for " + args[1]);
    }

    private void token(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String session = session(exchange);
        if (session == null) {
            session = UUID.randomUUID().toString();
        }
        String token = UUID.randomUUID().toString();
        tokens.put(session, token);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        reply(exchange, "{\"head\":{\"result\":\"OK\"},\"body\":{\"token\":\"" + token + "\"}}");
    }

    private void verify(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = TOKEN.matcher(request);
        String session = session(exchange);
        if (session == null || !token.find() || !token.group(1).equals(tokens.remove(session))) {
            reply(exchange, "{\"head\":{\"result\":\"INVALID TOKEN\"},\"body\":{}}");
            return;
        }
        StringBuilder bundles = new StringBuilder();
        StringBuilder resources = new StringBuilder();
        try (ZipFile zip = new ZipFile(reference)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                StringBuilder list = name.startsWith("assets/") ? bundles : resources;
                list.append(list.length() == 0 ? "" : ",")
                        .append("{\"name\":").append(quote(name.substring(name.lastIndexOf('/') + 1)))
                        .append(",\"entry\":").append(quote(name))
                        .append(",\"hash\":\"").append(md5(zip.getInputStream(entry))).append("\"}");
            }
        }
        reply(exchange, "{\"head\":{\"result\":\"OK\"},\"body\":{\"bundles\":[" + bundles
                + "],\"resources\":[" + resources + "]}}");
    }

    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION.matcher(cookie == null ? "" : cookie);
        return session.find() ? session.group(1) : null;
    }

    private static String md5(InputStream in) throws IOException {
        try (in) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(in.readAllBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
