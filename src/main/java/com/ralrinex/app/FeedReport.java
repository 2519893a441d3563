package com.ralrinex.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batches per-photo viewing signals (dwell ms, zoom, back, rec) and uploads them as "feedback".
 */
public final class FeedReport {

    /**
     * The buffer is flushed as soon as this many signals are queued.
     */
    private static final int BATCH = 10;

    private static final class Item {
        final int pid, ms, zoom, back, rec;

        Item(int pid, int ms, int zoom, int back, int rec) {
            this.pid = pid;
            this.ms = ms;
            this.zoom = zoom;
            this.back = back;
            this.rec = rec;
        }
    }

    private final List<Item> mBuf = new ArrayList<>();

    /** Queue one photo's signals; dwell is clamped to 0..600000 ms, and a full batch is flushed. */
    public void add(int pid, long ms, boolean zoom, boolean back, boolean rec) {
        // Signals for non-positive photo ids are dropped.
        if (pid <= 0) return;
        // A negative dwell becomes 0, and anything above 600000 is capped; for example, 900000
        // becomes 600000. The cap also keeps the int cast from overflowing.
        mBuf.add(new Item(pid, ms < 0 ? 0 : (int) Math.min(ms, 600000),
                zoom ? 1 : 0, back ? 1 : 0, rec ? 1 : 0));
        if (mBuf.size() >= BATCH) flush();
    }

    /** Upload the queued signals in the background. */
    public void flush() {
        if (mBuf.isEmpty()) return;
        // The array is filled on the calling thread; the background task only reads it.
        final JSONArray arr = new JSONArray();
        try {
            for (Item it : mBuf) {
                JSONObject o = new JSONObject();
                o.put("pid", it.pid);
                o.put("ms", it.ms);
                o.put("zoom", it.zoom);
                o.put("back", it.back);
                o.put("rec", it.rec);
                arr.put(o);
            }
        } catch (JSONException ignored) {
        }
        // Cleared before the upload is sent, and no callback is passed, so items from a failed
        // upload are not queued again.
        mBuf.clear();
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.call("feedback", Api.form("items", arr.toString()));
            }
        }, null);
    }
}
