package com.ralrinex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Persistent key-value state. Login values are kept both globally and under the
 * pinned hid ("key@hid"); per-account settings are keyed by hid and account
 * ("key@hid:account").
 */

public final class Prefs {

    private static final String FILE = "ralrinex";
    private static final String K_BASE = "base";

    private static final String K_TOKEN = "token";

    private static final String K_ACCOUNT = "account";

    private static final String K_NAME = "name";

    private static final String K_MODE = "use_mode";
    public static final String MODE_CLOUD = "cloud";
    public static final String MODE_LOCAL = "local";
    private static final String K_MODE_VER = "mode_prompt_ver";
    /** Random id of this install, generated once. */
    private static final String K_DEVICE = "device_id";

    private Prefs() {}

    /** Random id generated on first use and persisted; fallback for phoneKey(). */
    public static String deviceId(Context c) {
        SharedPreferences p = sp(c);
        String id = p.getString(K_DEVICE, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // apply() updates memory at once, so later calls in this process return the same id.
            p.edit().putString(K_DEVICE, id).apply();
        }
        return id;
    }

    /** ANDROID_ID when it is usable, otherwise deviceId(). */
    public static String phoneKey(Context c) {
        String a = Settings.Secure.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID or the value 9774d56d682e549c is not used.
        if (a != null && !a.isEmpty() && !"9774d56d682e549c".equals(a)) return a;
        return deviceId(c);
    }
    private static final String K_CLOUD_HOST = "cloud_host";
    private static final String K_GRID = "grid_span";
    private static final String K_VIEW_MODE = "view_mode";
    private static final String K_PINNED = "pinned_hid";
    private static final String K_CLOUD_NOTICE = "cloud_notice_ok";
    private static final String K_BATTERY_ASKED = "battery_asked";
    /** This account's auto-upload toggle. Default false. */
    private static final String K_AUTO = "auto";
    private static final String K_IMPORT = "import_state";
    private static final String K_AUTO_SINCE = "auto_since";
    private static final String K_AUTO_CELL = "auto_cell";
    /** Count of auto-uploads the user has not seen yet. */
    private static final String K_UNSEEN = "auto_unseen";

    private static final String K_IMPORT_BG = "import_bg";

    private static final String K_TODO_SHUT = "todo_shut";
    private static final String K_BLE_TOLD = "ble_told";
    /** Recent search terms, newline-separated, newest first. */
    private static final String K_RECENT_SEARCH = "recent_search";
    /** Inbox unread count for this hid & account. */
    private static final String K_INBOX_UNREAD = "inbox_unread";
    private static final String K_INBOX_READ = "inbox_local_read";
    private static final String K_INBOX_GONE = "inbox_local_gone";
    /** Stored as "statusVer|sessions". */
    private static final String K_INBOX_AT = "inbox_local_at";

    private static final String K_CODEFP = "codefp";

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Hid whose scoped values are currently used. Empty = none. */
    public static String pinnedHid(Context c) {
        return sp(c).getString(K_PINNED, "");
    }

    public static void setPinnedHid(Context c, String hid) {
        // Null is stored as "", which every reader treats as no pin.
        sp(c).edit().putString(K_PINNED, hid == null ? "" : hid).apply();
    }

    /** Chosen use mode (cloud or local). Empty = not chosen yet. */
    public static String mode(Context c) { return sp(c).getString(K_MODE, ""); }
    public static void setMode(Context c, String v) { sp(c).edit().putString(K_MODE, v == null ? "" : v).apply(); }
    /**
     * True only for exactly "cloud"; an unchosen or local mode gives false.
     */
    public static boolean cloud(Context c) { return MODE_CLOUD.equals(mode(c)); }

    /** Version of the mode prompt the user last saw. */
    public static int modePromptVer(Context c) { return sp(c).getInt(K_MODE_VER, 0); }
    public static void setModePromptVer(Context c, int v) { sp(c).edit().putInt(K_MODE_VER, v).apply(); }

    /** A local (plain http, non-cloud) base address, or empty if none is stored. */
    public static String localBase(Context c) {
        // The current base, if it is local.
        String cur = base(c);
        // Only plain http addresses count, so an https base is never returned here.
        if (homeHttp(cur)) return cur;
        // Otherwise any stored base or base@hid that is local.
        for (Map.Entry<String, ?> e : sp(c).getAll().entrySet()) {
            String k = e.getKey();
            // This matches "base" and "base@<hid>" only. Other keys that start with "base" and
            // non-string values are skipped. getAll() has no defined order, so with several local
            // bases any one of them may be returned.
            if ((K_BASE.equals(k) || k.startsWith(K_BASE + "@")) && e.getValue() instanceof String) {
                String v = (String) e.getValue();
                if (homeHttp(v)) return v;
            }
        }
        return "";
    }

