/*
 * Shows bottom sheets that run batch actions on a list of selected PhotoItem entries: shooting
 * time, place, tags, frame, privacy and delete or trash handling. Most actions turn the selection
 * into one comma-joined id string with idsOf and pass a named action plus form fields to send. On
 * success, send marks collections dirty, toasts the server message and hands it to Done; on
 * failure it toasts or sends the user to login, then calls the optional fail callback. The time
 * sheet keeps its mode, sign and fetched time range in small arrays that its listeners share. Each
 * place search is its own PlaceSearch session, which uses a sequence counter and one pending
 * delayed runnable on the shared main-thread handler.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量操作：一次选中的照片一起改时间 / 地点 / 标签 / 相框，也能一起扔进回收站。
 *
 * 这个类不持有任何数据——每个方法都是「给我一份 id 列表」，剩下交给服务器去做。
 * app 只管收集、预览、发请求。
 */
public final class Batch {

    /**
     * Handler on the main looper, used only by PlaceSearch to schedule its debounce and
     * deep-search runnables so they run where views can be touched; it is shared by every session,
     * but removeCallbacks only removes the exact runnable given.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Receives the server's msg text after a successful send.
     */
    public interface Done { void run(String msg); }

    /**
     * Only static entry points; never instantiated.
     */
    private Batch() {}

