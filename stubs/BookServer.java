/*
 * Stand-in for the book API, which is an outside server that can't be had here. Run it from the
 * project's root with: java stubs/BookServer.java [port]
 * GET /api?action=getBook&title=T lists the PDF files in stubs/books/T/ (volume from the file's name,
 * size its length in bytes); GET /files/T/N serves one of them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BookServer {
    private static final File BOOKS = new File("stubs/books");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String address = "http://localhost:" + port + "/files/";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String title = query.get("title");
            if (!"getBook".equals(query.get("action")) || title == null) {
                send(exchange, 400, "application/json", "{\"error\":\"expected action=getBook and title\"}".getBytes());
                return;
            }
            File[] files = new File(BOOKS, title).listFiles((dir, name) -> name.endsWith(".pdf"));
            StringBuilder json = new StringBuilder("{\"book\":[");
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    String name = file.getName();
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                            .append("{\"url\":\"").append(address).append(encode(title)).append('/').append(encode(name))
                            .append("\",\"volume\":").append(Integer.parseInt(name.substring(0, name.length() - 4)))
                            .append(",\"size\":\"").append(file.length()).append("\"}");
                }
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(BOOKS, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(BOOKS.getCanonicalPath())) {
                send(exchange, 404, "text/plain", "not found".getBytes());
                return;
            }
            send(exchange, 200, "application/pdf", Files.readAllBytes(file.toPath()));
        });
        server.start();
        System.out.println("Book server on http://localhost:" + port + "/");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
