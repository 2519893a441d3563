/*
 * Shows and edits push-notification settings that come from the "wxhub" endpoint and are saved one
 * field at a time to "wxset". Every onResume calls load, and its response goes to paint. paint
 * fills the status texts, switches and note labels, and caches the response's "set" object in
 * mSet. Row clicks open pickers seeded from mSet and call save, which paints the "wxset" response
 * in the same way. mPaintLock is shared by paint and the switch listeners, so switches set by code
 * do not post a save.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

// 设置 → 微信推送。整页都用 wxhub 拉取、wxset 保存。
public class WxPushActivity extends AppCompatActivity {

    /** 最近一次拉取到的 set，各个项用它预填当前值。 */
    private JSONObject mSet = new JSONObject();

    /** 回填开关时拦住它们的 listener，防止回填又触发一次保存。 */
    private boolean mPaintLock;

    public static void open(Context c) {
        c.startActivity(new Intent(c, WxPushActivity.class));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_wx_push);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        ((TextView) findViewById(R.id.title)).setText(R.string.wx_push_title);
        findViewById(R.id.back).setOnClickListener((View v) -> finish());

        // 外层只留开关行、下一次推送行和第二个子项，其余隐藏。
        LinearLayout l = (LinearLayout) findViewById(R.id.row_enable).getParent();
        // Child index 1 stays visible whatever its id. With children [row_enable, X, Y, row_next],
        // only Y is hidden.
        for (int i = 0; i < l.getChildCount(); i++) {
            View ch = l.getChildAt(i);
            int id = ch.getId();
            if (id == R.id.row_enable || id == R.id.row_next) continue;
            if (i == 1) continue;
            ch.setVisibility(View.GONE);
        }
        // 推送容器里隐藏第一个子项和第三个起的所有子项。
        View pushBox = findViewById(R.id.push_box);
        // If push_box is not a LinearLayout, none of its children are hidden.
        if (pushBox instanceof LinearLayout) {
            LinearLayout pl = (LinearLayout) pushBox;
            if (pl.getChildCount() > 0) pl.getChildAt(0).setVisibility(View.GONE);
            // Starting at 2 keeps index 1 visible. Index 0 was hidden on the line above, so a box
            // of five children keeps only its second.
            for (int i = 2; i < pl.getChildCount(); i++) pl.getChildAt(i).setVisibility(View.GONE);
        }

        findViewById(R.id.row_next).setOnClickListener((View v) -> {
            // With no saved time the picker starts at 8:00. Hour and minute go in one form, so
            // both fields are saved by a single request.
            Pickers.dayClock(this, mSet.optInt("clockhour", 8), mSet.optInt("clockminute", 0), (h, m, f) ->
                    save(Api.form("clockhour", String.valueOf(h), "clockminute", String.valueOf(m))));
        });
        findViewById(R.id.row_morning).setOnClickListener((View v) -> pickHour("hourm", mSet.optInt("hourm", 8)));
        findViewById(R.id.row_noon).setOnClickListener((View v) -> pickHour("hourn", mSet.optInt("hourn", 12)));
        findViewById(R.id.row_night).setOnClickListener((View v) -> pickHour("hourv", mSet.optInt("hourv", 20)));
        // Each value becomes one sheet item labelled with the unit appended, e.g. 5 becomes "5 条".
        findViewById(R.id.row_dailymax).setOnClickListener((View v) -> pickCount("dailymax", new int[]{1, 2, 3, 5}, " 条"));
        findViewById(R.id.row_reserve).setOnClickListener((View v) -> pickCount("reserve", new int[]{0, 2, 3, 5, 8}, " 条额度"));
        findViewById(R.id.row_origcount).setOnClickListener((View v) -> pickCount("origcount", new int[]{0, 1, 2, 3, 6}, " 张"));
        findViewById(R.id.row_fallback).setOnClickListener((View v) -> pickFallback());
        findViewById(R.id.row_linestyle).setOnClickListener((View v) -> pickStyle());
        findViewById(R.id.row).setOnClickListener((View v) -> LinesActivity.open(this));
        findViewById(R.id.row_tplanniv).setOnClickListener((View v) -> pickTpl("tplanniv", R.string.wx_tplanniv));
        findViewById(R.id.row_tplotd).setOnClickListener((View v) -> pickTpl("tplotd", R.string.wx_tplotd));

        // Each key is the form field that save posts and also the "set" key paint reads back, so
        // the two must stay equal.
        bindSwitch(R.id.sw_enable, "enable");
        bindSwitch(R.id.sw_slot_morning, "slot_morning");
        bindSwitch(R.id.sw_slot_noon, "slot_noon");
        bindSwitch(R.id.sw_slot_night, "slot_night");
        bindSwitch(R.id.sw_anniv, "anniv");
        bindSwitch(R.id.sw_otd, "onthisday");
        bindSwitch(R.id.sw_yearly, "yearly");
        bindSwitch(R.id.sw_origraw, "origraw");
        bindSwitch(R.id.sw_keepalive, "keepalive");
    }

    /**
     * Reloading on every resume also refreshes values after returning from LinesActivity.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        Hub.get(this, "wxhub", (d, m) -> paint(d));
    }

    private void paint(JSONObject d) {
        // Only a value of exactly 1 counts as bound. A missing or other value shows the need-bind
        // text and clears the note.
        boolean bound = d.optInt("bound", 0) == 1;
        ((TextView) findViewById(R.id.status_title)).setText(bound
                ? d.optString("title", "")
                : getString(R.string.wx_need_bind));
        ((TextView) findViewById(R.id.status_note)).setText(bound ? d.optString("note", "") : "");
        boolean ok = d.optInt("push_ok", 0) == 1;
        findViewById(R.id.push_box).setVisibility(ok ? View.VISIBLE : View.GONE);
        // When push_ok is not 1, mSet and the switches keep their previous values, and only the
        // box is hidden.
        if (!ok) return;

        JSONObject s = d.optJSONObject("set");
        // A missing "set" becomes an empty object, so every optInt and optString below falls back
        // to its default.
        if (s == null) s = new JSONObject();
        mSet = s;

        // setChecked fires the change listener when the state changes, so the lock keeps this
        // refill from saving each switch back.
        mPaintLock = true;
        check(R.id.sw_enable, s.optInt("enable", 0) == 1);
        check(R.id.sw_slot_morning, s.optInt("slot_morning", 0) == 1);
        check(R.id.sw_slot_noon, s.optInt("slot_noon", 0) == 1);
        check(R.id.sw_slot_night, s.optInt("slot_night", 0) == 1);
        check(R.id.sw_anniv, s.optInt("anniv", 0) == 1);
        check(R.id.sw_otd, s.optInt("onthisday", 0) == 1);
        check(R.id.sw_yearly, s.optInt("yearly", 0) == 1);
        check(R.id.sw_origraw, s.optInt("origraw", 0) == 1);
        check(R.id.sw_keepalive, s.optInt("keepalive", 0) == 1);
        mPaintLock = false;

        ((TextView) findViewById(R.id.next_note)).setText(String.format("%d:%02d",
                s.optInt("clockhour", 8), s.optInt("clockminute", 0)));
        ((TextView) findViewById(R.id.morning_note)).setText(clock(s.optInt("hourm", 8)));
        ((TextView) findViewById(R.id.noon_note)).setText(clock(s.optInt("hourn", 12)));
        ((TextView) findViewById(R.id.night_note)).setText(clock(s.optInt("hourv", 20)));
        ((TextView) findViewById(R.id.dailymax_note)).setText(s.optInt("dailymax", 3) + " 条");
        ((TextView) findViewById(R.id.reserve_note)).setText(s.optInt("reserve", 3) + " 条额度");
        ((TextView) findViewById(R.id.origcount_note)).setText(s.optInt("origcount", 0) + " 张");
        ((TextView) findViewById(R.id.fallback_note)).setText(fallbackText(s.optInt("fallback", 2)));
        ((TextView) findViewById(R.id.linestyle_note)).setText(styleText(s.optString("linestyle", "mix")));
        ((TextView) findViewById(R.id.tplanniv_note)).setText(s.optString("tplanniv", ""));
        ((TextView) findViewById(R.id.tplotd_note)).setText(s.optString("tplotd", ""));
    }

    private void check(int id, boolean on) { ((SwitchCompat) findViewById(id)).setChecked(on); }

    private void bindSwitch(int id, final String key) {
        ((SwitchCompat) findViewById(id)).setOnCheckedChangeListener((CompoundButton c, boolean on) -> {
            // Changes made by paint are ignored here.
            if (mPaintLock) return;
            // 三个时段不能全关
            if (isSlot(key) && !on && !otherSlotOn(key)) {
                // The switch is flipped back under the lock so the revert is not saved. If mSet
                // has morning on and noon and night off, turning morning off finds no other slot
                // on and restores it.
                mPaintLock = true;
                c.setChecked(true);
                mPaintLock = false;
                Toast.makeText(this, R.string.wx_slot_need, Toast.LENGTH_SHORT).show();
                return;
            }
            // Each toggle posts only its own field, as "1" or "0".
            save(Api.form(key, on ? "1" : "0"));
        });
    }

    private static boolean isSlot(String k) {
        return "slot_morning".equals(k) || "slot_noon".equals(k) || "slot_night".equals(k);
    }

    private boolean otherSlotOn(String exclude) {
        return slotOn("slot_morning", exclude) || slotOn("slot_noon", exclude) || slotOn("slot_night", exclude);
    }

    private boolean slotOn(String k, String exclude) {
        // The slot being toggled is left out, so only the other two decide whether one stays on.
        if (k.equals(exclude)) return false;
        return mSet.optInt(k, 0) == 1;
    }

    private void pickHour(final String key, int cur) {
        Calendar c = Calendar.getInstance();
        // Only the hour comes from mSet. The picker always starts at minute 0.
        c.set(Calendar.HOUR_OF_DAY, cur);
        c.set(Calendar.MINUTE, 0);
        // The picked minute m is dropped, and only the hour is stored under key.
        Pickers.clock(this, c, (h, m, f) -> save(Api.form(key, String.valueOf(h))));
    }

    private void pickCount(final String key, int[] vals, String unit) {
        Sheet s = Sheet.of(this);
        for (int v : vals) {
            // Each item's callback keeps its own value, so tapping "3 张" saves origcount=3.
            final int n = v;
            s.item(v + unit, 0, () -> save(Api.form(key, String.valueOf(n))));
        }
        s.cancel().show();
    }

    private void pickFallback() {
        Sheet.of(this).title(getString(R.string.wx_fallback))
                .item(getString(R.string.wx_fallback_random), 0, fallbackPick(2))
                .item(getString(R.string.wx_fallback_star), 0, fallbackPick(1))
                .item(getString(R.string.wx_fallback_off), 0, fallbackPick(0))
                .cancel().show();
    }

    /**
     * Codes are 2 for random, 1 for star and 0 for off, matching fallbackText.
     */
    private Runnable fallbackPick(final int v) {
        return () -> save(Api.form("fallback", String.valueOf(v)));
    }

    private void pickStyle() {
        Sheet.of(this).title(getString(R.string.wx_linestyle))
                .item(getString(R.string.wx_style_mix), 0, stylePick("mix"))
                .item(getString(R.string.wx_style_warm), 0, stylePick("warm"))
                .item(getString(R.string.wx_style_lively), 0, stylePick("lively"))
                .item(getString(R.string.wx_style_funny), 0, stylePick("funny"))
                .item(getString(R.string.wx_style_poetic), 0, stylePick("poetic"))
                .cancel().show();
    }

    /**
     * The stored strings are the ones styleText maps back to labels.
     */
    private Runnable stylePick(final String v) {
        return () -> save(Api.form("linestyle", v));
    }

    private void pickTpl(final String key, int title) {
        // The dialog is prefilled with the current template, or empty when none is set.
        String cur = mSet.optString(key, "");
        Sheet.askLong(this, getString(title), "", cur, value -> save(Api.form(key, value)));
    }

    private void save(Map<String, String> f) {
        // A successful response is painted, which replaces mSet with the server's set. The second
        // callback reloads the page through load.
        Hub.post(this, "wxset", f, 10000, (d, m) -> paint(d), () -> load());
    }

    /**
     * For example, 8 becomes "8 点".
     */
    private static String clock(int h) { return h + " 点"; }

    private String fallbackText(int v) {
        if (v == 0) return getString(R.string.wx_fallback_off);
        if (v == 1) return getString(R.string.wx_fallback_star);
        // Any value other than 0 or 1, including paint's default 2, shows the random label.
        return getString(R.string.wx_fallback_random);
    }

    private String styleText(String s) {
        if ("warm".equals(s)) return getString(R.string.wx_style_warm);
        if ("lively".equals(s)) return getString(R.string.wx_style_lively);
        if ("funny".equals(s)) return getString(R.string.wx_style_funny);
        if ("poetic".equals(s)) return getString(R.string.wx_style_poetic);
        // An unknown or missing style shows mix, matching paint's default "mix".
        return getString(R.string.wx_style_mix);
    }
}