    /** 弹出批量操作菜单。 */
    public static void menu(final Context ctx, final List<PhotoItem> items, final Done done) {
        // A null or empty selection gets a toast and no sheet, so every submenu below can rely on
        // items being non-null.
        if (items == null || items.isEmpty()) {
            Toast.makeText(ctx, "先选几张", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each entry's Runnable captures ctx, items and done and opens the next sheet; delete sits
        // under a divider as a danger entry and goes through confirmDel, never straight to the
        // server.
        Sheet.of(ctx)
                .title("已选 " + items.size() + " 张")
                .item(ctx.getString(R.string.batch_time), R.drawable.ic_edit,
                        new Runnable() { @Override public void run() { time(ctx, items, done); } })
                .item(ctx.getString(R.string.batch_place), R.drawable.ic_map,
                        new Runnable() { @Override public void run() { place(ctx, items, done); } })
                .item(ctx.getString(R.string.batch_tags), R.drawable.ic_edit,
                        new Runnable() { @Override public void run() { tags(ctx, items, done); } })
                .item(ctx.getString(R.string.batch_frame), R.drawable.ic_star_border,
                        new Runnable() { @Override public void run() { frame(ctx, items, done); } })
                .divider()
                .danger(ctx.getString(R.string.batch_del), R.drawable.ic_trash,
                        new Runnable() { @Override public void run() { confirmDel(ctx, items, done); } })
                .show();
    }

    /**
     * 私密相关动作的入口。kind 是 "suspect"（待确认那一列）还是别的（已标记面板）——
     * 两列的动作不一样，但底下的「对真的动手」共用同一套。
     *
     * suspect 给：确认为私密 / 不是私密；其他给：去掉私密。都再加一颗删除。
     */
    public static void privMenu(final Context ctx, final List<PhotoItem> items,
                                final String kind, final Done done) {
        if (items == null || items.isEmpty()) {
            Toast.makeText(ctx, "先选几张", Toast.LENGTH_SHORT).show();
            return;
        }
        // The sheet is built in steps because its entries depend on kind.
        Sheet s = Sheet.of(ctx).title("已选 " + items.size() + " 张");
        // Compared with "suspect".equals so a null kind is safe and falls into the else branch,
        // like any other value.
        if ("suspect".equals(kind)) {
            s.item(ctx.getString(R.string.priv_confirm), R.drawable.ic_edit,
                    new Runnable() { @Override public void run() {
                        // Only this entry passes on=true; unsuspect and unprivate both pass false,
                        // so they send the same "unprivate" op and differ only in the label shown.
                        confirmPriv(ctx, items, true, ctx.getString(R.string.priv_confirm), done);
                    } })
             .item(ctx.getString(R.string.priv_unsuspect), R.drawable.ic_edit,
                    new Runnable() { @Override public void run() {
                        confirmPriv(ctx, items, false, ctx.getString(R.string.priv_unsuspect), done);
                    } });
        } else {
            s.item(ctx.getString(R.string.priv_unprivate), R.drawable.ic_edit,
                    new Runnable() { @Override public void run() {
                        confirmPriv(ctx, items, false, ctx.getString(R.string.priv_unprivate), done);
                    } });
        }
        // Both panes end with the same delete-to-trash confirmation.
        s.divider()
         .danger(ctx.getString(R.string.priv_del), R.drawable.ic_trash,
                new Runnable() { @Override public void run() { confirmDel(ctx, items, done); } })
         .show();
    }

    /**
     * 直接把一批照片打成/摘掉「私密」，不弹确认（action 是 privset）。
     *
     * done 的参数是服务器返回的 msg。
     */
    public static void privSet(final Context ctx, final List<PhotoItem> items,
                                final boolean on, final Done done, final Runnable fail) {
        // Unlike menu, an empty selection is reported through fail (if given) with no toast and no
        // request, and done is not called.
        if (items == null || items.isEmpty()) {
            if (fail != null) fail.run();
            return;
        }
        // on=true maps to op "private", false to "unprivate"; fail is passed on so connection
        // errors and server refusals also reach the caller.
        send(ctx, "privset", Api.form(
                "pids", idsOf(items),
                "op",   on ? "private" : "unprivate"), done, fail);
    }

    /**
     * 直接处理回收站里的一批：restore 为 true 走 trashrestore 还原，
     * 否则走 trashpurge 彻底删除。
     */
    public static void trashOp(final Context ctx, final List<PhotoItem> items,
                               final boolean restore, final Done done, final Runnable fail) {
        // Same empty-selection rule as privSet: fail runs, nothing is sent.
        if (items == null || items.isEmpty()) {
            if (fail != null) fail.run();
            return;
        }
        // The boolean picks between the two server actions; both take only the pids field.
        String act = restore ? "trashrestore" : "trashpurge";
        send(ctx, act, Api.form("pids", idsOf(items)), done, fail);
    }

    /** 这一批要落成私密（或摘掉）之前，先用一句话说明后果，让用户确认。 */
    private static void confirmPriv(final Context ctx, final List<PhotoItem> items,
                                    final boolean on, final String what, final Done done) {
        // n already ends in "张", which is why the sentences below join it straight to the next
        // word.
        String n = items.size() + " 张";
        final String msg = on
                ? "把这 " + n + "标为私密照片？不交给 AI 分析，不进推荐，搜索还能找到。"
                : "去掉之后，这 " + n + "会和普通照片一样交给 AI 分析，也会出现在推荐里。";
        // The consequence text is the sheet title; the single item sends privset with no fail
        // callback, and cancel just closes the sheet.
        Sheet.of(ctx)
                .title(msg)
                .item(what, R.drawable.ic_edit, new Runnable() { @Override public void run() {
                    send(ctx, "privset", Api.form("pids", idsOf(items), "op", on ? "private" : "unprivate"), done);
                } })
                .cancel()
                .show();
    }

    /**
     * Asks before moving to trash: the title shows the count, and only the danger entry sends
     * batchdel with the ids.
     */
    private static void confirmDel(final Context ctx, final List<PhotoItem> items, final Done done) {
        Sheet.of(ctx)
                .title("把 " + items.size() + " 张照片移到回收站？回收站里留 30 天，随时可以还原。")
                .danger(ctx.getString(R.string.batch_del), R.drawable.ic_trash,
                        new Runnable() { @Override public void run() {
                            send(ctx, "batchdel", Api.form("pids", idsOf(items)), done);
                        } })
                .cancel()
                .show();
    }

    // ── 改时间 ──────────────────────────────────────────────────────────────

    private static void time(final Context ctx, final List<PhotoItem> items, final Done done) {
        // Builds the shooting-time sheet with two modes, shifting every photo by days, hours and
        // minutes forward or back, or setting one date and clock for all of them.
        final Sheet s = Sheet.of(ctx).title("修改拍摄时间");
        // Inflated with no parent because the view is handed to the sheet as its content.
        final View v = LayoutInflater.from(ctx).inflate(R.layout.sheet_time, null);
        s.content(v);

        final TextView now = v.findViewById(R.id.now);
        final TextView unknown = v.findViewById(R.id.unknown);
        final TextView preview = v.findViewById(R.id.preview);
        final View paneShift = v.findViewById(R.id.pane_shift);
        final View paneSet = v.findViewById(R.id.pane_set);
        final TextView modeShift = v.findViewById(R.id.mode_shift);
        final TextView modeSet = v.findViewById(R.id.mode_set);
        final TextView signBack = v.findViewById(R.id.sign_back);
        final TextView signFwd = v.findViewById(R.id.sign_fwd);

        final EditText days = v.findViewById(R.id.days);
        final EditText hours = v.findViewById(R.id.hours);
        final EditText mins = v.findViewById(R.id.mins);
        final EditText date = v.findViewById(R.id.date);
        final EditText clock = v.findViewById(R.id.clock);

        // 日期/时间两格点了不能直接打字，改成按一下开系统选择器，选出来的值格式天然合法。
        // 已经填了值就作为选择器的初始位置。
        date.setFocusable(false);
        date.setClickable(true);
        clock.setFocusable(false);
        clock.setClickable(true);

        // 最早、最晚一张的拍摄时间（秒），有拍摄时间的张数、没有的张数；由 timerange 请求填上。
        final int[] range = new int[]{0, 0, 0, 0};

        // Opens the date picker; the picked text is written into the field, and the TextWatcher
        // added below repaints the preview.
        date.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // 输入框里已经有值就用那个作初始值，没有用这批照片里最早一张的拍摄时间，
                // 再没有就落在今天。
                String cur = date.getText().toString().trim();
                // A value of 10 or more characters is read by fixed positions: year at 0–4, month
                // at 5–7 (made zero-based by the -1), day at 8–10; if a parse fails, the fields
                // set before it stay and the rest remain today.
                if (cur.length() >= 10) {
                    try {
                        c.set(Calendar.YEAR, Integer.parseInt(cur.substring(0, 4)));
                        c.set(Calendar.MONTH, Integer.parseInt(cur.substring(5, 7)) - 1);
                        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cur.substring(8, 10)));
                    } catch (Exception e) {}
                } else if (range[0] > 0) {
                    // range[0] is seconds; multiplying by 1000L keeps the millisecond value in
                    // long, so it does not overflow int.
                    c.setTimeInMillis(range[0] * 1000L);
                }
                Pickers.date(ctx, c, new Pickers.DatePicked() {
                    @Override public void run(int year, int month, int day, String text) {
                        date.setText(text);
                    }
                });
            }
        });

        // Same pattern for the clock; with no usable value the picker opens at 12:00.
        clock.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                String cur = clock.getText().toString().trim();
                // Split on ':', so "9:05" gives hour 9 and minute 5; a bad number or a missing
                // minute part is caught and the 12:00 default, or the hour already set, remains.
                if (cur.length() >= 4) {
                    try {
                        String[] p = cur.split(":");
                        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
                        c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
                    } catch (Exception e) {}
                }
                Pickers.clock(ctx, c, new Pickers.ClockPicked() {
                    @Override public void run(int hour, int minute, String text) {
                        clock.setText(text);
                    }
                });
            }
        });

        // Placeholder until the timerange reply at the end of this method replaces it.
        now.setText("已选 " + items.size() + " 张 · 正在读取现在的拍摄时间…");

        // One-element arrays so the anonymous listeners can change them; the sheet opens in shift
        // mode going forward.
        final boolean[] shiftOn = new boolean[]{true};
        final int[] sign = new int[]{1};

        // 把当前模式下该显示的预览算一遍。
        final Runnable paintPreview = new Runnable() {
            @Override public void run() {
                if (shiftOn[0]) {
                    // Example: days 1, hours 2, mins 30 with sign -1 gives -(86400 + 7200 + 1800)
                    // = -95400 seconds.
                    int delta = sign[0] * (abs(days) * 86400 + abs(hours) * 3600 + abs(mins) * 60);
                    if (delta == 0) {
                        preview.setText("填一个不为零的数，这里会显示改完是什么样。");
                        return;
                    }
                    // range[2] is the count with a known time; it stays 0 until the timerange
                    // reply, so this text also shows while that request is still pending.
                    if (range[2] <= 0) {
                        preview.setText("选中的照片都没有拍摄时间，平移不会改动任何一张。");
                        return;
                    }
                    // Shifts the earliest and latest times by delta; fmt shows "未知" for any result
                    // <= 0.
                    preview.setText("最早一张  " + fmt(range[0]) + "  →  " + fmt(range[0] + delta)
                            + "\n最晚一张  " + fmt(range[1]) + "  →  " + fmt(range[1] + delta));
                } else {
                    String d = date.getText().toString().trim();
                    String t = clock.getText().toString().trim();
                    // A blank clock is previewed as 12:00, the same default the OK button sends.
                    if (t.isEmpty()) { t = "12:00"; }
                    if (d.isEmpty()) {
                        preview.setText("选一个日期，这里会显示改完是什么样。");
                        return;
                    }
                    // Hyphens become slashes to match the slash style that fmt uses in shift mode.
                    preview.setText("这 " + items.size() + " 张的拍摄时间都会变成 " + d.replace('-', '/') + " " + t);
                }
            }
        };

        // 切换模式时两边输入框的内容都保留。
        modeShift.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Switching modes only swaps pane visibility and highlight; the values in both
                // panes are kept and the preview is redrawn for the new mode.
                shiftOn[0] = true;
                paneShift.setVisibility(View.VISIBLE);
                paneSet.setVisibility(View.GONE);
                modeShift.setBackgroundResource(R.drawable.btn_primary);
                modeSet.setBackgroundResource(R.drawable.input_glass);
                paintPreview.run();
            }
        });
        modeSet.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                shiftOn[0] = false;
                paneShift.setVisibility(View.GONE);
                paneSet.setVisibility(View.VISIBLE);
                modeShift.setBackgroundResource(R.drawable.input_glass);
                modeSet.setBackgroundResource(R.drawable.btn_primary);
                paintPreview.run();
            }
        });
        signBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Back and forward only set the sign; the number fields are read through abs, so a
                // typed minus sign has no effect.
                sign[0] = -1;
                signBack.setBackgroundResource(R.drawable.btn_primary);
                signFwd.setBackgroundResource(R.drawable.input_glass);
                paintPreview.run();
            }
        });
        signFwd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sign[0] = 1;
                signFwd.setBackgroundResource(R.drawable.btn_primary);
                signBack.setBackgroundResource(R.drawable.input_glass);
                paintPreview.run();
            }
        });

        // 任何一个输入框一改就立刻重画预览。
        TextWatcher watch = new TextWatcher() {
            // Only afterTextChanged does work; the other two callbacks are required by the
            // interface.
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int e) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { paintPreview.run(); }
        };
        days.addTextChangedListener(watch);
        hours.addTextChangedListener(watch);
        mins.addTextChangedListener(watch);
        // The date and clock fields are watched too, because the pickers fill them with setText,
        // which fires the watcher.
        date.addTextChangedListener(watch);
        clock.addTextChangedListener(watch);

        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View b) {
                // Every request carries the ids; the fields for the chosen mode are added to the
                // same map.
                Map<String, String> a = Api.form("pids", idsOf(items));
                if (shiftOn[0]) {
                    // Same formula as the preview; delta is only checked for zero, and the server
                    // gets sign and the three absolute parts, not delta itself.
                    int delta = sign[0] * (abs(days) * 86400 + abs(hours) * 3600 + abs(mins) * 60);
                    if (delta == 0) { Toast.makeText(ctx, "请填写要平移多少", Toast.LENGTH_SHORT).show(); return; }
                    a.put("mode", "shift");
                    a.put("sign", String.valueOf(sign[0]));
                    a.put("days", String.valueOf(abs(days)));
                    a.put("hours", String.valueOf(abs(hours)));
                    a.put("mins", String.valueOf(abs(mins)));
                } else {
                    String d = date.getText().toString().trim();
                    // Set mode needs a date; an empty clock is sent as 12:00.
                    if (d.isEmpty()) { Toast.makeText(ctx, "请选择日期", Toast.LENGTH_SHORT).show(); return; }
                    String t = clock.getText().toString().trim();
                    if (t.isEmpty()) { t = "12:00"; }
                    a.put("mode", "set");
                    a.put("date", d);
                    a.put("clock", t);
                }
                // The sheet closes before the request, so the result reaches the user only through
                // send's toast and done.
                s.dismiss();
                send(ctx, "batchtime", a, done);
            }
        });
        // The sheet is shown first, and the range lookup below fills in the header and preview
        // once its reply arrives.
        s.show();

        // 把这批照片的拍摄时间范围查出来，用于顶部说明和预览。
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // Asks for the time range of the same ids that the OK button will send.
                return Session.call("timerange", Api.form("pids", idsOf(items)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res res) {
                // On failure the message replaces the header text, and range stays all zero, so
                // the preview keeps saying no photo has a time.
                if (res == null || !res.ok()) {
                    now.setText(res == null ? "连不上相册主机" : res.msg);
                    return;
                }
                // optInt gives 0 for any missing key, the same value the arrays started with.
                range[0] = res.info.optInt("min", 0);
                range[1] = res.info.optInt("max", 0);
                range[2] = res.info.optInt("known", 0);
                range[3] = res.info.optInt("unknown", 0);
                now.setText(range[2] > 0
                        ? "已选 " + items.size() + " 张 · 现在  " + fmt(range[0]) + "  —  " + fmt(range[1])
                        : "已选 " + items.size() + " 张 · 这些照片都没有拍摄时间");
                // The note about photos with no time is made visible only when that count is
                // positive; otherwise it keeps the layout's own visibility.
                if (range[3] > 0) {
                    unknown.setVisibility(View.VISIBLE);
                    unknown.setText("其中 " + range[3] + " 张没有拍摄时间，平移会跳过它们（「设为同一时刻」则会一起写上）。");
                }
                // Repaint now that range holds real values, in whichever mode is active.
                paintPreview.run();
            }
        });
    }

    // ── 改标签 ──────────────────────────────────────────────────────────────

    private static void tags(final Context ctx, final List<PhotoItem> items, final Done done) {
        // Prompts for tags; blank input gets a toast and nothing is sent, and any other text is
        // sent exactly as typed, with no splitting here.
        Sheet.ask(ctx, ctx.getString(R.string.batch_tags),
                "多个用逗号或空格分开，每张最多 9 个，已有的会留着", "",
                new Sheet.Ask() {
                    @Override public void run(String text) {
                        if (text.trim().isEmpty()) {
                            Toast.makeText(ctx, "请输入要加的标签", Toast.LENGTH_SHORT).show(); return;
                        }
                        send(ctx, "batchtags", Api.form("pids", idsOf(items), "tags", text), done);
                    }
                });
    }

    // ── 标记相框 ────────────────────────────────────────────────────────────

    /**
     * 一次性把一批照片加到某个相框。没有相框时给一句提示；底下附上分享到其他应用。
     */
    public static void frame(final Context ctx, final List<PhotoItem> items, final Done done) {
        // Null or empty selection returns silently, without the toast that menu shows.
        if (items == null || items.isEmpty()) return;
        Hub.get(ctx, "frames", new Hub.Ok() {
            @Override public void run(JSONObject data, String via) {
                // ok defaults to 1, so a reply without the key counts as enabled; only an explicit
                // 0 shows the note, or a default text if there is none.
                if (data.optInt("ok", 1) == 0) {
                    Toast.makeText(ctx, data.optString("note", "相框还没打开"), Toast.LENGTH_LONG).show();
                    return;
                }
                final JSONArray list = Hub.arr(data, "list");
                Sheet s = Sheet.of(ctx).title(ctx.getString(R.string.frame_sheet_title));
                // With no frames the sheet still opens, showing an empty-state label above the
                // share section.
                if (list.length() == 0) {
                    s.label(ctx.getString(R.string.frame_sheet_empty));
                } else {
                    for (int i = 0; i < list.length(); i++) {
                        final JSONObject f = list.optJSONObject(i);
                        if (f == null) continue;
                        // Entries that are not objects or lack a positive id are skipped; each
                        // row's Runnable captures its own final id for batchframe.
                        final int id = f.optInt("id", 0);
                        if (id <= 0) continue;
                        String label = f.optString("name", "相框");
                        String st = f.optString("statustext", "");
                        // A non-empty statustext is appended after a middle dot, as in "name ·
                        // statustext".
                        if (!st.isEmpty()) label = label + " · " + st;
                        s.item(label, 0, new Runnable() { @Override public void run() {
                            send(ctx, "batchframe",
                                    Api.form("pids", idsOf(items), "id", String.valueOf(id)), done);
                        } });
                    }
                }
                // 分享到其他应用。
                s.divider();
                s.label(ctx.getString(R.string.share_to));
                View bottom = LayoutInflater.from(ctx).inflate(R.layout.sheet_share_apps, null);
                // The share button closes the sheet and passes the whole selection to Share.many.
                bottom.findViewById(R.id.wechat_btn).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        s.dismiss();
                        Share.many(ctx, items);
                    }
                });
                // The share view is added as content after the frame items and labels have been
                // added.
                s.content(bottom);
                s.show();
            }
        });
    }

    // ── 共用的地点选择 ──────────────────────────────────────────────────────

    private static void place(final Context ctx, final List<PhotoItem> items, final Done done) {
        // The title shows the selection count; the chosen place comes back through PlacePick.
        pickPlace(ctx, "修改地点 · 已选 " + items.size() + " 张",
                new PlacePick() {
                    @Override public void run(String name, String lat, String lng) {
                        Map<String, String> a = Api.form("pids", idsOf(items), "place", name);
                        // Coordinates are sent only when both are non-empty; a hand-typed name
                        // arrives with "" for both, so only place is sent.
                        if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
                            a.put("lat", lat);
                            a.put("lng", lng);
                        }
                        send(ctx, "batchplace", a, done);
                    }
                });
    }

    /**
     * lat and lng arrive as strings, empty when the name was typed by hand.
     */
    public interface PlacePick { void run(String name, String lat, String lng); }

    /**
     * 弹出地点搜索选择框：边打字边联想，点一个结果或手填地名后回调 pick。
     *
     * 停笔 [QUICK_MS] 后才查；快查没有结果、输入也没变，再过 [DEEP_MS] 深查一次。
     * 手动按搜索键直接深查，不等。
     */
    public static void pickPlace(final Context ctx, final String title, final PlacePick pick) {
        // Each call builds a new session, so sequence numbers, pending runnables and the finished
        // flag never carry over between dialogs.
        new PlaceSearch(ctx, title, pick).show();
    }

    /** 一次「输地点名找一个地点」弹窗会话：显示 → 跟着输入查 → 点一个。 */
    private static final class PlaceSearch {
        // 停笔多久后快查；快查没结果时隔多久再深查。
        private static final long QUICK_MS = 300;
        private static final long DEEP_MS = 1000;

        /**
         * Callback given the final name and coordinates; it runs at most once, guarded by
         * mFinished.
         */
        private final Context mCtx;
        private final PlacePick mDone;
        private final Sheet mS;
        private final EditText mQ;
        private final TextView mHint;
        private final LinearLayout mList;
        private final TextView mOk;

        private int mSeq = 0;     // 每发一个请求就加一。用来认出异步回来的结果是不是最新的这条。
        private Runnable mPending;  // 停笔等待/深度升级的那个 runnable，改字时要先取消。
        /**
         * Set once in finish; it makes late search replies and a second pick do nothing.
         */
        private boolean mFinished = false;

        PlaceSearch(Context ctx, String title, PlacePick done) {
            mCtx = ctx;
            mDone = done;
            mS = Sheet.of(ctx).title(title);
            View v = LayoutInflater.from(ctx).inflate(R.layout.sheet_place, null);
            mS.content(v);
            mQ = v.findViewById(R.id.q);
            mHint = v.findViewById(R.id.hint);
            mList = v.findViewById(R.id.list);
            mOk = v.findViewById(R.id.ok);

            // Search-key handler; text under two characters is ignored, and returning true
            // consumes the action either way.
            mQ.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView tv, int action, KeyEvent e) {
                    // 按搜索键：用户已经显式要结果了，直接深查。
                    String q = text();
                    if (q.length() >= 2) { cancelPending(); search(q, true); }
                    return true;
                }
            });
            mQ.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence cs, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence cs, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) { onTyped(); }
            });
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View w) {
                    // 手填一个地名：没有坐标。
                    String name = text();
                    // Empty text is ignored here as well as by the disabled button.
                    if (name.isEmpty()) return;
                    finish(name, "", "");
                }
            });
            // Run once at build time so OK starts disabled while the field is empty.
            paintOk();
        }

        void show() {
            mS.show();
            // Focus goes to the query field so the user can type at once.
            mQ.requestFocus();
        }

        /**
         * Trimmed, so leading or trailing spaces count neither toward the two-character minimum
         * nor in the query.
         */
        private String text() { return mQ.getText().toString().trim(); }

        private void onTyped() {
            paintOk();
            // Any earlier debounce or deep follow-up is dropped before a new one is scheduled.
            cancelPending();
            // 用户还在连着打，停一下再真正发。
            final String q = text();
            if (q.length() < 2) {
                // Raising mSeq makes a reply for the old, longer text fail the my == mSeq check in
                // search.
                mSeq++;  // 作废掉正在飞的（改完字太短，发生什么都一样不该再回来写入列表）。
                mList.removeAllViews();
                mHint.setText(R.string.place_hint_short);
                return;
            }
            // q is captured now; another keystroke within QUICK_MS removes this runnable, so
            // typing "ab" then "abc" quickly sends only "abc".
            later(new Runnable() { @Override public void run() { search(q, false); } }, QUICK_MS);
        }

        /** 登一个 runnable，晚 [delay] 之后再做——改字时要把这个先拔掉。 */
        private void later(Runnable r, long delay) {
            // Only the latest runnable is remembered; cancelPending can remove nothing older than
            // this.
            mPending = r;
            MAIN.postDelayed(r, delay);
        }

        private void cancelPending() {
            // Removes only the remembered runnable and clears the field so a second cancel does
            // nothing.
            if (mPending != null) { MAIN.removeCallbacks(mPending); mPending = null; }
        }

        private void paintOk() {
            // OK is enabled for any non-empty trimmed text and dimmed to 0.4 alpha otherwise.
            boolean ok = !text().isEmpty();
            mOk.setEnabled(ok);
            mOk.setAlpha(ok ? 1f : 0.4f);
        }

        private void search(final String q, final boolean deep) {
            // Every search takes a new number; the reply is used only if no later search started
            // meanwhile.
            final int my = ++mSeq;
            // The "finding" hint appears only when the list is empty, so earlier results stay
            // visible while a newer query runs.
            if (mList.getChildCount() == 0) mHint.setText(R.string.place_hint_finding);
            Bg.run(new Callable<Api.Res>() {
                @Override public Api.Res call() {
                    // 这个请求给更长的超时。
                    return Session.call("geosearch",
                            Api.form("q", q, "deep", deep ? "1" : "0"), 20000);
                }
            }, new Bg.Done<Api.Res>() {
                @Override public void run(Api.Res res) {
                    // Stale replies and replies after a pick are dropped without touching the
                    // views.
                    if (my != mSeq || mFinished) return;
                    if (res == null || !res.ok() || res.info == null) {
                        mList.removeAllViews();
                        mHint.setText(R.string.place_hint_fail);
                        return;
                    }
                    // ready defaults to 1; only an explicit 0 shows the not-ready hint.
                    if (res.info.optInt("ready", 1) == 0) {
                        mList.removeAllViews();
                        mHint.setText(R.string.place_hint_noready);
                        return;
                    }
                    JSONArray arr = res.info.optJSONArray("list");
                    if (arr == null || arr.length() == 0) {
                        // An empty quick result schedules one deep search DEEP_MS later, run only
                        // if the field still holds the same text; an empty deep result shows the
                        // none hint with q filled in.
                        if (!deep) { later(new Runnable() { @Override public void run() {
                            if (q.equals(text())) search(q, true);
                        } }, DEEP_MS); return; }
                        mList.removeAllViews();
                        mHint.setText(mCtx.getString(R.string.place_hint_none, q));
                        return;
                    }
                    // Results replace the list and switch the hint to the pick prompt.
                    paintList(arr);
                }
            });
        }

        private void paintList(JSONArray arr) {
            // The whole list is rebuilt on every result set, not merged.
            mList.removeAllViews();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                // Clicking a row finishes with "place", falling back to "name"; a missing
                // coordinate becomes optDouble's 0 and is sent as "0.0", which place treats as
                // non-empty.
                mList.addView(Batch.geoRow(mCtx, it, new Runnable() {
                    @Override public void run() { finish(it.optString("place", it.optString("name", "")),
                            String.valueOf(it.optDouble("lat", 0)), String.valueOf(it.optDouble("lng", 0))); }
                }));
            }
            mHint.setText(R.string.place_hint_pick);
        }

        private void finish(String name, String lat, String lng) {
            // Blocks a second finish and blank names; only the first valid pick reaches mDone.
            if (mFinished || name == null || name.trim().isEmpty()) return;
            mFinished = true;
            // A scheduled debounce or deep search must not run after the sheet is gone.
            cancelPending();
            Ui.hideKeyboard(mQ);
            mS.dismiss();
            // The name is passed trimmed; lat and lng are passed unchanged.
            if (mDone != null) mDone.run(name.trim(), lat, lng);
        }
    }

    /**
     * Builds one result row: name in white at 15sp and, below it, detail at 12sp in white with
     * alpha 0x99 (about 60%), hidden when empty; padding is 10dp top and bottom.
     */
    private static View geoRow(Context ctx, JSONObject it, final Runnable pick) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10));
        row.setBackgroundColor(0x00000000);

        TextView name = new TextView(ctx);
        name.setText(it.optString("name", ""));
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(15f);
        row.addView(name);

        TextView detail = new TextView(ctx);
        String d = it.optString("detail", "");
        detail.setText(d);
        detail.setTextColor(0x99FFFFFF);
        detail.setTextSize(12f);
        detail.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
        row.addView(detail);

        // The whole row is the tap target, so tapping the detail line also picks the result.
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pick.run(); } });
        return row;
    }

    // ── 发请求 ──────────────────────────────────────────────────────────────

    private static void send(final Context ctx, final String act,
                             final Map<String, String> a, final Done done) {
        // Overload for callers with no failure callback; failures then only produce a toast or the
        // login redirect.
        send(ctx, act, a, done, null);
    }

    /** 操作成功就标记数据已变、给个吐司；会话被重置时交给 [Session.kickToLogin] 回登录页。 */
    private static void send(final Context ctx, final String act,
                             final Map<String, String> a, final Done done, final Runnable fail) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Session.call(act, a); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res res) {
                // A null result gets a connection toast, then fail runs if given.
                if (res == null) {
                    Toast.makeText(ctx, "连不上相册主机", Toast.LENGTH_SHORT).show();
                    if (fail != null) fail.run();
                    return;
                }
                if (!res.ok()) {
                    // A reset reply goes to kickToLogin with the server message instead of a
                    // toast; fail still runs afterwards.
                    if (res.reset()) Session.kickToLogin(ctx, res.msg);
                    else Toast.makeText(ctx, res.msg, Toast.LENGTH_SHORT).show();
                    if (fail != null) fail.run();
                    return;
                }
                Dirty.collections();  // 照片改过了，分组数据需要重拉。
                // On success the server's message is both toasted and passed to done.
                Toast.makeText(ctx, res.msg, Toast.LENGTH_SHORT).show();
                if (done != null) done.run(res.msg);
            }
        });
    }

    // ── 工具 ───────────────────────────────────────────────────────────────

    static String idsOf(List<PhotoItem> items) {
        // Joins ids with commas and no trailing comma: ids 12, 7, 30 give "12,7,30"; an empty list
        // gives "".
        StringBuilder b = new StringBuilder();
        for (PhotoItem p : items) {
            if (b.length() > 0) b.append(',');
            b.append(p.id);
        }
        return b.toString();
    }

    /** 把一个输入框读成整数再取绝对值；空或非法当 0。 */
    private static int abs(EditText e) {
        // "-3" reads as 3 and "abc" or an empty field as 0; the sign always comes from the sign
        // buttons.
        try { return Math.abs(Integer.parseInt(e.getText().toString().trim())); }
        catch (Exception x) { return 0; }
    }

    /** 拍摄时间时间戳（秒）→ 「2026/07/08 14:32」这样的预览文字；<=0 当成「未知」对待。 */
    private static String fmt(int sec) {
        // Zero or negative seconds mean no known time, as range holds before the reply or for
        // photos without one.
        if (sec <= 0) return "未知";
        Calendar c = Calendar.getInstance();
        // Multiplying by 1000L keeps milliseconds in long, so it does not overflow int.
        c.setTimeInMillis(sec * 1000L);
        // Fields come from Calendar.getInstance, so the time is shown in the device's default
        // zone; Locale.CHINA fixes the number format.
        return String.format(Locale.CHINA, "%d/%02d/%02d %02d:%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
