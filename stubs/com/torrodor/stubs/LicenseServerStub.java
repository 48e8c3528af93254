// STAND-IN licence server (not the real panel): answers /verificar.php and
// /check_update.php on 127.0.0.1 and ALWAYS refuses, whatever the key. Test helper only.
// Run: java stubs/com/torrodor/stubs/LicenseServerStub.java [port]   (default 8099)
package com.torrodor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStub implements AutoCloseable {
    private final HttpServer server;

    private LicenseServerStub(HttpServer server) { this.server = server; }
    public static LicenseServerStub start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", LicenseServerStub::handle);
        s.start();
        return new LicenseServerStub(s);
    }

    public int port() { return server.getAddress().getPort(); }
    public String verifyUrl() { return "http://127.0.0.1:" + port() + "/verificar.php"; }
    @Override public void close() { server.stop(0); }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), key = param(ex.getRequestURI().getRawQuery(), "key");
        int code = 200; String body;
        if (path.endsWith("/verificar.php")) {
            body = "{\"valida\": false, \"mensaje\": \"" + json("Licencia rechazada: la clave '" + key
                    + "' no es v\u00e1lida (servidor de prueba, nunca concede licencias).") + "\"}";
        } else if (path.endsWith("/check_update.php")) {
            body = "{\"hay_update\": false, \"elegible_updates\": false, \"mensaje\": \""
                    + json("Sin actualizaciones: la clave '" + key + "' no tiene licencia.") + "\"}";
        } else { code = 404; body = "{\"error\": \"not found\"}"; }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) try {
                return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException bad) { return kv.substring(eq + 1); }
        }
        return "";
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        LicenseServerStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println(s.verifyUrl());
        Thread.currentThread().join();
    }
}
