package albumhost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Hub acts: the web admin address, photo frames, WeChat push with its lines and logs, the USB drive
 * plugged into the host, and the admin page's notes in act stats.
 * Frames, WeChat and the drive are outside devices and services that can't be had here: the stand-in
 * keeps their state, and a test's own call stands for what happens outside: {@link State#pair} (a
 * frame showing its code, typed in on the frame), {@link State#scan} (the QR scanned in WeChat, maybe
 * with a verification code WeChat then asks for), {@link State#plug} (a drive with a folder of files
 * plugged into the host). A push to WeChat is only logged. An import copies one file each time a
 * phone asks usb_status (the real host copies in the background).
 */
public final class HubActs {
    static final long QR_LIFE = 120_000, DAY = 86_400_000, USB_WAIT = 15_000, ACTIVE = 60_000;
    static final int MAX_LINES = 30;
    static final Map<String, String> STYLES = new LinkedHashMap<>();
    static final String[][] SCENES = {
        {"daily", "每天的照片", "每天定时推送时", "今天的照片来了\n看看这张，{年}拍的"},
        {"anniv", "纪念日", "纪念日当天", "今天是个好日子\n{年}的今天，还记得吗"},
        {"otd", "那年今天", "有往年同一天的照片时", "那年今天\n{年}的今天，在{地点}"}};
    /** Frame settings: allowed values and how each reads. */
    static final Map<String, Map<String, String>> FRAME_SET = Map.of(
        "stay", Map.of("30", "30 秒", "60", "1 分钟", "180", "3 分钟", "300", "5 分钟", "600", "10 分钟", "1800", "半小时"),
        "effect", Map.of("random", "随机穿插", "fade", "淡入淡出", "slide", "横向推移", "updown", "纵向推移",
                "zoomin", "放大浮现", "zoomout", "缩小落定"),
        "orient", Map.of("auto", "跟着相框", "landscape", "横着挂", "portrait", "竖着挂"),
        "preset", Map.of("1", "家里人为主", "2", "婚纱照为主", "3", "风景为主"),
        "count", Map.of("20", "20 张", "40", "40 张", "60", "60 张", "80", "80 张", "100", "100 张", "150", "150 张", "200", "200 张"),
        "autoday", Map.of("0", "只手动添加", "1", "每天", "2", "每 2 天", "3", "每 3 天", "7", "每 7 天", "15", "每 15 天", "30", "每 30 天"),
        "showinfo", Map.of("0", "不显示", "1", "显示"));
    /** WeChat push settings with only a few allowed values; hours and templates are checked apart. */
    static final Map<String, List<Integer>> WX_CHOICE = new HashMap<>();

    static {
        String[][] st = {{"mix", "混着来"}, {"warm", "温馨"}, {"lively", "活泼"}, {"funny", "搞笑"}, {"poetic", "诗意"}};
        for (String[] s : st) STYLES.put(s[0], s[1]);
        for (String k : new String[] {"enable", "slot_morning", "slot_noon", "slot_night", "anniv", "onthisday",
                "yearly", "origraw", "keepalive"}) WX_CHOICE.put(k, List.of(0, 1));
        WX_CHOICE.put("dailymax", List.of(1, 2, 3, 5));
        WX_CHOICE.put("reserve", List.of(0, 2, 3, 5, 8));
        WX_CHOICE.put("origcount", List.of(0, 1, 2, 3, 6));
        WX_CHOICE.put("fallback", List.of(0, 1, 2));
    }

    /** A photo frame; it waits until its code is typed in on the frame. */
    public static final class Frame {
        public int id, status = 1;
        public String name = "", code = "", device = "";
        public boolean waiting = true;
        long paired, pushed;
        public final List<Integer> photos = new ArrayList<>();
        final Map<String, String> set = new HashMap<>(Map.of("stay", "60", "effect", "random", "orient", "auto",
                "preset", "1", "count", "40", "autoday", "0", "showinfo", "1", "dark", ""));
    }

