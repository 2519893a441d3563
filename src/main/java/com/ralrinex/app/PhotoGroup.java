package com.ralrinex.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The group a photo belongs to, loaded from the server page by page around
 * the viewer's position.
 *
 * Instances live in a small access-ordered cache keyed by group id.
 */
public final class PhotoGroup {

    /**
     * Photos per page request.
     */
    private static final int PAGE = 60;
    /** Load the next page before the viewer walks off the loaded window. */
    private static final int EDGE = 5;
    /**
     * At most this many groups stay cached.
     */
    private static final int MAX_KEEP = 40;

    // Access-ordered, so trim() evicts the least recently used group.
    private static final Map<Integer, PhotoGroup> sCache =
            new LinkedHashMap<Integer, PhotoGroup>(16, 0.75f, true);
    // Bumped by clear(): a response started before it must never land.
    private static int sEra = 0;

    public final int id;
    /** Mutable: rename() patches it in place. */
    public String title;
    public boolean auto;
    public int count;

    // Absolute position of mPhotos[0]: windows slide, the viewer's cursor doesn't.
    private int mOffset = 0;
    private final List<PhotoItem> mPhotos = new ArrayList<PhotoItem>();
    private boolean mLoaded = false;
    private boolean mLoading = false;
    // Absolute position within the group the viewer is on.
    private int mPos;

    private PhotoGroup(PhotoItem.Group g) {
        id = g.id;
        title = g.title;
        auto = g.auto;
        count = g.count;
        // Clamps the starting position into the group. Example: index 7 with count 5 gives 4, and
        // count 0 gives 0.
        mPos = Math.min(g.index, Math.max(0, g.count - 1));
    }

    public static PhotoGroup of(PhotoItem p) {
        if (p == null || p.group == null) {
            return null;
        }
        // On this access-ordered map, get counts as a use and moves the group to the most-recent
        // end.
        PhotoGroup g = sCache.get(p.group.id);
        if (g == null) {
            g = new PhotoGroup(p.group);
            sCache.put(g.id, g);
            // Trim after inserting. The new group is most recent, so it is never the one evicted.
            trim();
        }
        return g;
    }

    /**
     * The group's name changed: patch the cached group and every loaded photo
     * that belongs to it.
     */
    public static void rename(int gid, String title) {
        // Non-positive ids and null or blank titles are ignored.
        if (gid <= 0 || title == null || title.trim().isEmpty()) {
            return;
        }
        String name = title.trim();
        PhotoGroup g = sCache.get(gid);
        if (g == null) {
            return;
        }
        g.title = name;
        // Only photos in the loaded window are patched; unloaded photos keep the old title.
        for (PhotoItem p : g.mPhotos) {
            if (p != null && p.group != null && p.group.id == gid) {
                p.group.title = name;
            }
        }
    }

    /** Drop every cached group; responses still in flight are discarded. */
    public static void clear() {
        sCache.clear();
        sEra++;
    }

    /** A photo was removed: take it out of every cached group. */
    public static void forget(int pid) {
        for (PhotoGroup g : sCache.values()) {
            g.remove(pid);
        }
    }

