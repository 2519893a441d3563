/*
 * A mutable record for one inbox letter. Host letters are built by from() and always have a
 * positive id; local letters have sess set and are told apart by local().
 */
package com.ralrinex.app;

import org.json.JSONObject;

/**
 * 一封信：主机上的（id 为主机编号）或本机的（sess 不空，例如更新信）。
 */
public final class InboxItem {
    public int id;
    /** comment / share / usb_ask / usb_done / invite / daily / update */
    public String kind = "";
    public String title = "";
    public String text = "";
    /** 秒 */
    public int time;
    public boolean unread;
    /** 选择态里勾上了 */
    public boolean picked;
    public int photo;
    public int sid;
    /** 本机信的记号（更新信 = 版本号），主机上的信为空 */
    String sess = "";

    /**
     * An empty sess means the letter lives on the host.
     */
    public boolean local() { return !sess.isEmpty(); }

    /** 主机上的一封信；没有 id 的不要。 */
    public static InboxItem from(JSONObject o) {
        // Returns null for a null object or for an id of 0 or less, so callers must skip nulls.
        if (o == null || o.optInt("id", 0) <= 0) return null;
        InboxItem it = new InboxItem();
        it.id = o.optInt("id", 0);
        it.kind = o.optString("kind", "");
        it.title = o.optString("title", "");
        it.text = o.optString("text", "");
        it.time = o.optInt("time", 0);
        // unread is true only when the field is exactly 1.
        it.unread = o.optInt("unread", 0) == 1;
        it.photo = o.optInt("photo", 0);
        it.sid = o.optInt("sid", 0);
        return it;
    }
}
