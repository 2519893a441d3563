package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 待办本：几件让相册更好用的事，由本机状态和主机 stats 推出来。
 * 最近一本按主机和账号存在本机；关掉、暂缓和首页提醒开关也记在本机。
 */
final class TodoBook {

    /** 0 可以去做，1 正在做，2 等主机，3 做完了，4 关掉或暂缓中。 */
    static final int OPEN = 0, DOING = 1, WAIT = 2, DONE = 3, OFF = 4;

    private static final String FILE = "todo";
    private static final long DAY = 24 * 3600 * 1000L;
    /** 芯片出现过后一小时内不再出。 */
    private static final long CHIP_GAP = 3600 * 1000L;
    /**
     * Kept only in memory, so a new process starts at 0 and the chip may show again straight away.
     */
    private static long sChipAt;

    // One column per item, in list order.
    private static final String[] KEYS = {"import", "auto", "me", "ai", "family", "dates", "frame", "wx"};
    /**
     * Parallel to `KEYS`: index k picks an item's title, note, action label, waiting text and
     * icon; 0 means none.
     */
    private static final int[] TITLES = {R.string.todo_import, R.string.todo_auto, R.string.todo_me,
            R.string.todo_ai, R.string.todo_family, R.string.todo_dates, R.string.todo_frame, R.string.todo_wx};
    private static final int[] NOTES = {0, R.string.todo_auto_note, R.string.todo_me_note, 0,
            R.string.todo_family_note, R.string.todo_dates_note, 0, 0};
    private static final int[] GOS = {R.string.todo_go_import, R.string.todo_go_open, R.string.todo_go_set,
            R.string.todo_go_set, R.string.todo_go_add, R.string.todo_go_add, R.string.todo_go_link,
            R.string.todo_go_wechat};
    /** 正在做或等主机时「去做」处换成的说明。 */
    private static final int[] WAITS = {R.string.todo_wait_import, 0, R.string.todo_wait_ai, 0, 0, 0, 0, 0};
    private static final int[] ICONS = {R.drawable.ic_tab_photos, R.drawable.ic_upload, R.drawable.ic_people_name,
            R.drawable.ic_robot, R.drawable.ic_family, R.drawable.ic_star, R.drawable.ic_frame, R.drawable.ic_wechat};

    private TodoBook() {}

    static final class Item {
        final String key;
        final int title, note, side, icon;
        int state;
        /** 关到几时（毫秒）：0 从没关过，Long.MAX_VALUE 永久，过去的时刻表示暂缓过。 */
        long shut;

        Item(int k, int state) {
            key = KEYS[k];
            title = TITLES[k];
            note = NOTES[k];
            icon = ICONS[k];
            this.state = state;
            // Chosen once from the state passed in; when `build` later switches the item to OFF,
            // `side` keeps the action label.
            side = state == DOING || state == WAIT ? WAITS[k] : GOS[k];
        }
    }

    static final class Book {
        final List<Item> items = new ArrayList<>();

        int done() { return count(DONE); }

        /** 关掉或暂缓的不算。 */
        int total() { return items.size() - count(OFF); }

        /**
         * An empty book, or one whose items are all OFF, gives 0 >= 0 and counts as all done.
         */
        boolean allDone() { return done() >= total(); }

        /** 第一件现在就能去做的事。 */
        Item next() {
            for (Item it : items) if (it.state == OPEN) return it;
            return null;
        }

        private int count(int state) {
            int n = 0;
            for (Item it : items) if (it.state == state) n++;
            return n;
        }
    }

    /** 后台读 stats 重排待办并存下；没登录或连不上时回 null，旧的一本不动。 */
    static void refresh(Context ctx, Bg.Done<Book> done) {
        // The application context is captured so the background work holds no activity.
        Context app = ctx.getApplicationContext();
        Bg.run(() -> {
            if (!Session.loggedIn()) return null;
            String hid = Session.hid(), acc = Session.account();
            Api.Res r = Session.call("stats", Api.form());
            // Returning null here leaves the previously saved book untouched.
            if (r == null || !r.ok() || r.info == null) return null;
            String raw = scan(app, hid, acc, r.info);
            // `apply` writes asynchronously; the result is built from `raw` directly, so it does
            // not wait for the write.
            sp(app).edit().putString(scoped("book", hid, acc), raw).apply();
            return build(app, hid, acc, raw);
        }, done);
    }

    /** 当前主机和账号最近存下的一本，没有时为 null。 */
    static Book last(Context ctx) {
        if (!Session.loggedIn()) return null;
        String hid = Session.hid(), acc = Session.account();
        String raw = sp(ctx).getString(scoped("book", hid, acc), null);
        return raw == null ? null : build(ctx, hid, acc, raw);
    }

