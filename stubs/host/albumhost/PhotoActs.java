package albumhost;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Home reel and viewer acts: the recommend, timeline and trash pages, star and family share, the
 * detail and its edits, rotate, comments (a comment's id travels under the key "", as the app's
 * comment sheet reads and sends it), not-recommend, viewing reports, sending to a frame.
 * Media GETs thumb/view/play serve the stored bytes (thumb is not scaled; a video's thumb and view
 * are a plain grey poster). The AI caption is made from the photo's own data: time, place, scene, tags.
 */
public final class PhotoActs {
    /** A comment; audio is the uploaded voice file (empty for text). */
    public static final class Comment {
        public int id, pid, author, secs;
        public long time;
        public String kind = "text", text = "";
        public byte[] audio = new byte[0];
    }

    /** This area's state on one Host. */
    public static final class State {
        public int keepDays = 30, nextComment = 1;
        public final Map<Integer, String> captions = new HashMap<>();
        public final List<Comment> comments = new ArrayList<>();
        /** Viewing reports as sent: pid, ms, zoom, back, rec. */
        public final List<int[]> feedback = new ArrayList<>();
    }

    public static State state(Host h) {
        return h.part(State.class, State::new);
    }

    static void register(Host h) {
        for (String act : new String[] {"thumb", "view", "play"}) {
            h.authed(act, r -> {
                Photo p = h.photo(r.i("pid"));
                if (p == null || !sees(r, p)) return Reply.fail("没有这张照片");
                return p.video && !act.equals("play") ? Reply.bytes("image/jpeg", poster(p)) : Reply.bytes(p.mime, p.bytes);
            });
        }
        h.authed("list", r -> page(h, r, 60, true, p -> mine(r, p) && p.trash == 0, null));
        h.authed("recommend", r -> {
            Set<String> hold = new HashSet<>(Arrays.asList(r.p("hold").split(",")));
            Predicate<Photo> shown = p -> sees(r, p) && p.trash == 0, rec = p -> shown.test(p) && p.norec.isEmpty();
            Reply rep = page(h, r, 20, false, p -> rec.test(p) && !hold.contains(String.valueOf(p.id)), PhotoActs::reason);
            long n = h.photos.stream().filter(rec).count();
            rep.info.put("total", n);
            // nothing left to recommend though there are photos: "rested" (none at all: import some)
            if (n == 0 && h.photos.stream().anyMatch(shown)) rep.info.put("empty_reason", "rested");
            return rep;
        });
        h.authed("trash", r -> {
            long old = System.currentTimeMillis() - state(h).keepDays * 86_400_000L;
            purge(h, r, p -> p.trash > 0 && p.trash < old);
            Reply rep = page(h, r, 60, false, p -> mine(r, p) && p.trash > 0, null);
            rep.info.put("keep_days", state(h).keepDays);
            return rep;
        });
        h.authed("star", r -> {
            Photo p = seen(h, r);
            if (p == null) return Reply.fail("这张照片已经不在了");
            p.star = !p.star;
            return Reply.ok(p.star ? "已加入精选" : "已取消精选", Json.of("featured", p.star ? 1 : 0));
        });
        h.authed("familyshare", r -> {
            Photo p = seen(h, r);
            if (p == null) return Reply.fail("这张照片已经不在了");
            if (!mine(r, p)) return Reply.fail("只能分享自己的照片");
            p.family = r.i("on") == 1;
            return Reply.ok(p.family ? "家里人都能看到了" : "不再给家里人看了", Json.of("family", p.family ? 1 : 0));
        });
        h.authed("detail", r -> {
            Photo p = seen(h, r);
            return p == null ? Reply.fail("这张照片已经不在了") : Reply.ok("", detail(h, r, p));
        });
        h.authed("photoedit", r -> edit(h, r, p -> {
            if (r.form.containsKey("name")) p.name = r.p("name").trim();
            if (r.form.containsKey("time")) p.taken = r.l("time") * 1000;
            if (r.form.containsKey("story")) p.story = r.p("story");
            if (r.form.containsKey("place")) {
                p.place = r.p("place").trim();
                p.lat = num(r.p("lat"));
                p.lng = num(r.p("lng"));
            }
            return null;
        }));
        h.authed("photoscene", r -> edit(h, r, p -> {
            if (r.p("scene").length() > 90) return "场景最多 90 个字";
            p.scene = r.p("scene").trim();
            return null;
        }));
        h.authed("phototags", r -> edit(h, r, p -> {
            List<String> tags = new ArrayList<>();
            for (String t : r.p("tags").split(",")) if (!t.trim().isEmpty() && !tags.contains(t.trim())) tags.add(t.trim());
            if (tags.size() > 9) return "最多 9 个标签";
            p.tags = tags;
            return null;
        }));
        h.authed("photorotate", r -> rotate(h, r));
        h.authed("batchdel", r -> {
            List<Photo> ps = picked(h, r, p -> p.trash == 0);
            if (ps == null) return Reply.fail("只能删自己的照片");
            for (Photo p : ps) p.trash = System.currentTimeMillis();
            return Reply.ok("已移到回收站，" + state(h).keepDays + " 天内可以还原", null);
        });
        h.authed("trashrestore", r -> {
            List<Photo> ps = picked(h, r, p -> p.trash > 0);
            if (ps == null) return Reply.fail("回收站里没有这些照片");
            for (Photo p : ps) p.trash = 0;
            return Reply.ok("已还原 " + ps.size() + " 张", null);
        });
        h.authed("trashpurge", r -> {
            List<Photo> ps = picked(h, r, p -> p.trash > 0);
            if (ps == null) return Reply.fail("回收站里没有这些照片");
            purge(h, r, ps::contains);
            return Reply.ok("已彻底删除 " + ps.size() + " 张", null);
        });
        h.authed("trashempty", r -> Reply.ok("已清空，删掉了 " + purge(h, r, p -> mine(r, p) && p.trash > 0) + " 张", null));
        h.authed("norec", r -> {
            Photo p = seen(h, r);
            if (p == null) return Reply.fail("这张照片已经不在了");
            boolean on = r.i("on") == 1;
            if (on && r.p("reason").trim().isEmpty()) return Reply.fail("说一下为什么不想看到它");
            p.norec = on ? r.p("reason").trim() : "";
            return Reply.ok("", Json.of("norec", on ? 1 : 0, "norec_why", p.norec));
        });
        h.authed("feedback", r -> {
            Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(r.p("items"));
            while (m.find()) {
                int[] f = new int[5];
                String[] keys = {"pid", "ms", "zoom", "back", "rec"};
                for (int i = 0; i < 5; i++) {
                    Matcher v = Pattern.compile("\"" + keys[i] + "\":(\\d+)").matcher(m.group());
                    f[i] = v.find() ? Integer.parseInt(v.group(1)) : 0;
                }
                state(h).feedback.add(f);
            }
            return Reply.ok("", null);
        });
        h.authed("batchframe", r -> {
            HubActs.Frame f = null;
            for (HubActs.Frame x : HubActs.state(h).frames) if (x.id == r.i("id")) f = x;
            if (f == null) return Reply.fail("没有这个相框");
            int n = 0;
            for (String s : r.p("pids").split(",")) {
                Photo p = h.photo((int) num(s));
                if (p != null && sees(r, p) && !f.photos.contains(p.id)) {
                    f.photos.add(p.id);
                    n++;
                }
            }
            return Reply.ok("已把 " + n + " 张加到「" + f.name + "」", null);
        });
        comments(h);
    }

