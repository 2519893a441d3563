/*
 * Turns a card page JSON into either a list of Section objects or a flat card list. Both paths go
 * through listOfArray, which parses each card with CardItem.from and skips nulls and cards titled
 * "时间未知". Entries that are not objects are skipped instead of throwing. sectionsOf rewrites the
 * server's sections in a single pass, using CardItem for the local trash and placeholder cards,
 * then inserts a fallback trash section if needed.
 */
package com.ralrinex.app;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析卡片页:既有按 sections 分段的取法,也有按 list 平展的取法;坏数据不抛异常。
 */
public final class Cards {

    private Cards() {
    }

    /**
     * 按下发顺序取段:
     *  - kind 段去掉回收站卡;
     *  - 空的 trash 段补一张回收站卡;
     *  - 其它空段补「新建」卡,补不了就丢掉该段;
     *  - 没有 trash 段时补一段,放在 kind 段之后,没有 kind 段就放末尾。
     */
    @NonNull
    public static List<Section> sectionsOf(@Nullable JSONObject page) {
        final List<Section> out = new ArrayList<>();
        final JSONArray sections = page == null ? null : page.optJSONArray("sections");
        if (sections == null) return out;
        boolean sawTrash = false;
        // Holds the index just after the last kind section in out, or -1 if there is none.
        int kindAt = -1;
        for (int i = 0; i < sections.length(); i++) {
            final JSONObject o = sections.optJSONObject(i);
            if (o == null) continue;
            final Section s = new Section(o);
            if ("kind".equals(s.key)) dropTrashCards(s.cards);
            if ("trash".equals(s.key)) {
                sawTrash = true;
                // Filling an empty trash section here means the empty check below no longer drops
                // it.
                if (s.cards.isEmpty()) {
                    final CardItem fake = CardItem.trashCard();
                    if (fake != null) s.cards.add(fake);
                }
            }
            // For example, an empty section with more "galleries" gets a gallery placeholder,
            // while one with more "" is dropped.
            if (s.cards.isEmpty()) {
                final CardItem add = CardItem.addOfMore(s.more);
                if (add == null) continue;
                s.cards.add(add);
            }
            out.add(s);
            // The size after adding is the slot right after this section: a kind section that
            // lands third gives kindAt 3.
            if ("kind".equals(s.key)) kindAt = out.size();
        }
        if (!sawTrash) {
            final Section trash = trashSection();
            // The trash section goes right after the last kind section, or is appended when none
            // was seen.
            if (trash != null) out.add(kindAt < 0 ? out.size() : kindAt, trash);
        }
        return out;
    }

    /** 从列表里去掉回收站卡。 */
    private static void dropTrashCards(@NonNull List<CardItem> cards) {
        // Walking backwards keeps removals from shifting indices that are still to be visited.
        for (int i = cards.size() - 1; i >= 0; i--) {
            final CardItem card = cards.get(i);
            if (card != null && card.isTrash()) cards.remove(i);
        }
    }

    /**
     * Builds the fallback section through the same JSON constructor as server sections; returns
     * null if the trash card or the JSON could not be built.
     */
    @Nullable private static Section trashSection() {
        final CardItem card = CardItem.trashCard();
        if (card == null) return null;
        try {
            final JSONObject o = new JSONObject();
            o.put("key", "trash");
            o.put("title", "回收站");
            o.put("style", "small");
            o.put("more", "");
            final Section s = new Section(o);
            s.cards.add(card);
            return s;
        } catch (JSONException e) {
            return null;
        }
    }

    /** 卡片页的一段。 */
    public static final class Section {
        @NonNull public final String key;
        @NonNull public final String title;
        @NonNull public final String style;
        @NonNull public final String more;
        @NonNull public final List<CardItem> cards;

        Section(@NonNull JSONObject o) {
            this.key = o.optString("key", "");
            this.title = o.optString("title", "");
            this.style = o.optString("style", "card");
            this.more = o.optString("more", "");
            // A mutable ArrayList, which sectionsOf later adds to and removes from.
            this.cards = listOfArray(o.optJSONArray("cards"));
        }
    }

    /** 平展列表:顶层 list[]。 */
    @NonNull
    public static List<CardItem> listOf(@Nullable JSONObject page) {
        return listOfArray(page == null ? null : page.optJSONArray("list"));
    }

    /**
     * 一个 card 数组解析成列表,段内卡也走这条路。
     */
    @NonNull
    private static List<CardItem> listOfArray(@Nullable JSONArray arr) {
        final List<CardItem> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            final CardItem c = CardItem.from(arr.optJSONObject(i));
            if (c == null) continue;
            // 标题为「时间未知」的卡不进列表。
            if ("时间未知".equals(c.title)) continue;
            out.add(c);
        }
        return out;
    }
}
