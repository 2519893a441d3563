/*
 * Shows a sheet with a search box that asks the host for named people and lets the user tap one.
 * Typing schedules a delayed search on the main thread, and a search or done key runs it at once.
 * Each search tags the results layout with a fresh token, so only the reply to the newest search
 * fills the list. fill builds one row per card, and a tap closes the sheet and passes that card to
 * Done.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 挑一个已命名的人。 */
public final class PersonPick {

    private PersonPick() {}

    public interface Done { void run(CardItem person); }

    /**
     * Searches are posted on the main looper; removeCallbacks removes only the runnable this
     * picker posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The delay in milliseconds between the last keystroke and the search.
     */
    private static final int WAIT = 350;

    /** 搜索框加结果列表; excludeId 是不该出现在结果里的那个人。 */
    public static void open(Context ctx, int excludeId, String title, Done done) {
        Sheet s = Sheet.of(ctx).title(title);
        View v = LayoutInflater.from(ctx).inflate(R.layout.sheet_person_pick, null);
        EditText q = v.findViewById(R.id.pick_q);
        TextView hint = v.findViewById(R.id.pick_hint);
        LinearLayout results = v.findViewById(R.id.pick_results);
        s.content(v);
        s.cancel();

        /* 输入停下 WAIT 毫秒后才搜索, 新的输入会取消还没发出的那次。 */
        Runnable[] pending = new Runnable[1];
        // pending is a one-slot array because the listener must replace the runnable, and a
        // captured local cannot be reassigned.
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence ch, int a, int b, int c) {}
            public void onTextChanged(CharSequence ch, int a, int b, int c) {}
            public void afterTextChanged(Editable e) {
                // Typing "小" and then "小明" within 350 ms cancels the first search, so only "小明" is
                // sent.
                if (pending[0] != null) MAIN.removeCallbacks(pending[0]);
                String word = e.toString().trim();
                // The trimmed text is captured when the runnable is made, not when it runs.
                pending[0] = () -> search(ctx, excludeId, word, hint, results, s, done);
                MAIN.postDelayed(pending[0], WAIT);
            }
        });
        q.setOnEditorActionListener((vi, id, ev) -> {
            // Other editor actions return false and keep their default handling.
            if (id != EditorInfo.IME_ACTION_SEARCH && id != EditorInfo.IME_ACTION_DONE) return false;
            // The queued search is cancelled so the same text is not searched twice.
            if (pending[0] != null) MAIN.removeCallbacks(pending[0]);
            search(ctx, excludeId, q.getText().toString().trim(), hint, results, s, done);
            return true;
        });

        /* 打开时就弹出键盘, 并让弹层随键盘缩放。 */
        Window w = s.window();
        // The window may be null, so the keyboard and resize flags are set only when it exists.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        q.requestFocus();
        s.show();
    }

    private static void search(Context ctx, int excludeId, String q, TextView hint,
                               LinearLayout results, Sheet sheet, Done done) {
        /* 空串不搜, 只给提示。 */
        if (q.isEmpty()) {
            // Clearing the tag drops any reply still on its way, since its token no longer
            // matches.
            results.setTag(null);
            results.removeAllViews();
            hint.setVisibility(View.VISIBLE);
            hint.setText("输入几个字，从已命名的人里找");
            return;
        }
        hint.setVisibility(View.VISIBLE);
        hint.setText("搜索中…");
        results.removeAllViews();
        // A fresh token marks this search as the newest one.
        Object token = new Object();
        results.setTag(token);
        Bg.run(
                () -> Session.call("personmergelist",
                        Api.form("sid", String.valueOf(excludeId), "q", q)),
                res -> {
                    // A reply to an older search is ignored once a newer search or an empty query
                    // has replaced the tag.
                    if (results.getTag() != token) return;
                    if (res == null || !res.ok()) {
                        // On failure the list stays empty and the hint shows the reason.
                        hint.setText(res == null ? "连不上相册主机" : res.msg);
                        if (res != null && res.reset()) Session.kickToLogin(ctx, res.msg);
                        return;
                    }
                    fill(ctx, Cards.listOf(res.info), q,
                            res.info.optInt("has_more", 0) == 1, hint, results, sheet, done);
                });
    }

    private static void fill(Context ctx, List<CardItem> list, String q, boolean more,
                             TextView hint, LinearLayout results, Sheet sheet, Done done) {
        results.removeAllViews();
        // An empty result shows the query in a "not found" hint.
        if (list.isEmpty()) {
            hint.setVisibility(View.VISIBLE);
            hint.setText("没有找到「" + q + "」");
            return;
        }
        /* 主机还有更多结果时, 提示换个更具体的词。 */
        hint.setVisibility(more ? View.VISIBLE : View.GONE);
        // If 20 cards come back and has_more is set, the hint reads "只列出前 20 个，换个更具体的词".
        if (more) hint.setText("只列出前 " + list.size() + " 个，换个更具体的词");
        for (CardItem c : list) {
            View r = LayoutInflater.from(ctx).inflate(R.layout.sheet_item, results, false);
            TextView lab = r.findViewById(R.id.label);
            TextView note = r.findViewById(R.id.note);
            ImageView icon = r.findViewById(R.id.icon);
            lab.setText(c.label());
            // Relation "父亲" with 5 photos gives "父亲 · 5 张", and an empty relation gives "5 张".
            note.setText((c.relation.isEmpty() ? "" : c.relation + " · ") + c.count + " 张");
            note.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_tab_me);
            r.setOnClickListener(__ -> {
                // The picker is dismissed before done runs, so a sheet opened by done is not left
                // under it.
                sheet.dismiss();
                done.run(c);
            });
            results.addView(r);
        }
    }
}
