// StandInServer: tiny local HTTP stand-in written for this project; serves files from a folder for tests/demos.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    private static StandInServer instance;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path root;

    private StandInServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.start();
    }

    public static int port() {
        return Integer.getInteger("standin.port", 8765);
    }

    public static synchronized StandInServer start() {
        if (instance != null) {
            return instance;
        }
        try {
            instance = new StandInServer(port(), Paths.get(System.getProperty("standin.root", "stubs/data")));
            instance.addHandler("/forum/xmlrpc", new ForumStandIn());
            return instance;
        } catch (java.net.BindException e) {
            return null; // already served in this JVM, started under another (Robolectric) class loader
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stand-in server on port " + port(), e);
        }
    }

    public void stop() {
        synchronized (StandInServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void addHandler(String path, HttpHandler h) {
        server.createContext(path, h);
    }

    private void serveFile(HttpExchange ex) throws IOException {
        try (ex) {
            String rel = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Path file = root.resolve(rel.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                byte[] msg = "not found".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(404, msg.length);
                ex.getResponseBody().write(msg);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    // media files arrive slowly (50 bytes each 300 ms), as over a real network, so a download's progress shows
                    int chunk = rel.startsWith("/media/") ? 50 : Math.max(1, body.length);
                    for (int i = 0; i < body.length; i += chunk) {
                        out.write(body, i, Math.min(chunk, body.length - i));
                        out.flush();
                        if (i + chunk < body.length) {
                            Thread.sleep(300);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "xml": case "rss": case "atom": return "application/xml";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] a) throws InterruptedException {
        StandInServer s = start();
        System.out.println("stand-in server on http://127.0.0.1:" + port() + "/ serving " + s.root);
        Thread.currentThread().join();
    }
}
