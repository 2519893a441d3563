/*
 * Registers the host's handlers for search, chat, map clusters, places, anniversaries, duplicate
 * pairs, the AI's name and statistics. They share one State that the host keeps for anniversaries,
 * chat results and the AI's naming. Most handlers work on the account's visible photos from seen,
 * newest first. search and ask rank those photos by match hit counts, and every group of photos
 * goes back as an ids scope built by scope.
 */
package albumhost;

import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Search, map, anniversaries, statistics, similar photos and the AI's name.
 * No language model is behind `ask`: like `search`, it matches the question's words against the
 * photos' names, dates, places, stories, tags and people; a follow-up in the same chat looks first
 * among the photos that chat found last. No perceptual hash either: `phashlist` pairs photos of
 * the same byte size and the same width and height, the plainest likeness kept here; no score
 * either: a side's stars come from its star flag (5 starred, else the app's own 3).
 * The scopes it hands out are {scope:"ids", ids:"3,7", title}: the photos themselves, which
 * AlbumActs' stream answers. Photos get lat/lng from their EXIF GPS (UploadActs) or photoedit.
 */
final class SearchActs {
    private static final class Day {
        int id, year, month, day;
        String name;
    }

    private static final class State {
        final List<Day> dates = new ArrayList<>();
        final Map<Integer, List<Photo>> chats = new HashMap<>();    // chatid -> what it found last
        final Map<Integer, String> callMe = new HashMap<>();        // account id -> how the AI calls it
        String aiName = "", persona = "warm";
        int nextDate = 1, nextChat = 1;
    }

    private static final Map<String, Double> CELL = Map.of("world", 30.0, "region", 4.0, "local", 0.5, "spot", 0.05);
    private static final List<String> PERSONAS = Arrays.asList("warm", "lively", "brief", "steady");

