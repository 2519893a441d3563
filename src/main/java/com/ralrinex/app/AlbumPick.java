/*
 * Adds the selected photos to an existing gallery or activity, or to a new one named on the spot,
 * and reports the result as one message through Done. open fetches the gallery list and then the
 * activity list in the background and hands both to pick. pick builds a bottom sheet that is a
 * flat list when there are few entries and a live search box when there are many. Every choice
 * ends in add or create, which send the joined photo ids and pass the reply through report, and
 * report marks collections stale on success.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 照片加进相册：先挑现成的，或就地起个新的。
 **/
public final class AlbumPick {

    /** 相册和活动少于这个数就直接列全，否则给搜索框。**/
    private static final int SEARCH_FROM = 8;

    /** 点中搜索结果后回主线程再加。**/
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 把结果消息交给调用方。**/
    public interface Done { void run(String msg); }

    private AlbumPick() {}

    /** 后台拉名单，回到主线程弹底单。**/
    public static void open(final Context ctx, final List<PhotoItem> sel, final Done done) {
        // The ids are joined once here, and every add or create path below reuses this string.
        final String pids = idsOf(sel);
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Session.call("galleries", null); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(final Api.Res gr) {
                // A failed gallery fetch stops here with a toast. No sheet is shown and done is
                // never called.
                if (gr == null || !gr.ok()) {
                    Toast.makeText(ctx, gr == null ? "连不上相册主机" : gr.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Activities are fetched only after galleries succeed, one request after the
                // other.
                Bg.run(new Callable<Api.Res>() {
                    @Override public Api.Res call() { return Session.call("activities", null); }
                }, new Bg.Done<Api.Res>() {
                    @Override public void run(Api.Res ar) {
                        // Unlike galleries, a failed activity fetch is not fatal: the sheet opens
                        // with galleries only.
                        List<CardItem> acts = ar != null && ar.ok() ? Cards.listOf(ar.info) : new ArrayList<CardItem>();
                        pick(ctx, Cards.listOf(gr.info), acts, pids, sel.size(), done);
                    }
                });
            }
        });
    }

