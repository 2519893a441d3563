/*
 * Shared page helpers: the post overloads fill in an empty form and a 10000 ms timeout, then run
 * Session.call through Bg.run. The Done callback drops the reply if the page is finishing or
 * destroyed, toasts failures and may send the user to login, and passes successful replies to an
 * Ok callback. arr, paintLogList and bindStatus turn JSON items into rows built from the host row
 * layout.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面公共的小工具：发请求、取数组、把一行「时间、发生了什么、结果」画出来。
 */
public final class Hub {

    /** 列表轮询的节奏。 */
    public static final int T_POLL = 15_000;

    private Hub() {
    }

    /** 用空表单发一个请求，10 秒超时。 */
    public static void get(Context c, String act, Ok ok) {
        post(c, act, Api.form(), 10000, ok);
    }

    /** 扔一个动作，10 秒超时。 */
    public static void post(Context c, String act, Map<String, String> f, Ok ok) {
        post(c, act, f, 10000, ok, null);
    }

    public static void post(Context c, String act, Map<String, String> f, int t, Ok ok) {
        post(c, act, f, t, ok, null);
    }

    /**
     * Order on failure: toast, then login kick when res.reset() asks for it, then fail; a null res
     * means no reply came back and gets a fixed connection message.
     */
    public static void post(Context c, String act, Map<String, String> f, int t,
                            Ok ok, Runnable fail) {
        Bg.run(() -> Session.call(act, f, t), new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                if (dead(c)) return;
                if (res == null || !res.ok()) {
                    Toast.makeText(c, res == null ? "连不上相册主机" : res.msg, Toast.LENGTH_LONG).show();
                    if (res != null && res.reset()) Session.kickToLogin(c, res.msg);
                    if (fail != null) fail.run();
                    return;
                }
                // An empty object replaces a missing info, so Ok callbacks need no null check.
                if (ok != null) ok.run(res.info == null ? new JSONObject() : res.info, res.msg);
            }
        });
    }

    /** 字段缺失时当空数组，省得处处判 null。 */
    public static JSONArray arr(JSONObject j, String key) {
        // Never returns null; a substituted empty array is not stored back into j.
        if (j == null) return new JSONArray();
        JSONArray a = j.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /**
     * 往 LinearLayout 里画一行行「时间 — 发生了什么 — 结果」，没有内容时显示空提示。
     */
    public static void paintLogList(Context c, LinearLayout box, TextView empty,
                                    JSONArray items, String emptyMsg) {
        // Without both views nothing is drawn or hidden.
        if (box == null || empty == null) return;
        box.removeAllViews();
        if (items == null || items.length() == 0) {
            box.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            empty.setText(emptyMsg == null || emptyMsg.isEmpty() ? "还没有记录" : emptyMsg);
            return;
        }
        box.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        LayoutInflater inf = LayoutInflater.from(c);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // Uses the child count, so a divider goes only between drawn rows: items [null, a, b]
            // give a, divider, b.
            if (box.getChildCount() > 0) {
                View line = new View(c);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                line.setBackgroundColor(c.getResources().getColor(R.color.divider));
                box.addView(line);
            }
            View row = inf.inflate(R.layout.item_hub, box, false);
            String time = it.optString("time", "");
            String label = it.optString("label", "");
            ((TextView) row.findViewById(R.id.label))
                    .setText(time.isEmpty() ? label : time + "  " + label);
            ((TextView) row.findViewById(R.id.note)).setText(it.optString("note", ""));
            bindStatus(row, it);
            box.addView(row);
        }
    }

    /** 行的状态字：ok 为 1 时用 ok 色，否则用 danger 色。 */
    public static void bindStatus(View row, JSONObject it) {
        // A missing status hides the view; a missing ok counts as 1, so only an explicit non-1
        // value such as 0 uses the danger colour.
        if (row == null) return;
        TextView status = row.findViewById(R.id.status);
        if (status == null) return;
        String s = it == null ? "" : it.optString("status", "");
        if (s == null || s.isEmpty()) {
            status.setVisibility(View.GONE);
            return;
        }
        status.setVisibility(View.VISIBLE);
        status.setText(s);
        boolean bad = it.optInt("ok", 1) != 1;
        status.setTextColor(row.getResources().getColor(bad ? R.color.danger : R.color.ok));
    }

    /** 页面已经在结束或已销毁时返回 true，回调就别再往上画了。 */
    public static boolean dead(Context c) {
        // Non-activity contexts never count as dead, so their callbacks always run.
        if (!(c instanceof Activity)) return false;
        Activity a = (Activity) c;
        return a.isFinishing() || a.isDestroyed();
    }

    public interface Ok {
        void run(JSONObject info, String msg);
    }
}
