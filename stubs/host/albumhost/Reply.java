/*
 * Builds the replies that handlers return, either a JSON envelope with code, msg, info, reset and
 * wipe, or raw bytes with a content type. send writes the reply, and a GET with one bytes Range
 * gets a 206 slice, or a 416 when the range starts past the end.
 */
package albumhost;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A JSON envelope {code,msg,info,reset,wipe}, or raw media bytes (Range honoured on GET). */
public final class Reply {
    public int code;
    public String msg = "";
    public Json info;
    public boolean reset, wipe;
    private String type;
    private byte[] data;

    public static Reply of(int code, String msg, Json info) {
        Reply r = new Reply();
        r.code = code;
        r.msg = msg;
        r.info = info;
        return r;
    }

    public static Reply ok(String msg, Json info) {
        return of(1, msg, info);
    }

    public static Reply fail(String msg) {
        return of(0, msg, null);
    }

    /** The token is no good: the app goes back to login. */
    public static Reply reset(String msg) {
        Reply r = fail(msg);
        r.reset = true;
        return r;
    }

    public static Reply bytes(String contentType, byte[] data) {
        Reply r = new Reply();
        r.type = contentType;
        r.data = data;
        return r;
    }

    void send(HttpExchange x) throws IOException {
        int status = 200;
        byte[] body;
        if (data == null) {
            body = Json.of("code", code, "msg", msg == null ? "" : msg, "info", info == null ? new Json() : info,
                    "reset", reset ? 1 : 0, "wipe", wipe ? 1 : 0).toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            body = data;
            x.getResponseHeaders().set("Content-Type", type);
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = x.getRequestHeaders().getFirst("Range");
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
            if ("GET".equals(x.getRequestMethod()) && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
                long n = data.length, from, to;
                if (m.group(1).isEmpty()) {                  // the last N bytes
                    from = Math.max(0, n - Long.parseLong(m.group(2)));
                    to = n - 1;
                } else {
                    from = Long.parseLong(m.group(1));
                    to = m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2)));
                }
                if (from >= n || from > to) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + n);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
                body = Arrays.copyOfRange(data, (int) from, (int) to + 1);
            }
        }
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
