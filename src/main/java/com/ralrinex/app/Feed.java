package com.ralrinex.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo feed. One class serves every photo list in the app: the calendar list, the scoped
 * streams (kind, daily, privacy, family), the scored pages, the recommend page, featured, videos,
 * trash, and fixed feeds built from photos the client already holds.
 * <ul>
 *   <li>One data path: a (cursortime, cursorid) pager that appends each page's "days" to the
 *       loaded photos.</li>
 *   <li>photos[i] is the i-th loaded photo and viewIndex is an index into that list.</li>
 *   <li>Rows carry day headers unless the feed hides them.</li>
 *   <li>A round token lets {@link #reset()} abandon in-flight pages.</li>
 * </ul>
 */
public final class Feed {

    // ── Rows (day headers + photos) ───────────────────────────────────────────

    /** One row of the adapter: a day header, or a photo tile. */
    public static final class Row {

        /** Non-null for a day header. */
        public final String label;

        /** Non-null for a photo tile. */
        public final PhotoItem photo;

        /** Index into {@link #photos}; -1 for a header. */
        public final int index;

        Row(String label) {
            this.label = label;
            this.photo = null;
            this.index = -1;
        }

        Row(PhotoItem photo, int index) {
            this.label = null;
            this.photo = photo;
            this.index = index;
        }

        public boolean isHeader() {
            return photo == null;
        }
    }

    // ── Callback ──────────────────────────────────────────────────────────────

    /** Page-loaded callback: the number of photos added (0 when nothing was loaded), or -1 with an error. */
    public interface Cb {

        void done(int status, String error);
    }

    // ── Instances ─────────────────────────────────────────────────────────────

    /** The calendar list. */
    public static final Feed home = new Feed();

    /** The scored stars page. */
    private static final Feed scoreStars = new Feed();

    /** The recommend / memory page. */
    public static final Feed recall = new Feed();

    /** The featured photos as a flat stream. */
    public static final Feed starred = new Feed();

    /** The videos as a flat stream. */
    public static final Feed clips = new Feed();

    /** Which feed the single-photo viewer reads. */
    public static Feed shared = Feed.home;

    // ── State ─────────────────────────────────────────────────────────────────

    public final List<Row> rows = new ArrayList<>();
    public final List<PhotoItem> photos = new ArrayList<>();

    /** Server-reported total photo count. */
    public int total = 0;

    /** Feed title; the first page fills it when it is still empty. */
    public String title = "";

    /** The server's keep_days (0 until a page reports one). */
    public int keepDays = 0;

    /** Why the feed is empty, as the server reports it. */
    public String emptyReason = "";

    /** The server's "daily" block, kept from the last page that carried one. */
    public JSONObject daily = null;

    /**
     * Only the default "list" act sends type, sort and order; every other act sends the scope map
     * instead.
     */
    public String type = "";
    public String sort = "time";
    public String order = "desc";

    /**
     * The act names the server call; "list" pages with type/sort/order, any other act pages with
     * mScope.
     */
    private String act = "list";
    /**
     * Insertion order is kept, and loadMore copies the whole map into each request.
     */
    private final Map<String, String> mScope = new LinkedHashMap<>();

    /** True when the feed is a flat grid without day headers. */
    private boolean hideDays = false;

    /**
     * Privacy tab counts ("private", "suspect") from the server's "privtabs" block; null until a
     * page carries it.
     */
    public JSONObject privTabs = null;

    /**
     * Empty cursors ask for the first page; each page replaces both with the server's cursor_time
     * and cursor_id.
     */
    private String cursorTime = "";
    private String cursorId = "";
    /**
     * Starts true so the first loadMore runs; fixed feeds set it false so they never page.
     */
    private boolean hasMore = true;
    /**
     * Blocks a second concurrent loadMore; reset clears it so a fresh load can start while a stale
     * one is still in flight.
     */
    private boolean loading = false;

    /** Bumped by every reset; a page arriving with a stale round is discarded. */
    private int round = 0;

    /** The photo index the UI opens at. */
    public int viewIndex = 0;

    // ── Construction ──────────────────────────────────────────────────────────

    /** A scoped stream; scored, daily and privacy streams show no day headers. */
    public static Feed of(Map<String, String> scope, String title) {
        Feed f = new Feed();
        f.act = "stream";
        f.title = title == null ? "" : title;
        if (scope != null) f.mScope.putAll(scope);
        // Set after the scope is copied, because all three checks read mScope.
        f.hideDays = f.isScored() || f.isDaily() || f.isPrivacy();
        return f;
    }

    /** true — a daily stream. */
    public boolean isDaily() {
        return "daily".equals(mScope.get("scope"));
    }

    /* ── Privacy feeds ─────────────────────────────────────────────────────── */

    /** true — a privacy stream; its "sub" scope key selects the open tab. */
    public boolean isPrivacy() {
        return "privacy".equals(mScope.get("scope"));
    }

    /** The open privacy tab — "private" | "suspect". */
    public String privSub() {
        String sub = mScope.get("sub");
        // Any value other than "suspect", including none, counts as the private tab.
        return "suspect".equals(sub) ? "suspect" : "private";
    }

    /** true — a kind stream of the "id" kind. */
    public boolean isIdKind() {
        return "kind".equals(mScope.get("scope")) && "id".equals(mScope.get("pkind"));
    }

    /** true — the privacy stream's suspect tab. */
    public boolean isSuspect() {
        return isPrivacy() && "suspect".equals(privSub());
    }

    /** true — the trash feed (act "trash"). */
    public boolean isTrash() {
        return "trash".equals(act);
    }

    /** true — the feed renders as the privacy grid: privacy and trash. */
    public boolean isPrivGrid() {
        return isPrivacy() || isTrash();
    }

    /** Switch the open privacy tab. */
    public void setPrivSub(String sub) {
        mScope.put("sub", "suspect".equals(sub) ? "suspect" : "private");
        hideDays = isPrivacy();
    }

    /** After an action on a privacy photo, shift the cached tab counts by one locally. */
    public void afterPrivAct(boolean stayPromoted) {
        // Nothing is adjusted until a page has delivered the privtabs block.
        if (privTabs == null) return;
        try {
            if (isSuspect()) {
                // removed from the suspect side; when promoted it joins the private tab
                privTabs.put("suspect", Math.max(0, privTabs.optInt("suspect", 0) - 1));
                if (stayPromoted) privTabs.put("private",
                        privTabs.optInt("private", 0) + 1);
            } else {
                // Every feed that is not on the suspect tab takes one off the private count.
                privTabs.put("private", Math.max(0, privTabs.optInt("private", 0) - 1));
            }
        } catch (JSONException ignored) {
        }
    }

    /** The feed of one scored metric, or null for an unknown metric. */
    public static Feed scored(String metric) {
        // Each metric reuses one shared instance, so its loaded pages and cursor carry over
        // between calls.
        Feed f = scoreFeedOf(metric);
        if (f == null) return null;
        f.act = "stream";
        // Cleared first so keys from an earlier configuration cannot leak into the scored scope.
        f.mScope.clear();
        f.mScope.putAll(scoreScope(metric));
        f.hideDays = true; // no day headers on a score page
        f.dropDayHeaders();   // rows may already be loaded
        return f;
    }

    /** The scope map for a scored feed. */
    public static Map<String, String> scoreScope(String metric) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("scope", "score");
        s.put("metric", metric);
        return s;
    }

    /**
     * An unknown metric maps to no instance, and scored() then returns null.
     */
    private static Feed scoreFeedOf(String metric) {
        if (METRIC_STARS.equals(metric)) return scoreStars;
        if (METRIC_TECH.equals(metric)) return scoreTech;
        if (METRIC_AES.equals(metric)) return scoreAes;
        if (METRIC_MEMO.equals(metric)) return scoreMemo;
        return null;
    }

    /** A separate Feed per scored metric, so each keeps its own loaded pages and cursor. */
    private static final Feed scoreTech = new Feed();
    private static final Feed scoreAes = new Feed();
    private static final Feed scoreMemo = new Feed();

    /** true — a scored page (stars / tech / aes / memo). */
    public boolean isScored() {
        return "score".equals(mScope.get("scope"));
    }

    /** true — the stars page. */
    public boolean isScoredStars() {
        return isScored() && METRIC_STARS.equals(mScope.get("metric"));
    }

    /** The recommend / memory feed. */
    public static Feed recommend() {
        // Reuses the shared instance and leaves mScope and hideDays as they are; loadMore still
        // sends mScope, because the act is not "list".
        Feed f = recall;
        f.act = "recommend";
        f.title = "回忆";
        return f;
    }

    public boolean isRecommend() {
        return "recommend".equals(act);
    }

    /** The featured photos: a flat grid without day headers. */
    public static Feed featured() {
        Feed f = starred;
        f.act = "stream";
        f.title = "精选";
        f.mScope.clear();
        f.mScope.put("scope", "favorite");
        f.mScope.put("title", "精选");
        f.hideDays = true;
        f.dropDayHeaders();
        return f;
    }

    /** The videos: a flat grid without day headers. */
    public static Feed videos() {
        Feed f = clips;
        f.act = "stream";
        f.title = "视频";
        f.mScope.clear();
        f.mScope.put("scope", "type");
        f.mScope.put("ptype", "video");
        f.mScope.put("title", "视频");
        f.hideDays = true;
        f.dropDayHeaders();
        return f;
    }

    public boolean isFeatured() {
        return "favorite".equals(mScope.get("scope"));
    }

    public boolean isVideos() {
        return "type".equals(mScope.get("scope")) && "video".equals(mScope.get("ptype"));
    }

    public static final String METRIC_STARS = "stars";
    public static final String METRIC_TECH = "tech";
    public static final String METRIC_AES = "aes";
    public static final String METRIC_MEMO = "memo";

    // ── Trash ─────────────────────────────────────────────────────────────────

    /** The trash feed, loaded over act "trash". */
    public static Feed trash() {
        Feed f = new Feed();
        f.act = "trash";
        f.title = "回收站";
        f.hideDays = true;
        return f;
    }

    // ── Fixed feeds ─────────────────────────────────────────────────────────

    private static final int HOLD_MAX = 400;

    /** A fixed feed over items the client already holds; items without a valid id are skipped. */
    public static Feed photos(List<PhotoItem> items, String title) {
        Feed f = new Feed();
        // With hasMore false, loadMore answers 0 at once, so the list is never extended.
        f.hasMore = false;
        f.title = title == null ? "" : title;
        if (items == null) return f;
        int index = 0;
        for (PhotoItem item : items) {
            // The index advances only for kept items, so each Row.index matches the photo's
            // position in photos.
            if (item == null || item.id <= 0) continue;
            f.photos.add(item);
            f.rows.add(new Row(item, index++));
        }
        // Counts only kept items; for example, 5 items with one null and one id of 0 give a total
        // of 3.
        f.total = f.photos.size();
        return f;
    }

    /** A fixed one-photo feed. */
    public static Feed single(int id) {
        Feed f = new Feed();
        f.hasMore = false;
        f.total = 1;
        PhotoItem item = PhotoItem.of(id);
        f.photos.add(item);
        f.rows.add(new Row(item, 0));
        return f;
    }

    // ── Paging ──────────────────────────────────────────────────────────────

    public boolean isLoading() {
        return loading;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public boolean isEmpty() {
        return photos.isEmpty();
    }

    /** The safe open-index for this feed's current content. */
    public int startIndex() {
        // Clamps into range: viewIndex 7 with 5 photos opens at 4, and a negative value opens at
        // 0.
        if (photos.isEmpty()) return 0;
        if (viewIndex < 0) return 0;
        if (viewIndex >= photos.size()) return photos.size() - 1;
        return viewIndex;
    }

    /** Reset every shared feed and point the viewer back at home. */
    public static void resetAll() {
        // Only the static feeds are reset; feeds built by of(), trash(), photos() and single() are
        // not held here.
        PhotoGroup.clear();
        home.reset();
        recall.reset();
        starred.reset();
        clips.reset();
        family.reset();
        scoreStars.reset();
        scoreTech.reset();
        scoreAes.reset();
        scoreMemo.reset();
        // Points the viewer back at home so it does not keep reading a feed that was just emptied.
        shared = home;
    }

    public void reset() {
        rows.clear();
        photos.clear();
        total = 0;
        viewIndex = 0;
        cursorTime = "";
        cursorId = "";
        hasMore = true;
        loading = false;
        // Any page sent before this bump carries the old round and is discarded when it arrives.
        round++;
        emptyReason = "";
        daily = null;
        privTabs = null;
    }

    /**
     * Fetch the next page in the background and append it; the callback gets the number of
     * photos added, 0 when nothing was loaded, or -1 with an error message.
     */
    public void loadMore(final Cb cb) {
        // The callback still fires with 0, so callers waiting on it always get an answer.
        if (loading || !hasMore) {
            if (cb != null) cb.done(0, "");
            return;
        }
        loading = true;
        // Captures the round at send time so the reply can be matched against later resets.
        final int sent = round;
        // Built before the background call starts, from the photos loaded so far.
        final String hold = isRecommend() ? holdIds() : "";
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                Map<String, String> scope;
                if ("list".equals(act)) {
                    scope = Api.form("type", type, "sort", sort, "order", order);
                } else {
                    scope = Api.form();
                    scope.putAll(mScope);
                }
                if (isRecommend()) {
                    // The recommend act also sends view_mark and the ids already on screen.
                    scope.put("view_mark", "1");
                    scope.put("hold", hold);
                }
                // Both cursors are empty on the first page.
                scope.put("cursortime", cursorTime);
                scope.put("cursorid", cursorId);
                return Session.call(act, scope);
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res r) {
                // loading is left alone here; reset has already cleared it, and a newer load may
                // own it.
                if (sent != round) { // a reset raced this page — it belongs to the old scope
                    if (cb != null) cb.done(0, "");
                    return;
                }
                // Cleared before the callback, so the callback can chain the next loadMore.
                loading = false;
                // A null result means the host could not be reached; it is reported as -1 with a
                // message.
                if (r == null) {
                    if (cb != null) cb.done(-1, "连不上相册主机");
                } else if (!r.ok()) {
                    if (cb != null) cb.done(-1, r.msg);
                } else {
                    int added = absorb(r.info);
                    if (cb != null) cb.done(added, "");
                }
            }
        });
    }

    /** Up to HOLD_MAX loaded photo ids, newest-loaded first, comma-separated. */
    private String holdIds() {
        StringBuilder b = new StringBuilder();
        // Walks at most HOLD_MAX of the newest entries; 1000 photos give skip 600 and indexes 999
        // down to 600, which is 400 ids.
        int skip = Math.max(0, photos.size() - HOLD_MAX);
        for (int i = photos.size() - 1; i >= skip; i--) {
            PhotoItem p = photos.get(i);
            if (p == null || p.id <= 0) continue;
            if (b.length() > 0) b.append(',');
            b.append(p.id);
        }
        return b.toString();
    }

    private int absorb(JSONObject d) {
        // A missing total reads as -1 and keeps the previous value.
        int rt = d.optInt("total", -1);
        if (rt >= 0) total = rt;
        String t = d.optString("title", "");
        if (title.isEmpty() && !t.isEmpty()) title = t; // the first page names the feed
        // Only a positive keep_days replaces the stored one.
        int kd = d.optInt("keep_days", 0);
        if (kd > 0) keepDays = kd;
        JSONObject daily = d.optJSONObject("daily");
        if (daily != null) this.daily = daily;
        JSONObject privtabs = d.optJSONObject("privtabs");
        if (privtabs != null) this.privTabs = privtabs;
        // Paging continues only when has_more is exactly 1; a missing field ends it.
        hasMore = d.optInt("has_more", 0) == 1;
        // The empty reason and both cursors are overwritten on every page, even when the field is
        // missing.
        emptyReason = d.optString("empty_reason", "");
        cursorTime = d.optString("cursor_time", "");
        cursorId = d.optString("cursor_id", "");

        JSONArray days = d.optJSONArray("days");
        // A page without days adds nothing, but the cursors and hasMore above are already updated.
        if (days == null) return 0;
        int added = 0;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day == null) continue;
            JSONArray ph = day.optJSONArray("photos");
            // Days with no photos add no header either.
            if (ph == null || ph.length() == 0) continue;
            String label = day.optString("label", "");
            // No repeated header when a page continues the previous page's day.
            if (!hideDays && !label.isEmpty() && !label.equals(lastLabel())) {
                rows.add(new Row(label));
            }
            for (int p = 0; p < ph.length(); p++) {
                // Photos that fail to parse or have no positive id are skipped; the row index is
                // photos.size() - 1, so it always points at the photo just appended.
                PhotoItem item = PhotoItem.from(ph.optJSONObject(p));
                if (item != null && item.id > 0) {
                    photos.add(item);
                    rows.add(new Row(item, photos.size() - 1));
                    added++;
                }
            }
        }
        return added;
    }

    /** Remove the day-header rows of a feed that hides days; photos and indexes are untouched. */
    private void dropDayHeaders() {
        if (!hideDays || rows.isEmpty()) return;
        // Sized for photos, because only photo rows survive.
        List<Row> kept = new ArrayList<>(photos.size());
        for (Row r : rows) {
            if (!r.isHeader()) {
                kept.add(r);
            }
        }
        // Nothing was removed, so the existing list is left in place.
        if (kept.size() == rows.size()) return;
        rows.clear();
        rows.addAll(kept);
    }

    /**
     * Returns the most recent header label, or null when there is none; with null, the first
     * labelled day always gets a header.
     */
    private String lastLabel() {
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).isHeader()) return rows.get(i).label;
        }
        return null;
    }

    // ── Viewer anchor ─────────────────────────────────────────────────────────

    /** The photo at an index, or null. */
    public PhotoItem photoAt(int index) {
        return index >= 0 && index < photos.size() ? photos.get(index) : null;
    }

    /** Set the family flag on the first loaded photo with this id. */
    public void setFamily(int id, boolean family) {
        // Only the first match is changed; later duplicates keep their flag.
        for (PhotoItem p : photos)
            if (p.id == id) {
                p.family = family;
                return;
            }
    }

    /** Set the featured flag on the first loaded photo with this id. */
    public void setFeatured(int id, boolean featured) {
        for (PhotoItem p : photos)
            if (p.id == id) {
                p.featured = featured;
                return;
            }
    }

    /** Remove a photo from the loaded window and rebuild the rows with fresh indexes. */
    public boolean removeId(int id) {
        // Removes only the first photo with this id.
        int removed = -1;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).id == id) {
                removed = i;
                break;
            }
        }
        if (removed < 0) return false;
        PhotoItem doomed = photos.remove(removed);
        // The total never drops below zero.
        if (total > 0) total--;
        List<Row> rebuilt = new ArrayList<>();
        String label = null;
        for (Row r : rows) {
            if (r.isHeader()) {
                label = r.label;
                continue;
            }
            if (r.photo == doomed || (r.photo != null && r.photo.id == id)) continue;
            // Indexes are recomputed because every photo after the removed one shifted down by
            // one; for example, removing index 2 moves index 3 to 2.
            int fresh = photos.indexOf(r.photo);
            // Rows whose photo is no longer in photos are dropped.
            if (fresh < 0) continue;
            // a header is kept only when a photo of its day remains
            if (label != null) {
                rebuilt.add(new Row(label));
                label = null;
            }
            rebuilt.add(new Row(r.photo, fresh));
        }
        rows.clear();
        rows.addAll(rebuilt);
        return true;
    }

    /** The family shared feed. */
    public static final Feed family = new Feed();

    public static Feed familyFeed() {
        // Reuses the shared instance like featured() and videos(); loaded rows keep their photos,
        // and only the headers are dropped.
        Feed f = family;
        f.act = "stream";
        f.title = "家庭共享";
        f.mScope.clear();
        f.mScope.put("scope", "shared");
        f.mScope.put("title", "家庭共享");
        f.hideDays = true;
        f.dropDayHeaders();
        return f;
    }
}
