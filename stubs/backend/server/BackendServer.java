/*
 * Stand-in for the app's backend API server, which no registry serves: a small HTTP server on this
 * machine (127.0.0.1, a free port) for tests and the start example. Drivers are seeded from
 * stubs/backend/drivers.json with their passwords. It checks sign-ins (and keeps the push token
 * sent), returns a driver's details with image_url, stores an uploaded Base64 image under a new file
 * name and serves it back under image_url, and keeps each reported position.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    private static final Path SEED = Paths.get("stubs", "backend");

    private final HttpServer http;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int uploads = 0;

    /** Every position reported with updateDriverCurrentLatLong, oldest first. */
    public final List<Map<String, String>> positions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The push token each driver last signed in with, by driver id. */
    public final Map<String, String> pushTokens = Collections.synchronizedMap(new HashMap<String, String>());

    private BackendServer() throws Exception {
        JSONArray seed = new JSONArray(new String(Files.readAllBytes(SEED.resolve("drivers.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < seed.length(); i++) {
            JSONObject data = seed.getJSONObject(i).getJSONObject("data");
            drivers.put(data.getString("id"), data);
            passwords.put(data.getString("id"), seed.getJSONObject(i).getString("password"));
            for (String key : new String[]{"profile_image", "license_front_image", "license_back_image"}) {
                String name = data.getString(key);
                if (!name.isEmpty()) {
                    images.put(name, Files.readAllBytes(SEED.resolve(name)));
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer();
        server.http.start();
        return server;
    }

    /** The base URL of the API, to be set as the app's Constant.base_url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        if (call.startsWith("images/")) {
            byte[] image;
            synchronized (this) {
                image = images.get(call.substring("images/".length()));
            }
            if (image == null) {
                send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/jpeg", image);
            }
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestBody());
        JSONObject reply;
        synchronized (this) {
            switch (call) {
                case "login":
                    reply = login(form);
                    break;
                case "dashboard":
                    reply = dashboard(form);
                    break;
                case "update_profile_image":
                    reply = updateImage(form);
                    break;
                case "update_driver_current_lat_long":
                    if (drivers.containsKey(form.get("driver_id"))) {
                        positions.add(form);
                        reply = reply("1", "Location updated");
                    } else {
                        reply = reply("0", "No such driver");
                    }
                    break;
                default:
                    send(exchange, 404, "text/plain", ("no such call: " + call).getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        for (JSONObject data : drivers.values()) {
            if (data.getString("mobile_no").equals(form.get("mobile_no"))
                    && passwords.get(data.getString("id")).equals(form.get("password"))) {
                pushTokens.put(data.getString("id"), form.get("fcm_token"));
                return reply("1", "Login successfully").put("data", data);
            }
        }
        return reply("0", "Invalid mobile number or password");
    }

    private JSONObject dashboard(Map<String, String> form) throws Exception {
        JSONObject data = drivers.get(form.get("driver_id"));
        if (data == null) {
            return reply("0", "No such driver");
        }
        return reply("1", "Driver details").put("data", data).put("image_url", url() + "images/");
    }

    /** Stores the one image that was sent (the others come empty) and names it in the driver's data. */
    private JSONObject updateImage(Map<String, String> form) throws Exception {
        JSONObject data = drivers.get(form.get("driver_id"));
        if (data == null) {
            return reply("0", "No such driver");
        }
        for (String key : new String[]{"profile_image", "license_front_image", "license_back_image"}) {
            String base64 = form.get(key);
            if (base64 != null && !base64.isEmpty()) {
                String name = "driver_" + data.getString("id") + "_" + key + "_" + (++uploads) + ".jpg";
                images.put(name, Base64.getMimeDecoder().decode(base64));
                data.put(key, name);
                return reply("1", "Image updated successfully");
            }
        }
        return reply("0", "No image sent");
    }

    private static JSONObject reply(String status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = body.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
