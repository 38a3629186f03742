/*
 * Stand-in for the book service, the licence server that can't be had here: a JDK HttpServer on
 * 127.0.0.1, port from its argument. The health check answers fine; as a licence server that has
 * registered and issued nothing, it refuses every terminal check, unlock and download, with a 4xx
 * and the service's JSON form, its message built from the request.
 * Run: java stubs/com/solsazo/reader/stubs/ReaderService.java 8080
 */
package com.solsazo.reader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ReaderService {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/healthcheck", exchange -> answer(exchange, 200, "{\"state\":\"fine\"}"));
        server.createContext("/api/v1/terminals", exchange -> {
            Map<String, String> form = form(exchange);
            refuse(exchange, 403, "serial number " + form.get("serial_number") + " is not registered for ISBN " + form.get("isbn"));
        });
        server.createContext("/api/v1/serial_numbers/unlock", exchange -> {
            Map<String, String> form = form(exchange);
            refuse(exchange, 404, "terminal " + form.get("uuid") + " holds no registration of ISBN " + form.get("isbn"));
        });
        server.createContext("/api/v1/downloads", exchange ->
                refuse(exchange, 403, "download token " + form(exchange).get("download_token") + " was not issued"));
        server.start();
        return server;
    }

    /**
     * The request's query and form fields.
     */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void refuse(HttpExchange exchange, int status, String message) throws IOException {
        String text = message.replace("\\", "\\\\").replace("\"", "\\\"");
        answer(exchange, status, "{\"status\":" + status + ",\"results\":{\"status\":" + status + ",\"message\":\"" + text + "\"}}");
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("book service stand-in on http://127.0.0.1:" + args[0]);
    }
}
