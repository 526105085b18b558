package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's server (not rebuilt here): a static file server on loopback over one
 * folder, by default stubs/gameserver (the init JSON, the agreement JSON, the game page and the
 * loading image). A missing file answers 404, an empty one 200 with no body. It keeps the path
 * and query of every request it gets.
 */
public class GameServer {

    public static final File DEFAULT_FOLDER = new File("stubs/gameserver");

    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final File mFolder;

    public GameServer(int port, File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The path and query of each request so far, in order. */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestURI().toString());
        File folder = mFolder.getCanonicalFile();
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }
}