    /** Whether v is an http:// address outside the cloud domain. */
    private static boolean homeHttp(String v) {
        if (v == null) return false;
        String s = v.trim().toLowerCase();
        return s.startsWith("http://") && !s.contains(".cloudhost.example");
    }

    public static String cloudHost(Context c) { return sp(c).getString(K_CLOUD_HOST, ""); }
    public static void setCloudHost(Context c, String v) { sp(c).edit().putString(K_CLOUD_HOST, v == null ? "" : v).apply(); }

    public static String codefp(Context c) { return one(c, K_CODEFP); }
    public static void setCodefp(Context c, String v) { put(c, K_CODEFP, v == null ? "" : v); }

    /**
     * One-time migration: copy the unscoped login values under the given hid and pin it, unless a hid is already pinned.
     */
    public static void migrate(Context c, String hid) {
        if (hid == null || hid.isEmpty()) return;
        SharedPreferences p = sp(c);
        // This runs only while nothing is pinned. Once saveLogin() or setPinnedHid() has pinned a
        // hid, later calls copy nothing.
        if (!p.getString(K_PINNED, "").isEmpty()) return;
        // The global values are copied as they are, including empty strings. The resulting scoped
        // entries then take precedence in one().
        p.edit()
                .putString(K_PINNED, hid)
                .putString(key(K_BASE, hid), p.getString(K_BASE, ""))
                .putString(key(K_TOKEN, hid), p.getString(K_TOKEN, ""))
                .putString(key(K_ACCOUNT, hid), p.getString(K_ACCOUNT, ""))
                .putString(key(K_NAME, hid), p.getString(K_NAME, ""))
                .apply();
    }

    /** The base address for the pinned hid. */
    public static String base(Context c) { return one(c, K_BASE); }
    public static void setBase(Context c, String v) { put(c, K_BASE, v); }

    /** The token for the pinned hid. */
    public static String token(Context c) { return one(c, K_TOKEN); }

    /** The account for the pinned hid. */
    public static String account(Context c) { return one(c, K_ACCOUNT); }

    public static String name(Context c) { return one(c, K_NAME); }
    /** Account saved under the given hid. */
    public static String accountOf(Context c, String hid) {
        // Only the scoped entry is read, with no global fallback as in account().
        return sp(c).getString(key(K_ACCOUNT, hid), "");
    }
    /** Base address saved under the given hid. */
    public static String baseOf(Context c, String hid) {
        return sp(c).getString(key(K_BASE, hid), "");
    }

