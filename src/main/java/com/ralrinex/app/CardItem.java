/*
 * Holds one card's immutable fields, filled either from a server JSON object, with a default for
 * every missing key, or locally for the "new" placeholder and the trash card. The scope map
 * carries routing keys. Placeholders get scope "add" plus a kind, and the trash card gets scope
 * "trash"; isAdd, addKind and isTrash read these back. label and pageTitle derive display text,
 * and titles of cards whose key starts with "daily" are cut at the day through dailyDate.
 */
package com.ralrinex.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一张卡片的内存形状,从 JSON 解析,或本地生成「新建」卡与回收站卡。
 */
public final class CardItem {

    public final String key;
    public final String title;
    public final String sub;
    public final int count;
    public final int[] covers;
    public final int face;                            // 人物头像 photo id,0=无
    public final boolean isMe;                        // 是否是我本人
    public final String name;
    public final String relation;
    /**
     * Filled from the JSON key "pid".
     */
    public final int sid;
    public final String desc;                         // 简介;空=无
    public final Drill drill;
    public final String icon;                         // 图标 key:有对应图标时画图标不画封面

    /**
     * A LinkedHashMap keeps the JSON key order; the reference is final but its entries are filled
     * after construction.
     */
    public final Map<String, String> scope = new LinkedHashMap<>();

    /** 本地生成的「新建」占位卡:activity 建活动,其余建相册。 */
    private CardItem(@NonNull String kind) {
        final boolean activity = "activity".equals(kind);
        // The key becomes "add:activity" or "add:gallery".
        this.key = "add:".concat(activity ? "activity" : "gallery");
        this.title = activity ? "新建活动" : "新建相册";
        this.sub = "点一下";
        this.count = 0;
        this.covers = new int[0];
        this.face = 0;
        this.isMe = false;
        this.name = "";
        this.relation = "";
        this.sid = 0;
        this.desc = "";
        this.drill = null;
        this.icon = "";
        // These two entries are exactly what isAdd and addKind read back.
        scope.put("scope", "add");
        scope.put("kind", activity ? "activity" : "gallery");
    }

    private CardItem(@NonNull JSONObject o) {
        this.key = o.optString("key", "");
        this.title = o.optString("title", "");
        this.sub = o.optString("sub", "");
        this.count = o.optInt("count", 0);
        this.face = o.optInt("face", 0);
        // Only the value 1 counts; 0, 2 or a missing key all give false.
        this.isMe = o.optInt("is_me", 0) == 1;
        this.name = o.optString("name", "");
        this.relation = o.optString("relation", "");
        this.sid = o.optInt("pid", 0);
        this.desc = o.optString("desc", "");
        final JSONObject sc = o.optJSONObject("scope");
        if (sc != null) for (final Iterator<String> it = sc.keys(); it.hasNext();) {
            final String k = it.next();
            // Each scope value is stored as text; optString turns numbers and other values into
            // strings.
            scope.put(k, sc.optString(k, ""));
        }
        final JSONArray c = o.optJSONArray("covers");
        // A missing covers array gives an empty array, never null; entries that are not numbers
        // become 0.
        this.covers = new int[c == null ? 0 : c.length()];
        for (int i = 0; i < covers.length; i++) covers[i] = c.optInt(i, 0);
        final JSONObject d = o.optJSONObject("drill");
        this.drill = d == null ? null : new Drill(d);
        this.icon = o.optString("icon", "");
    }

    @Nullable public static CardItem from(@Nullable JSONObject o) {
        return o == null ? null : new CardItem(o);
    }

    /**
     * 占位「新建」卡。
     *
     * @param kind activity 建活动,其余建相册;null 或空返回 null。
     */
    @Nullable public static CardItem addNew(@Nullable String kind) {
        // Any non-empty kind other than "activity" builds a gallery placeholder.
        return kind != null && !kind.isEmpty() ? new CardItem(kind) : null;
    }

    /** 按段的 more 取对应的「新建」卡:galleries→相册、activities→活动,其余 null。 */
    @Nullable public static CardItem addOfMore(@Nullable String more) {
        if ("galleries".equals(more)) return addNew("gallery");
        if ("activities".equals(more)) return addNew("activity");
        return null;
    }

    /** 这张是「新建」占位卡。 */
    public boolean isAdd() {
        return "add".equals(scope.get("scope"));
    }

    /**
     * 占位卡要建的类型:activity 或 gallery;非占位卡返回 null。
     */
    public String addKind() {
        // Returns null for any card whose scope has no "kind" entry.
        return scope.get("kind");
    }

    /** 回收站卡。 */
    public boolean isTrash() {
        // Either marker is enough: a server card may carry only the icon, while the local trash
        // card carries both.
        return "trash".equals(icon) || "trash".equals(scope.get("scope"));
    }

    /** 本地生成的回收站卡。 */
    @Nullable public static CardItem trashCard() {
        // Built as JSON so it goes through the same constructor as server cards; a JSONException
        // yields null.
        try {
            final JSONObject trash = new JSONObject();
            trash.put("title", "回收站");
            trash.put("sub", "");
            trash.put("count", 0);
            trash.put("icon", "trash");
            final JSONObject scopes = new JSONObject();
            scopes.put("scope", "trash");
            scopes.put("title", "回收站");
            trash.put("scope", scopes);
            trash.put("key", "trash");
            return new CardItem(trash);
        } catch (JSONException e) {
            return null;
        }
    }

    public String label() {
        // The "未命名" fallback is applied before the daily trim.
        final String label = title.isEmpty() ? "未命名" : title;
        // daily 卡的标题截到「日」为止。
        return key != null && key.startsWith("daily") ? dailyDate(label) : label;
    }

    /**
     * 进入页面的标题:daily 卡优先用 scope.title,其次 title;其余同 label()。
     */
    public String pageTitle() {
        // For daily keys, the untrimmed scope title or raw title wins over the trimmed label.
        if (key != null && key.startsWith("daily")) {
            final String topic = scope.get("title");
            if (topic != null && !topic.isEmpty()) return topic;
            if (!title.isEmpty()) return title;
        }
        return label();
    }

    /**
     * 含「月」且其后有「日」时截到「日」为止,否则原样。
     */
    static String dailyDate(@NonNull String s) {
        final int yue = s.indexOf('月');
        final int ri = s.indexOf('日');
        // 月 must not be the first character and 日 must come after it: "3月14日 周五" becomes "3月14日",
        // while "月14日" stays as is because yue is 0.
        if (yue > 0 && ri > yue) return s.substring(0, ri + 1);
        return s;
    }

    /**
     * Parsed from a card's "drill" object; missing fields become empty strings or 0.
     */
    public static final class Drill {
        public final String kind;
        public final String l1;
        public final String l2;
        public final int year;

        Drill(@NonNull JSONObject o) {
            this.kind = o.optString("kind", "");
            this.l1 = o.optString("l1", "");
            this.l2 = o.optString("l2", "");
            this.year = o.optInt("year", 0);
        }
    }
}