    /** A drive plugged into the host: its media files, who said it is theirs, the import. */
    public static final class Drive {
        String uuid, label;
        int round, owner, photos, videos;
        Path root;
        long yesAt, bytesDone, bytesTotal;
        public String status = "";
        public int done, skipped;
        final List<String> media = new ArrayList<>(), todo = new ArrayList<>(), failed = new ArrayList<>();
        final Map<Integer, Integer> said = new HashMap<>();
    }

    /** The hub's state on one Host. */
    public static final class State {
        private final Host h;
        public final List<Frame> frames = new ArrayList<>();
        int nextFrame = 1, rounds;
        /** The bound WeChat name, "" = none; the QR session; the last word from WeChat's side. */
        public String wx = "";
        String qr = "", scanName = "", scanCode = "";
        long qrAt, contact;
        public final Map<String, Object> push = new LinkedHashMap<>();
        final List<Json> chat = new ArrayList<>(), pushed = new ArrayList<>();
        /** scene/style -> edited lines. */
        public final Map<String, String> lines = new HashMap<>();
        public Drive drive;
        final Map<Integer, Long> usbSeen = new HashMap<>();

        State(Host h) {
            this.h = h;
            Object[] kv = {"enable", 0, "slot_morning", 1, "slot_noon", 0, "slot_night", 0, "anniv", 1, "onthisday", 1,
                "yearly", 0, "origraw", 0, "keepalive", 1, "clockhour", 8, "clockminute", 0, "hourm", 8, "hourn", 12,
                "hourv", 20, "dailymax", 3, "reserve", 3, "origcount", 0, "fallback", 2, "linestyle", "mix",
                "tplanniv", "", "tplotd", ""};
            for (int i = 0; i < kv.length; i += 2) push.put((String) kv[i], kv[i + 1]);
        }

        public Frame frame(int id) {
            for (Frame f : frames) if (f.id == id) return f;
            return null;
        }

        /** Outside: the code was typed in on a frame (device names the tablet or TV); false if no frame waits for it. */
        public boolean pair(String code, String device) {
            synchronized (h) {
                for (Frame f : frames) {
                    if (f.waiting && f.code.equals(code)) {
                        f.waiting = false;
                        f.device = device;
                        f.paired = System.currentTimeMillis();
                        return true;
                    }
                }
                return false;
            }
        }

        /** Outside: the current QR was scanned in WeChat by name; a non-empty code is what WeChat then asks for. */
        public void scan(String name, String code) {
            synchronized (h) {
                scanName = name;
                scanCode = code;
            }
        }

        /** Outside: a drive labelled label, holding the files under dir, is plugged into the host. */
        public void plug(String label, File dir) throws IOException {
            Drive d = new Drive();
            d.label = label;
            d.root = dir.toPath();
            try (Stream<Path> all = Files.walk(d.root)) {
                for (Path p : all.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    String mime = Host.mime(p.getFileName().toString());
                    if (mime.isEmpty()) continue;
                    d.media.add(d.root.relativize(p).toString().replace(File.separatorChar, '/'));
                    if (mime.startsWith("video/")) d.videos++;
                    else d.photos++;
                    d.bytesTotal += Files.size(p);
                }
            }
            synchronized (h) {
                d.round = ++rounds;
                d.uuid = Host.hex(4);
                drive = d;
            }
        }
    }

    public static State state(Host h) {
        return h.part(State.class, () -> new State(h));
    }

    static void register(Host h) {
        State s = state(h);
        // the hub tab: web admin address (the stand-in's own base), notes and the frames
        h.authed("terminal", r -> Reply.ok("", Json.of("web_url", h.base(), "wx_note", wxNote(s),
                "frame_note", frameNote(s), "frames", rows(s))));
        h.stats.add((r, j) -> {
            long phones = h.devices.stream().filter(d -> d.account == r.account.id && !d.token.isEmpty()).count();
            j.put("wx_note", wxNote(s)).put("frame_note", frameNote(s)).put("phones_note", phones + " 部手机登录着");
        });
        frames(h, s);
        wx(h, s);
        usb(h, s);
    }