    /** Hid whose stored base matches the given base (ignoring case and trailing slashes). Empty = none. */
    public static String hidForBase(Context c, String base) {
        if (base == null || base.isEmpty()) return "";
        String b = stripBase(base);
        SharedPreferences p = sp(c);
        // The pinned hid is checked first.
        String pinned = pinnedHid(c);
        // If several hids store the same base, the pinned one wins. Among the others the first
        // match in getAll() order is returned.
        if (!pinned.isEmpty() && b.equals(stripBase(baseOf(c, pinned)))) return pinned;
        // Match keys of form base@hid.
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            String k = e.getKey();
            if (k != null && k.startsWith(K_BASE + "@") && e.getValue() instanceof String) {
                // The hid is the key text after "base@".
                if (b.equals(stripBase((String) e.getValue()))) return k.substring((K_BASE + "@").length());
            }
        }
        return "";
    }
    private static String stripBase(String s) {
        // Null becomes "", and all trailing slashes are removed, not just one.
        String t = s == null ? "" : s.trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t.toLowerCase();
    }

    /** When logging in: save both the global values and the scoped values under the hid. */
    public static void saveLogin(Context c, String hid, String base, String token, String account, String name) {
        SharedPreferences.Editor e = sp(c).edit();
        // With a null or empty hid only the globals change and the pin stays. one() then keeps
        // returning the pinned hid's scoped values ahead of these globals.
        if (hid != null && !hid.isEmpty()) {
            e.putString(K_PINNED, hid);
            e.putString(key(K_BASE, hid), base);
            e.putString(key(K_TOKEN, hid), token);
            e.putString(key(K_ACCOUNT, hid), account);
            e.putString(key(K_NAME, hid), name);
        }
        e.putString(K_BASE, base)
                .putString(K_TOKEN, token)
                .putString(K_ACCOUNT, account)
                .putString(K_NAME, name)
                .apply();
    }

    /** Update the stored display name. */
    public static void setName(Context c, String name) {
        put(c, K_NAME, name);
    }

    /** Remove token and name, globally and for the pinned hid. */
    public static void clearLogin(Context c) {
        String hid = pinnedHid(c);
        // Base, account and the pin are kept, so localBase() and hidForBase() still find them
        // after logout. token() falls back to the global token, which is removed as well.
        SharedPreferences.Editor e = sp(c).edit()
                .remove(K_TOKEN)
                .remove(K_NAME);
        if (!hid.isEmpty()) {
            e.remove(key(K_TOKEN, hid))
                    .remove(key(K_NAME, hid));
        }
        e.apply();
    }

    public static boolean autoUpload(Context c, String hid, String account) {
        return sp(c).getBoolean(scoped(K_AUTO, hid, account), false);
    }

    /** Whether this account allows auto-upload over mobile data. Default false. */
    public static boolean autoCellular(Context c, String hid, String account) {
        return sp(c).getBoolean(scoped(K_AUTO_CELL, hid, account), false);
    }

    public static void setAutoCellular(Context c, String hid, String account, boolean allow) {
        sp(c).edit().putBoolean(scoped(K_AUTO_CELL, hid, account), allow).apply();
    }

    public static void setAutoUpload(Context c, String hid, String account, boolean on) {
        // Disabling leaves the start time in place, so a later enable keeps the first recorded
        // time.
        android.content.SharedPreferences.Editor e = sp(c).edit().putBoolean(scoped(K_AUTO, hid, account), on);
        // The first enable records the start time; disabling clears the unseen count.
        if (on && sp(c).getLong(scoped(K_AUTO_SINCE, hid, account), 0) == 0)
            e.putLong(scoped(K_AUTO_SINCE, hid, account), System.currentTimeMillis());
        if (!on) e.putInt(scoped(K_UNSEEN, hid, account), 0);
        e.apply();
        // apply() updates the in-memory values at once, so the push reads the new flag. The push
        // uses the session's hid and account, not the ones passed here.
        pushUploadToHost(c); // send the new state to the host
    }

    /** Number of auto-uploads not yet seen by the user. */
    public static int unseenAuto(Context c, String hid, String account) {
        return sp(c).getInt(scoped(K_UNSEEN, hid, account), 0);
    }

    /** Add n to the unseen auto-upload count. */
    public static void addUnseenAuto(Context c, String hid, String account, int n) {
        // Non-positive n and a missing hid or account are ignored, so the count never goes down
        // through here.
        if (n <= 0 || hid == null || hid.isEmpty() || account == null || account.isEmpty()) return;
        int cur = unseenAuto(c, hid, account) + n;
        sp(c).edit().putInt(scoped(K_UNSEEN, hid, account), cur).apply();
    }

    public static void clearUnseenAuto(Context c, String hid, String account) {
        if (hid == null || hid.isEmpty() || account == null || account.isEmpty()) return;
        sp(c).edit().putInt(scoped(K_UNSEEN, hid, account), 0).apply();
    }

    /** Whether the user has already been asked about battery optimization. */
    public static boolean batteryAsked(Context c) {
        return sp(c).getBoolean(K_BATTERY_ASKED, false);
    }
    public static void setBatteryAsked(Context c) {
        sp(c).edit().putBoolean(K_BATTERY_ASKED, true).apply();
    }

    public static long autoSince(Context c, String hid, String account) {
        return sp(c).getLong(scoped(K_AUTO_SINCE, hid, account), 0);
    }

    public static String importState(Context c, String hid, String account) {
        return sp(c).getString(scoped(K_IMPORT, hid, account), "");
    }

    public static void setImportState(Context c, String hid, String account, String state) {
        sp(c).edit().putString(scoped(K_IMPORT, hid, account), state).apply();
        pushUploadToHost(c); // send the new state to the host
    }

    /** viewMode: default 0 */
    public static int viewMode(Context c) { return sp(c).getInt(K_VIEW_MODE, 0); }

    /**
     * With nothing stored the grid has 3 columns.
     */
    public static int gridSpan(Context c) { return sp(c).getInt(K_GRID, 3); }
    public static void setViewMode(Context c, int v) { sp(c).edit().putInt(K_VIEW_MODE, v).apply(); }
    public static void setGridSpan(Context c, int span) { sp(c).edit().putInt(K_GRID, span).apply(); }

    /**
     * Reconciles the upload flags with the host's copy. If the phone has auto-upload on or an import state,
     * the local state is pushed to the host; otherwise the host's flags (if any) are stored locally.
     */
    public static void syncUploadFromHost(Context c, String hid, String account, JSONObject s) {
        if (c == null || hid == null || hid.isEmpty() || account == null || account.isEmpty()) return;
        boolean localAuto = autoUpload(c, hid, account);
        String localImport = importState(c, hid, account);
        // The phone holds its own state: push it to the host.
        if (localAuto || (localImport != null && !localImport.isEmpty())) {
            pushUploadToHost(c);
            return;
        }
        if (s == null) return;
        // Only the exact value 1 counts as on.
        boolean hostAuto = s.optInt("autoup", 0) == 1;
        long hostSince;
        try {
            String v = s.optString("autosince", "");
            // "autosince" may arrive as a string or a number. "", "0" and "null" mean unset. A
            // value that Long.parseLong rejects is retried through optLong, which gives 0 when it
            // cannot read a number.
            hostSince = (v == null || v.isEmpty() || "0".equals(v) || "null".equals(v)) ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) { hostSince = s.optLong("autosince", 0); } // fall back to numeric parsing
        String hostImport = s.optString("import", "");
        // The host's flags only ever add. Host auto off never turns local auto off, and an empty
        // host import never clears the local one.
        if (!hostAuto && (hostImport == null || hostImport.isEmpty())) return;

        SharedPreferences.Editor e = sp(c).edit();
        if (hostAuto) {
            e.putBoolean(scoped(K_AUTO, hid, account), true);
            // If the host has no start time, the current time is used.
            e.putLong(scoped(K_AUTO_SINCE, hid, account), hostSince > 0 ? hostSince : System.currentTimeMillis());
        }
        if (hostImport != null && !hostImport.isEmpty()) {
            e.putString(scoped(K_IMPORT, hid, account), hostImport);
        }
        e.apply();
    }

    /**
     * Phone → host: push the session account's upload flags to devicesync in the background.
     */
    public static void pushUploadToHost(Context c) {
        // Without a logged-in session, or without a session hid and account, nothing is sent.
        if (c == null || !Session.loggedIn()) return;
        String hid = Session.hid();
        String acc = Session.account();
        if (hid.isEmpty() || acc.isEmpty()) return;
        // The values are read on the calling thread before Bg.run, so the background call sends
        // this snapshot. The result is ignored (null callback).
        final boolean on = autoUpload(c, hid, acc);
        final long since = autoSince(c, hid, acc);
        final String imp = importState(c, hid, acc);
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.call("devicesync",
                        Api.form("autoup", on ? "1" : "0", "autosince", String.valueOf(since),
                                "import", imp == null ? "" : imp));
            }
        }, null);
    }

    public static boolean cloudNoticeOk(Context c, String hid) {
        // A null or empty hid always reads false, and the setter ignores it.
        return hid != null && !hid.isEmpty() && sp(c).getBoolean(key(K_CLOUD_NOTICE, hid), false);
    }

    public static void setCloudNoticeOk(Context c, String hid) {
        if (hid != null && !hid.isEmpty())
            sp(c).edit().putBoolean(key(K_CLOUD_NOTICE, hid), true).apply();
    }

    private static String scoped(String base, String hid, String account) {
        // Null parts become empty. For example, ("auto", "h1", "bob") gives "auto@h1:bob" and
        // (..., null, null) gives "auto@:".
        return base + "@" + (hid == null ? "" : hid) + ":" + (account == null ? "" : account);
    }

    public static boolean importBg(Context c, String hid, String account) {
        return sp(c).getBoolean(scoped(K_IMPORT_BG, hid, account), false);
    }

    public static void setImportBg(Context c, String hid, String account, boolean on) {
        sp(c).edit().putBoolean(scoped(K_IMPORT_BG, hid, account), on).apply();
    }

    public static String todoShut(Context c, String hid, String account) {
        return sp(c).getString(scoped(K_TODO_SHUT, hid, account), "");
    }
    public static void setTodoShut(Context c, String hid, String account, String hhmm) {
        sp(c).edit().putString(scoped(K_TODO_SHUT, hid, account), hhmm == null ? "" : hhmm).apply();
    }

    /** Whether the Bluetooth hint was already shown. */
    public static boolean bleTold(Context c, String hid, String account) {
        return sp(c).getBoolean(scoped(K_BLE_TOLD, hid, account), false);
    }
    public static void setBleTold(Context c, String hid, String account) {
        sp(c).edit().putBoolean(scoped(K_BLE_TOLD, hid, account), true).apply();
    }

    /** Recent searches for the pinned hid and account, newest first. */
    public static List<String> recentSearches(Context c) {
        List<String> out = new ArrayList<String>();
        // The list belongs to the pinned hid and the current account(), so switching either shows
        // a different list.
        String raw = sp(c).getString(scoped(K_RECENT_SEARCH, pinnedHid(c), account(c)), "");
        // Blank lines are dropped and entries trimmed; a missing value gives an empty list.
        for (String s : raw.split("\n")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** Stored inbox unread count. */
    public static int inboxUnread(Context c, String hid, String account) {
        return sp(c).getInt(scoped(K_INBOX_UNREAD, hid, account), 0);
    }
    public static void setInboxUnread(Context c, String hid, String account, int n) {
        // Without a hid and account the count is not stored.
        if (hid == null || hid.isEmpty() || account == null || account.isEmpty()) return;
        sp(c).edit().putInt(scoped(K_INBOX_UNREAD, hid, account), n).apply();
    }
    public static String inboxLocalRead(Context c, String hid, String account, String sess) {
        // The session id is appended before scoping, e.g. "inbox_local_read_S1@h1:bob".
        return sp(c).getString(scoped(K_INBOX_READ + "_" + sess, hid, account), "");
    }
    public static void setInboxLocalRead(Context c, String hid, String account, String sess, String v) {
        sp(c).edit().putString(scoped(K_INBOX_READ + "_" + sess, hid, account), v == null ? "" : v).apply();
    }
    public static String inboxLocalGone(Context c, String hid, String account, String sess) {
        return sp(c).getString(scoped(K_INBOX_GONE + "_" + sess, hid, account), "");
    }
    public static void setInboxLocalGone(Context c, String hid, String account, String sess, String v) {
        sp(c).edit().putString(scoped(K_INBOX_GONE + "_" + sess, hid, account), v == null ? "" : v).apply();
    }
    /** "statusVer|sessions" stored for the given id. */
    public static String inboxLocalAt(Context c, String hid, String account, String id) {
        return sp(c).getString(scoped(K_INBOX_AT + "_" + id, hid, account), "");
    }
    public static void setInboxLocalAt(Context c, String hid, String account, String id, String statusVer, int sessions) {
        // For example, ("v3", 2) stores "v3|2", and a null statusVer stores "|2".
        String v = (statusVer == null ? "" : statusVer) + "|" + sessions;
        sp(c).edit().putString(scoped(K_INBOX_AT + "_" + id, hid, account), v).apply();
    }

    /** Move a search term to the front of the recent list (deduplicated, at most RECENT_SEARCH_MAX kept). */
    public static void addRecentSearch(Context c, String q) {
        if (q == null || q.trim().isEmpty()) return;
        // A newline is the stored separator, so a newline in a term becomes a space.
        q = q.trim().replace('\n', ' ');
        List<String> cur = recentSearches(c);
        // Only an exact, case-sensitive match is removed before the term is put at the front.
        cur.remove(q);
        cur.add(0, q);
        StringBuilder sb = new StringBuilder();
        // At most RECENT_SEARCH_MAX (5) are kept. Adding a sixth distinct term drops the oldest.
        for (int i = 0; i < cur.size() && i < RECENT_SEARCH_MAX; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(cur.get(i));
        }
        sp(c).edit().putString(scoped(K_RECENT_SEARCH, pinnedHid(c), account(c)), sb.toString()).apply();
    }
    private static final int RECENT_SEARCH_MAX = 5;

    /** Value for the pinned hid, falling back to the global value. */
    private static String one(Context c, String base) {
        SharedPreferences p = sp(c);
        String hid = p.getString(K_PINNED, "");
        // With no pin only the global value exists. Otherwise the scoped entry wins even when it
        // holds an empty string, because the fallback covers only a missing key. migrate() writes
        // scoped keys for every login value, so after it the global values are no longer read for
        // that hid.
        if (hid.isEmpty()) return p.getString(base, "");
        // Scoped value if present, otherwise the global one.
        return p.getString(key(base, hid), p.getString(base, ""));
    }

    /** Write both the global value and the pinned hid's value (null is stored as empty). */
    private static void put(Context c, String base, String v) {
        String hid = pinnedHid(c);
        if (v == null) v = "";
        // The global value is always written, so it follows the last write for any hid. The scoped
        // copy is written only while a hid is pinned.
        SharedPreferences.Editor e = sp(c).edit().putString(base, v);
        if (!hid.isEmpty()) e.putString(key(base, hid), v);
        e.apply();
    }

    private static String key(String base, String hid) {
        return base + "@" + hid;
    }
}
