// TelemetryStub: a stand-in written for this project. It replaces the real telemetry
// backend: it accepts POSTs of JSON arrays of events at /telemetry/report, keeps them in
// memory and appends each body as one line to a store file.
// Run from /work/main:
//   java stubs/TelemetryStub.java 8090 /tmp/telemetry.jsonl
// then POST to http://127.0.0.1:8090/telemetry/report with Content-Type: application/json
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class TelemetryStub {
    private final HttpServer server;
    private final Path store;
    private final List<String> batches = new ArrayList<>();

    private TelemetryStub(int port, Path store) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.store = store;
        server.createContext("/", this::handle);
    }

    public static TelemetryStub start(int port, Path store) throws IOException {
        TelemetryStub stub = new TelemetryStub(port, store);
        stub.server.start();
        return stub;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/telemetry/report")) {
                send(ex, 404, "not found\n");
            } else if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "method not allowed\n");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!body.trim().startsWith("[")) {
                    send(ex, 400, "expected a JSON array\n");
                    return;
                }
                synchronized (batches) {
                    batches.add(body);
                    if (store != null) {
                        String line = body.replace("\r", "").replace("\n", " ") + "\n";
                        Files.writeString(store, line, StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                }
                send(ex, 200, "ok");
            }
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> batches() {
        synchronized (batches) {
            return new ArrayList<>(batches);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: TelemetryStub port storeFile");
            System.exit(2);
        }
        TelemetryStub s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("telemetry stub on http://127.0.0.1:" + s.port() + "/telemetry/report");
    }
}
