package com.ralrinex.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * one edit version number per photo, used in Glide signatures so an edited
 * photo's cached images are fetched again.
 */
public final class PhotoVer {

    private PhotoVer() {}

    /**
     * process-local; everything is lost on restart, where of() goes back to 0.
     */
    private static final Map<Integer, Integer> sVer = new ConcurrentHashMap<>();

    /** an edit happened: strictly newer wins. */
    public static void note(int pid, int ver) {
        if (pid > 0 && ver > 0) {
            Integer cur = sVer.get(pid);
            // equal or older versions are ignored, and so are ids or versions of 0 or less.
            if (cur == null || cur < ver) sVer.put(pid, ver);
        }
    }

    /** the known version — 0 when none was noted in this process. */
    public static int of(int pid) {
        Integer v = sVer.get(pid);
        return v == null ? 0 : v;
    }

    /** the Glide signature for the photo's current version. */
    public static com.bumptech.glide.signature.ObjectKey sig(int pid) {
        // e.g. photo 12 at version 3 gives "pv:12:3".
        return new com.bumptech.glide.signature.ObjectKey("pv:" + pid + ":" + of(pid));
    }
}
