package com.ralrinex.app;

import java.util.Map;

/**
 * 一组照片（相册或活动）在客户端的表示：kind 决定 act 前缀，名字为空时的回退标题也统一在这里。
 *
 * One set of photos (gallery or activity) seen from the client — kind decides the act prefix; this
 * class also centralises the "name empty → fallback" label.
 */
public final class NamedSet {
    public final String kind;   // "activity" / "gallery"
    public final int id;
    public String name;
    public String desc;
    public int count;

    public NamedSet(String kind, int id, String name, String desc, int count) {
        // Any kind other than "activity" becomes GALLERY. kind is therefore always one of the two
        // constants, and act and word only need to test ACTIVITY.
        this.kind = ACTIVITY.equals(kind) ? ACTIVITY : GALLERY;
        this.id = id;
        // name and desc are never null from here, so label can call isEmpty directly.
        this.name = name == null ? "" : name;
        this.desc = desc == null ? "" : desc;
        this.count = count;
    }

    public static final String ACTIVITY = "activity";
    public static final String GALLERY = "gallery";

    /** 从一张卡片解出它指向的相册/活动；不是则返回 null。只看 scope 与 sid。 */
    public static NamedSet of(CardItem card) {
        if (card == null) return null;
        String kind = card.scope.get("scope");
        if (!GALLERY.equals(kind) && !ACTIVITY.equals(kind)) return null;
        // Only positive ids count as a set. A card with scope but no sid yields null.
        if (card.sid <= 0) return null;
        return new NamedSet(kind, card.sid, card.title, card.desc, card.count);
    }

    /** 从 scope 表（scope + sid）解出相册/活动，名字用传入的 label，desc 为空、count 为 0。 */
    public static NamedSet of(Map<String, String> scope, String label) {
        if (scope == null) return null;
        String kind = scope.get("scope");
        if (!GALLERY.equals(kind) && !ACTIVITY.equals(kind)) return null;
        int sid = 0;
        // A missing or non-numeric sid stays 0 and is rejected on the next line.
        try { sid = Integer.parseInt(orEmpty(scope.get("sid"))); } catch (NumberFormatException ignored) {}
        if (sid <= 0) return null;
        return new NamedSet(kind, sid, label, "", 0);
    }

    /** kind 加后缀拼出 act 名。 */
    public String act(String suffix) { return kind + suffix; }
    /** "相册"/"活动"。 */
    public String word() { return ACTIVITY.equals(kind) ? "活动" : "相册"; }
    /** name，为空时为「未命名{word}」。 */
    public String label() { return name.isEmpty() ? "未命名" + word() : name; }

    /** 把卡片里的 name/desc/count 同步过来。 */
    public void apply(CardItem card) {
        if (card == null) return;
        name = orEmpty(card.title);
        desc = orEmpty(card.desc);
        count = card.count;
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
