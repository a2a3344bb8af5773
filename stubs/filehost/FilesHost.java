/*
 * Stand-in for the files hosts the app names (main/mirror.files.example, primary/mirror.vendor.example,
 * media.vendor.example, and the address that adblock.txt names), which can't be reached here: a small
 * HTTP server on 127.0.0.1 that the app reaches through the JVM's standard http.proxyHost /
 * http.proxyPort setting, so every address in the code stays as written.
 */
package filehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

/** Serves a folder laid out as {@code <host>/<path>}, e.g. {@code main.files.example/App Host/ads.txt}. */
public final class FilesHost {
    private FilesHost() {
    }

    /** Starts the host on a free loopback port and points the JVM's HTTP proxy at it. */
    public static HttpServer start(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the full address, e.g. GET http://host/App%20Host/ads.txt
        URI uri = exchange.getRequestURI();
        if (uri.getHost() == null || !Files.isDirectory(folder.resolve(uri.getHost()))) {
            // A host it doesn't hold fails the connection, as a blocked or unreachable host does.
            exchange.close();
            return;
        }
        Path file = folder.resolve(uri.getHost()).resolve(uri.getPath().substring(1));
        int status = Files.isRegularFile(file) ? 200 : 404;
        // Any request method gets the whole file back, with no Content-Type header set.
        byte[] body = status == 200 ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
