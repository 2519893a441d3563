/*
 * Lists the push-line groups for one style and opens LineEditActivity for a tapped row. load posts
 * "pushlines" with the current style, and paint rebuilds the style note, the style chips and the
 * rows from the reply. The style is adopted from each reply. Reloading in onResume means edits
 * show up on return, and tapping a different chip changes the style and reloads.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 推送话术——点一行进去改 */
public class LinesActivity extends AppCompatActivity {

    /**
     * Starts empty, so the first request leaves the choice to the server; later requests send the
     * style the server returned.
     */
    private String mStyle = "";

    public static void open(Context c) {
        c.startActivity(new Intent(c, LinesActivity.class));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_lines);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(R.string.wx_lines);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from LineEditActivity.
        load();
    }

    private void load() {
        Hub.post(this, "pushlines", Api.form("style", mStyle),
                new Hub.Ok() {
                    @Override
                    public void run(JSONObject json, String msg) {
                        paint(json);
                    }
                });
    }

    private void paint(JSONObject json) {
        // The reply's style replaces the current one, and the current one is kept if the reply has
        // none.
        mStyle = json.optString("style", mStyle);
        String set = json.optString("set_style_text", "");
        String cur = json.optString("style_text", "");
        String note = "";
        // With cur "A" and set "B" the note reads "正在改「A」 · 推送用「B」". When both are equal only the
        // first part appears, and with no cur there is no note.
        if (!set.isEmpty() && !cur.isEmpty()) {
            note = "正在改「" + cur + "」" + (set.equals(cur) ? "" : " · 推送用「" + set + "」");
        } else if (!cur.isEmpty()) {
            note = "正在改「" + cur + "」";
        }
        Ui.setLine((TextView) findViewById(R.id.style_note), note);

        paintStyles(Hub.arr(json, "styles"));

        LinearLayout ll = findViewById(R.id.list);
        // Cleared before rebuilding so repeated loads do not duplicate rows.
        ll.removeAllViews();
        JSONArray list = Hub.arr(json, "list");
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < list.length(); i++) {
            final JSONObject row = list.optJSONObject(i);
            if (row == null) continue;
            View v = inf.inflate(R.layout.item_line, ll, false);
            ((TextView) v.findViewById(R.id.label)).setText(row.optString("label", ""));
            int n = row.optInt("count", 0);
            String cnt = n + " 句";
            // Example: count 5 with custom 1 shows "已改 · 5 句".
            if (row.optInt("custom", 0) == 1) cnt = "已改 · " + cnt;
            ((TextView) v.findViewById(R.id.count)).setText(cnt);
            ((TextView) v.findViewById(R.id.when)).setText(row.optString("note", ""));
            ((TextView) v.findViewById(R.id.preview)).setText(preview(row.optString("text", "")));
            v.setOnClickListener(new View.OnClickListener() {
                // The whole row object is handed over, and LineEditActivity reads scene, style,
                // label, note, text, hint and max from it.
                @Override public void onClick(View x) { LineEditActivity.open(LinesActivity.this, row); }
            });
            ll.addView(v);
        }
    }

    private void paintStyles(JSONArray arr) {
        LinearLayout box = findViewById(R.id.styles);
        box.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject st = arr.optJSONObject(i);
            if (st == null) continue;
            TextView tv = (TextView) inf.inflate(R.layout.item_style_chip, box, false);
            tv.setText(st.optString("text", ""));
            // A chip is highlighted when its "on" value is 1.
            boolean on = st.optInt("on", 0) == 1;
            tv.setBackgroundResource(on ? R.drawable.chip_on : R.drawable.chip_off);
            tv.setTextColor(getResources().getColor(on ? R.color.white : R.color.text));
            final String id = st.optString("id", "");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the current style does nothing, while any other style triggers a
                    // fresh load.
                    if (id.equals(mStyle)) return;
                    mStyle = id;
                    load();
                }
            });
            box.addView(tv);
        }
    }

    /**
     * Returns up to the first two non-blank lines, trimmed and joined by a newline. Example:
     * "a\n\n b \nc" gives "a\nb". Text that is all blank lines gives "".
     */
    private static String preview(String t) {
        if (t == null || t.isEmpty()) return "还没有句子";
        // 头两句当摘要
        String[] parts = t.split("\n");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String p : parts) {
            p = p.trim();
            if (p.isEmpty()) continue;
            if (n > 0) sb.append('\n');
            sb.append(p);
            if (++n >= 2) break;
        }
        return sb.toString();
    }
}
