/*
 * Keeps albums and activities as Album records in a State taken from h.part, numbered from its
 * next counter, and registers one shared set of acts for each of the two kinds by looping over
 * "gallery" and "activity". Every wall starts from seen, which keeps an account's own and
 * family-shared photos out of the trash. It then narrows that list with filter and orders it with
 * newest, newest taken first with ties broken by the higher id. page cuts the result after a
 * cursor of (taken, id) into at most PAGE photos and groups them under a Chinese day label. It
 * returns the last photo's time and id as the next cursor. item marks which of the account's sets
 * hold a photo and adds a group block for the first activity holding it that has two or more seen
 * members. The batch acts work through mine, which keeps only the account's own untrashed photos
 * among the comma-separated pids; any id that does not parse counts as 0.
 */
package albumhost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Albums tab and photo walls: collections, albums ("gallery") and activities kept as sets of photo
 * ids, the stream pages of every scope (SearchActs' "ids" scope: the photos it lists), reel
 * groups (an activity is a group), picking and the batch acts. No model runs here: a daily is
 * one day's photos and its video that day's first video; a set's "AI" recommendation is the
 * photos whose name, place or tags hold a word of the set's name; a place search looks through
 * the places the photos carry; a person's photos are those PeopleActs finds them on.
 */
final class AlbumActs {
    static final int PAGE = 60;

    /** An album or an activity of one account. */
    static final class Album {
        int id, owner;
        String kind = "", name = "";
        final List<Integer> photos = new ArrayList<>();
    }

    static final class State {
        final List<Album> sets = new ArrayList<>();
        int next = 1;
    }

    static State state(Host h) {
        return h.part(State.class, State::new);
    }

    static void register(Host h) {
        h.authed("collections", r -> Reply.ok("", collections(h, r.account)));
        h.authed("dailies", r -> Reply.ok("", Json.of("title", "每日", "list", dailies(seen(h, r.account), 0))));
        for (String kind : new String[] {"gallery", "activity"}) {
            String word = kind.equals("gallery") ? "相册" : "活动";
            h.authed(kind.equals("gallery") ? "galleries" : "activities", r -> {
                List<Json> list = new ArrayList<>();
                for (Album s : state(h).sets) if (s.owner == r.account.id && s.kind.equals(kind)) list.add(card(h, r.account, s));
                return Reply.ok("", Json.of("list", list));
            });
            h.authed(kind + "new", r -> {
                if (r.p("name").trim().isEmpty()) return Reply.fail(word + "得有个名字");
                Album s = new Album();
                s.id = state(h).next++;
                s.owner = r.account.id;
                s.kind = kind;
                s.name = r.p("name").trim();
                state(h).sets.add(s);
                int added = add(h, r, s);
                return Reply.ok("建好了" + word + "「" + s.name + "」", Json.of("id", s.id, "added", added));
            });
            h.authed(kind + "edit", r -> {
                Album s = find(h, r, kind);
                if (s == null) return Reply.fail("没有这个" + word);
                if (r.p("name").trim().isEmpty()) return Reply.fail(word + "得有个名字");
                s.name = r.p("name").trim();
                return Reply.ok("改好了", card(h, r.account, s));
            });
            h.authed(kind + "del", r -> {
                Album s = find(h, r, kind);
                if (s == null) return Reply.fail("没有这个" + word);
                state(h).sets.remove(s);
                return Reply.ok("删掉了「" + s.name + "」，照片还在", new Json());
            });
            h.authed(kind + "add", r -> {
                Album s = find(h, r, kind);
                if (s == null) return Reply.fail("没有这个" + word);
                int n = add(h, r, s);
                return Reply.ok("加进 " + n + " 张", Json.of("card", card(h, r.account, s)));
            });
            h.authed(kind + "remove", r -> {
                Album s = find(h, r, kind);
                if (s == null) return Reply.fail("没有这个" + word);
                int n = 0;
                for (String id : r.p("pids").split(",")) if (s.photos.remove(Integer.valueOf(num(id)))) n++;
                return Reply.ok("拿掉 " + n + " 张", Json.of("card", card(h, r.account, s)));
            });
            // photos not in the set yet; q looks in name, place and tags; pages of PAGE from 1
            h.authed(kind + "pick", r -> {
                Album s = find(h, r, kind);
                if (s == null) return Reply.fail("没有这个" + word);
                List<Photo> ps = newest(filter(seen(h, r.account), p -> !s.photos.contains(p.id) && holds(p, r.p("q").trim())));
                int from = Math.max(0, r.i("page") - 1) * PAGE, to = Math.min(ps.size(), from + PAGE);
                List<Json> list = new ArrayList<>();
                for (int i = from; i < to; i++) list.add(item(h, r.account, ps.get(i)));
                return Reply.ok("", Json.of("list", list, "has_more", to < ps.size() ? 1 : 0));
            });
            h.authed(kind + "recommend", r -> {
                Album s = find(h, r, kind);
                if (s == null) return Reply.fail("没有这个" + word);
                List<String> tokens = new ArrayList<>();
                List<Json> list = new ArrayList<>();
                for (Photo p : newest(filter(seen(h, r.account), p -> !s.photos.contains(p.id)))) {
                    for (String t : s.name.split("[\\s,，、]+")) {
                        if (t.isEmpty() || !holds(p, t)) continue;
                        if (!tokens.contains(t)) tokens.add(t);
                        list.add(item(h, r.account, p));
                        break;
                    }
                }
                return Reply.ok("", Json.of("list", list, "tokens", tokens));
            });
        }
        h.authed("stream", r -> stream(h, r));
        // an activity is a reel group: its photos by time; offset absent = a window around pid
        h.authed("group", r -> {
            Album s = find(h, r, "activity");
            List<Photo> ps = s == null ? new ArrayList<>() : members(h, r.account, s);
            int index = -1, limit = Math.max(1, Math.min(60, r.i("limit")));
            for (int i = 0; i < ps.size(); i++) if (ps.get(i).id == r.i("pid")) index = i;
            int off = r.p("offset").isEmpty() ? Math.max(0, index - limit / 2) : Math.max(0, r.i("offset"));
            List<Json> list = new ArrayList<>();
            for (int i = off; i < Math.min(ps.size(), off + limit); i++) list.add(PhotoActs.item(h, r.account, ps.get(i)));
            return Reply.ok("", Json.of("title", s == null ? "" : s.name, "auto", 0, "count", ps.size(),
                    "offset", off, "index", index, "photos", list));
        });
        for (String act : new String[] {"dailycover", "dailyvideo"}) {
            h.authed(act, r -> {
                for (Photo p : newest(seen(h, r.account)))
                    if (day(p) == r.i("id") && p.video == act.equals("dailyvideo")) return Reply.bytes(p.mime, p.bytes);
                return Reply.fail("这一天没有" + (act.equals("dailyvideo") ? "视频" : "照片"));
            });
        }
        h.authed("timerange", r -> {
            List<Photo> ps = mine(h, r);
            if (ps.isEmpty()) return Reply.fail("没有能改的照片");
            long min = Long.MAX_VALUE, max = 0;
            int known = 0;
            for (Photo p : ps) {
                if (p.taken <= 0) continue;
                known++;
                min = Math.min(min, p.taken / 1000);
                max = Math.max(max, p.taken / 1000);
            }
            return Reply.ok("", Json.of("min", known == 0 ? 0 : min, "max", max, "known", known, "unknown", ps.size() - known));
        });
        // shift: sign, days, hours, mins (skips photos without a time); set: date YYYY-MM-DD, clock HH:MM
        h.authed("batchtime", r -> {
            List<Photo> ps = mine(h, r);
            if (ps.isEmpty()) return Reply.fail("没有能改的照片");
            int n = 0;
            if (r.p("mode").equals("set")) {
                Date at;
                try {
                    at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(r.p("date") + " " + r.p("clock"));
                } catch (java.text.ParseException e) {
                    return Reply.fail("日期不对：" + r.p("date"));
                }
                for (Photo p : ps) p.taken = at.getTime();
                n = ps.size();
            } else {
                long delta = (r.l("sign") < 0 ? -1 : 1) * (r.l("days") * 86400 + r.l("hours") * 3600 + r.l("mins") * 60) * 1000;
                for (Photo p : ps) if (p.taken > 0) { p.taken += delta; n++; }
            }
            return Reply.ok("改好了 " + n + " 张的拍摄时间", new Json());
        });
        h.authed("batchtags", r -> {
            List<Photo> ps = mine(h, r);
            if (ps.isEmpty()) return Reply.fail("没有能改的照片");
            for (Photo p : ps)
                for (String t : r.p("tags").split("[\\s,，、]+"))
                    if (!t.isEmpty() && !p.tags.contains(t) && p.tags.size() < 9) p.tags.add(t);
            return Reply.ok("标签加好了", new Json());
        });
        h.authed("batchplace", r -> {
            List<Photo> ps = mine(h, r);
            if (ps.isEmpty()) return Reply.fail("没有能改的照片");
            for (Photo p : ps) {
                p.place = r.p("place").trim();
                if (!r.p("lat").isEmpty() && !r.p("lng").isEmpty()) {
                    p.lat = Double.parseDouble(r.p("lat"));
                    p.lng = Double.parseDouble(r.p("lng"));
                }
            }
            return Reply.ok("地点改成了「" + r.p("place").trim() + "」", new Json());
        });
        h.authed("privset", r -> {
            List<Photo> ps = mine(h, r);
            if (ps.isEmpty()) return Reply.fail("没有能改的照片");
            for (Photo p : ps) p.priv = r.p("op").equals("private") ? 1 : 0;
            return Reply.ok(r.p("op").equals("private") ? "已标为私密" : "已去掉私密", new Json());
        });
        // the places the photos carry, one row each
        h.authed("geosearch", r -> {
            Map<String, Photo> at = new LinkedHashMap<>();
            for (Photo p : seen(h, r.account)) if (!p.place.isEmpty() && p.place.contains(r.p("q").trim())) at.putIfAbsent(p.place, p);
            List<Json> list = new ArrayList<>();
            for (Photo p : at.values()) list.add(Json.of("name", p.place, "place", p.place, "lat", p.lat, "lng", p.lng));
            return Reply.ok("", Json.of("ready", 1, "list", list));
        });
        h.stats.add((r, j) -> {
            int g = 0, a = 0;
            for (Album s : state(h).sets) if (s.owner == r.account.id) { if (s.kind.equals("gallery")) g++; else a++; }
            j.put("galleries", g).put("activities", a);
        });
    }

    /** One page of a scope, newest first. */
    private static Reply stream(Host h, Req r) {
        Account a = r.account;
        List<Photo> all = seen(h, a);
        String scope = r.p("scope");
        Json info = new Json();
        List<Photo> ps;
        switch (scope) {
            case "gallery": case "activity": {
                Album s = find(h, r, scope);
                if (s == null) return Reply.fail("没有这个" + (scope.equals("gallery") ? "相册" : "活动"));
                ps = members(h, a, s);
                info.put("title", s.name);
                break;
            }
            case "person": Set<Integer> on = PeopleActs.photosOf(h, r.i("sid")); ps = filter(all, p -> on.contains(p.id)); break;
            case "place": {
                String key = "";
                for (String k : new String[] {"l1", "l2", "l3", "road", "place"}) if (!r.p(k).isEmpty()) key = r.p(k);
                String at = key;
                ps = filter(all, p -> !at.isEmpty() && p.place.contains(at));
                break;
            }
            case "span": ps = filter(all, p -> p.taken / 1000 >= r.l("tmin") && p.taken / 1000 <= r.l("tmax")); break;
            case "daily": {
                int id = r.i("sid") > 0 ? r.i("sid") : all.isEmpty() ? 0 : day(newest(all).get(0));
                ps = filter(all, p -> day(p) == id);
                boolean video = ps.stream().anyMatch(p -> p.video);
                info.put("daily", Json.of("id", id, "video", video ? 1 : 0, "vtext", video ? "" : "这一天没拍视频，只有照片"));
                break;
            }
            case "privacy": {
                List<Photo> priv = filter(all, p -> p.owner == a.id && p.priv == 1), sus = filter(all, p -> p.owner == a.id && p.priv == 2);
                info.put("privtabs", Json.of("private", priv.size(), "suspect", sus.size()));
                ps = r.p("sub").equals("suspect") ? sus : priv;
                break;
            }
            case "kind": ps = filter(all, p -> p.tags.contains(r.p("pkind"))); break;
            case "favorite": ps = filter(all, p -> p.star); break;
            case "type": ps = filter(all, p -> p.video == r.p("ptype").equals("video")); break;
            case "shared": ps = filter(all, p -> p.family); break;
            case "score": ps = new ArrayList<>(); break;   // no scores are kept
            case "ids": {
                List<String> ids = List.of(r.p("ids").split(","));
                ps = filter(all, p -> ids.contains(String.valueOf(p.id)));
                break;
            }
            default: return Reply.fail("主机不认识这个范围：" + scope);
        }
        return page(h, a, ps, r, info);
    }

    /** The page shape of list/stream: days of photo items after the cursor, PAGE at most. */
    static Reply page(Host h, Account a, List<Photo> ps, Req r, Json info) {
        long ct = r.l("cursortime");
        int cid = r.i("cursorid");
        List<Photo> rest = r.p("cursortime").isEmpty() ? newest(ps)
                : filter(newest(ps), p -> p.taken < ct || p.taken == ct && p.id < cid);
        List<Json> days = new ArrayList<>();
        List<Json> cur = null;
        String last = "";
        SimpleDateFormat label = new SimpleDateFormat("yyyy年M月d日 EEE", Locale.CHINA);
        for (Photo p : rest.subList(0, Math.min(PAGE, rest.size()))) {
            String d = label.format(new Date(p.taken));
            if (!d.equals(last)) {
                cur = new ArrayList<>();
                days.add(Json.of("label", d, "photos", cur));
                last = d;
            }
            cur.add(PhotoActs.item(h, a, p));
        }
        Photo end = rest.isEmpty() ? null : rest.get(Math.min(PAGE, rest.size()) - 1);
        return Reply.ok("", info.put("total", ps.size()).put("has_more", rest.size() > PAGE ? 1 : 0)
                .put("cursor_time", end == null ? "" : String.valueOf(end.taken))
                .put("cursor_id", end == null ? "" : String.valueOf(end.id)).put("days", days));
    }

    /** A photo as the walls read it (PhotoItem). */
    static Json item(Host h, Account a, Photo p) {
        List<Json> gal = new ArrayList<>(), act = new ArrayList<>();
        Json j = Json.of("id", p.id, "name", p.name, "type", p.video ? "video" : "photo", "featured", p.star ? 1 : 0,
                "family", p.family ? 1 : 0, "mine", p.owner == a.id ? 1 : 0, "time", p.taken / 1000, "place", p.place,
                "tags", p.tags, "width", p.w, "height", p.h, "rotate", p.rot, "editver", p.editver,
                "galleries", gal, "activities", act);
        for (Album s : state(h).sets) {
            if (s.owner != a.id || !s.photos.contains(p.id)) continue;
            (s.kind.equals("gallery") ? gal : act).add(Json.of("id", s.id, "title", s.name));
            List<Photo> g = s.kind.equals("activity") && !j.map.containsKey("group") ? members(h, a, s) : null;
            if (g != null && g.size() >= 2)
                j.put("group", Json.of("id", s.id, "title", s.name, "count", g.size(), "index", g.indexOf(p), "auto", 0));
        }
        return j;
    }

    private static Json collections(Host h, Account a) {
        List<Photo> all = seen(h, a);
        List<Json> secs = new ArrayList<>();
        List<Json> people = PeopleActs.cards(h, a);
        if (!people.isEmpty()) secs.add(section("persons", "人物", "round", people));
        Map<String, List<Photo>> places = new LinkedHashMap<>();
        for (Photo p : newest(all)) if (!p.place.isEmpty()) places.computeIfAbsent(p.place, k -> new ArrayList<>()).add(p);
        List<Json> pc = new ArrayList<>();
        places.forEach((k, v) -> pc.add(card("place:" + k, k, v, Json.of("scope", "place", "place", k, "title", k))));
        secs.add(section("places", "地点", "card", pc));
        for (String kind : new String[] {"gallery", "activity"}) {
            List<Json> cs = new ArrayList<>();
            for (Album s : state(h).sets) if (s.owner == a.id && s.kind.equals(kind)) cs.add(card(h, a, s));
            secs.add(section(kind.equals("gallery") ? "galleries" : "activities", kind.equals("gallery") ? "相册" : "活动",
                    kind.equals("gallery") ? "card" : "wide", cs));
        }
        secs.add(section("dailies", "每日", "card", dailies(all, 10)));
        List<Json> kc = new ArrayList<>();
        kind(kc, "精选", filter(all, p -> p.star), Json.of("scope", "favorite", "title", "精选"));
        kind(kc, "视频", filter(all, p -> p.video), Json.of("scope", "type", "ptype", "video", "title", "视频"));
        kind(kc, "家庭共享", filter(all, p -> p.family), Json.of("scope", "shared", "title", "家庭共享"));
        kind(kc, "私密", filter(all, p -> p.owner == a.id && p.priv > 0), Json.of("scope", "privacy", "sub", "private", "title", "私密"));
        Json kinds = section("kind", "分类", "small", kc);
        secs.add(kinds.put("more", ""));
        int trashed = 0;
        for (Photo p : h.photos) if (p.owner == a.id && p.trash != 0) trashed++;
        secs.add(section("trash", "回收站", "small", List.of(Json.of("key", "trash", "title", "回收站", "sub", trashed + " 张",
                "count", trashed, "icon", "trash", "scope", Json.of("scope", "trash", "title", "回收站")))).put("more", ""));
        boolean me = false;
        for (Json c : people) me |= Integer.valueOf(1).equals(c.map.get("is_me"));
        return Json.of("has_me", me ? 1 : 0, "sections", secs);
    }

    private static Json section(String key, String title, String style, List<Json> cards) {
        return Json.of("key", key, "title", title, "style", style, "more", key, "cards", cards);
    }

    private static void kind(List<Json> into, String title, List<Photo> ps, Json scope) {
        if (!ps.isEmpty()) into.add(card("kind:" + title, title, newest(ps), scope).put("icon", title.equals("私密") ? "lock" : ""));
    }

    private static Json card(String key, String title, List<Photo> ps, Json scope) {
        List<Integer> covers = new ArrayList<>();
        for (Photo p : ps.subList(0, Math.min(4, ps.size()))) covers.add(p.id);
        return Json.of("key", key, "title", title, "sub", ps.size() + " 张", "count", ps.size(), "covers", covers, "scope", scope);
    }

    /** A set's card: its id travels as pid. */
    private static Json card(Host h, Account a, Album s) {
        return card(s.kind + ":" + s.id, s.name, newest(members(h, a, s)), Json.of("scope", s.kind, "sid", String.valueOf(s.id), "title", s.name))
                .put("pid", s.id);
    }

    /** One card a day, newest first; max 0 = all. */
    private static List<Json> dailies(List<Photo> all, int max) {
        Map<Integer, List<Photo>> days = new LinkedHashMap<>();
        for (Photo p : newest(all)) days.computeIfAbsent(day(p), k -> new ArrayList<>()).add(p);
        List<Json> out = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("M月d日 EEE", Locale.CHINA);
        for (Map.Entry<Integer, List<Photo>> e : days.entrySet()) {
            if (max > 0 && out.size() >= max) break;
            String title = f.format(new Date(e.getValue().get(0).taken));
            out.add(card("daily" + e.getKey(), title, e.getValue(), Json.of("scope", "daily", "sid", String.valueOf(e.getKey()), "title", title)));
        }
        return out;
    }

    /** What an account sees: its own photos and the family-shared ones, out of the trash. */
    static List<Photo> seen(Host h, Account a) {
        return filter(h.photos, p -> p.trash == 0 && (p.owner == a.id || p.family));
    }

    /** The set's photos that are still seen, oldest first. */
    private static List<Photo> members(Host h, Account a, Album s) {
        List<Photo> ps = filter(seen(h, a), p -> s.photos.contains(p.id));
        ps.sort(Comparator.comparingLong((Photo p) -> p.taken).thenComparingInt(p -> p.id));
        return ps;
    }

    /** Adds the seen photos of pids that aren't in the set yet; returns how many. */
    private static int add(Host h, Req r, Album s) {
        int n = 0;
        for (String id : r.p("pids").split(",")) {
            Photo p = h.photo(num(id));
            if (p != null && seen(h, r.account).contains(p) && !s.photos.contains(p.id)) {
                s.photos.add(p.id);
                n++;
            }
        }
        return n;
    }

    private static Album find(Host h, Req r, String kind) {
        int sid = r.i("sid") > 0 ? r.i("sid") : r.i("id");
        for (Album s : state(h).sets) if (s.id == sid && s.kind.equals(kind) && s.owner == r.account.id) return s;
        return null;
    }

    /** The account's own photos among pids. */
    private static List<Photo> mine(Host h, Req r) {
        List<Photo> out = new ArrayList<>();
        for (String id : r.p("pids").split(",")) {
            Photo p = h.photo(num(id));
            if (p != null && p.owner == r.account.id && p.trash == 0) out.add(p);
        }
        return out;
    }

    private static boolean holds(Photo p, String q) {
        return q.isEmpty() || p.name.contains(q) || p.place.contains(q) || p.tags.contains(q);
    }

    /** The local day of a photo as yyyymmdd. */
    private static int day(Photo p) {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(p.taken)));
    }

    private static List<Photo> newest(List<Photo> ps) {
        List<Photo> out = new ArrayList<>(ps);
        out.sort(Comparator.comparingLong((Photo p) -> -p.taken).thenComparingInt(p -> -p.id));
        return out;
    }

    private static List<Photo> filter(List<Photo> ps, Predicate<Photo> keep) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : ps) if (keep.test(p)) out.add(p);
        return out;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
