/*
 * Binds port 0, so the system picks a free loopback port, which url reads back after start.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's backend server, which receives the library's location syncs and log uploads and
 * can't be had here. A JDK HTTP server on this machine's loopback: it prints and keeps each request's body
 * and answers 200.
 */
public class BackendServer {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body);
            synchronized (bodies) {
                bodies.add(body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The url of the given path on this server. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The bodies received so far, oldest first. */
    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
