/*
 * Builds a horizontal row with one inflated tab per sub and keeps the selected sub in mSub. A tap
 * on an unselected tab updates mSub, repaints the row, then reports the sub to the callback.
 * Callers place the row with view() and call paint() with a counts object to add the counts to the
 * labels.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The private/suspect two-tab row. Tapping another tab selects it, repaints
 * the row and reports the new sub to the callback.
 */
final class PrivTabs {

    /** Sub keys; also the keys of the counts passed to paint(). */
    private static final String[] SUBS = {"private", "suspect"};
    /**
     * Parallel to SUBS: index i gives the label for SUBS[i].
     */
    private static final int[] LABELS = {R.string.priv_tab_private, R.string.priv_tab_suspect};

    interface OnPick {
        void run(String sub);
    }

    private final Context mCtx;
    private final LinearLayout mRow;
    private final TextView[] mTabs = new TextView[SUBS.length];
    /**
     * If the initial value matches neither sub, no tab shows as selected until one is tapped.
     */
    private String mSub;

    PrivTabs(Context ctx, String initial, final OnPick onPick) {
        mCtx = ctx;
        mSub = initial;
        mRow = new LinearLayout(ctx);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        int side = Ui.dp(ctx, 12f);
        int top = Ui.dp(ctx, 4f);
        mRow.setPadding(side, top, Ui.dp(ctx, 4f), Ui.dp(ctx, 8f));
        mRow.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater inf = LayoutInflater.from(ctx);
        for (int i = 0; i < SUBS.length; i++) {
            final String sub = SUBS[i];
            TextView t = (TextView) inf.inflate(R.layout.item_pick_tab, mRow, false);
            t.setText(LABELS[i]);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected tab does nothing, so the callback only fires on
                    // a real change.
                    if (sub.equals(mSub)) return;
                    mSub = sub;
                    // A null argument keeps whatever count text the tabs already show.
                    paint(null);
                    if (onPick != null) onPick.run(sub);
                }
            });
            mTabs[i] = t;
            mRow.addView(t);
        }
        paint(null);
    }

    View view() {
        return mRow;
    }

    /** Repaint the pill states; counts are only repainted when fresh {@code tabs} are passed. */
    void paint(JSONObject tabs) {
        for (int i = 0; i < SUBS.length; i++) {
            boolean on = SUBS[i].equals(mSub);
            mTabs[i].setSelected(on);
            mTabs[i].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            // For example, {"private":3} gives the private label followed by " 3" and the suspect
            // label followed by " 0", since missing keys count as 0.
            if (tabs != null) {
                mTabs[i].setText(mCtx.getString(LABELS[i]) + " "
                        + tabs.optInt(SUBS[i], 0));
            }
        }
    }
}
