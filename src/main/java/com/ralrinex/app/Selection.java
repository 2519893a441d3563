/*
 * Holds a selection-mode flag and a set of chosen photo ids; items() resolves the ids against a
 * Feed, and featuredCount() reuses it.
 */
package com.ralrinex.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Selection state: selected photo ids in insertion order, cleared on exit. */
public final class Selection {
    /**
     * LinkedHashSet drops duplicates and keeps first-add order, which items() follows.
     */
    private final Set<Integer> mIds = new LinkedHashSet<Integer>();
    private boolean mOn = false;

    public boolean on() { return mOn; }
    public int size() { return mIds.size(); }
    public boolean has(int id) { return mIds.contains(id); }
    public void enter() { mOn = true; }
    public void exit() { mOn = false; mIds.clear(); }

    /** Adds an id (idempotent); non-positive ids are ignored. */
    public void add(int photoId) { if (photoId > 0) mIds.add(photoId); }
    /**
     * Returns the new membership: toggle(7) on an empty set gives true, a second toggle(7) false.
     */
    public boolean toggle(int photoId) {
        if (mIds.contains(photoId)) mIds.remove(photoId); else mIds.add(photoId);
        return mIds.contains(photoId);
    }

    /**
     * Ids with no photo in feed.photos are skipped; each id takes its first match only.
     */
    public List<PhotoItem> items(Feed feed) {
        List<PhotoItem> out = new ArrayList<PhotoItem>();
        for (int id : mIds) for (PhotoItem p : feed.photos) if (p.id == id) { out.add(p); break; }
        return out;
    }
    public int featuredCount(Feed feed) {
        int n = 0; for (PhotoItem p : items(feed)) if (p.featured) n++; return n; }
}