    private static void comments(Host h) {
        h.authed("comments", r -> {
            Photo p = seen(h, r);
            if (p == null) return Reply.fail("这张照片已经不在了");
            List<Json> rows = new ArrayList<>();
            for (Comment c : state(h).comments) if (c.pid == p.id) rows.add(0, row(h, r, c));
            return Reply.ok("", Json.of("caption", caption(h, p), "comments", rows));
        });
        h.authed("freeregen", r -> {
            Photo p = seen(h, r);
            if (p == null) return Reply.fail("这张照片已经不在了");
            state(h).captions.remove(p.id);
            return Reply.ok("", Json.of("caption", caption(h, p)));
        });
        h.authed("commentadd", r -> {
            if (r.p("text").trim().isEmpty()) return Reply.fail("先写点什么");
            return add(h, r, "text", r.p("text").trim(), new byte[0]);
        });
        h.authed("commentvoice", r -> {
            if (r.file == null || r.file.length == 0) return Reply.fail("没收到录音");
            return add(h, r, "voice", r.p("text").trim(), r.file);
        });
        h.authed("commenttext", r -> {
            Comment c = comment(h, r, r.i(""));
            if (c == null) return Reply.fail("这条评论已经不在了");
            if (c.text.isEmpty()) c.text = r.p("text").trim();
            return Reply.ok("", Json.of("text", c.text));
        });
        h.authed("commentdel", r -> {
            Comment c = comment(h, r, r.i(""));
            if (c == null) return Reply.fail("这条评论已经不在了");
            if (!candel(h, r, c)) return Reply.fail("只能删自己写的评论");
            state(h).comments.remove(c);
            return Reply.ok("删掉了", null);
        });
        h.authed("commentplay", r -> {
            Comment c = comment(h, r, r.i("id"));
            return c == null || c.audio.length == 0 ? Reply.fail("没有这段录音") : Reply.bytes("audio/wav", c.audio);
        });
    }