    private static void trim() {
        // The least recently accessed entries come first.
        Iterator<Integer> it = sCache.keySet().iterator();
        // Removing through the key-set iterator drops the whole entry. The 41st group evicts the
        // oldest one.
        while (sCache.size() > MAX_KEEP && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    /** The position the viewer is on — one of at()'s positions. */
    public int pos() {
        return mPos;
    }

    public PhotoItem at(int pos) {
        int i = pos - mOffset;
        // Positions are absolute. Example: offset 60 and pos 65 read index 5. Anything outside the
        // window is null.
        return i < 0 || i >= mPhotos.size() ? null : mPhotos.get(i);
    }

    public PhotoItem current() {
        return at(mPos);
    }

    /**
     * Walk the loaded window. Returns false at its edge.
     */
    public boolean move(int d) {
        // The cursor moves only onto loaded photos; on false it stays where it was.
        if (at(mPos + d) == null) {
            return false;
        }
        mPos += d;
        return true;
    }

    /**
     * Load a window around {@code card} if one is needed: the seed page, the
     * next page when the cursor nears the window's end, or the previous page
     * when it nears the start. {@code done} fires once per page that lands.
     */
    public void ensure(PhotoItem card, Cb done) {
        // One fetch at a time. Calls made during a load are dropped, not queued.
        if (mLoading) {
            return;
        }
        if (!mLoaded) {
            fetch(card, -1, PAGE, false, done);
        } else if (mOffset + mPhotos.size() < count
                && mOffset + mPhotos.size() - mPos <= EDGE) {
            fetch(card, mOffset + mPhotos.size(), PAGE, false, done);
        } else if (mOffset > 0 && mPos - mOffset < EDGE) {
            int off = Math.max(0, mOffset - PAGE);
            // The limit makes the page end exactly at mOffset. Example: mOffset 30 fetches offset
            // 0 with limit 30.
            fetch(card, off, mOffset - off, true, done);
        }
    }

    private void fetch(final PhotoItem card, final int offset, final int limit,
                       final boolean before, final Cb done) {
        mLoading = true;
        // Snapshot of the era, compared when the response arrives.
        final int era = sEra;
        final int pid = card == null ? 0 : card.id;
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                Map<String, String> form = Api.form("id", String.valueOf(id),
                        "pid", String.valueOf(pid),
                        "limit", String.valueOf(limit));
                // -1: no cursor, the server picks the seed window.
                if (offset >= 0) {
                    form.put("offset", String.valueOf(offset));
                }
                return Session.call("group", form);
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res r) {
                // Cleared on every outcome, including failure and stale eras, so a later ensure
                // can retry.
                mLoading = false;
                // The cache was cleared under us: drop the response.
                if (era != sEra) {
                    return;
                }
                if (r == null || !r.ok() || r.info == null) {
                    return;
                }
                // done fires only when absorb accepts the page.
                if (absorb(r.info, card, before) && done != null) {
                    done.done(PhotoGroup.this);
                }
            }
        });
    }

    private boolean absorb(JSONObject j, PhotoItem card, boolean before) {
        String t = j.optString("title", "");
        // A missing or empty title keeps the current one, and a missing auto or count keeps its
        // value.
        if (!t.isEmpty()) {
            title = t;
        }
        auto = j.optInt("auto", auto ? 1 : 0) == 1;
        count = Math.max(0, j.optInt("count", count));
        int off = Math.max(0, j.optInt("offset", 0));

        List<PhotoItem> got = new ArrayList<PhotoItem>();
        JSONArray a = j.optJSONArray("photos");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                PhotoItem p = PhotoItem.from(a.optJSONObject(i));
                if (p != null && p.id > 0) {
                    // Keep the card the viewer was handed.
                    if (card != null && p.id == card.id) {
                        // Keeps object identity with the card the viewer already holds.
                        p = card;
                    }
                    got.add(p);
                }
            }
        }

        if (!mLoaded) {
            mLoaded = true;
            int index = j.optInt("index", -1);
            // The group is still marked loaded with count 0. ensure then never fetches again,
            // since 0 < 0 fails and mOffset stays 0.
            if (index < 0 || got.isEmpty()) {
                // The server doesn't place this photo in the group.
                count = 0;
                return true;
            }
            mOffset = off;
            mPhotos.addAll(got);
            // Example: offset 0, 60 photos, index 75 puts the cursor on 59, the window's last
            // position.
            mPos = Math.max(mOffset, Math.min(index, mOffset + mPhotos.size() - 1));
            return true;
        }
        if (got.isEmpty()) {
            return false;
        }
        if (before) {
            // A previous page must end exactly where the window starts. Example: offset 0 with 60
            // photos fits mOffset 60.
            if (off + got.size() != mOffset) {
                return false; // not contiguous — stale response
            }
            // mPos is absolute, so prepending leaves the cursor on the same photo.
            mPhotos.addAll(0, got);
            mOffset = off;
        } else {
            // A next page must start right after the window's last photo.
            if (off != mOffset + mPhotos.size()) {
                return false;
            }
            mPhotos.addAll(got);
        }
        return true;
    }

    /** Drop a removed photo from the loaded window. */
    private void remove(int pid) {
        for (int i = 0; i < mPhotos.size(); i++) {
            // Only the first match is removed.
            if (mPhotos.get(i).id != pid) {
                continue;
            }
            mPhotos.remove(i);
            count = Math.max(0, count - 1);
            // A removal before the cursor shifts it back one, keeping it on the same photo.
            if (mOffset + i < mPos) {
                mPos--;
            }
            // Keep the cursor inside the loaded window.
            int last = mOffset + mPhotos.size() - 1;
            // An emptied window leaves the cursor at mOffset.
            mPos = Math.max(mOffset, Math.min(mPos, Math.max(mOffset, last)));
            return;
        }
    }

    public interface Cb {
        void done(PhotoGroup g);
    }
}
