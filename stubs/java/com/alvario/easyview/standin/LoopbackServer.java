// What the loopback service stand-ins (LocalDropboxServer, LocalDriveServer) share: an HTTP server on
// 127.0.0.1 at a free port that answers for a local folder, its replies, and removing a file or a
// folder with its contents.
package com.alvario.easyview.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class LoopbackServer {
    protected final File root;
    private final HttpServer server;

    /** Serves root on 127.0.0.1 at a free port; requests below context go to answer. */
    LoopbackServer(File root, String context) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(context, this::answer);
        server.start();
    }

    protected abstract void answer(HttpExchange exchange) throws IOException;

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A JSON reply, unless the reply names another content type already. */
    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        reply(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        Files.delete(file.toPath());
    }
}