    private static Reply add(Host h, Req r, String kind, String text, byte[] audio) {
        Photo p = seen(h, r);
        if (p == null) return Reply.fail("这张照片已经不在了");
        State s = state(h);
        Comment c = new Comment();
        c.id = s.nextComment++;
        c.pid = p.id;
        c.author = r.account.id;
        c.kind = kind;
        c.text = text;
        c.audio = audio;
        c.secs = Math.max(1, Math.min(60, r.i("secs")));
        c.time = System.currentTimeMillis() / 1000;
        s.comments.add(c);
        return Reply.ok("", row(h, r, c));
    }

    private static Comment comment(Host h, Req r, int id) {
        for (Comment c : state(h).comments) {
            Photo p = h.photo(c.pid);
            if (c.id == id && p != null && sees(r, p)) return c;
        }
        return null;
    }

    private static boolean candel(Host h, Req r, Comment c) {
        return c.author == r.account.id || h.photo(c.pid).owner == r.account.id;
    }

    private static Json row(Host h, Req r, Comment c) {
        Account a = h.account(c.author);
        return Json.of("", c.id, "kind", c.kind, "text", c.text, "secs", c.secs,
                "name", a == null ? "" : a.name, "face", 0, "time", c.time, "candel", candel(h, r, c) ? 1 : 0);
    }

    /** Runs an owner's edit of one photo (fn returns a refusal or null) and replies the new detail. */
    private static Reply edit(Host h, Req r, java.util.function.Function<Photo, String> fn) {
        Photo p = seen(h, r);
        if (p == null) return Reply.fail("这张照片已经不在了");
        if (!mine(r, p)) return Reply.fail("只能改自己的照片");
        String no = fn.apply(p);
        return no != null ? Reply.fail(no) : Reply.ok("改好了", detail(h, r, p));
    }

