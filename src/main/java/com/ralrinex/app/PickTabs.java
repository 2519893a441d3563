/*
 * Builds a row of pick tabs, one per key in KINDS, and keeps the selected key in a static field
 * shared by every instance and by the static helpers. A tap on a different tab stores its key,
 * repaints the row by comparing each child's tag, then calls the callback. The static helpers map
 * between tab keys and metric names and choose the empty-state text for a metric.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 挑片页签：页签带动作键(star|star_stars|star_tech|star_aes|star_memo)，
 * 其中后四个对应 metric 值(stars|tech|aes|memo)。
 */
final class PickTabs {

    interface OnPick { void run(String kind); }

    /** 页签顺序即动作键顺序。 */
    static final String[] KINDS = { "star", "star_stars", "star_tech", "star_aes", "star_memo" };
    /**
     * Parallel to KINDS: the label at index i belongs to the key at index i.
     */
    private static final int[] LABELS = {
            R.string.pick_mine, R.string.pick_stars,
            R.string.pick_tech, R.string.pick_aes, R.string.pick_memo };

    /**
     * Static, so a PickTabs built later starts on the last tab chosen by any instance.
     */
    private static String sKind = "star"; // 当前页签，全局共享

    private final LinearLayout mRow;

    PickTabs(LinearLayout row, final OnPick cb) {
        mRow = row;
        // Clears the row first so that building twice on the same layout does not duplicate the
        // tabs.
        row.removeAllViews();
        android.view.LayoutInflater inf = android.view.LayoutInflater.from(row.getContext());
        for (int i = 0; i < KINDS.length; i++) {
            final String kind = KINDS[i];
            android.widget.TextView tab =
                    (android.widget.TextView) inf.inflate(R.layout.item_pick_tab, mRow, false);
            tab.setText(LABELS[i]);
            // The key is kept as the tag; paint matches tags against sKind.
            tab.setTag(kind);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the current tab does nothing, so the callback fires only on a real
                    // change.
                    if (kind.equals(sKind)) return;
                    sKind = kind;
                    paint();
                    if (cb != null) cb.run(kind);
                }
            });
            mRow.addView(tab);
        }
        paint();
    }

    static String current() { return sKind; }

    /** 选中指定页签；未知键忽略。 */
    static void select(String kind) { if (isPick(kind)) sKind = kind; }

    /** metric → 页签键。 */
    static String kindOf(String metric) {
        // "star" maps to no metric and is skipped, so kindOf("stars") gives "star_stars", while an
        // unknown or null metric gives null.
        for (String k : KINDS) {
            String m = metricOf(k);
            if (m != null && m.equals(metric)) return k;
        }
        return null;
    }

    /** 是否为已知页签键。 */
    static boolean isPick(String kind) {
        for (String k : KINDS) if (k.equals(kind)) return true;
        return false;
    }

    /** 页签键 → metric；"star" 无对应 metric。 */
    static String metricOf(String kind) {
        if ("star_stars".equals(kind)) return "stars";
        if ("star_tech".equals(kind)) return "tech";
        if ("star_aes".equals(kind)) return "aes";
        if ("star_memo".equals(kind)) return "memo";
        return null;
    }

    /** 按 metric 取空状态文案；未知 metric 返回空串。 */
    static String emptyOf(Context ctx, String metric) {
        if ("stars".equals(metric)) return ctx.getString(R.string.pick_empty_stars);
        if ("tech".equals(metric)) return ctx.getString(R.string.pick_empty_tech);
        if ("aes".equals(metric)) return ctx.getString(R.string.pick_empty_aes);
        if ("memo".equals(metric)) return ctx.getString(R.string.pick_empty_memo);
        return "";
    }

    void paint() {
        for (int i = 0; i < mRow.getChildCount(); i++) {
            View v = mRow.getChildAt(i);
            // The comparison is made on sKind, so a child without a tag is shown unselected.
            boolean on = sKind.equals(v.getTag());
            v.setSelected(on);
            if (v instanceof android.widget.TextView)
                ((android.widget.TextView) v).setTypeface(null,
                        on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }
}
