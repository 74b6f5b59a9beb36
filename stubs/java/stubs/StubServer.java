/*
 * Serves each request path from the file of that name under its data folder, or from an answer set
 * with answer, and replaces "{base}" in text answers with its own address. It logs every request
 * for requests() and binds to a free port on 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the servers the app and its ad SDK call, none of which can be reached here: the
 * managed-version file, the push-registration form (CheckFS) and the ad gateway. It listens on
 * 127.0.0.1, answers each path from the file of the same name under stubs/data (or from an answer a
 * run sets with {@link #answer}), and keeps every request it gets so a run can show what was sent.
 * "{base}" in an answer becomes this server's own address. A path with no file gets 404.
 */
public class StubServer {
    /** One request as it arrived. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The query's and the form body's fields, decoded. */
        public Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            for (String part : new String[]{query, body}) {
                if (part == null || part.isEmpty()) {
                    continue;
                }
                for (String pair : part.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            return params;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : "  body: " + body);
        }
    }

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The stand-in with the data files shipped in stubs/data. */
    public static StubServer start() throws IOException {
        File dir = new File("stubs/data");
        if (!dir.isDirectory()) {
            dir = new File(System.getProperty("user.dir"), "../stubs/data");
        }
        return new StubServer(dir);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers path with body from now on, in place of its data file; null takes the file again. */
    public void answer(String path, String body) {
        if (body == null) {
            answers.remove(path);
        } else {
            answers.put(path, body);
        }
    }

    /** Forgets the requests so far and the answers a run set. */
    public void reset() {
        answers.clear();
        requests.clear();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));

        byte[] answer = null;
        String text = answers.get(path);
        File file = new File(dataDir, path.substring(1));
        if (text == null && file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
            if (!isImage(path)) {
                text = new String(answer, StandardCharsets.UTF_8);
            }
        }
        if (text != null) {
            answer = text.replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(path));
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static boolean isImage(String path) {
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".mp4");
    }

    private static String contentType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (path.endsWith(".mp4")) {
            return "video/mp4";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/json; charset=utf-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
