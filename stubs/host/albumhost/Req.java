/*
 * Parses one exchange into query and form maps. A multipart body is split at its boundary: text
 * parts go into form, and the last part with a filename becomes file. resolve then finds the
 * device whose token matches, and through it the account.
 */
package albumhost;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request: query, form (urlencoded or multipart with one file part), token and who it is. */
public final class Req {
    public final String method;
    public final Headers headers;
    public final Map<String, String> query = new HashMap<>();
    public final Map<String, String> form = new HashMap<>();
    public byte[] file;
    public String fileName = "";
    public String token = "";
    public Device device;
    public Account account;

    Req(HttpExchange x) throws IOException {
        method = x.getRequestMethod();
        headers = x.getRequestHeaders();
        parse(query, x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String type = header("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && m.find()) multipart(body, m.group(1));
        else parse(form, new String(body, StandardCharsets.UTF_8));
    }

    /** Form, then query; "" when missing. */
    public String p(String key) {
        String v = form.get(key);
        if (v == null) v = query.get(key);
        return v == null ? "" : v;
    }

    public long l(String key) {
        try {
            return Long.parseLong(p(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int i(String key) {
        return (int) l(key);
    }

    public String header(String name) {
        String v = headers.getFirst(name);
        return v == null ? "" : v;
    }

    /** Token from the header, then the form, then the query; finds its device and account. */
    void resolve(Host h) {
        token = header("X-App-Token");
        if (token.isEmpty()) token = form.getOrDefault("token", "");
        if (token.isEmpty()) token = query.getOrDefault("token", "");
        if (token.isEmpty()) return;
        for (Device d : h.devices) {
            if (token.equals(d.token)) {
                device = d;
                account = h.account(d.account);
            }
        }
    }

    private static void parse(Map<String, String> into, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            into.put(dec(k), eq < 0 ? "" : dec(kv.substring(eq + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void multipart(byte[] b, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;            // past the boundary and its CRLF
            int next = indexOf(b, sep, start);
            int end = indexOf(b, gap, start);
            if (next < 0 || end < 0 || end > next) break;
            String head = new String(b, start, end - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, end + 4, next - 2);
            String name = attr(head, "name"), fn = attr(head, "filename");
            if (fn != null) {
                file = data;
                fileName = fn;
            } else if (name != null) {
                form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
