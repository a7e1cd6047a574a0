package com.dalnobex.baransongs.miido;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The song host for the tests: serves stubs/host on localhost:8000, where the catalogue points,
 * with the answers that a test puts in a file's place.
 */
final class SongHost {
    static final String URL = "http://localhost:8000/";
    /**
     * Path to {status, type, body}; a concurrent map, because the server's thread reads it while
     * the test thread writes.
     */
    private static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private static HttpServer server;

    private SongHost() {
    }

    static synchronized void start() throws IOException {
        answers.clear();
        // The server is kept for later tests, because binding port 8000 a second time would fail.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            server.createContext("/", SongHost::answer);
            server.start();
        }
    }

    /**
     * From now on the file's path answers with this status, type and body.
     */
    static void answer(String path, int status, String type, String body) {
        answers.put(path, new String[]{String.valueOf(status), type, body});
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File("stubs/host", path);
        String[] answer = answers.get(path);
        // For example, an unregistered "/radio.pls" that exists under stubs/host gets 200 and the
        // file's bytes; a path with no file gets 404 and an empty body.
        int status = answer != null ? Integer.parseInt(answer[0]) : file.isFile() ? 200 : 404;
        // Without an answer, the type is guessed from the path's extension, and
        // "application/octet-stream" is used when nothing is guessed.
        String type = answer != null ? answer[1] : URLConnection.guessContentTypeFromName(path);
        byte[] body = answer != null ? answer[2].getBytes(StandardCharsets.UTF_8)
                : status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        // A length of -1 tells HttpExchange that there is no body, because 0 would mean a chunked
        // body.
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
