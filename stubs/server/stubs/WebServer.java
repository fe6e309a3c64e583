package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the web that the app's feeds, playlists and media live on, which these machines
 * don't reach: serves the files under stubs/web on localhost, port 8137 (the URLs in the app's
 * resources point here). The start command and the tests start it.
 */
public final class WebServer {
    public static final int PORT = 8137;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        File root = new File("stubs/web").getAbsoluteFile();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return; // already served, by this run's other class loader (a Robolectric sandbox)
        }
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": case "rss": case "atom": return "application/xml";
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "html": return "text/html";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }
}
