/*
 * Stand-in for the venue search server: a small HTTP server on 127.0.0.1. It answers the POST of
 * VenueSearchTask, {latitude, longitude, radius, limit}, with the venues of a data file (name,
 * address, categories, latitude, longitude, radius) that lie within the radius of the point,
 * nearest first and at most limit of them, as [{name, address, categories, distance, radius}].
 */
package venuesearch;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VenueSearchServer {

    /**
     * Starts the server at a free port and points the setting parkour.search.url at it.
     */
    public static HttpServer start(String venuesFile) throws IOException, JSONException {
        JSONArray venues = new JSONArray(new String(Files.readAllBytes(Paths.get(venuesFile)), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/search", exchange -> {
            int status = 200;
            String answer;
            try {
                answer = search(venues, new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8))).toString();
            } catch (JSONException e) {
                status = 400;
                answer = e.getMessage();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("parkour.search.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/search");
        return server;
    }

    private static JSONArray search(JSONArray venues, JSONObject request) throws JSONException {
        double latitude = request.getDouble("latitude");
        double longitude = request.getDouble("longitude");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < venues.length(); i++) {
            JSONObject venue = venues.getJSONObject(i);
            double distance = distance(latitude, longitude, venue.getDouble("latitude"), venue.getDouble("longitude"));
            if (distance <= request.getDouble("radius")) {
                found.add(new JSONObject().put("name", venue.getString("name")).put("address", venue.getString("address"))
                        .put("categories", venue.getJSONArray("categories")).put("distance", distance)
                        .put("radius", venue.getDouble("radius")));
            }
        }
        found.sort(Comparator.comparingDouble(venue -> venue.optDouble("distance")));
        return new JSONArray(found.subList(0, Math.min(request.getInt("limit"), found.size())));
    }

    // The great-circle (haversine) distance in meters
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
