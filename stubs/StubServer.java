// Stand-in for the TrackMe app's backend (drivers' logs, i.e. a car's logbook) and its CSV upload
// server, used by the tests and for runs here. It keeps everything in memory.
// Start it with:  java -cp <gson jar> stubs/StubServer.java PORT LOGS.json
// (for example: java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/StubServer.java 18080 stubs/logs.json)
package stubs;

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
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    /** One uploaded CSV: its text and the request headers it came with. */
    private record Upload(String csv, Map<String, List<String>> headers) {}

    private final Gson gson = new Gson();
    private final JsonArray logs;
    private final Map<String, JsonObject> logsById = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> entriesByLog = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    private StubServer(Path logsFile) throws IOException {
        logs = JsonParser.parseString(Files.readString(logsFile, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : logs) {
            JsonObject log = e.getAsJsonObject();
            String id = log.get("id").getAsString();
            logsById.put(id, log);
            entriesByLog.put(id, new ArrayList<>());
        }
    }

    /** Binds 127.0.0.1:port (0 = a free port), loads the logs and starts; stop it with stop(0). */
    public static HttpServer start(int port, Path logsFile) throws IOException {
        StubServer stub = new StubServer(logsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("TrackMe stub server at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().split("/", -1); // leading "" at p[0]
            if (p.length == 2 && p[1].equals("driverslogs")) {
                if (!method.equals("GET")) { methodNotAllowed(ex, "GET"); return; }
                send(ex, 200, json(logs));
            } else if (p.length == 4 && p[1].equals("driverslogs") && p[3].equals("distance")) {
                if (!method.equals("GET")) { methodNotAllowed(ex, "GET"); return; }
                send(ex, 200, distance(p[2]));
            } else if (p.length == 4 && p[1].equals("driverslogs") && p[3].equals("entries")) {
                if (method.equals("GET")) send(ex, 200, entries(p[2]));
                else if (method.equals("POST")) addEntry(ex, p[2]);
                else methodNotAllowed(ex, "GET, POST");
            } else if (p.length == 5 && p[1].equals("trackme") && p[2].equals("csv") && p[3].equals("import")
                    && !p[4].isEmpty()) {
                if (!method.equals("PUT")) { methodNotAllowed(ex, "PUT"); return; }
                upload(ex, p[4]);
            } else {
                send(ex, 404, error("not found"));
            }
        } catch (NotFound e) {
            send(ex, 404, error(e.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized String json(JsonElement e) {
        return gson.toJson(e);
    }

    private synchronized String distance(String logId) {
        return json(log(logId).get("currentDistanceCount"));
    }

    private synchronized String entries(String logId) {
        log(logId);
        JsonArray out = new JsonArray();
        entriesByLog.get(logId).forEach(out::add);
        return json(out);
    }

    private void addEntry(HttpExchange ex, String logId) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            JsonObject log = log(logId);
            JsonObject entry;
            int endCounter;
            try {
                JsonElement parsed = JsonParser.parseString(body);
                if (!parsed.isJsonObject()) { send(ex, 400, error("body must be a JSON object")); return; }
                entry = parsed.getAsJsonObject();
                JsonElement end = entry.get("endCounter");
                if (end == null || !end.isJsonPrimitive() || !end.getAsJsonPrimitive().isNumber()) {
                    send(ex, 400, error("endCounter must be an integer"));
                    return;
                }
                endCounter = new BigDecimal(end.getAsString()).intValueExact();
            } catch (JsonParseException | ArithmeticException | NumberFormatException e) {
                send(ex, 400, error("bad entry: " + e.getMessage()));
                return;
            }
            if (!entry.has("id") || entry.get("id").isJsonNull()) entry.addProperty("id", UUID.randomUUID().toString());
            entriesByLog.get(logId).add(0, entry);
            log.addProperty("currentDistanceCount", endCounter);
            send(ex, 200, json(log));
        }
    }

    private void upload(HttpExchange ex, String name) throws IOException {
        String csv = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            if (uploads.containsKey(name)) { send(ex, 409, error("already imported: " + name)); return; }
            uploads.put(name, new Upload(csv, Map.copyOf(ex.getRequestHeaders())));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", UUID.randomUUID().toString());
        send(ex, 200, json(answer));
    }

    private JsonObject log(String logId) {
        JsonObject log = logsById.get(logId);
        if (log == null) throw new NotFound("unknown log: " + logId);
        return log;
    }

    private static class NotFound extends RuntimeException {
        NotFound(String message) { super(message); }
    }

    private String error(String message) {
        JsonObject o = new JsonObject();
        o.add("error", new JsonPrimitive(message));
        return json(o);
    }

    private void methodNotAllowed(HttpExchange ex, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        send(ex, 405, error("method not allowed"));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        boolean noBody = ex.getRequestMethod().equals("HEAD") || bytes.length == 0;
        ex.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
    }
}