    // ------------------------------------------------------------------ frames

    interface FrameAct {
        Reply run(Frame f, Req r);
    }

    private static void frameAct(Host h, String name, FrameAct fn) {
        h.authed(name, r -> {
            Frame f = state(h).frame(r.i("id"));
            return f == null ? Reply.fail("没有这台相框") : fn.run(f, r);
        });
    }

    private static void frames(Host h, State s) {
        h.authed("frames", r -> Reply.ok("", Json.of("list", rows(s))));
        h.authed("frameadd", r -> {
            String name = r.p("name").trim();
            if (name.isEmpty()) return Reply.fail("给相框起个名字");
            Frame f = new Frame();
            f.id = s.nextFrame++;
            f.name = name;
            f.code = newCode(s);
            s.frames.add(f);
            return Reply.ok("加好了，把 " + f.code + " 输到相框上", row(f));
        });
        frameAct(h, "frameone", (f, r) -> Reply.ok("", row(f)));
        frameAct(h, "framerename", (f, r) -> {
            if (r.p("name").trim().isEmpty()) return Reply.fail("给相框起个名字");
            f.name = r.p("name").trim();
            return Reply.ok("改好了", row(f));
        });
        frameAct(h, "framerecode", (f, r) -> {
            f.code = newCode(s);
            f.waiting = true;
            return Reply.ok("新编码 " + f.code + "，输到相框上就连上了", row(f));
        });
        frameAct(h, "framedisable", (f, r) -> {
            f.status = r.i("off") == 1 ? 2 : 1;
            return Reply.ok(f.status == 2 ? "停用了，相框不再换照片" : "重新启用了", row(f));
        });
        frameAct(h, "framedel", (f, r) -> {
            s.frames.remove(f);
            return Reply.ok("删掉了「" + f.name + "」", null);
        });
        frameAct(h, "frameset", (f, r) -> {
            for (String k : f.set.keySet()) {
                if (!r.form.containsKey(k)) continue;
                String v = r.p(k);
                boolean ok = k.equals("dark") ? v.isEmpty() || dark(v) : FRAME_SET.get(k).containsKey(v);
                if (!ok) return Reply.fail("这个设置不对：" + v);
                f.set.put(k, v);
                return Reply.ok("存好了", row(f));
            }
            return Reply.fail("没有要改的设置");
        });
        frameAct(h, "framepush", (f, r) -> {
            if (f.waiting) return Reply.fail("相框还没连上，先把编码输到相框上");
            if (f.status == 2) return Reply.fail("相框停用了，先重新启用");
            if (f.photos.isEmpty()) return Reply.fail("这一批还没有照片，先加几张");
            f.pushed = System.currentTimeMillis();
            return Reply.ok("推到「" + f.name + "」了，" + f.photos.size() + " 张", row(f));
        });
        frameAct(h, "frameaddphotos", (f, r) -> {
            int max = Integer.parseInt(f.set.get("count")), n = 0;
            for (int pid : ids(r.p("pids"))) {
                Photo p = h.photo(pid);
                if (p == null || !visible(p, r.account) || f.photos.contains(pid) || f.photos.size() >= max) continue;
                f.photos.add(pid);
                n++;
            }
            if (n == 0) return Reply.fail(f.photos.size() >= max ? "这一批满了，最多 " + max + " 张" : "这些照片已经在相框里了");
            return Reply.ok("加进「" + f.name + "」" + n + " 张", row(f));
        });
        frameAct(h, "frameremovephotos", (f, r) -> {
            f.photos.removeAll(ids(r.p("pids")));
            return Reply.ok("拿掉了", row(f));
        });
        // photos to add: this account's, newest first, by a word in name, place or tags; 40 a page
        h.authed("framepick", r -> {
            String q = r.p("q").trim();
            List<Photo> all = new ArrayList<>();
            for (Photo p : h.photos) {
                if (visible(p, r.account) && (q.isEmpty() || p.name.contains(q) || p.place.contains(q) || p.tags.contains(q))) all.add(p);
            }
            all.sort((a, b) -> Long.compare(b.taken, a.taken));
            int page = Math.max(1, r.i("page")), from = Math.min(all.size(), (page - 1) * 40), to = Math.min(all.size(), from + 40);
            List<Json> list = new ArrayList<>();
            for (Photo p : all.subList(from, to)) {
                list.add(Json.of("id", p.id, "type", p.video ? "video" : "photo", "name", p.name,
                        "time", p.taken / 1000, "width", p.w, "height", p.h));
            }
            return Reply.ok("", Json.of("list", list, "has_more", to < all.size() ? 1 : 0));
        });
    }

