/*
 * Fills a FlowRow with one inflated text chip per score label from a photo, hiding the row when
 * chips are switched off, the photo is null, or it has no labels.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

final class ScoreChips {

    private ScoreChips() {}

    /** 把 p 的分数标签刷进 row；on=false、p 为空或无标签时收起 */
    static void paint(Context ctx, FlowRow row, PhotoItem p, boolean on) {
        // Old chips are cleared before the hidden-or-visible decision, so a collapsed row never
        // keeps stale labels.
        row.removeAllViews();
        List<PhotoItem.ScoreChip> chips = (on && p != null) ? p.scoreChips(ctx) : null;
        if (chips == null || chips.isEmpty()) {
            row.setVisibility(View.GONE);
            return;
        }
        LayoutInflater inf = LayoutInflater.from(ctx);
        for (PhotoItem.ScoreChip sc : chips) {
            // Inflated against row for its layout params but not attached, then added explicitly
            // in list order.
            TextView t = (TextView) inf.inflate(R.layout.item_score_chip, row, false);
            t.setText(sc.text);
            row.addView(t);
        }
        row.setVisibility(View.VISIBLE);
    }
}
