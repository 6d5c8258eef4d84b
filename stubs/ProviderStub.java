// ProviderStub: a stand-in written for this project. It replaces the real IPTV
// provider (an Xtream-style panel that cannot be reached here) by serving a channel
// playlist (M3U) and an XMLTV guide from local files, after checking username/password.
// Run from /work/main:
//   java stubs/ProviderStub.java 8080 stubs/data/playlist.m3u stubs/data/guide.xml demo demo
// then fetch http://127.0.0.1:8080/get.php?username=demo&password=demo&type=m3u_plus
//        and http://127.0.0.1:8080/xmltv.php?username=demo&password=demo
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the same playlist file whatever the type parameter asks for, and reads no parameter other
 * than username and password, unlike a real panel's get.php, which builds an m3u or m3u_plus list
 * to match the type requested.
 */
public final class ProviderStub {
    private ProviderStub() {}

    public static HttpServer start(int port, Path playlist, Path guide, String username, String password)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                Path file;
                String type;
                if (path.equals("/get.php")) {
                    file = playlist;
                    type = "audio/x-mpegurl";
                } else if (path.equals("/xmltv.php")) {
                    file = guide;
                    type = "application/xml";
                } else {
                    send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (!username.equals(q.get("username")) || !password.equals(q.get("password"))) {
                    send(ex, 401, "text/plain", "bad username or password\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] body;
                try {
                    body = Files.readAllBytes(file);
                } catch (IOException e) {
                    send(ex, 500, "text/plain", ("cannot read " + file + "\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, type, body);
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: ProviderStub port playlistFile guideFile username password");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), args[3], args[4]);
        System.out.println("provider stub on http://127.0.0.1:" + s.getAddress().getPort());
    }
}
