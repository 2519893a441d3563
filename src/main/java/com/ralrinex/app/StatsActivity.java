/*
 * Shows the "My stats" screen with two tabs, a space page and a photos page, filled from one
 * "stats" request made through Hub. onCreate wires the tab buttons and the tiles and rows that
 * open other screens, then calls load. paint spreads the reply over count views and hands the
 * nested "space" object to paintSpace. paintSpace draws the usage summary, the proportional bar,
 * the full warning and per-account rows, then delegates the upload list to paintUploads. Large
 * counts are shortened by num, and scope builds the ordered key/value map passed to
 * StreamActivity.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Me → 我的统计：空间占用与照片统计两个页签。
 */
public class StatsActivity extends AppCompatActivity {

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, StatsActivity.class));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_stats);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(R.string.me_stats);
        findViewById(R.id.back).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { finish(); }
        });

        findViewById(R.id.tab_space).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { showTab(true); }
        });
        findViewById(R.id.tab_photos).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { showTab(false); }
        });
        // The space tab is the one shown when the screen opens.
        showTab(true);

        // 照片：回到主页的照片 Tab（传 tab=0）。
        findViewById(R.id.tile_photos).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                Intent i = new Intent(StatsActivity.this, MainActivity.class);
                // If MainActivity is already in the task, the activities above it are cleared.
                // With SINGLE_TOP, the existing instance receives this intent rather than a new
                // one being created.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("tab", 0);                   // 底部 Tab 0 = 照片主页
                startActivity(i);
                finish();
            }
        });
        // 视频：直接进时间流并筛视频。
        findViewById(R.id.tile_videos).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                StreamActivity.open(StatsActivity.this,
                    scope("scope", "type", "ptype", "video", "title", "视频"), "视频");
            }
        });
        // 人物 → 圆形卡片列表；其余 → 卡片网格。
        findViewById(R.id.tile_persons).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                CardsActivity.open(StatsActivity.this, "persons", "人物", "round", "", "", 0);
            }
        });
        findViewById(R.id.tile_star).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                StreamActivity.open(StatsActivity.this,
                    scope("scope", "favorite", "title", "精选"), "精选");
            }
        });
        findViewById(R.id.row_galleries).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                CardsActivity.open(StatsActivity.this, "galleries", "相册", "card", "", "", 0);
            }
        });
        findViewById(R.id.row_activities).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                CardsActivity.open(StatsActivity.this, "activities", "活动", "card", "", "", 0);
            }
        });
        findViewById(R.id.row_places).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { MapActivity.open(StatsActivity.this); }
        });
        // The dates row is hidden here, although paint still writes its note.
        findViewById(R.id.row_dates).setVisibility(android.view.View.GONE);
        findViewById(R.id.row_frames).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { FramesActivity.open(StatsActivity.this); }
        });
        findViewById(R.id.row_trash).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { TrashActivity.open(StatsActivity.this); }
        });

        load();
    }

    /**
     * Only one page is visible at a time. The active tab gets the brand colour, bold text and a
     * visible underline; the other gets the weak colour and an INVISIBLE underline, so the layout
     * does not shift.
     */
    private void showTab(boolean space) {
        findViewById(R.id.page_space).setVisibility(space ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.page_photos).setVisibility(space ? android.view.View.GONE : android.view.View.VISIBLE);
        styleTab((TextView) findViewById(R.id.tab_space), findViewById(R.id.tab_space_line), space);
        styleTab((TextView) findViewById(R.id.tab_photos), findViewById(R.id.tab_photos_line), !space);
    }

    private void styleTab(TextView tv, android.view.View line, boolean on) {
        int c = ContextCompat.getColor(this, on ? R.color.brand : R.color.text_weak);
        tv.setTextColor(c);
        tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        line.setVisibility(on ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }

    private void load() {
        // The "stats" data is requested once per onCreate, and paint draws whatever object the
        // callback receives.
        Hub.get(this, "stats", new Hub.Ok() {
            @Override public void run(JSONObject data, String err) { paint(data); }
        });
    }

    /**
     * Every count falls back to 0 when its key is missing. setNum then shows "0", setNote leaves
     * the text empty, and setCount shows "0 张".
     */
    private void paint(JSONObject d) {
        setNum(R.id.num_photos, d.optInt("photos", 0));
        setNum(R.id.num_videos, d.optInt("videos", 0));
        setNum(R.id.num_persons, d.optInt("persons", 0));
        setNum(R.id.num_star, d.optInt("star", 0));
        setNote(R.id.note_galleries, d.optInt("galleries", 0), "个");
        setNote(R.id.note_activities, d.optInt("activities", 0), "个");
        setNote(R.id.note_places, d.optInt("places", 0), "张");
        setNote(R.id.note_dates, d.optInt("dates", 0), "个");
        setNote(R.id.note_frames, d.optInt("frames", 0), "台");
        setNote(R.id.note_trash, d.optInt("trash", 0), "张");
        setCount(R.id.note_ai_done,    d.optInt("ai_done",    0));
        setCount(R.id.note_ai_left,    d.optInt("ai_left",    0));
        setCount(R.id.note_score_done, d.optInt("score_done", 0));
        setCount(R.id.note_score_left, d.optInt("score_left", 0));
        paintSpace(d.optJSONObject("space"));
    }

    /** "空间"页填数：占比/总空间/已用/满额告警 + 账户明细。 */
    private void paintSpace(JSONObject s) {
        android.view.View box = findViewById(R.id.space_box);
        android.view.View empty = findViewById(R.id.space_empty);
        // A missing space object, or a total of zero or less, swaps the box for the empty view.
        // This also keeps the later used/total division away from a zero divisor.
        if (s == null || s.optLong("total", 0) <= 0) {
            box.setVisibility(android.view.View.GONE);
            empty.setVisibility(android.view.View.VISIBLE);
            return;
        }
        empty.setVisibility(android.view.View.GONE);
        box.setVisibility(android.view.View.VISIBLE);

        long total = s.optLong("total", 0);
        long used  = s.optLong("used", 0);
        boolean full = s.optInt("full", 0) == 1;
        // full outranks warn, so the colour becomes danger when full, space_warn when only warn is
        // set, and brand otherwise.
        boolean warn = !full && s.optInt("warn", 0) == 1;
        int color = ContextCompat.getColor(this,
            full ? R.color.danger : (warn ? R.color.space_warn : R.color.brand));

        final TextView pct = findViewById(R.id.space_pct);
        TextView pctSub = findViewById(R.id.space_pct_sub);
        pct.setText(percent(used, total));
        pct.setTextColor(color);
        pctSub.setTextColor(color);
        ((TextView) findViewById(R.id.space_total)).setText(getString(R.string.space_total, Session.bytes(total)));
        ((TextView) findViewById(R.id.space_used)).setText(getString(R.string.space_used, Session.bytes(used)));
        findViewById(R.id.space_used_swatch).setBackgroundColor(color);

        // 横向占比条：按比例设置填充 view 的宽度（无需自定义 View）。
        final android.view.View fill = findViewById(R.id.space_fill);
        final android.view.View track = findViewById(R.id.space_track);
        fill.setBackgroundColor(color);
        // The ratio is capped at 1 so the fill never exceeds the track. The width is set in a post
        // because the track's width is known only after layout. Example: used 3 GB of 4 GB gives
        // 0.75, so a 400 px track gets a 300 px fill.
        final float ratio = Math.min(1f, (float) used / (float) total);
        track.post(new Runnable() { @Override public void run() {
            android.view.ViewGroup.LayoutParams lp = fill.getLayoutParams();
            lp.width = Math.round(track.getWidth() * ratio);
            fill.setLayoutParams(lp);
        }});

        TextView fullMsg = findViewById(R.id.space_full);
        String fm = s.optString("full_msg", "");
        // A non-empty full_msg from the server wins. Otherwise the "main" flag picks the message
        // for the main account or for another account. The text appears only while full is set.
        if (full && fm.isEmpty()) fm = getString(s.optInt("main", 0) == 1
            ? R.string.space_full_main : R.string.space_full_other);
        if (full && !fm.isEmpty()) {
            fullMsg.setText(fm);
            fullMsg.setVisibility(android.view.View.VISIBLE);
        } else fullMsg.setVisibility(android.view.View.GONE);

        // 账户明细：本地模式先列照片占用，再列各账户，主账户显示标记。
        android.widget.LinearLayout acc = findViewById(R.id.space_accounts);
        // The rows are cleared before being added, so repainting does not duplicate them.
        acc.removeAllViews();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
        String mode = s.optString("mode", "");
        // Only in "local" mode does a photos-usage row come first, never marked as main.
        if ("local".equals(mode)) {
            addAccount(inflater, acc, getString(R.string.space_photos), s.optLong("photos", 0), false);
        }
        org.json.JSONArray arr = s.optJSONArray("accounts");
        // Null entries in the array are skipped. A missing name becomes an empty label, and
        // missing bytes count as 0.
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject a = arr.optJSONObject(i);
            if (a != null) addAccount(inflater, acc, a.optString("name", ""), a.optLong("bytes", 0), a.optInt("main", 0) == 1);
        }
        paintUploads(inflater, s.optJSONArray("uploads"));
    }

    /** 上传统计板块：各账户的上传数量。 */
    private void paintUploads(android.view.LayoutInflater inflater, org.json.JSONArray arr) {
        android.view.View box = findViewById(R.id.upload_box);
        android.widget.LinearLayout ul = findViewById(R.id.upload_accounts);
        ul.removeAllViews();
        // The upload section is hidden when the array is absent or empty. The list is cleared
        // first, so old rows never remain.
        if (arr == null || arr.length() == 0) { box.setVisibility(android.view.View.GONE); return; }
        box.setVisibility(android.view.View.VISIBLE);
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject u = arr.optJSONObject(i);
            if (u == null) continue;
            addLine(inflater, ul, u.optString("name", ""),
                getString(R.string.space_upload_n, num(u.optInt("count", 0))),
                u.optInt("main", 0) == 1);
        }
    }

    private void addAccount(android.view.LayoutInflater inflater,
                            android.widget.LinearLayout parent, String name, long bytes, boolean main) {
        addLine(inflater, parent, name, Session.bytes(bytes), main);
    }

    /**
     * Each row comes from item_space_account and is attached to parent in order. The main tag is
     * shown only for rows flagged as main.
     */
    private void addLine(android.view.LayoutInflater inflater,
                         android.widget.LinearLayout parent, String name, String size, boolean main) {
        android.view.View row = inflater.inflate(R.layout.item_space_account, parent, false);
        ((TextView) row.findViewById(R.id.name)).setText(name);
        ((TextView) row.findViewById(R.id.size)).setText(size);
        row.findViewById(R.id.main_tag).setVisibility(main ? android.view.View.VISIBLE : android.view.View.GONE);
        parent.addView(row);
    }

    /** 已用/总空间 百分比，保留一位小数。 */
    private static String percent(long used, long total) {
        // Zero or negative values show "0%" instead of dividing.
        if (total <= 0 || used <= 0) return "0%";
        double p = used * 100.0 / total;
        // Without this cap, a value such as 99.96 would print as "100.0%". Anything at or above
        // 99.95 reads "100%". Example: used 1, total 3 gives 33.333…, printed as "33.3%".
        if (p >= 99.95) return "100%";
        return String.format(java.util.Locale.CHINA, "%.1f%%", p);
    }

    private void setCount(int id, int v) { ((TextView) findViewById(id)).setText(num(v) + " 张"); }
    private void setNum(int id, int v) {
        ((TextView) findViewById(id)).setText(num(v));
    }
    /**
     * Values of zero or below clear the note rather than showing "0".
     */
    private void setNote(int id, int v, String unit) {
        ((TextView) findViewById(id)).setText(v > 0 ? num(v) + " " + unit : "");
    }
    private static String num(int v) {
        // Values below 10000, negatives included, print as they are. Larger ones become tenths of
        // 万, so 12345 gives "1.2 万".
        if (v < 10000) return String.valueOf(v);
        return String.format(java.util.Locale.CHINA, "%.1f 万", v / 10000f);
    }

    // 按键值对依次拼装 scope，值为 null 时记为空串。
    private java.util.Map<String,String> scope(String... kv) {
        java.util.Map<String,String> m = new java.util.LinkedHashMap<String,String>();
        // The arguments are read as key/value pairs in order, and a trailing key with no value is
        // dropped. Example: ("scope", "favorite", "title", "精选") gives {scope=favorite, title=精选},
        // and LinkedHashMap keeps that order.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i+1] == null ? "" : kv[i+1]);
        return m;
    }
}
