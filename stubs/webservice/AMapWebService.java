/*
 * Stand-in for AMap's web service (the route, distance and compliance paths that the search SDK
 * calls), which cannot be reached here: an HTTP server on 127.0.0.1 that the SDK reaches as its
 * HTTP proxy. It answers each route with a straight path through the request's origin, waypoints
 * and destination, its distance in metres from the coordinates and its duration from a speed per
 * mode, in AMap's documented JSON.
 */
package webservice;

import android.content.Context;

import com.amap.api.services.core.ServiceSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AMapWebService {

    /** The paths served; any other request, such as the SDKs' key check, is refused. */
    private static final Set<String> PATHS = new HashSet<>(Arrays.asList("/v3/direction/driving",
            "/v3/direction/transit/integrated", "/v3/direction/walking", "/v4/direction/bicycling",
            "/v4/direction/truck", "/v4/etd/driving", "/v3/distance", "/sdk/compliance/params"));

    private final HttpServer mServer;

    private AMapWebService(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on an ephemeral port of 127.0.0.1. */
    public static AMapWebService start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", AMapWebService::answer);
            server.start();
            return new AMapWebService(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Makes the privacy calls the search SDK requires, starts the server and points the SDK's
     * plain-HTTP requests at it.
     */
    public static AMapWebService startFor(Context context) {
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
        ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTP);
        AMapWebService service = start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
        return service;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!PATHS.contains(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        // Answers are written with ' for " to keep them readable here.
        String json = path.equals("/v3/distance") ? distances(form)
                : form.containsKey("origin") ? route(path, form) : v3("");
        byte[] bytes = json.replace('\'', '"').getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One straight path from origin through the waypoints to destination, in each path's JSON. */
    private static String route(String path, Map<String, String> form) {
        String origin = form.get("origin");
        String destination = form.get("destination");
        String waypoints = form.getOrDefault("waypoints", "");
        String line = origin + (waypoints.isEmpty() ? "" : ";" + waypoints) + ";" + destination;
        double speed = path.contains("walking") ? 1.2 : path.contains("bicycling") ? 4
                : path.contains("transit") ? 6 : path.contains("truck") ? 8 : 10;
        long distance = Math.round(length(line));
        long duration = Math.round(distance / speed);
        String sums = String.format("'distance':'%d','duration':'%d'", distance, duration);
        String paths = "[{" + sums + ",'steps':[{" + sums + ",'polyline':'" + line + "'}]}]";
        String ends = "'origin':'" + origin + "','destination':'" + destination + "'";
        switch (path) {
            case "/v3/direction/transit/integrated":
                return v3("'route':{" + ends + ",'distance':'" + distance + "','transits':[{" + sums
                        + ",'walking_distance':'0','segments':[{'bus':{'buslines':[{" + sums
                        + ",'polyline':'" + line + "'}]}}]}]}");
            case "/v4/direction/bicycling":
                return v4("{" + ends + ",'paths':" + paths + "}");
            case "/v4/direction/truck":
                return v4("{'route':{" + ends + ",'paths':" + paths + "}}");
            case "/v4/etd/driving":
                // One time info per departure the request asks for.
                StringBuilder times = new StringBuilder();
                long first = Long.parseLong(form.get("firsttime"));
                for (int i = 0; i < Integer.parseInt(form.get("count")); i++) {
                    times.append(i > 0 ? "," : "").append(String.format("{'starttime':'%d','elements':[{'pathindex':'0',"
                            + "'duration':'%d','tmcs':[{'status':'畅通','distance':'%d','polyline':'%s'}]}]}",
                            first + i * Long.parseLong(form.get("interval")), duration, distance, line));
                }
                return v4("{'paths':" + paths + ",'time_infos':[" + times + "]}");
            default:
                return v3("'route':{" + ends + ",'paths':" + paths + "}");
        }
    }

    /** One result per origin, for the distance to the destination (walking speed for type 3). */
    private static String distances(Map<String, String> form) {
        String[] origins = form.get("origins").split("\\|");
        double speed = "3".equals(form.get("type")) ? 1.2 : 10;
        StringBuilder results = new StringBuilder();
        for (int i = 0; i < origins.length; i++) {
            long distance = Math.round(length(origins[i] + ";" + form.get("destination")));
            results.append(i > 0 ? "," : "").append(String.format("{'origin_id':'%d','dest_id':'1',"
                    + "'distance':'%d','duration':'%d'}", i + 1, distance, Math.round(distance / speed)));
        }
        return v3("'count':'" + origins.length + "','results':[" + results + "]");
    }

    private static String v3(String fields) {
        return "{'status':'1','info':'OK','infocode':'10000'" + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    private static String v4(String data) {
        return "{'errcode':0,'errmsg':'OK','data':" + data + "}";
    }

    /** Great-circle length in metres of "lng,lat;lng,lat;...". */
    private static double length(String line) {
        String[] points = line.split(";");
        double metres = 0;
        for (int i = 1; i < points.length; i++) {
            String[] a = points[i - 1].split(",");
            String[] b = points[i].split(",");
            double lat1 = Math.toRadians(Double.parseDouble(a[1]));
            double lat2 = Math.toRadians(Double.parseDouble(b[1]));
            double dLng = Math.toRadians(Double.parseDouble(b[0]) - Double.parseDouble(a[0]));
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            metres += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return metres;
    }
}