    static void register(Host h) {
        State st = h.part(State.class, State::new);
        h.authed("search", r -> {
            String q = r.p("q").trim();
            if (q.isEmpty()) return Reply.fail("先写点什么");
            List<Photo> hit = match(h, seen(h, r.account), q);
            return Reply.ok("", found(hit, hit.isEmpty() ? "没找到和「" + q + "」有关的照片" : "", "搜「" + q + "」"));
        });
        h.authed("ask", r -> {
            String q = r.p("q").trim();
            if (q.isEmpty()) return Reply.fail("先写点什么");
            List<Photo> last = st.chats.get(r.i("chatid"));
            int chat = last == null ? st.nextChat++ : r.i("chatid");
            List<Photo> hit = last == null ? new ArrayList<>() : match(h, last, q);
            String answer = "在刚才的 " + (last == null ? 0 : last.size()) + " 张里找到 " + hit.size() + " 张。";
            if (hit.isEmpty()) {
                hit = match(h, seen(h, r.account), q);
                answer = hit.isEmpty() ? "没找到对得上的照片，换几个词试试。" : "找到 " + hit.size() + " 张。";
            }
            st.chats.put(chat, hit);
            return Reply.ok("", found(hit, answer, "找到的照片").put("chatid", chat));
        });
        h.authed("mapclusters", r -> {
            Double cell = CELL.get(r.p("grain"));
            if (cell == null) return Reply.fail("不认识这个缩放档：" + r.p("grain"));
            Map<String, List<Photo>> cells = new LinkedHashMap<>();
            for (Photo p : seen(h, r.account)) {
                if (p.lat == 0 && p.lng == 0) continue;
                String key = r.p("grain") + ":" + (int) Math.floor(p.lat / cell) + ":" + (int) Math.floor(p.lng / cell);
                cells.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
            }
            int depth = Arrays.asList("world", "region").indexOf(r.p("grain"));
            List<Json> list = new ArrayList<>();
            for (Map.Entry<String, List<Photo>> e : cells.entrySet()) {
                List<Photo> ps = e.getValue();
                double lat = 0, lng = 0;
                for (Photo p : ps) {
                    lat += p.lat / ps.size();
                    lng += p.lng / ps.size();
                }
                String[] segs = segs(ps.get(0).place);
                String name = segs[depth < 0 ? segs.length - 1 : Math.min(depth, segs.length - 1)];
                list.add(Json.of("key", e.getKey(), "name", name, "lat", lat, "lng", lng, "count", ps.size(),
                        "cover", ps.get(0).id, "approx", 0, "scope", scope(ps, name.isEmpty() ? "这一带" : name)));
            }
            return Reply.ok("", Json.of("list", list));
        });
        // the place list, a level a page: l1 "" lists the first part of each place, then l1's parts, then l2's
        h.authed("places", r -> {
            String l1 = r.p("l1"), l2 = r.p("l2");
            int level = l1.isEmpty() ? 0 : l2.isEmpty() ? 1 : 2;
            Map<String, List<Photo>> groups = new LinkedHashMap<>();
            Map<String, Boolean> deeper = new HashMap<>();
            for (Photo p : seen(h, r.account)) {
                String[] s = segs(p.place);
                if (s[0].isEmpty() || s.length <= level || level > 0 && !s[0].equals(l1) || level > 1 && !s[1].equals(l2)) continue;
                groups.computeIfAbsent(s[level], k -> new ArrayList<>()).add(p);
                deeper.merge(s[level], s.length > level + 1 && level < 2, Boolean::logicalOr);
            }
            List<Json> list = new ArrayList<>();
            for (Map.Entry<String, List<Photo>> e : groups.entrySet()) {
                List<Photo> ps = e.getValue();
                List<Integer> covers = new ArrayList<>();
                for (Photo p : ps.subList(0, Math.min(4, ps.size()))) covers.add(p.id);
                Json card = Json.of("key", "place:" + l1 + "/" + l2 + "/" + e.getKey(), "title", e.getKey(),
                        "sub", ps.size() + " 张", "count", ps.size(), "covers", covers, "scope", scope(ps, e.getKey()));
                if (deeper.get(e.getKey())) card.put("drill", Json.of("kind", "places",
                        "l1", level == 0 ? e.getKey() : l1, "l2", level == 1 ? e.getKey() : "", "year", 0));
                list.add(card);
            }
            return Reply.ok("", Json.of("list", list, "title", level == 0 ? "地点" : level == 1 ? l1 : l2));
        });
        h.authed("dates", r -> {
            LocalDate today = LocalDate.now();
            List<Day> days = new ArrayList<>(st.dates);
            days.sort((a, b) -> next(a, today).compareTo(next(b, today)));
            List<Json> list = new ArrayList<>();
            for (Day d : days) {
                long left = ChronoUnit.DAYS.between(today, next(d, today));
                list.add(Json.of("id", d.id, "name", d.name, "left", left == 0 ? "就是今天" : "还有 " + left + " 天",
                        "when", d.month + "月" + d.day + "日", "year", d.year, "month", d.month, "day", d.day));
            }
            return Reply.ok("", Json.of("list", list));
        });
        h.authed("datesave", r -> {
            String name = r.p("name").trim();
            if (name.isEmpty()) return Reply.fail("先选一个名字");
            try {
                MonthDay.of(r.i("month"), r.i("day"));
            } catch (Exception e) {
                return Reply.fail("日期不对");
            }
            Day d = day(st, r.i("id"));
            if (r.i("id") != 0 && d == null) return Reply.fail("没有这个纪念日");
            if (d == null) {
                d = new Day();
                d.id = st.nextDate++;
                st.dates.add(d);
            }
            d.name = name;
            d.year = r.i("year");
            d.month = r.i("month");
            d.day = r.i("day");
            return Reply.ok("存好了", Json.of("id", d.id));
        });
        h.authed("datedel", r -> {
            Day d = day(st, r.i("id"));
            if (d == null) return Reply.fail("没有这个纪念日");
            st.dates.remove(d);
            return Reply.ok("删掉了", new Json());
        });
        h.authed("phashlist", r -> {
            List<Photo> ps = seen(h, r.account);
            ps.removeIf(p -> p.owner != r.account.id);      // only one's own can be dropped
            List<Json> list = new ArrayList<>();
            for (int i = 0; i < ps.size(); i++) {
                for (int j = i + 1; j < ps.size(); j++) {
                    Photo a = ps.get(i), b = ps.get(j);
                    if (a.size != b.size || a.w != b.w || a.h != b.h) continue;
                    // the unstarred one is worse; of two alike, the later copy
                    Photo worse = b.star && !a.star || a.star == b.star && a.id > b.id ? a : b;
                    list.add(Json.of("dist", 0, "worse", worse.id, "a", side(a), "b", side(b)));
                }
            }
            return Reply.ok("", Json.of("list", list, "count", list.size()));
        });
        h.authed("phashdrop", r -> {
            List<Photo> drop = new ArrayList<>();
            for (String id : r.p("pids").split(",")) {
                Photo p = h.photo(Integer.parseInt(id.trim()));
                if (p == null || p.owner != r.account.id || p.trash != 0) return Reply.fail("有照片已经不在了，下拉刷新看看");
                drop.add(p);
            }
            for (Photo p : drop) p.trash = System.currentTimeMillis();
            return Reply.ok("移进回收站了 " + drop.size() + " 张", new Json());
        });
        h.authed("ainame", r -> Reply.ok("", ai(st, r.account).put("call_me_guess", r.account.name)));
        h.authed("ainameset", r -> {
            if (!PERSONAS.contains(r.p("persona"))) return Reply.fail("不认识这种口气");
            st.aiName = r.p("ai_name").trim();
            st.persona = r.p("persona");
            st.callMe.put(r.account.id, r.p("call_me").trim());
            return Reply.ok("记住了", ai(st, r.account));
        });
        h.stats.add((r, j) -> {
            int photos = 0, videos = 0, star = 0, places = 0, trash = 0, ai = 0;
            for (Photo p : h.photos) {
                if (p.owner != r.account.id && !p.family) continue;
                if (p.trash != 0) {
                    trash++;
                    continue;
                }
                if (p.video) videos++;
                else photos++;
                if (p.star) star++;
                if (!p.place.isEmpty() || p.lat != 0 || p.lng != 0) places++;
                if (!p.scene.isEmpty() || !p.story.isEmpty()) ai++;
            }
            // no model looks at photos here: those given a scene or story count as seen, none is scored
            j.put("photos", photos).put("videos", videos).put("star", star).put("places", places)
                    .put("trash", trash).put("dates", st.dates.size()).put("frames", HubActs.state(h).frames.size())
                    .put("ai_done", ai).put("ai_left", photos + videos - ai)
                    .put("score_done", 0).put("score_left", photos + videos)
                    .put("ai_name", st.aiName).put("space", space(h, r.account));
        });
    }

