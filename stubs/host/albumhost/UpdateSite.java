package albumhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for the app's update site (the official site the Updater names, which can't be had
 * here): it serves userfiles/apk/latest.json, made from the version it holds, and that apk.
 * Plain JDK, on 127.0.0.1 only; tests reach it as an HTTP proxy (http.proxyHost).
 */
public final class UpdateSite {
    private final HttpServer server;
    /** The version listed; "" = nothing put up yet. md5 is the one the listing names. */
    public volatile String ver = "", notes = "", md5 = "";
    public volatile int code;
    /** The apk file as the site serves it. */
    public volatile byte[] apk = new byte[0];

    private UpdateSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/userfiles/apk/", this::handle);
        server.start();
    }

    public static UpdateSite start() {
        try {
            return new UpdateSite();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a version up, its listing naming the apk's md5, as the site's publish step does. */
    public void publish(String ver, int code, String notes, byte[] apk) {
        this.apk = apk;
        this.md5 = Host.md5(apk);
        this.notes = notes;
        this.code = code;
        this.ver = ver;
    }

    private String file() {
        return "album-" + ver + ".apk";
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // nothing put up yet: every path is not found
        byte[] body = ver.isEmpty() ? null
                : path.equals("/userfiles/apk/latest.json")
                ? Json.of("ver", ver, "code", code, "md5", md5, "notes", notes, "file", file())
                        .toString().getBytes(StandardCharsets.UTF_8)
                : path.equals("/userfiles/apk/" + file()) ? apk : null;
        if (body == null) {
            x.sendResponseHeaders(404, -1);
        } else {
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }
}
