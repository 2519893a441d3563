/*
 * Sends requests to the album host and turns each JSON reply into a Res. Requests are either
 * form-encoded or multipart POSTs, and ping is a plain GET. Any exception or non-200 status
 * becomes a Res with code -1 instead of being thrown. call and both upload overloads post to
 * api/app_do.php with act in the query, while callPath appends any path to base. withToken copies
 * the caller's params and adds the token field, and open also sends the token as the X-App-Token
 * header. Nothing is shared between calls: each opens its own connection and disconnects it in
 * finally.
 */
package com.ralrinex.app;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 相册主机的 HTTP 客户端：act 一律 POST 到 {base}api/app_do.php?act=…，回 JSON 信封
 * {code,msg,info,reset,wipe}。无状态、可多线程同时用、从不抛异常；连不上回 code -1。
 */
public final class Api {
    /**
     * Message carried by every code -1 result from fail().
     */
    private static final String FAIL = "连不上相册主机";
    private static final String STOPPED = "已停止";

    private Api() {}

    /** 有序、可改的参数表：key, value, key, value… */
    public static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // A trailing key with no value is dropped, so form("a","1","b") gives {a=1}. A repeated
        // key keeps its first position but takes the later value.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    public static Res call(String base, String act, Map<String, String> params, String token, int timeoutMs) {
        // Only act goes into the query, URL-encoded; params still travel in the body.
        return callPath(base, "api/app_do.php?act=" + enc(act), params, token, timeoutMs);
    }

    /** 同 call，但地址是 base+path，act 由表单自带。 */
    public static Res callPath(String base, String path, Map<String, String> params, String token, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The token goes into the body here and also into the header inside open.
            for (Map.Entry<String, String> e : withToken(params, token).entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
            byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
            c = open(base + path, token, timeoutMs);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact byte count is declared up front, so what is written must match
            // body.length.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            return read(c);
        } catch (Exception e) {
            return fail();
        } finally {
            // Disconnecting in finally releases the connection on success, failure and early
            // return alike.
            if (c != null) c.disconnect();
        }
    }

    /** multipart 整文件上传；fileName 是文件部分的文件名。 */
    public static Res upload(String base, String act, Map<String, String> params, String token,
                             File file, String fileName, int timeoutMs, Sink sink) {
        return upload(base, act, params, token, file, 0, -1, fileName, timeoutMs, sink);
    }

    /** 只传 [offset, offset+length) 这段；sink 的进度按这段算。length<0 即到文件尾。 */
    public static Res upload(String base, String act, Map<String, String> params, String token,
                             File file, long offset, long length, String fileName, int timeoutMs, Sink sink) {
        HttpURLConnection c = null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // With length -1, a 100-byte file and offset 40, len is 60, the bytes from 40 to the
            // end.
            long len = length < 0 ? in.length() - offset : length;
            // The boundary is derived from nanoTime in hex, so it changes from call to call.
            String b = "----ralrinex" + Long.toHexString(System.nanoTime());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : withToken(params, token).entrySet()) {
                sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(quote(e.getKey())).append("\"\r\n\r\n")
                        .append(e.getValue() == null ? "" : e.getValue()).append("\r\n");
            }
            sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(quote(fileName)).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
            c = open(base + "api/app_do.php?act=" + enc(act), token, timeoutMs);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            // The declared total is head plus the slice plus tail, so the loop below must write
            // exactly len file bytes.
            c.setFixedLengthStreamingMode(head.length + len + tail.length);
            OutputStream out = c.getOutputStream();
            out.write(head);
            in.seek(offset);
            byte[] buf = new byte[64 * 1024];
            for (long done = 0; done < len; ) {
                // The cast is within int range because the request never exceeds the 64 KB buffer.
                int n = in.read(buf, 0, (int) Math.min(buf.length, len - done));
                // If the file ends before len bytes are read, the IOException turns into a code -1
                // result.
                if (n < 0) throw new IOException("short file");
                out.write(buf, 0, n);
                done += n;
                // 回调说停就断开连接，不再往下写
                if (sink != null && !sink.onProgress(done, len)) return new Res(0, STOPPED, null);
            }
            out.write(tail);
            // The body has to be complete before read asks for the response code.
            out.close();
            return read(c);
        } catch (Exception e) {
            return fail();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** 问 base 是不是相册主机：是回 Host（老主机 hid 为 ""），否则 null。 */
    public static Host ping(String base, int timeoutMs) {
        HttpURLConnection c = null;
        try {
            // ping sends a GET with no token, and doOutput is not set.
            c = (HttpURLConnection) new URL(base + "api/app_do.php?act=ping").openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            Res r = read(c);
            // Only code 1 counts as an album host; a missing hid comes back from str as "".
            return r.code == 1 ? new Host(base, r.str("hid")) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static boolean isAlbum(String base, int timeoutMs) {
        return ping(base, timeoutMs) != null;
    }

    /** URL 编码一个参数值（UTF-8）。 */
    public static String enc(String s) {
        try {
            // null is encoded as "". UTF-8 is a charset every Java platform must support, so the
            // catch is not expected to run.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static Map<String, String> withToken(Map<String, String> params, String token) {
        // 拷一份，不往调用方的表里写 token
        Map<String, String> m = params == null ? form() : new LinkedHashMap<>(params);
        // An empty token is left out of the form entirely.
        if (token != null && !token.isEmpty()) m.put("token", token);
        return m;
    }

    private static HttpURLConnection open(String url, String token, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        if (token != null && !token.isEmpty()) c.setRequestProperty("X-App-Token", token);
        return c;
    }

    private static Res read(HttpURLConnection c) throws Exception {
        // A non-200 status returns the failure result without reading the body.
        if (c.getResponseCode() != 200) return fail();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            // Copies the whole response into memory until read reports end of stream.
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        }
        // A body that is not JSON throws here, and the caller's catch turns that into fail(); a
        // missing code field reads as -1.
        JSONObject j = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        return new Res(j.optInt("code", -1), j.optString("msg", ""), j.optJSONObject("info"),
                j.optInt("reset", 0) == 1, j.optInt("wipe", 0) == 1);
    }

    private static Res fail() {
        return new Res(-1, FAIL, null);
    }

    private static String quote(String s) {
        // Replaces quotes with %22 and drops CR and LF so a name cannot break out of its header
        // line.
        return s == null ? "" : s.replace("\"", "%22").replace("\r", "").replace("\n", "");
    }

    /** 一次调用的结果。 */
    public static final class Res {
        public final int code;
        public final String msg;
        public final JSONObject info;
        private final boolean mReset, mWipe;

        public Res(int code, String msg, JSONObject info) {
            this(code, msg, info, false, false);
        }

        Res(int code, String msg, JSONObject info, boolean reset, boolean wipe) {
            this.code = code;
            // msg and info are never null after construction, so callers can use str() and info
            // without null checks.
            this.msg = msg == null ? "" : msg;
            this.info = info == null ? new JSONObject() : info;
            mReset = reset;
            mWipe = wipe;
        }

        /** 1=成功，2=已有（上传去重）也算成功。 */
        public boolean ok() { return code > 0; }
        /** 主机说这次登录已失效。 */
        public boolean reset() { return mReset; }
        /** 踢下线时顺带清本地缓存。 */
        public boolean wipe() { return mWipe; }
        /**
         * A missing key reads as "".
         */
        public String str(String key) { return info.optString(key, ""); }
    }

    /** 网上找到的一台相册主机。 */
    public static final class Host {
        public final String base;
        public final String hid;

        public Host(String base, String hid) {
            this.base = base;
            // A null hid is stored as "", so anonymous() is true for it.
            this.hid = hid == null ? "" : hid;
        }

        /** 老主机报不出 hid。 */
        public boolean anonymous() { return hid.isEmpty(); }
    }

    /** 上传进度；返回 false 就停下，结果 msg 为"已停止"。 */
    public interface Sink {
        /**
         * Called after each chunk is written, with bytes sent so far and the slice length as
         * total.
         */
        boolean onProgress(long done, long total);
    }
}