    /** 各件事的状态，存成 "key:state,..."。 */
    private static String scan(Context c, String hid, String acc, JSONObject s) {
        StringBuilder sb = new StringBuilder();
        // Import is DONE once its saved state is "done"; otherwise it is DOING while the upload
        // queue runs, and OPEN when it is idle.
        add(sb, "import", "done".equals(Prefs.importState(c, hid, acc)) ? DONE
                : UploadQueue.running() ? DOING : OPEN);
        add(sb, "auto", done(Prefs.autoUpload(c, hid, acc)));
        JSONObject me = s.optJSONObject("me");
        // 还没认出人物、AI 又还在看照片时，先等着。
        add(sb, "me", me != null && me.optInt("pid", 0) > 0 ? DONE
                : s.optInt("persons", 0) <= 0 && s.optInt("ai_left", 0) > 0 ? WAIT : OPEN);
        // 主机没给的键，对应的事就不列。
        if (s.has("ai_name")) add(sb, "ai", done(!AiName.clean(s.optString("ai_name", "")).isEmpty()));
        // The family task is listed only for the main account (is_main == 1) and is done once it
        // has a sub-account.
        if (s.optInt("is_main", 0) == 1) add(sb, "family", done(s.optInt("sub_count", 0) > 0));
        if (s.has("dates")) add(sb, "dates", done(s.optInt("dates", 0) > 0));
        if (s.has("frames")) add(sb, "frame", done(s.optInt("frames", 0) > 0));
        if (s.has("wx_bound")) add(sb, "wx", done(s.optInt("wx_bound", 0) == 1));
        return sb.toString();
    }

    private static int done(boolean yes) { return yes ? DONE : OPEN; }

    private static void add(StringBuilder sb, String key, int state) {
        if (sb.length() > 0) sb.append(',');
        sb.append(key).append(':').append(state);
    }

    /** 按存下的状态建一本，再套上本机记的关闭和暂缓。 */
    private static Book build(Context c, String hid, String acc, String raw) {
        Book b = new Book();
        long now = System.currentTimeMillis();
        for (String part : raw.split(",")) {
            int i = part.indexOf(':');
            // The key must be non-empty (i > 0). Unknown keys are skipped, so a saved string
            // containing keys no longer in `KEYS` still builds.
            int k = i > 0 ? indexOf(part.substring(0, i)) : -1;
            if (k < 0) continue;
            Item it = new Item(k, Integer.parseInt(part.substring(i + 1)));
            it.shut = sp(c).getLong(scoped("shut_" + it.key, hid, acc), 0);
            // DONE items ignore shut times. A future time makes the item OFF; for example, shut =
            // now + 10 days hides it until then. A past time (1 or an expired snooze) keeps the
            // saved state.
            if (it.state != DONE && it.shut > now) it.state = OFF;
            b.items.add(it);
        }
        return b;
    }

    private static int indexOf(String key) {
        for (int k = 0; k < KEYS.length; k++) if (KEYS[k].equals(key)) return k;
        return -1;
    }

    /** 「去做」：跳到做这件事的地方。 */
    static void go(Activity a, Item it) {
        if (a == null || it == null) return;
        // Keys outside these cases do nothing.
        switch (it.key) {
            case "import": ImportActivity.open(a); break;
            case "auto":
                // MainActivity 收到 todo=auto 就切到「我的」问要不要打开自动上传。
                a.startActivity(new Intent(a, MainActivity.class)
                        .putExtra(MainActivity.EXTRA_TODO, "auto")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case "me": CardsActivity.openPersons(a, true); break;
            case "ai": AiNameActivity.open(a); break;
            case "family": AccountsActivity.open(a); break;
            case "dates": DatesActivity.open(a); break;
            case "frame": FrameAddActivity.open(a); break;
            case "wx": WxActivity.open(a); break;
        }
    }

    /** 记下关到几时：暂缓传 delayUntil()，永久传 Long.MAX_VALUE，重新打开传 1。没写成时回 false。 */
    static boolean shut(Context ctx, Item it, long until) {
        // `commit` writes synchronously and returns whether the write succeeded, which is what the
        // caller's toast reports.
        return sp(ctx).edit().putLong(scoped("shut_" + it.key, Session.hid(), Session.account()), until).commit();
    }

    /** 首页提醒（芯片）开着没有，默认开。 */
    static boolean bell(Context ctx) {
        return sp(ctx).getBoolean(scoped("bell", Session.hid(), Session.account()), true);
    }

    static boolean setBell(Context ctx, boolean on) {
        return sp(ctx).edit().putBoolean(scoped("bell", Session.hid(), Session.account()), on).commit();
    }

    /** 芯片今天不再出。 */
    static void shutToday(Context ctx) {
        Prefs.setTodoShut(ctx, Session.hid(), Session.account(), today());
    }

    static boolean chipWanted(Context ctx, Book b) {
        if (b == null || b.next() == null || !bell(ctx)) return false;
        // The date is compared as a yyyyMMdd string, so a dismissal lasts until the local date
        // changes.
        if (today().equals(Prefs.todoShut(ctx, Session.hid(), Session.account()))) return false;
        // For example, a chip shown at 10:00 is wanted again from 11:00, provided the other checks
        // pass.
        return System.currentTimeMillis() - sChipAt >= CHIP_GAP;
    }

    static void chipShown() { sChipAt = System.currentTimeMillis(); }

    /** 暂缓到十天后。 */
    static long delayUntil() { return System.currentTimeMillis() + 10 * DAY; }

    private static String today() {
        // `Locale.CHINA` fixes the digit formatting; the date itself is taken in the device's
        // default time zone.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String scoped(String base, String hid, String acc) {
        // For example, base "bell", hid "h1" and acc "a2" give "bell@h1:a2", so each host and
        // account keeps separate values.
        return base + "@" + hid + ":" + acc;
    }
}