    private static void pick(final Context ctx, final List<CardItem> galleries, final List<CardItem> activities,
                             final String pids, final int n, final Done done) {
        // n is the number of selected photos, shown in the sheet title.
        final Sheet sheet = Sheet.of(ctx).title("把这 " + n + " 张加进哪里");

        // Eight or more entries, counting both kinds, switch to search mode. For example, 5
        // galleries and 3 activities give 8 and a search box, while 5 and 2 list all seven
        // directly.
        if (galleries.size() + activities.size() >= SEARCH_FROM) {
            // In search mode the two create items come first, above the divider and the search
            // box.
            sheet.item(ctx.getString(R.string.set_new_gallery), R.drawable.ic_add, new Runnable() {
                @Override public void run() { askNew(ctx, "gallery", pids, done); }
            });
            sheet.item(ctx.getString(R.string.set_new_activity), R.drawable.ic_add, new Runnable() {
                @Override public void run() { askNew(ctx, "activity", pids, done); }
            });
            sheet.divider();

            /* 相册多就给个搜：边输边过滤，点中直接加 */
            View box = LayoutInflater.from(ctx).inflate(R.layout.sheet_album_pick, null);
            final EditText q = box.findViewById(R.id.pick_q);
            final TextView hint = box.findViewById(R.id.pick_hint);
            final LinearLayout rows = box.findViewById(R.id.pick_results);
            sheet.content(box);

            // Fills the box with every entry before the user types. Each later edit rebuilds the
            // rows from the trimmed text.
            fillMatches(ctx, sheet, rows, hint, galleries, activities, "", pids, done);
            q.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    fillMatches(ctx, sheet, rows, hint, galleries, activities, s.toString().trim(), pids, done);
                }
            });
            sheet.cancel().show();
            // Returns so the flat-list layout below is not added to the same sheet.
            return;
        }

        for (final CardItem g : galleries) {
            sheet.item(g.title, R.drawable.ic_tab_albums, g.count + " 张", new Runnable() {
                @Override public void run() { add(ctx, "gallery", g.sid, pids, done); }
            });
        }
        // A divider separates the two kinds only when both are present.
        if (!galleries.isEmpty() && !activities.isEmpty()) sheet.divider();
        for (final CardItem a : activities) {
            sheet.item(a.title, R.drawable.ic_tab_albums, "活动 · " + a.count + " 张", new Runnable() {
                @Override public void run() { add(ctx, "activity", a.sid, pids, done); }
            });
        }

        // A divider comes before the create items only when at least one existing entry is listed
        // above them.
        if (!galleries.isEmpty() || !activities.isEmpty()) sheet.divider();
        sheet.item(ctx.getString(R.string.set_new_gallery), R.drawable.ic_add, new Runnable() {
            @Override public void run() { askNew(ctx, "gallery", pids, done); }
        });
        sheet.item(ctx.getString(R.string.set_new_activity), R.drawable.ic_add, new Runnable() {
            @Override public void run() { askNew(ctx, "activity", pids, done); }
        });
        sheet.cancel().show();
    }

    /** 关键词不分大小写，空就全列。**/
    private static void fillMatches(final Context ctx, final Sheet sheet, final LinearLayout rows,
                                    final TextView hint, final List<CardItem> galleries,
                                    final List<CardItem> activities, final String key, final String pids,
                                    final Done done) {
        // Rows are cleared first, so each keystroke shows only the current matches instead of
        // adding to the old ones.
        rows.removeAllViews();
        // Galleries are added before activities, so galleries always come first in the results.
        // The total decides whether the hint shows.
        int shown = addMatches(ctx, sheet, rows, galleries, key, false, pids, done)
                + addMatches(ctx, sheet, rows, activities, key, true, pids, done);
        if (shown == 0) {
            hint.setVisibility(View.VISIBLE);
            hint.setText(key.isEmpty() ? "还没有相册或活动" : "没有叫这个的相册或活动");
        } else {
            hint.setVisibility(View.GONE);
        }
    }

    private static int addMatches(Context ctx, Sheet sheet, LinearLayout rows, List<CardItem> albums,
                                  String key, boolean isActivity, String pids, Done done) {
        // Both the key and each title are lowercased, so "trip" matches "Summer TRIP".
        String q = key.toLowerCase();
        int n = 0;
        for (final CardItem a : albums) {
            // A missing title is treated as empty. It is listed when the key is empty and never
            // matches a non-empty key.
            String title = a.title == null ? "" : a.title;
            if (!q.isEmpty() && !title.toLowerCase().contains(q)) continue;
            n++;
            // Inflated against rows for its layout params but not attached. addView attaches it
            // after the click handler is set.
            View row = LayoutInflater.from(ctx).inflate(R.layout.sheet_item, rows, false);
            TextView label = row.findViewById(R.id.label);
            ImageView icon = row.findViewById(R.id.icon);
            TextView note = row.findViewById(R.id.note);
            label.setText(title);
            icon.setImageResource(R.drawable.ic_tab_albums);
            icon.setColorFilter(android.graphics.Color.WHITE);
            note.setText(isActivity ? "活动 · " + a.count + " 张" : a.count + " 张");
            note.setVisibility(View.VISIBLE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The sheet is dismissed first, and the add is posted to the main looper so it
                    // runs after the current click handling returns.
                    sheet.dismiss();
                    MAIN.post(new Runnable() {
                        @Override public void run() { add(ctx, isActivity ? "activity" : "gallery", a.sid, pids, done); }
                    });
                }
            });
            rows.addView(row);
        }
        return n;
    }

    private static void askNew(final Context ctx, final String kind, final String pids, final Done done) {
        // A throwaway set used only for word(), the display noun for the kind, in the prompt and
        // in the empty-name toast.
        final NamedSet blank = new NamedSet(kind, 0, "", "", 0);
        Sheet.ask(ctx, "新" + blank.word() + "叫什么", "比如：孩子的第一年", "", new Sheet.Ask() {
            @Override public void run(String name) {
                // An empty name is refused with a toast, and nothing is created.
                if (name.isEmpty()) {
                    Toast.makeText(ctx, blank.word() + "得有个名字", Toast.LENGTH_SHORT).show();
                    return;
                }
                create(ctx, kind, name, pids, done);
            }
        });
    }

    private static void add(final Context ctx, final String kind, final int sid, final String pids, final Done done) {
        // Built only so act can turn the kind into the "add" action name passed to Session.call.
        final NamedSet s = new NamedSet(kind, sid, "", "", 0);
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // sid is sent as text, and pids is the comma list from idsOf.
                return Session.call(s.act("add"), Api.form("sid", String.valueOf(sid), "pids", pids));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) { report(ctx, r, done); }
        });
    }

    private static void create(final Context ctx, final String kind, final String name, final String pids, final Done done) {
        final NamedSet s = new NamedSet(kind, 0, name, "", 0);
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call(s.act("new"), Api.form("name", name, "pids", pids));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(final Api.Res r) {
                /* 建成就报新名和加进的张数，否则走通用的结果报告 */
                if (r != null && r.ok()) {
                    // On success, collections are marked stale and the message gives the new name
                    // and the host's "added" count, or 0 if the reply lacks it. Any other outcome
                    // goes through report.
                    Dirty.collections();
                    done.run("已建好「" + name + "」，加进 " + r.info.optInt("added", 0) + " 张");
                } else {
                    report(ctx, r, done);
                }
            }
        });
    }

    /** 登录过期先踢回去，成了就标记相册集合需要刷新 **/
    private static void report(Context ctx, Api.Res r, Done done) {
        // With no reply at all, done gets a fixed can't-connect message.
        if (r == null) { done.run("连不上相册主机"); return; }
        // An expired session goes to login and done is not called, so the caller gets no message
        // on this path.
        if (!r.ok() && r.reset()) { Session.kickToLogin(ctx, r.msg); return; }
        // Only a successful reply marks the album collections for refresh. A failure still passes
        // the host's message to done.
        if (r.ok()) Dirty.collections();
        done.run(r.msg);
    }

    private static String idsOf(List<PhotoItem> sel) {
        List<String> out = new ArrayList<>();
        for (PhotoItem p : sel) out.add(String.valueOf(p.id));
        // For example, photos with ids 3 and 17 give "3,17", and an empty selection gives an empty
        // string.
        return TextUtils.join(",", out);
    }
}
