/*
 * Stand-in for the game's download server: it serves a folder over HTTP on the JDK's
 * com.sun.net.httpserver, so that the program runs here without the real server.
 *
 *   java stubs/server/GameServer.java DIR PORT
 *
 * GET /PATH          the file DIR/PATH; with "Range: bytes=N-", 206 and the bytes from N on
 * POST /test.cgi     the value of the request's hogehoge header
 * POST /other        the download CGI: form body file=F gives DIR/F, else mode=M gives DIR/M.txt
 *
 * Every answer carries a Content-Length. Each request is kept in log, once answered, as
 * "METHOD /path" and its Range header or its body.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    public final HttpServer http;
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Path dir;

    public GameServer(Path dir, int port) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET")) {
            sendFile(exchange, dir.resolve(path), range);
        } else if (path.equals("test.cgi")) {
            String value = exchange.getRequestHeaders().getFirst("hogehoge");
            send(exchange, 200, (value != null ? value : "").getBytes(StandardCharsets.UTF_8));
        } else {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String name = form.containsKey("file") ? form.get("file") : form.get("mode") + ".txt";
            sendFile(exchange, dir.resolve(name), null);
        }
        // kept once the answer is sent
        log.add(method + " /" + path + (range != null ? " " + range : "") + (body.isEmpty() ? "" : " " + body));
    }

    private void sendFile(HttpExchange exchange, Path file, String range) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
            return;
        }
        send(exchange, 200, data);
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        // -1 asks for Content-Length: 0; 0 would mean a chunked answer
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("GameServer: serving " + args[0] + " on port " + server.port());
    }
}
