/*
 * Stand-in for the centre's server, which can't be had here: a small working replacement of the
 * API under /api/ that the app calls (pair, ping, lead_directory, lead_numbers, sync), over plain
 * HTTP on 127.0.0.1 and over HTTPS with a given keystore. Its leads and pair codes come from the
 * caller: a test's own calls, or the command line (see main).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CentreServer {
    /**
     * Mixed into every lead hash and ETag, so changing it changes both.
     */
    public final String salt;
    /** Pair code -> {token, user name}; a code is used once. */
    public final Map<String, String[]> pairCodes = new HashMap<>();
    public final Set<String> tokens = new HashSet<>();
    public final List<JSONObject> leads = new ArrayList<>();
    public final Set<Integer> askRecordings = new HashSet<>();
    public final Set<Integer> callsWithResult = new HashSet<>();
    /**
     * Call key to call id, numbered 1, 2, 3... in the order keys are first seen. A key keeps its
     * id across syncs.
     */
    public final Map<String, Integer> callIds = new HashMap<>();
    /** What the phone sent: pings, and the calls of each sync request. */
    public final List<JSONObject> pings = new ArrayList<>();
    public final List<JSONArray> syncs = new ArrayList<>();
    /** How many of the next sync requests fail with 503. */
    public int failingSyncs;
    /** An older server has only the hash-only lead_numbers route. */
    public boolean servesDirectory = true;
    public final List<HttpServer> servers = new ArrayList<>();

    public CentreServer(String salt) {
        this.salt = salt;
    }

    public synchronized void addPairCode(String code, String token, String userName) {
        pairCodes.put(code, new String[] {token, userName});
    }

    public synchronized void addLead(int id, String name, String stage, String subtitle, String phone, boolean recordings) throws Exception {
        // The phone is stored normalized, so hashes and sync matching use at most the last 10
        // digits.
        leads.add(new JSONObject().put("id", id).put("n", name).put("s", stage).put("o", subtitle).put("phone", normalize(phone)));
        if (recordings) askRecordings.add(id);
    }

    /** The web app recorded a result for this call. */
    public synchronized void addResult(int callId) {
        callsWithResult.add(callId);
    }

    public static String normalize(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        // "+1 (555) 010-9999" gives "15550109999", then "5550109999". Ten digits or fewer are kept
        // whole.
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** SHA-256 of salt and number, its first 8 bytes as hex: the phone's own lead key. */
    public static String hash(String salt, String digits) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest((salt + digits).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // 8 bytes give 16 hex characters.
        for (int i = 0; i < 8; i++) hex.append(String.format("%02x", bytes[i] & 0xff));
        return hex.toString();
    }

    public int startHttp(int port) throws Exception {
        // Loopback only. Port 0 lets the system choose; the port actually bound is returned.
        return start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    public int startHttps(int port, String keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server asks no client certificate.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return start(server);
    }

    public int start(HttpServer server) {
        server.createContext("/api/", this::handle);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    public void handle(HttpExchange exchange) {
        try {
            // The context is /api/, so this leaves the route name: "/api/sync" gives "sync".
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // An empty body counts as {}; a body that is not JSON throws and is answered with 400.
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Without a Bearer header the token is empty, which only passes if "" was given out as
            // a token.
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            System.out.println("centre server: " + exchange.getRequestMethod() + " /api/" + path);
            // Locked together with the add methods, so a test's own changes don't interleave with
            // a request.
            synchronized (this) {
                if (path.equals("pair")) {
                    // Removing the code makes it single use; a second pair with it gets 404.
                    String[] pairing = pairCodes.remove(body.optString("code"));
                    if (pairing == null) {
                        send(exchange, 404, new JSONObject().put("error", "Unknown or used pair code"), null);
                    } else {
                        tokens.add(pairing[0]);
                        send(exchange, 200, new JSONObject().put("token", pairing[0]).put("user_name", pairing[1]), null);
                    }
                } else if (!tokens.contains(token)) {
                    send(exchange, 401, new JSONObject().put("error", "Unknown token"), null);
                } else if (path.equals("ping")) {
                    pings.add(body);
                    send(exchange, 200, new JSONObject().put("ok", true), null);
                } else if (path.equals("lead_directory") && !servesDirectory) {
                    // With servesDirectory off, lead_directory answers 404 like an unknown route;
                    // lead_numbers still works.
                    send(exchange, 404, new JSONObject().put("error", "No such call"), null);
                } else if (path.equals("lead_directory") || path.equals("lead_numbers")) {
                    JSONArray list = new JSONArray();
                    for (JSONObject lead : leads) {
                        String h = hash(salt, lead.getString("phone"));
                        list.put(path.equals("lead_numbers") ? h : new JSONObject().put("h", h).put("id", lead.getInt("id"))
                                .put("n", lead.getString("n")).put("s", lead.getString("s")).put("o", lead.getString("o")));
                    }
                    JSONObject answer = new JSONObject().put("salt", salt).put(path.equals("lead_numbers") ? "hashes" : "leads", list);
                    // The ETag hashes the answer itself, so unchanged leads and salt give the same
                    // tag and a 304 with no body.
                    String etag = "\"" + hash(salt, answer.toString()) + "\"";
                    if (etag.equals(ifNoneMatch)) {
                        send(exchange, 304, null, etag);
                    } else {
                        send(exchange, 200, answer, etag);
                    }
                } else if (path.equals("sync") && failingSyncs > 0) {
                    // Each failing sync uses up one of the failures.
                    failingSyncs--;
                    send(exchange, 503, new JSONObject().put("error", "Try again later"), null);
                } else if (path.equals("sync")) {
                    // A body without a calls array throws and is answered with 400.
                    send(exchange, 200, new JSONObject().put("results", sync(body.getJSONArray("calls"))), null);
                } else {
                    send(exchange, 404, new JSONObject().put("error", "No such call"), null);
                }
            }
        } catch (Exception e) {
            try {
                // Any error becomes 400 with its message. If a response was already sent, this
                // send fails too and is ignored.
                send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())), null);
            } catch (Exception ignored) {
            }
        }
    }

    /** One result per call, in order. */
    public JSONArray sync(JSONArray calls) throws Exception {
        JSONArray results = new JSONArray();
        // Recorded before any result is worked out, so even a request that fails partway is
        // listed.
        syncs.add(calls);
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String key = call.getString("key");
            if (!callIds.containsKey(key)) callIds.put(key, callIds.size() + 1);
            int callId = callIds.get(key);
            JSONObject result = new JSONObject().put("call_id", callId);
            for (JSONObject lead : leads) {
                // The first lead with the same normalized number wins. With no match the result
                // holds only call_id.
                if (lead.getString("phone").equals(normalize(call.getString("number")))) {
                    int leadId = lead.getInt("id");
                    String type = call.optString("type");
                    // Only incoming or outgoing calls longer than 0 s count as answered. Other
                    // calls never ask for a result or a recording.
                    boolean answered = call.optInt("duration") > 0 && ("incoming".equals(type) || "outgoing".equals(type));
                    result.put("lead_id", leadId).put("lead_name", lead.getString("n"))
                            .put("needs_result", answered && !callsWithResult.contains(callId))
                            .put("upload_recording", answered && askRecordings.contains(leadId));
                    break;
                }
            }
            results.put(result);
        }
        return results;
    }

    public static void send(HttpExchange exchange, int status, JSONObject body, String etag) throws Exception {
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // -1 tells HttpExchange there is no body, as for the 304.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs until stopped. Arguments: --salt S, --http PORT, --https PORT --keystore FILE --storepass P,
     * --code CODE=TOKEN=User name (repeatable), --lead id|name|stage|subtitle|phone[|rec] (repeatable).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        List<String[]> codes = new ArrayList<>();
        List<String[]> leadArgs = new ArrayList<>();
        // Arguments go in pairs; a last unpaired one is ignored, and unknown flags just go into
        // options.
        for (int i = 0; i + 1 < args.length; i += 2) {
            // Limit 3 lets the user name contain "="; a code with fewer than three parts throws
            // when added.
            if (args[i].equals("--code")) codes.add(args[i + 1].split("=", 3));
            else if (args[i].equals("--lead")) leadArgs.add(args[i + 1].split("\\|", -1));
            else options.put(args[i], args[i + 1]);
        }
        // Without --salt, every start gets a new salt, so lead hashes differ from run to run.
        CentreServer server = new CentreServer(options.getOrDefault("--salt", Long.toHexString(System.nanoTime())));
        for (String[] code : codes) server.addPairCode(code[0], code[1], code[2]);
        for (String[] lead : leadArgs) {
            server.addLead(Integer.parseInt(lead[0]), lead[1], lead[2], lead[3], lead[4], lead.length > 5 && lead[5].equals("rec"));
        }
        if (options.containsKey("--http")) {
            System.out.println("centre server: http://127.0.0.1:" + server.startHttp(Integer.parseInt(options.get("--http"))));
        }
        if (options.containsKey("--https")) {
            int port = server.startHttps(Integer.parseInt(options.get("--https")), options.get("--keystore"), options.getOrDefault("--storepass", "changeit"));
            System.out.println("centre server: https on 127.0.0.1:" + port);
        }
        // Joining its own thread never returns, which keeps the process serving until it is
        // stopped.
        Thread.currentThread().join();
    }
}