    /** The photos this account sees, not in the trash, newest first. */
    private static List<Photo> seen(Host h, Account a) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : h.photos) if (p.trash == 0 && (p.owner == a.id || p.family)) out.add(p);
        out.sort((x, y) -> Long.compare(y.taken, x.taken));
        return out;
    }

    /**
     * Photos with the most hits first: a word of q inside its name, story, place, tags or people,
     * or one of its tags, people, place parts or date words ("2024年", "7月", "2024-07-15") inside q.
     */
    private static List<Photo> match(Host h, List<Photo> from, String q) {
        q = q.toLowerCase(Locale.ROOT);
        List<String> words = Arrays.asList(q.split("[\\s,，、。？?！!]+"));
        Map<Photo, Integer> hits = new LinkedHashMap<>();
        for (Photo p : from) {
            LocalDate d = Instant.ofEpochMilli(p.taken).atZone(ZoneId.systemDefault()).toLocalDate();
            List<String> terms = new ArrayList<>(p.tags);
            terms.addAll(PeopleActs.names(h, p.id));
            terms.addAll(Arrays.asList(segs(p.place)));
            terms.addAll(Arrays.asList(d.getYear() + "年", d.getMonthValue() + "月", d.toString()));
            int n = 0;
            for (String t : terms) {
                t = t.toLowerCase(Locale.ROOT);
                if (!t.isEmpty() && (q.contains(t) || has(t, words))) n++;
            }
            if (has(p.name.toLowerCase(Locale.ROOT), words)) n++;
            if (has(p.story.toLowerCase(Locale.ROOT), words)) n++;
            if (n > 0) hits.put(p, n);
        }
        List<Photo> out = new ArrayList<>(hits.keySet());
        out.sort((x, y) -> hits.get(y) - hits.get(x));
        return out;
    }

    private static boolean has(String text, List<String> words) {
        for (String w : words) if (!w.isEmpty() && text.contains(w)) return true;
        return false;
    }

    /** The reply of ask and search: the first 60 photos, the count and a scope of them all. */
    private static Json found(List<Photo> hit, String answer, String title) {
        List<Json> photos = new ArrayList<>();
        for (Photo p : hit.subList(0, Math.min(60, hit.size()))) {
            photos.add(Json.of("id", p.id, "type", p.video ? "video" : "photo", "name", p.name,
                    "time", p.taken / 1000, "place", p.place, "width", p.w, "height", p.h));
        }
        return Json.of("answer", answer, "photos", photos, "count", hit.size(),
                "has_more", 0, "scope", scope(hit, title));
    }

    private static Json scope(List<Photo> ps, String title) {
        StringBuilder ids = new StringBuilder();
        for (Photo p : ps) ids.append(ids.length() > 0 ? "," : "").append(p.id);
        return Json.of("scope", "ids", "ids", ids.toString(), "title", title);
    }

    /** "浙江 · 杭州, 西湖" -> [浙江, 杭州, 西湖]; "" -> [""]. */
    private static String[] segs(String place) {
        String[] s = place.trim().split("[\\s·,，、/]+");
        return s.length == 0 ? new String[] {""} : s;
    }

    private static LocalDate next(Day d, LocalDate today) {
        LocalDate at = MonthDay.of(d.month, d.day).atYear(today.getYear());
        return at.isBefore(today) ? MonthDay.of(d.month, d.day).atYear(today.getYear() + 1) : at;
    }

    private static Day day(State st, int id) {
        for (Day d : st.dates) if (d.id == id) return d;
        return null;
    }

    private static Json side(Photo p) {
        return Json.of("id", p.id, "time", p.taken / 1000, "stars", p.star ? 5 : 3, "type", p.video ? "video" : "photo");
    }

    private static Json ai(State st, Account a) {
        return Json.of("ai_name", st.aiName, "call_me", st.callMe.getOrDefault(a.id, ""), "persona", st.persona);
    }

    /** The server block's space, with what each account holds and has uploaded. */
    private static Json space(Host h, Account me) {
        Json s = (Json) h.server(me).map.get("space");
        long used = (Long) s.map.get("used");
        List<Json> accounts = new ArrayList<>(), uploads = new ArrayList<>();
        for (Account a : h.accounts) {
            long bytes = 0;
            int n = 0;
            for (Photo p : h.photos) {
                if (p.owner != a.id) continue;
                bytes += p.size;
                n++;
            }
            accounts.add(Json.of("name", a.name, "bytes", bytes, "main", a.main ? 1 : 0));
            uploads.add(Json.of("name", a.name, "count", n, "main", a.main ? 1 : 0));
        }
        return s.put("warn", used * 10 >= h.disk * 9 ? 1 : 0).put("accounts", accounts).put("uploads", uploads);
    }
}