    private static boolean visible(Photo p, Account a) {
        return p.trash == 0 && (p.owner == a.id || p.family);
    }

    private static List<Integer> ids(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String x : csv.split(",")) {
            try {
                out.add(Integer.parseInt(x.trim()));
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return out;
    }

    private static boolean dark(String v) {
        if (!v.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) return false;
        String[] t = v.split("[-:]");
        return Integer.parseInt(t[0]) < 24 && Integer.parseInt(t[1]) < 60 && Integer.parseInt(t[2]) < 24 && Integer.parseInt(t[3]) < 60;
    }

    private static String newCode(State s) {
        while (true) {
            String c = String.valueOf(1000 + (int) (Math.random() * 9000));
            if (s.frames.stream().noneMatch(f -> f.code.equals(c))) return c;
        }
    }

    private static List<Json> rows(State s) {
        List<Json> out = new ArrayList<>();
        for (Frame f : s.frames) out.add(row(f));
        return out;
    }

    /** One frame as the frame screens read it. */
    static Json row(Frame f) {
        int n = f.photos.size();
        String dark = f.set.get("dark");
        List<Json> info = new ArrayList<>();
        if (!f.waiting) {
            info.add(Json.of("k", "设备", "v", f.device));
            info.add(Json.of("k", "连上", "v", time(f.paired)));
            info.add(Json.of("k", "最近推送", "v", f.pushed == 0 ? "还没推过" : time(f.pushed)));
        }
        Json j = Json.of("id", f.id, "name", f.name, "status", f.status, "waiting", f.waiting ? 1 : 0,
                "statustext", f.waiting ? "把 " + f.code + " 输到相框上" : f.status == 2 ? "停用了" : "在线",
                "codetext", f.code, "batchtext", n == 0 ? "这一批还没有照片" : "这一批 " + n + " 张",
                "photos", new ArrayList<>(f.photos), "covers", new ArrayList<>(f.photos.subList(0, Math.min(n, 4))),
                "setting", Json.of("showinfo", Integer.parseInt(f.set.get("showinfo")), "dark", dark),
                "darktext", dark.isEmpty() ? "不熄屏" : dark + " 熄屏", "info", info);
        for (String k : FRAME_SET.keySet()) j.put(k + "text", FRAME_SET.get(k).get(f.set.get(k)));
        return j;
    }

    static String frameNote(State s) {
        return s.frames.isEmpty() ? "还没有相框" : s.frames.size() + " 台";
    }

    static String time(long ms) {
        return new SimpleDateFormat("M月d日 HH:mm").format(new Date(ms));
    }

    // ------------------------------------------------------------------ WeChat

    private static void wx(Host h, State s) {
        h.authed("wxhub", r -> Reply.ok("", hub(s)));
        h.authed("wxqr", r -> {
            if (!s.wx.isEmpty()) return Reply.fail("已经绑定了微信，先解除绑定");
            s.qr = Host.hex(8);
            s.qrAt = System.currentTimeMillis();
            s.scanName = "";
            s.scanCode = "";
            return Reply.ok("", Json.of("url", "album-wx://bind/" + h.hid + "/" + s.qr));
        });
        // answers at once (the app polls again while waiting)
        h.authed("wxpoll", r -> {
            long now = System.currentTimeMillis();
            String code = r.p("code");
            if (s.qr.isEmpty() || now - s.qrAt > QR_LIFE) return Reply.ok("", Json.of("expired", 1, "msg", "二维码过期了，再生成一次"));
            if (s.scanName.isEmpty()) return Reply.ok("", Json.of("waiting", 1, "msg", "等微信扫码"));
            if (!s.scanCode.isEmpty() && !s.scanCode.equals(code)) {
                return Reply.ok("", Json.of("needcode", 1, "msg", code.isEmpty() ? "微信要一个验证码，看微信里的提示" : "验证码不对，再输一次"));
            }
            s.wx = s.scanName;
            s.qr = "";
            s.contact = now;
            s.chat.add(log("微信", "连上了「" + s.wx + "」", "", 1));
            return Reply.ok("", Json.of("done", 1, "msg", "连上了"));
        });
        h.authed("wxsend", r -> {
            if (s.wx.isEmpty()) return Reply.fail("还没绑定微信");
            if (System.currentTimeMillis() - s.contact > DAY) return Reply.fail("推不出去：先在微信里给它发一句话");
            Photo p = h.photos.stream().filter(x -> visible(x, r.account))
                    .max((a, b) -> Long.compare(a.taken, b.taken)).orElse(null);
            if (p == null) return Reply.fail("相册里还没有照片");
            s.pushed.add(log("现在推一条", p.name, "成功", 1));
            s.chat.add(log("相册 → 微信", "照片「" + p.name + "」", "", 1));
            return Reply.ok("推了一张到微信：" + p.name, null);
        });
        h.authed("wxunbind", r -> {
            if (s.wx.isEmpty()) return Reply.fail("还没绑定微信");
            s.chat.add(log("微信", "解除了「" + s.wx + "」", "", 1));
            s.wx = "";
            return Reply.ok("已解除绑定", hub(s));
        });
        h.authed("wxlogs", r -> Reply.ok("", Json.of("list", newest(s.chat), "note", "还没有对话")));
        h.authed("pushlogs", r -> Reply.ok("", Json.of("list", newest(s.pushed), "note", "还没推过")));
        // what waits to go out: one row per time slot that is on
        h.authed("pushqueue", r -> {
            List<Json> list = new ArrayList<>();
            boolean on = !s.wx.isEmpty() && s.push.get("enable").equals(1);
            String[][] slots = {{"slot_morning", "hourm", "早上"}, {"slot_noon", "hourn", "中午"}, {"slot_night", "hourv", "晚上"}};
            for (String[] sl : slots) {
                if (on && s.push.get(sl[0]).equals(1)) {
                    list.add(Json.of("time", s.push.get(sl[1]) + ":00", "label", sl[2] + "推",
                            "note", "最多 " + s.push.get("dailymax") + " 条", "status", "等着", "ok", 1));
                }
            }
            return Reply.ok("", Json.of("list", list, "note", on ? "" : "推送关着，没有要推的"));
        });
        // every key of the form that is a setting; a bad value or all three slots off is refused
        h.authed("wxset", r -> {
            if (s.wx.isEmpty()) return Reply.fail("还没绑定微信");
            Map<String, Object> next = new LinkedHashMap<>(s.push);
            int n = 0;
            for (String k : s.push.keySet()) {
                if (!r.form.containsKey(k)) continue;
                Object v = wxValue(k, r.p(k));
                if (v == null) return Reply.fail("这个设置不对：" + r.p(k));
                next.put(k, v);
                n++;
            }
            if (n == 0) return Reply.fail("没有要改的设置");
            if (Stream.of("slot_morning", "slot_noon", "slot_night").allMatch(k -> next.get(k).equals(0))) {
                return Reply.fail("至少留一个时段");
            }
            s.push.putAll(next);
            return Reply.ok("存好了", hub(s));
        });
        h.authed("pushlines", r -> {
            String style = r.p("style").isEmpty() ? (String) s.push.get("linestyle") : r.p("style");
            if (!STYLES.containsKey(style)) return Reply.fail("没有这种风格");
            List<Json> styles = new ArrayList<>(), list = new ArrayList<>();
            for (String id : STYLES.keySet()) styles.add(Json.of("id", id, "text", STYLES.get(id), "on", id.equals(style) ? 1 : 0));
            for (String[] sc : SCENES) {
                String mine = s.lines.get(sc[0] + "/" + style);
                String text = mine != null ? mine : builtin(sc, style);
                list.add(Json.of("scene", sc[0], "style", style, "label", sc[1], "note", sc[2], "text", text,
                        "hint", "{年}、{地点}", "max", MAX_LINES, "count", count(text), "custom", mine != null ? 1 : 0));
            }
            return Reply.ok("", Json.of("style", style, "style_text", STYLES.get(style),
                    "set_style_text", STYLES.get((String) s.push.get("linestyle")), "styles", styles, "list", list));
        });
        // text "" restores the built-in lines
        h.authed("linesave", r -> {
            String scene = r.p("scene"), style = r.p("style"), text = r.p("text");
            if (!STYLES.containsKey(style) || Stream.of(SCENES).noneMatch(sc -> sc[0].equals(scene))) return Reply.fail("没有这组话术");
            if (text.trim().isEmpty()) {
                s.lines.remove(scene + "/" + style);
                return Reply.ok("改回内置的了", null);
            }
            if (count(text) > MAX_LINES) return Reply.fail("最多 " + MAX_LINES + " 句");
            s.lines.put(scene + "/" + style, text);
            return Reply.ok("存好了，推送时从这 " + count(text) + " 句里挑", null);
        });
    }

    /** wxhub's reply, which wxset and wxunbind repeat. */
    static Json hub(State s) {
        boolean bound = !s.wx.isEmpty(), fresh = bound && System.currentTimeMillis() - s.contact <= DAY;
        return Json.of("bound", bound ? 1 : 0, "title", bound ? "已绑定：" + s.wx : "还没绑定微信",
                "note", bound ? wxNote(s) : "用微信扫码绑定后，家里的照片会推到微信里",
                "fresh", fresh ? 1 : 0, "error", bound && !fresh ? "推不出去：先在微信里给它发一句话" : "",
                "list", newest(s.chat), "push_ok", bound ? 1 : 0, "set", new LinkedHashMap<>(s.push));
    }

    static String wxNote(State s) {
        if (s.wx.isEmpty()) return "还没绑定微信";
        return s.push.get("enable").equals(1)
                ? String.format("每天 %d:%02d 推到「%s」", s.push.get("clockhour"), s.push.get("clockminute"), s.wx)
                : "已绑定「" + s.wx + "」，推送关着";
    }

    private static Object wxValue(String k, String v) {
        if (k.startsWith("tpl")) return v.length() <= 200 ? v : null;
        if (k.equals("linestyle")) return STYLES.containsKey(v) ? v : null;
        int n;
        try {
            n = Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        List<Integer> ok = WX_CHOICE.get(k);
        if (ok != null) return ok.contains(n) ? n : null;
        int lo = k.equals("clockhour") ? 6 : 0, hi = k.equals("clockhour") ? 21 : k.equals("clockminute") ? 59 : 23;
        return n >= lo && n <= hi ? n : null;
    }

    private static String builtin(String[] scene, String style) {
        if (style.equals("mix")) return scene[3];
        return Stream.of(scene[3].split("\n")).map(l -> "（" + STYLES.get(style) + "）" + l).collect(Collectors.joining("\n"));
    }

    private static int count(String text) {
        return (int) Stream.of(text.split("\n")).filter(l -> !l.trim().isEmpty()).count();
    }

    private static Json log(String label, String note, String status, int ok) {
        return Json.of("time", time(System.currentTimeMillis()), "label", label, "note", note, "status", status, "ok", ok);
    }

    private static List<Json> newest(List<Json> rows) {
        List<Json> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }

    // ------------------------------------------------------------------ USB drive

    private static void usb(Host h, State s) {
        h.authed("usb_status", r -> {
            s.usbSeen.put(r.account.id, System.currentTimeMillis());
            if (s.drive != null && s.drive.status.equals("running")) step(h, s.drive);
            return Reply.ok("", status(h, s, r.account));
        });
        // a yes with nobody else around claims the drive at once; otherwise after USB_WAIT, unless two said yes
        h.authed("usb_declare", r -> {
            Drive d = s.drive;
            if (d == null) return Reply.fail("主机上没有插着的硬盘");
            if (d.owner != 0 && d.owner != r.account.id) return Reply.fail("「" + d.label + "」已经有人认领了");
            int yes = r.i("yes") == 1 ? 1 : 0;
            d.said.put(r.account.id, yes);
            if (yes == 1) d.yesAt = System.currentTimeMillis();
            return Reply.ok(yes == 1 ? "记下了，是你插的" : "好的，不是你", status(h, s, r.account));
        });
        h.authed("usb_start", r -> control(h, s, r, d -> {
            if (d.status.equals("failed")) {
                d.todo.addAll(d.failed);
                d.failed.clear();
            }
            if (!d.status.equals("done")) d.status = "running";
            return "接着导了";
        }));
        h.authed("usb_pause", r -> control(h, s, r, d -> {
            if (d.status.equals("running")) d.status = "paused";
            return "暂停了";
        }));
        h.authed("usb_eject", r -> control(h, s, r, d -> {
            s.drive = null;
            return "可以拔出了";
        }));
        // one folder level: its folders (first page only) and its media files, paged by offset
        h.authed("usb_tree", r -> {
            Drive d = s.drive;
            String dir = r.p("dir");
            if (d == null) return Reply.fail("主机上没有插着的硬盘");
            String pre = dir.isEmpty() ? "" : dir + "/";
            if (!dir.isEmpty() && d.media.stream().noneMatch(m -> m.startsWith(pre))) return Reply.fail("没有这个文件夹");
            Map<String, int[]> folders = new LinkedHashMap<>();
            List<String> files = new ArrayList<>();
            for (String m : d.media) {
                if (!m.startsWith(pre)) continue;
                String rest = m.substring(pre.length());
                int cut = rest.indexOf('/');
                if (cut < 0) files.add(m);
                else folders.computeIfAbsent(rest.substring(0, cut), k -> new int[2])[Host.mime(m).startsWith("video/") ? 1 : 0]++;
            }
            int offset = Math.max(0, r.i("offset")), limit = r.i("limit") > 0 ? r.i("limit") : 80;
            List<Json> fd = new ArrayList<>(), fl = new ArrayList<>();
            if (offset == 0) folders.forEach((name, n) -> fd.add(Json.of("name", name, "token", pre + name, "photos", n[0], "videos", n[1])));
            for (String m : files.subList(Math.min(offset, files.size()), Math.min(files.size(), offset + limit))) {
                fl.add(Json.of("name", m.substring(m.lastIndexOf('/') + 1), "token", m, "size", d.root.resolve(m).toFile().length(),
                        "kind", Host.mime(m).startsWith("video/") ? "video" : "image"));
            }
            return Reply.ok("", Json.of("dir", dir, "label", d.label, "offset", offset, "count", files.size(),
                    "more", offset + limit < files.size() ? 1 : 0, "folders", fd, "files", fl));
        });
        h.authed("usb_thumb", r -> {
            Drive d = s.drive;
            if (d == null || !d.media.contains(r.p("path"))) return Reply.fail("没有这个文件");
            return Reply.bytes(Host.mime(r.p("path")), Files.readAllBytes(d.root.resolve(r.p("path"))));
        });
    }

    interface DriveCmd {
        String run(Drive d);
    }

    /** A command only the claimer may give; the reply carries the full status. */
    private static Reply control(Host h, State s, Req r, DriveCmd cmd) {
        Drive d = s.drive;
        if (d == null) return Reply.fail("主机上没有插着的硬盘");
        if (d.owner != r.account.id) return Reply.fail("只有插盘的人能控制导入");
        return Reply.ok(cmd.run(d), status(h, s, r.account));
    }

    /** Copies the next file into the owner's album, skipping what the album already holds. */
    private static void step(Host h, Drive d) {
        if (!d.todo.isEmpty()) {
            String m = d.todo.remove(0);
            try {
                Path p = d.root.resolve(m);
                byte[] data = Files.readAllBytes(p);
                String md5 = Host.md5(data);
                if (h.photos.stream().anyMatch(x -> x.owner == d.owner && x.md5.equals(md5))) d.skipped++;
                else {
                    h.addPhoto(h.account(d.owner), p.getFileName().toString(), data, Files.getLastModifiedTime(p).toMillis());
                    d.done++;
                }
                d.bytesDone += data.length;
            } catch (IOException e) {
                d.failed.add(m);
            }
        }
        if (d.todo.isEmpty()) d.status = d.failed.isEmpty() ? "done" : "failed";
    }

    /** The drive as one account sees it; a sole yes is claimed here once nobody else can object. */
    static Json status(Host h, State s, Account me) {
        Drive d = s.drive;
        if (d == null) return Json.of("present", 0, "round", s.rounds, "me", person(me));
        long now = System.currentTimeMillis();
        List<Integer> yes = d.said.entrySet().stream().filter(e -> e.getValue() == 1).map(Map.Entry::getKey).collect(Collectors.toList());
        if (d.owner == 0 && yes.size() == 1 && (active(s, yes.get(0), now) == 0 || now - d.yesAt >= USB_WAIT)) {
            d.owner = yes.get(0);
            d.status = "running";
            d.todo.addAll(d.media);
        }
        Integer mine = d.said.get(me.id);
        boolean waitMine = d.owner == 0 && yes.size() == 1 && yes.get(0) == me.id;
        return Json.of("present", 1, "uuid", d.uuid, "label", d.label, "round", d.round, "status", d.status,
                "conflict", d.owner == 0 && yes.size() > 1 ? 1 : 0, "can_declare", d.owner == 0 ? 1 : 0,
                "my_declare", mine == null ? -1 : mine, "is_owner", d.owner == me.id ? 1 : 0, "can_control", d.owner == me.id ? 1 : 0,
                "claimed_by", person(h.account(d.owner)), "me", person(me), "photos", d.photos, "videos", d.videos,
                "total", d.media.size(), "done", d.done, "skipped", d.skipped, "failed", d.failed.size(),
                "bytes_done", d.bytesDone, "bytes_total", d.bytesTotal,
                "folder", d.todo.isEmpty() ? "" : d.todo.get(0).replaceAll("/?[^/]*$", ""),
                "eta_sec", d.status.equals("running") ? d.todo.size() * 2 : 0,
                "wait_left", waitMine ? Math.max(0, (USB_WAIT - (now - d.yesAt) + 999) / 1000) : 0, "others_active", active(s, me.id, now));
    }

    /** Accounts other than except whose phones asked usb_status lately. */
    private static long active(State s, int except, long now) {
        return s.usbSeen.entrySet().stream().filter(e -> e.getKey() != except && now - e.getValue() < ACTIVE).count();
    }

    private static Json person(Account a) {
        return a == null ? null : Json.of("id", a.id, "name", a.name);
    }
}
