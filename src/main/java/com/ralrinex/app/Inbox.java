/*
 * Keeps the inbox unread count in Prefs, keyed by host id and account, refreshes the launcher
 * badge and wraps the inbox server calls. Server responses reach setUnread through takeUnread or
 * takeCount; setUnread clamps the value and reapplies the badge.
 */
package com.ralrinex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Inbox {

    private Inbox() {}

    public static int unread(Context c) {
        // Session is loaded first because the Prefs key depends on hid and account.
        Session.load(c);
        return Prefs.inboxUnread(c, Session.hid(), Session.account());
    }

    /** 保存未读数并刷新启动器角标 */
    public static void setUnread(Context c, int n) {
        Context app = c.getApplicationContext();
        Session.load(app);
        // Negative counts are stored as 0.
        Prefs.setInboxUnread(app, Session.hid(), Session.account(), Math.max(0, n));
        LauncherBadge.apply(app);
    }

    public static void takeUnread(Context c, JSONObject info) {
        // A missing key leaves the stored count unchanged, while a present key, even 0, overwrites
        // it.
        if (info == null || !info.has("inbox_unread")) return;
        setUnread(c, info.optInt("inbox_unread", 0));
    }

    public static void takeCount(Context c, JSONObject info) {
        if (info == null || !info.has("unread")) return;
        setUnread(c, info.optInt("unread", 0));
    }

    /** 角标数：未读数，本地更新消息未读时再加一 */
    public static int badge(Context c) {
        // The local update message adds one when unread, so four unread plus an unread update
        // shows five.
        int n = unread(c);
        InboxItem u = InboxLocal.updateOf(c);
        return u != null && u.unread ? n + 1 : n;
    }

    public static Api.Res list(int beforeId) {
        // A positive id asks for messages before it; 0 or less fetches the newest page.
        return Session.call("inbox", beforeId > 0
                ? Api.form("before", String.valueOf(beforeId)) : Api.form());
    }

    public static Api.Res unreadCall() {
        return Session.call("inboxunread", Api.form());
    }

    /** 直接请求未读数；未登录时返回 null */
    public static Api.Res unreadQuiet(Context c) {
        Context app = c.getApplicationContext();
        Session.load(app);
        if (!Session.loggedIn()) return null;
        Map<String, String> f = Api.form(
                "appver", "1.222",
                "deviceid", Prefs.deviceId(app),
                "phonekey", Prefs.phoneKey(app));
        return Api.call(Session.base(), "inboxunread", f, Session.token(), 10000);
    }

    public static Api.Res read(String ids) {
        // A null id list is sent as an empty string.
        return Session.call("inboxread", Api.form("ids", ids == null ? "" : ids));
    }

    public static Api.Res del(String ids) {
        return Session.call("inboxdel", Api.form("ids", ids == null ? "" : ids));
    }

    static List<InboxItem> of(JSONArray arr) {
        List<InboxItem> out = new ArrayList<>();
        // A null array yields an empty list; entries InboxItem.from returns null for are dropped.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            InboxItem it = InboxItem.from(arr.optJSONObject(i));
            if (it != null) out.add(it);
        }
        return out;
    }

    /** 把主机上的消息 id 用逗号连起来，跳过本地消息 */
    static String joinHostIds(List<InboxItem> items) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            InboxItem it = items.get(i);
            if (it.local() || it.id <= 0) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(it.id);
        }
        return ids.toString();
    }
}
