/*
 * Stand-in for the app's sync server (sync_android.php), which can't be had here. It runs on the
 * JDK's HTTP server and answers the form field "json" that SyncTask and DownloadFileFromURL post:
 * "to_android" returns the lessons and words of stubs/sync_data.json changed after
 * last_time_receive_data, in pages of 100 records from last_id, with the user's rating and name;
 * "download_image" returns a plain solid-colour JPEG for a word it knows, 404 for any other.
 */
package com.alvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class SyncServer {

    public static final int PAGE_SIZE = 100;

    private final HttpServer server;
    private final List<JSONObject> lessons;
    private final List<JSONObject> words;
    /** Users by imei, in the order the server first saw them: their name and points. */
    private final Map<String, String> userNames = new LinkedHashMap<>();
    private final Map<String, Long> userPoints = new LinkedHashMap<>();

    /** Starts the server on a free port of this machine with the records of dataFile. */
    public SyncServer(File dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        lessons = records(data.getJSONObject("lessons"));
        words = records(data.getJSONObject("words"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sync_android.php", this::handle);
        server.start();
    }

    public SyncServer() throws IOException, JSONException {
        this(new File("stubs/sync_data.json"));
    }

    /** The address to give ActivityLessons.strURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync_android.php";
    }

    public void stop() {
        server.stop(0);
    }

    private static List<JSONObject> records(JSONObject table) throws JSONException {
        JSONArray fields = table.getJSONArray("fields");
        JSONArray rows = table.getJSONArray("rows");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject record = new JSONObject();
            for (int f = 0; f < fields.length(); f++) {
                record.put(fields.getString(f), rows.getJSONArray(i).get(f));
            }
            result.add(record);
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String json = "";
        for (String pair : body.split("&")) {
            if (pair.startsWith("json=")) {
                json = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            String type = data.optString("type");
            if (type.equals("to_android")) {
                send(exchange, 200, "application/json", toAndroid(data).toString().getBytes(StandardCharsets.UTF_8));
            } else if (type.equals("download_image")) {
                byte[] image = image(data.optString("file_name"));
                send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            } else {
                send(exchange, 400, "text/plain", ("unknown type " + type).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject toAndroid(JSONObject data) throws JSONException {
        String imei = data.optString("imei");
        String userName = data.optString("user_name");
        if (!userName.isEmpty()) {
            userNames.put(imei, userName);
        } else if (!userNames.containsKey(imei)) {
            userNames.put(imei, "user" + (userNames.size() + 1));
        }
        userPoints.put(imei, data.optLong("points"));

        // The place is one more than the number of users with more points.
        long points = userPoints.get(imei);
        int rating = 1;
        for (long other : userPoints.values()) {
            if (other > points) {
                rating++;
            }
        }

        // Lessons come before words, so a page of 100 may hold both.
        String since = data.optString("last_time_receive_data");
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject record : lessons) {
            if (record.getString("date_change").compareTo(since) > 0) changed.add(record);
        }
        for (JSONObject record : words) {
            if (record.getString("date_change").compareTo(since) > 0) changed.add(record);
        }
        int from = Math.min(data.optInt("last_id"), changed.size());
        JSONArray pageLessons = new JSONArray();
        JSONArray pageWords = new JSONArray();
        for (JSONObject record : changed.subList(from, Math.min(from + PAGE_SIZE, changed.size()))) {
            (record.has("level") ? pageLessons : pageWords).put(record);
        }

        JSONObject response = new JSONObject();
        response.put("rating", rating);
        response.put("user_name", userNames.get(imei));
        response.put("lessons", pageLessons);
        response.put("words", pageWords);
        return response;
    }

    /** A JPEG of one colour taken from the word's uuid, or null for a uuid it doesn't know. */
    private byte[] image(String fileName) throws IOException, JSONException {
        String uuid = fileName.replaceFirst("^photo/", "").replaceFirst("\\.jpg$", "");
        for (JSONObject word : words) {
            if (word.getString("uuid").equals(uuid)) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((uuid.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            }
        }
        return null;
    }
}
