package albumhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * A stand-in for the album host: the separate server program the app talks to, which can't be had
 * here. Plain JDK (com.sun.net.httpserver), on 127.0.0.1 only. It answers the acts the app calls,
 * each computed from the state it keeps (accounts, devices and tokens, photos and their bytes);
 * where the real host would run a model, it does the plainest thing its own data allows.
 * Wire format: POST/GET /api/app_do.php?act=NAME, POST /api/blekey_bind.php; replies are
 * {"code","msg","info","reset","wipe"}. Each area adds its acts in its own *Acts.register.
 * On its own: java albumhost.Host ACCOUNT PASSWORD [PORT]
 */
public final class Host {
    public interface Act {
        Reply run(Req r) throws Exception;
    }

    private static final SecureRandom RND = new SecureRandom();

    public final String hid;
    public final Map<String, Act> acts = new HashMap<>();
    public final List<Account> accounts = new ArrayList<>();
    public final List<Device> devices = new ArrayList<>();
    public final List<Photo> photos = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    /** Each area adds the keys it knows to the reply of act stats. */
    public final List<java.util.function.BiConsumer<Req, Json>> stats = new ArrayList<>();
    // What the server block reports: upload limits (bytes, video cap in MB) and disk size.
    public int threshold = 8 << 20, chunkSize = 2 << 20, videoCap = 200, videoCapSys = 2048;
    public long maxSize = 1L << 30, disk = 64L << 30;
    public String codefp = "stub-1";

    private final Map<Class<?>, Object> parts = new HashMap<>();
    private HttpServer server;
    private ExecutorService pool;
    private int nextPhoto = 1;

    private Host(String hid) {
        this.hid = hid != null ? hid : "H" + hex(6);
        act("ping", r -> Reply.ok("", Json.of("album", 1, "hid", this.hid)));
        authed("stats", r -> {
            Json j = new Json();
            for (java.util.function.BiConsumer<Req, Json> part : stats) part.accept(r, j);
            return Reply.ok("", j);
        });
        PhotoActs.register(this);
        AlbumActs.register(this);
        PeopleActs.register(this);
        SearchActs.register(this);
        UploadActs.register(this);
        HubActs.register(this);
        AccountActs.register(this);
    }

    public static Host start(int port) {
        return start(port, null);
    }

    /** port 0 takes a free port; a null hid gets a random one. */
    public static Host start(int port, String hid) {
        Host h = new Host(hid);
        try {
            h.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        h.pool = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "albumhost");
            t.setDaemon(true);
            return t;
        });
        h.server.setExecutor(h.pool);
        h.server.createContext("/", h::handle);
        h.server.start();
        return h;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void act(String name, Act fn) {
        acts.put(name, fn);
    }

    /** An act that needs a live token; otherwise the app is sent back to login. */
    public void authed(String name, Act fn) {
        acts.put(name, r -> r.device == null ? Reply.reset("登录已失效，请重新登录") : fn.run(r));
    }

    /** Per-Host state of one area. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T part(Class<T> c, Supplier<T> make) {
        return (T) parts.computeIfAbsent(c, k -> make.get());
    }

    /** The first account is the main one. */
    public synchronized Account addAccount(String account, String password, String name) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.account = account;
        a.password = password;
        a.name = name;
        a.main = accounts.isEmpty();
        accounts.add(a);
        return a;
    }

    public synchronized Photo addPhoto(Account owner, String name, byte[] data, long taken) {
        Photo p = new Photo();
        p.id = nextPhoto++;
        p.owner = owner.id;
        p.name = name;
        p.bytes = data;
        p.size = data.length;
        p.md5 = md5(data);
        p.mime = mime(name);
        p.video = p.mime.startsWith("video/");
        p.uploaded = System.currentTimeMillis();
        p.taken = taken > 0 ? taken : p.uploaded;
        if (!p.video) {
            try {
                java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    p.w = img.getWidth();
                    p.h = img.getHeight();
                }
            } catch (Exception ignored) {
                // not an image it can read: size stays 0
            }
        }
        photos.add(p);
        return p;
    }

    public Account account(int id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    public Account account(String account) {
        for (Account a : accounts) if (a.account.equals(account)) return a;
        return null;
    }

    public Photo photo(int id) {
        for (Photo p : photos) if (p.id == id) return p;
        return null;
    }

    /** The server block of login and me. */
    public Json server(Account a) {
        long used = 0;
        for (Photo p : photos) used += p.size;
        return Json.of("hid", hid,
                "upload", Json.of("threshold", threshold, "chunksize", chunkSize, "maxsize", maxSize,
                        "videomaxsize", (long) videoCap << 20, "videocap", videoCap, "videocap_sys", videoCapSys),
                "codefp", codefp, "privgate", privgate,
                "space", Json.of("total", disk, "mode", AccountActs.mode(this), "photos", used, "used", used,
                        "free", Math.max(0, disk - used), "full", used >= disk ? 1 : 0, "main", a.main ? 1 : 0),
                "trial", Json.of("on", 0));
    }

    public static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return toHex(b);
    }

    public static String md5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** MIME by file extension; "" when it is no photo or video. */
    public static String mime(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": case "gif": case "webp": case "heic": case "bmp": return "image/" + ext;
            case "mp4": case "3gp": case "webm": return "video/" + ext;
            case "mov": return "video/quicktime";
            default: return "";
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            boolean ble = path.equals("/api/blekey_bind.php");
            if (!ble && !path.equals("/api/app_do.php")) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            Req r = new Req(x);
            Reply rep;
            synchronized (this) {
                r.resolve(this);
                // blekey_bind.php carries its own act in the form
                String name = ble ? "blekey_bind" : r.query.getOrDefault("act", "");
                Act a = acts.get(name);
                try {
                    rep = a == null ? Reply.fail("主机不认识这个操作：" + name) : a.run(r);
                } catch (Exception e) {
                    rep = Reply.fail("主机出错了：" + e);
                }
            }
            rep.send(x);
        } catch (IOException e) {
            // the phone went away mid-request (a stopped upload)
        } finally {
            x.close();
        }
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: albumhost.Host ACCOUNT PASSWORD [PORT]");
            System.exit(2);
        }
        Host h = start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        h.addAccount(args[0], args[1], args[0]);
        System.out.println(h.base());
    }

    /** 1: the host asks each phone's consent before its first upload (CloudNotice). */
    public int privgate;
}
