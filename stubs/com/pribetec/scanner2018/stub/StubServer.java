// Stand-in for the app's HTTP server (the v2_2 API that OakApiClient talks to); not the real one.
// A small working server on the JDK's com.sun.net.httpserver with Gson, for tests and manual runs.
package com.pribetec.scanner2018.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Serves user/login, user/instant-access, user/validate-key, event/all, ticket/all,
 * ticket/sync-by-date, covid-check/unvalidated-scan and images/*.png under /v2_2/ on 127.0.0.1.
 * Data (users, events with templates and tickets) come from a JSON file; see stubs/sample-data.json.
 */
public class StubServer {

    public static final String DEFAULT_DATA = "stubs/sample-data.json";
    private static final String PREFIX = "/v2_2/";

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final JsonArray users;
    private final JsonArray events;
    private final Map<String, JsonObject> keys = new HashMap<>();
    private final Map<Integer, List<String>> covidScans = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final Set<String> failing = new HashSet<>();

    private StubServer(int port, String dataFile) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(dataFile == null ? DEFAULT_DATA : dataFile)),
                StandardCharsets.UTF_8)) {
            JsonObject data = new JsonParser().parse(r).getAsJsonObject();
            users = data.getAsJsonArray("users");
            events = data.getAsJsonArray("events");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** Starts a server on the given port (0 = a free one) with the given data file (null = the sample). */
    public static StubServer start(int port, String dataFile) {
        try {
            return new StubServer(port, dataFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:8080/v2_2/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every issued api key, so the app's key becomes unknown. */
    public synchronized void revokeKeys() {
        keys.clear();
    }

    /** Another door scans the ticket: used, entered now, updated now. */
    public synchronized void markUsed(int ticketId) {
        use(findTicket(ticketId), now());
    }

    /** A copy of the ticket's server state, or null if there is no such ticket. */
    public synchronized JsonObject ticket(int id) {
        JsonObject t = findTicket(id);
        return t == null ? null : t.deepCopy();
    }

    /** The eans sent to covid-check/unvalidated-scan for the event, in order. */
    public synchronized List<String> covidScans(int eventId) {
        return new ArrayList<>(covidScans.getOrDefault(eventId, new ArrayList<>()));
    }

    /** From now on the path under the base URL answers 500, as a server in trouble does. */
    public synchronized void fail(String path) {
        failing.add(path);
    }

    /** How often a path under the base URL (e.g. "ticket/sync-by-date") was called. */
    public synchronized int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            calls.merge(path, 1, Integer::sum);
            if (failing.contains(path)) {
                send(ex, 500, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            Map<String, String> f = form(ex);
            JsonObject reply = answer(path, f);
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> f) {
        JsonObject o = new JsonObject();
        switch (path) {
            case "user/login":
            case "user/instant-access": {
                JsonObject user = null;
                for (JsonElement e : users) {
                    JsonObject u = e.getAsJsonObject();
                    boolean ok = path.equals("user/login")
                            ? str(u, "email").equals(f.get("email")) && str(u, "password").equals(f.get("password"))
                            : str(u, "instant_access_hash").equals(f.get("hash"));
                    if (ok) {
                        user = u;
                    }
                }
                o.addProperty("login_result", user == null ? "failed" : "success");
                if (user != null) {
                    String key = UUID.randomUUID().toString();
                    keys.put(key, user);
                    o.add("user", userJson(user));
                    o.addProperty("api_key", key);
                    o.addProperty("server_time", date(new Date()));
                }
                return o;
            }
            case "user/validate-key": {
                JsonObject user = keys.get(f.get("hash"));
                o.addProperty("status", user != null);
                if (user != null) {
                    o.add("user", userJson(user));
                    o.addProperty("server_time", date(new Date()));
                }
                return o;
            }
            case "event/all": {
                JsonObject user = keys.get(f.get("api_key"));
                o.addProperty("status", user != null);
                if (user != null) {
                    JsonArray list = new JsonArray();
                    for (JsonElement e : events) {
                        if (e.getAsJsonObject().get("user_id").getAsInt() == user.get("id").getAsInt()) {
                            list.add(eventJson(e.getAsJsonObject()));
                        }
                    }
                    o.add("events", list);
                }
                return o;
            }
            case "ticket/all": {
                JsonObject user = keys.get(f.get("api_key"));
                o.addProperty("status", user != null);
                if (user != null) {
                    useSent(f.get("tickets"));
                }
                return o;
            }
            case "ticket/sync-by-date": {
                if (keys.get(f.get("api_key")) == null) {
                    return invalidKey(o);
                }
                useSent(f.get("tickets"));
                JsonObject event = findEvent(Integer.parseInt(f.get("event-id")));
                double lastSync = Double.parseDouble(f.get("last-sync-date"));
                int highestId = Integer.parseInt(f.get("highest-ticket-id"));
                JsonArray stats = new JsonArray();
                JsonArray newTickets = new JsonArray();
                JsonArray updateTickets = new JsonArray();
                if (event != null) {
                    for (JsonElement tpl : array(event, "templates")) {
                        int tplId = tpl.getAsJsonObject().get("id").getAsInt();
                        int used = 0;
                        int open = 0;
                        for (JsonElement t : array(event, "tickets")) {
                            if (t.getAsJsonObject().get("ticket_template_id").getAsInt() == tplId) {
                                if ("used".equals(str(t.getAsJsonObject(), "status"))) {
                                    used++;
                                } else {
                                    open++;
                                }
                            }
                        }
                        JsonObject row = new JsonObject();
                        row.addProperty("event_id", event.get("id").getAsInt());
                        row.addProperty("ticket_template_id", tplId);
                        row.addProperty("used", used);
                        row.addProperty("open", open);
                        stats.add(row);
                    }
                    for (JsonElement e : array(event, "tickets")) {
                        JsonObject t = e.getAsJsonObject();
                        if (t.get("id").getAsInt() > highestId) {
                            newTickets.add(t.deepCopy());
                        } else if (t.get("last_updated_on").getAsDouble() > lastSync) {
                            updateTickets.add(t.deepCopy());
                        }
                    }
                }
                o.add("error", null);
                o.add("statistics", stats);
                o.add("new_tickets", newTickets);
                o.add("update_tickets", updateTickets);
                return o;
            }
            case "covid-check/unvalidated-scan": {
                if (keys.get(f.get("api_key")) == null) {
                    return invalidKey(o);
                }
                covidScans.computeIfAbsent(Integer.parseInt(f.get("event_id")), k -> new ArrayList<>()).add(f.get("ean"));
                o.add("error", null);
                o.add("statistics", new JsonArray());
                return o;
            }
            default:
                return null;
        }
    }

    private JsonObject invalidKey(JsonObject o) {
        o.addProperty("error", "invalid_key");
        o.add("statistics", new JsonArray());
        return o;
    }

    /** Marks every ticket in the sent JSON array used on the server, with the sent entrance time. */
    private void useSent(String json) {
        if (json == null || json.isEmpty()) {
            return;
        }
        for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
            JsonObject sent = e.getAsJsonObject();
            JsonElement entrance = sent.get("entrance_time");
            use(findTicket(sent.get("id").getAsInt()),
                    entrance == null || entrance.isJsonNull() ? now() : entrance.getAsString());
        }
    }

    private void use(JsonObject t, String entranceTime) {
        if (t == null) {
            return;
        }
        t.addProperty("status", "used");
        t.addProperty("entrance_time", entranceTime);
        t.addProperty("last_updated_on", System.currentTimeMillis() / 1000.0);
    }

    private JsonObject userJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "email", "first_name", "last_name", "show_statistics_in_app"}) {
            o.add(k, u.get(k));
        }
        return o;
    }

    /** A copy of the event with templates and tickets always present and a relative background_url made absolute. */
    private JsonObject eventJson(JsonObject e) {
        JsonObject o = e.deepCopy();
        o.add("templates", array(e, "templates").deepCopy());
        o.add("tickets", array(e, "tickets").deepCopy());
        String bg = str(e, "background_url");
        if (!bg.isEmpty() && !bg.startsWith("http")) {
            o.addProperty("background_url", baseUrl() + bg);
        }
        return o;
    }

    private JsonObject findEvent(int id) {
        for (JsonElement e : events) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findTicket(int id) {
        for (JsonElement e : events) {
            for (JsonElement t : array(e.getAsJsonObject(), "tickets")) {
                if (t.getAsJsonObject().get("id").getAsInt() == id) {
                    return t.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement a = o.get(key);
        return a == null || a.isJsonNull() ? new JsonArray() : a.getAsJsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private static String now() {
        return date(new Date());
    }

    /** Parses a form-encoded body: split on & and the first =, URL-decode names and values. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    /** A small solid-colour PNG, the colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode()).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Usage: StubServer [port] [dataFile]  (or -Dstub.port=, -Dstub.data=); prints the base URL and keeps running. */
    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "0"));
        String data = args.length > 1 ? args[1] : System.getProperty("stub.data");
        System.out.println(start(port, data).baseUrl());
    }
}
