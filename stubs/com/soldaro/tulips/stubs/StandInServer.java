/*
 * Stand-in, for tests and the start, of the two servers that the app talks to and that
 * can't be had here: the shop's site (api/auth/location, api/auth/login) and the geocoding
 * service (maps/api/geocode/json). One loopback HTTP server that does their work from its own
 * small data; start() points Utils.TULIPS_URL at it and routes the app's https requests
 * (the geocoder's fixed URL) to it, once per JVM.
 */
package com.soldaro.tulips.stubs;

import com.soldaro.tulips.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class StandInServer {

    // Shops of the site: id, displayed_name
    private static final String[][] SHOPS = {
            {"1", "Tulips Milano"}, {"2", "Tulips Roma"}, {"3", "Tulips Torino"}, {"4", "Tulips Napoli"}};
    // Users of the site: email, password, role, city (none: the reply has no customerCity)
    private static final String[][] USERS = {
            {"mario.rossi@example.com", "tulipano", "customer", "Milano"},
            {"anna.bianchi@example.com", "girasole", "customer", "Roma"},
            {"luca.verdi@example.com", "margherita", "customer", null}};
    // Places of the geocoder: plus code, city, country, latitude, longitude; none within a degree: ZERO_RESULTS
    private static final Object[][] PLACES = {
            {"RJ6F+M2", "Milano", "Italy", 45.4642, 9.1900}, {"FCVJ+JM", "Roma", "Italy", 41.9028, 12.4964},
            {"CFJ7+JW", "Torino", "Italy", 45.0703, 7.6869}, {"VM6R+22", "Bologna", "Italy", 44.4949, 11.3426}};

    private static HttpServer server;
    /** Tokens given by api/auth/login, with the email they were given to. */
    public static final Map<String, String> TOKENS = new HashMap<>();

    private StandInServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/auth/location", exchange -> answer(exchange, 200, locations()));
            server.createContext("/api/auth/login", StandInServer::login);
            server.createContext("/maps/api/geocode/json", StandInServer::geocode);
            server.start();
            final int port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
                }
            });
        }
        Utils.TULIPS_URL = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        return Utils.TULIPS_URL;
    }

    private static String locations() {
        JSONArray shops = new JSONArray();
        try {
            for (String[] shop : SHOPS) {
                shops.put(new JSONObject().put("id", shop[0]).put("displayed_name", shop[1]));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return shops.toString();
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        for (String[] user : USERS) {
            if (user[0].equals(form.get("email")) && user[1].equals(form.get("password")) && user[2].equals(form.get("role"))) {
                String token = UUID.randomUUID().toString();
                synchronized (TOKENS) {
                    TOKENS.put(token, user[0]);
                }
                answer(exchange, 200, "{\"data\":{\"token\":\"" + token + "\"}"
                        + (user[3] == null ? "" : ",\"customerCity\":\"" + user[3] + "\"") + "}");
                return;
            }
        }
        answer(exchange, 401, "{\"error\":\"Credenziali non valide\"}");
    }

    private static void geocode(HttpExchange exchange) throws IOException {
        double lat;
        double lng;
        try {
            String latlng = exchange.getRequestURI().getQuery().replaceAll(".*latlng=([^&]*).*", "$1");
            lat = Double.parseDouble(latlng.split(",")[0]);
            lng = Double.parseDouble(latlng.split(",")[1]);
        } catch (RuntimeException e) {
            lat = Double.NaN;
            lng = Double.NaN;
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            answer(exchange, 400, "{\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = lat - (double) place[3];
            double dLng = (lng - (double) place[4]) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = place;
            }
        }
        if (best > 1) {
            answer(exchange, 200, "{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
            return;
        }
        // An OK reply here holds only status and plus_code.compound_code; the geocoding web
        // service reached at maps/api/geocode/json also sends a results list and a global_code
        // beside it.
        answer(exchange, 200, "{\"plus_code\":{\"compound_code\":\"" + nearest[0] + " " + nearest[1] + ", " + nearest[2]
                + "\"},\"status\":\"OK\"}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