    private static Reply rotate(Host h, Req r) throws Exception {
        Photo p = seen(h, r);
        int to = r.i("rotate");
        if (p == null) return Reply.fail("这张照片已经不在了");
        if (!mine(r, p) || p.video || p.w == 0) return Reply.fail("这张不能转");
        if (to % 90 != 0 || to < 0 || to >= 360) return Reply.fail("只能转 90 度的整数倍");
        int turn = ((to - p.rot) % 360 + 360) % 360;
        if (turn != 0) {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(p.bytes));
            boolean side = turn % 180 != 0;
            BufferedImage dst = new BufferedImage(side ? p.h : p.w, side ? p.w : p.h, BufferedImage.TYPE_INT_RGB);
            AffineTransform t = new AffineTransform();
            t.translate(dst.getWidth() / 2.0, dst.getHeight() / 2.0);
            t.rotate(Math.toRadians(turn));
            t.translate(-p.w / 2.0, -p.h / 2.0);
            java.awt.Graphics2D g = dst.createGraphics();
            g.drawImage(src, t, null);
            g.dispose();
            p.bytes = jpeg(dst);
            p.size = p.bytes.length;
            p.w = dst.getWidth();
            p.h = dst.getHeight();
        }
        p.rot = to;
        p.editver++;
        return Reply.ok("转好了", Json.of("width", p.w, "height", p.h, "rotate", p.rot, "editver", p.editver));
    }

    /** One page of photos matching keep, newest taken first, after the request's cursor. */
    private static Reply page(Host h, Req r, int size, boolean days, Predicate<Photo> keep,
            java.util.function.Function<Photo, String> reason) {
        List<Photo> all = new ArrayList<>();
        for (Photo p : h.photos) if (keep.test(p)) all.add(p);
        all.sort(Comparator.comparingLong((Photo p) -> p.taken / 1000).thenComparingInt(p -> p.id).reversed());
        int from = 0;
        if (!r.p("cursortime").isEmpty()) {
            long ct = r.l("cursortime");
            int cid = r.i("cursorid");
            while (from < all.size() && (all.get(from).taken / 1000 > ct
                    || all.get(from).taken / 1000 == ct && all.get(from).id >= cid)) from++;
        }
        List<Photo> got = all.subList(from, Math.min(all.size(), from + size));
        List<Json> out = new ArrayList<>();
        String label = null;
        List<Json> day = null;
        for (Photo p : got) {
            String l = days ? new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(p.taken)) : "";
            if (!l.equals(label)) {
                day = new ArrayList<>();
                out.add(Json.of("label", l, "photos", day));
                label = l;
            }
            Json item = item(h, r, p);
            if (reason != null) item.put("reason", reason.apply(p));
            day.add(item);
        }
        Photo last = got.isEmpty() ? null : got.get(got.size() - 1);
        return Reply.ok("", Json.of("total", all.size(), "has_more", from + got.size() < all.size() ? 1 : 0,
                "cursor_time", last == null ? "" : String.valueOf(last.taken / 1000),
                "cursor_id", last == null ? "" : String.valueOf(last.id), "days", out));
    }

    /** A photo as the feeds read it (PhotoItem). */
    static Json item(Host h, Req r, Photo p) {
        int n = 0;
        for (Comment c : state(h).comments) if (c.pid == p.id) n++;
        return Json.of("id", p.id, "name", p.name, "filename", p.name, "type", p.video ? "video" : "photo",
                "featured", p.star ? 1 : 0, "family", p.family ? 1 : 0, "mine", mine(r, p) ? 1 : 0,
                "time", p.taken / 1000, "place", p.place, "caption", caption(h, p), "comments", n, "tags", p.tags,
                "width", p.w, "height", p.h, "canrot", mine(r, p) && !p.video && p.w > 0 ? 1 : 0,
                "rotate", p.rot, "editver", p.editver).put("persons", people(h, p, "persons")).put("faces", people(h, p, "faces"));
    }

    /** The people on the photo as PeopleActs keeps them (persons[] and loose faces[]). */
    private static Object people(Host h, Photo p, String key) {
        return PeopleActs.people(h, p.id).map.get(key);
    }

    private static Json detail(Host h, Req r, Photo p) {
        return Json.of("featured", p.star ? 1 : 0, "family", p.family ? 1 : 0, "family_auto", 0,
                "mine", mine(r, p) ? 1 : 0, "time", p.taken / 1000, "name", p.name,
                "place", Json.of("text", p.place, "manual", p.place.isEmpty() ? 0 : 1),
                "ai", Json.of("caption", caption(h, p), "tags", p.tags, "scene", p.scene),
                "story", p.story, "width", p.w, "height", p.h, "size", p.size, "addtime", p.uploaded / 1000,
                "norec", p.norec.isEmpty() ? 0 : 1, "norec_why", p.norec)
                .put("persons", people(h, p, "persons")).put("faces", people(h, p, "faces"));
    }

    /** The AI caption, made once from the photo's data (freeregen makes it again). */
    private static String caption(Host h, Photo p) {
        return state(h).captions.computeIfAbsent(p.id, k -> {
            StringBuilder sb = new StringBuilder(new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(p.taken)));
            if (!p.place.isEmpty()) sb.append("在").append(p.place);
            sb.append("拍的").append(p.video ? "视频" : p.w > p.h ? "横幅照片" : "竖幅照片");
            if (!p.scene.isEmpty()) sb.append("，").append(p.scene);
            if (!p.tags.isEmpty()) sb.append("，有").append(String.join("、", p.tags));
            return sb.append("。").toString();
        });
    }

    /** "N 年前的今天" for a photo taken on this day of an earlier year, else "". */
    private static String reason(Photo p) {
        Calendar now = Calendar.getInstance(), t = Calendar.getInstance();
        t.setTimeInMillis(p.taken);
        int years = now.get(Calendar.YEAR) - t.get(Calendar.YEAR);
        boolean day = now.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR);
        return years > 0 && day ? years + " 年前的今天" : "";
    }

    /** The photos of pids, all the caller's and matching ok; null if any is not. */
    private static List<Photo> picked(Host h, Req r, Predicate<Photo> ok) {
        List<Photo> out = new ArrayList<>();
        for (String s : r.p("pids").split(",")) {
            Photo p = h.photo((int) num(s));
            if (p == null || !mine(r, p) || !ok.test(p)) return null;
            out.add(p);
        }
        return out;
    }

    /** Deletes the caller's photos that match, with their comments; returns how many. */
    private static int purge(Host h, Req r, Predicate<Photo> which) {
        List<Photo> gone = new ArrayList<>();
        for (Photo p : h.photos) if (mine(r, p) && which.test(p)) gone.add(p);
        h.photos.removeAll(gone);
        state(h).comments.removeIf(c -> h.photo(c.pid) == null);
        return gone.size();
    }

    /** The photo of pid if the caller may see it and it is not in the trash. */
    private static Photo seen(Host h, Req r) {
        Photo p = h.photo(r.i("pid"));
        return p != null && sees(r, p) && p.trash == 0 ? p : null;
    }

    private static boolean mine(Req r, Photo p) {
        return p.owner == r.account.id;
    }

    private static boolean sees(Req r, Photo p) {
        return mine(r, p) || p.family;
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] poster(Photo p) throws Exception {
        BufferedImage img = new BufferedImage(Math.max(1, p.w > 0 ? p.w : 320), Math.max(1, p.h > 0 ? p.h : 180), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.DARK_GRAY);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return jpeg(img);
    }

    private static byte[] jpeg(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
