/*
 * Process-wide flags that one screen sets when data changes and another reads to decide whether to
 * refresh. Each take method returns its flag and resets it, so only the first caller after a
 * change sees true.
 */
package com.ralrinex.app;

/**
 * 跨页面的「数据过期」标记。取走即清零，
 * 回到哪个页面就只刷哪个。
 */
public final class Dirty {
    private Dirty() {}

    private static boolean sCollections;
    private static boolean sInbox;

    /** 标记集合有改动 */
    public static void collections() {
        sCollections = true;
    }

    /** 若有，取走并清零 */
    public static boolean takeCollections() {
        boolean v = sCollections;
        sCollections = false;
        return v;
    }

    /** 标记收件箱有改动 */
    public static void inbox() {
        sInbox = true;
    }

    /** 若有，取走并清零 */
    public static boolean takeInbox() {
        boolean v = sInbox;
        sInbox = false;
        return v;
    }
}
