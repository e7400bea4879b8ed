// A working replacement for the app's backend: HTTP on 127.0.0.1, state in memory.
package example.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves POST /v1/alarms, PATCH and DELETE /v1/alarms/{id}, POST /v1/alarms/sync and
 * POST /v1/deviceInfo. Bodies are kept as JSON objects, so fields it does not know pass through
 * unchanged. Every piece of state belongs to the device named by the request's deviceId header
 * (no header: one anonymous device, ""). Start: {@code java example.backend.BackendServer PORT}.
 */
public class BackendServer {

    static final String ALARMS = "/v1/alarms";
    static final String SYNC = "/v1/alarms/sync";
    static final String DEVICE_INFO = "/v1/deviceInfo";
    static final double EARTH_RADIUS_KM = 6371.0;

    private final Gson gson = new Gson();
    private final int requestedPort;
    private HttpServer server;
    /** deviceId -> (server id -> alarm entity), in the order they were first stored. */
    private final Map<String, Map<String, JsonObject>> alarms = new HashMap<>();
    /** deviceId -> the last list the device synced. */
    private final Map<String, JsonArray> synced = new HashMap<>();
    /** deviceId -> the last device info it posted. */
    private final Map<String, JsonObject> devices = new HashMap<>();

    /** Port 0 takes any free port; getPort() tells which once started. */
    public BackendServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java example.backend.BackendServer PORT");
            System.exit(2);
        }
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]));
        backend.start();
        // The server's dispatcher thread is not a daemon, so the process keeps running.
        System.out.println("BackendServer listening on http://127.0.0.1:" + backend.getPort());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    /** The base address to put in Constants.API_BASE_URL. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // Read-only views for tests: copies, so callers cannot change the server's state.

    public synchronized List<JsonObject> getAlarms(String deviceId) {
        List<JsonObject> copy = new ArrayList<>();
        alarms.getOrDefault(deviceId, Map.of()).values().forEach(a -> copy.add(a.deepCopy()));
        return copy;
    }

    public synchronized JsonArray getSyncedAlarms(String deviceId) {
        JsonArray list = synced.get(deviceId);
        return list == null ? null : list.deepCopy();
    }

    public synchronized JsonObject getDeviceInfo(String deviceId) {
        JsonObject info = devices.get(deviceId);
        return info == null ? null : info.deepCopy();
    }

    /**
     * Travel speed in km/h for a mode: DRIVE 40 (town driving), TRANSIT 25 (with stops),
     * BICYCLING 15, WALKING 5. An unknown or missing mode counts as DRIVE.
     */
    static double speedKmh(String mode) {
        switch (mode == null ? "" : mode.toUpperCase(Locale.ROOT)) {
            case "TRANSIT": return 25;
            case "BICYCLING": return 15;
            case "WALKING": return 5;
            default: return 40;
        }
    }

    /** Great-circle (haversine) distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Travel time in whole seconds (rounded) from source to destination at the mode's speed. */
    static long travelSeconds(JsonObject source, JsonObject destination, String mode) {
        double km = distanceKm(source.get("latitude").getAsDouble(), source.get("longitude").getAsDouble(),
                destination.get("latitude").getAsDouble(), destination.get("longitude").getAsDouble());
        return Math.round(km / speedKmh(mode) * 3600);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String device = ex.getRequestHeaders().getFirst("deviceId");
            device = device == null ? "" : device;
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = readBody(ex);
            synchronized (this) {
                if (path.equals(ALARMS)) {
                    if (!method.equals("POST")) { send(ex, 405, error("method not allowed")); return; }
                    saveAlarm(ex, device, body);
                } else if (path.equals(SYNC)) {
                    if (!method.equals("POST")) { send(ex, 405, error("method not allowed")); return; }
                    JsonArray list = parseArray(body);
                    if (list == null) { send(ex, 400, error("body must be a JSON array")); return; }
                    synced.put(device, list);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("synced", list.size());
                    send(ex, 200, answer);
                } else if (path.equals(DEVICE_INFO)) {
                    if (!method.equals("POST")) { send(ex, 405, error("method not allowed")); return; }
                    JsonObject info = parseObject(body);
                    if (info == null) { send(ex, 400, error("body must be a JSON object")); return; }
                    devices.put(device, info);
                    send(ex, 200, new JsonObject());
                } else if (path.startsWith(ALARMS + "/") && path.indexOf('/', ALARMS.length() + 1) < 0
                        && path.length() > ALARMS.length() + 1) {
                    alarmById(ex, device, method, path.substring(ALARMS.length() + 1), body);
                } else {
                    send(ex, 404, error("no such path: " + path));
                }
            }
        } catch (RuntimeException e) {
            if (ex.getResponseCode() == -1) { // nothing sent yet
                send(ex, 500, error(String.valueOf(e)));
            }
        } finally {
            ex.close();
        }
    }

    /** POST /v1/alarms: works out the trigger time, keeps the posted id (an edit) or gives a new one. */
    private void saveAlarm(HttpExchange ex, String device, String body) throws IOException {
        JsonObject alarm = parseObject(body);
        if (alarm == null) { send(ex, 400, error("body must be a JSON object")); return; }
        if (!isPlace(alarm.get("source")) || !isPlace(alarm.get("destination"))
                || !isNumber(alarm.get("destinationTime"))) {
            send(ex, 400, error("source, destination (with latitude and longitude) and destinationTime are required"));
            return;
        }
        String mode = isString(alarm.get("mode")) ? alarm.get("mode").getAsString() : null;
        long timeToReady = isNumber(alarm.get("timeToReady")) ? alarm.get("timeToReady").getAsLong() : 0;
        long travel = travelSeconds(alarm.getAsJsonObject("source"), alarm.getAsJsonObject("destination"), mode);
        long trigger = alarm.get("destinationTime").getAsLong() - travel * 1000 - timeToReady * 1000;
        alarm.addProperty("alarmTriggerTime", trigger);
        String id = isString(alarm.get("id")) && !alarm.get("id").getAsString().isEmpty()
                ? alarm.get("id").getAsString() : UUID.randomUUID().toString();
        alarm.addProperty("id", id);
        if (!(alarm.get("enabled") instanceof JsonPrimitive)) {
            alarm.addProperty("enabled", true); // a new alarm is on unless the body says otherwise
        }
        alarms.computeIfAbsent(device, d -> new LinkedHashMap<>()).put(id, alarm);
        send(ex, 200, alarm);
    }

    /** PATCH sets the enabled flag when the body carries one; DELETE removes. Unknown id: 404. */
    private void alarmById(HttpExchange ex, String device, String method, String id, String body) throws IOException {
        Map<String, JsonObject> mine = alarms.getOrDefault(device, new LinkedHashMap<>());
        if (!method.equals("PATCH") && !method.equals("DELETE")) {
            send(ex, 405, error("method not allowed"));
        } else if (!mine.containsKey(id)) {
            send(ex, 404, error("no alarm " + id));
        } else if (method.equals("DELETE")) {
            mine.remove(id);
            JsonObject answer = new JsonObject();
            answer.addProperty("deleted", id);
            send(ex, 200, answer);
        } else {
            JsonObject patch = parseObject(body);
            if (patch == null) { send(ex, 400, error("body must be a JSON object")); return; }
            JsonElement enabled = patch.get("enabled");
            if (enabled instanceof JsonPrimitive && ((JsonPrimitive) enabled).isBoolean()) {
                mine.get(id).addProperty("enabled", enabled.getAsBoolean());
            }
            send(ex, 200, mine.get(id));
        }
    }

    private static boolean isNumber(JsonElement e) {
        return e instanceof JsonPrimitive && ((JsonPrimitive) e).isNumber();
    }

    private static boolean isString(JsonElement e) {
        return e instanceof JsonPrimitive && ((JsonPrimitive) e).isString();
    }

    private static boolean isPlace(JsonElement e) {
        return e instanceof JsonObject && isNumber(((JsonObject) e).get("latitude"))
                && isNumber(((JsonObject) e).get("longitude"));
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonArray parseArray(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every answer is JSON with a body, since the app reads response.body().string(). */
    private void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
