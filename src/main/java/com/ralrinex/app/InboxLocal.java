/*
 * Builds the one local letter, the update notice, from the Updater offer. Its time, read flag and
 * gone flag are kept in Prefs under the current host id and account. The flags are keyed by
 * version, so a newer version shows up as a fresh unread letter.
 */
package com.ralrinex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 本机信：现在只有一封，Updater 查到的新版。已读 / 删掉按版本号记在 Prefs 里，
 * 出了更新的版本又是一封未读的新信。
 */
public final class InboxLocal {
    private static final String UPDATE = "update";

    private InboxLocal() {}

    /** 没删掉的本机信 */
    public static List<InboxItem> list(Context c) {
        List<InboxItem> out = new ArrayList<InboxItem>();
        InboxItem u = updateOf(c);
        if (u != null) out.add(u);
        return out;
    }

    /** 更新信；没有新版或已删掉时为 null */
    public static InboxItem updateOf(Context c) {
        Updater.Offer o = Updater.offerOf(c);
        // With no offer or an empty version, there is no letter.
        if (o == null || o.ver.isEmpty()) return null;
        String hid = Session.hid(), acc = Session.account();
        // A non-empty gone flag for this version means the user deleted it.
        if (!Prefs.inboxLocalGone(c, hid, acc, o.ver).isEmpty()) return null;
        // 信的时间 = 头一回见到这个版本的时刻，记成 "版本|秒"
        String at = Prefs.inboxLocalAt(c, hid, acc, UPDATE);
        int bar = at.indexOf('|');
        int time = 0;
        // The stored time is reused only if its version matches. Stored "1.1|500" with offer 1.2
        // fails the check, so the current time is written under 1.2.
        if (bar >= 0 && at.substring(0, bar).equals(o.ver)) {
            try { time = Integer.parseInt(at.substring(bar + 1)); } catch (NumberFormatException ignored) {}
        }
        if (time <= 0) {
            time = (int) (System.currentTimeMillis() / 1000);
            Prefs.setInboxLocalAt(c, hid, acc, UPDATE, o.ver, time);
        }
        InboxItem it = new InboxItem();
        it.sess = o.ver;
        it.kind = UPDATE;
        it.title = c.getString(R.string.update_title, o.ver);
        it.text = o.notes;
        it.time = time;
        // Stays unread until markRead stores a flag for this version.
        it.unread = Prefs.inboxLocalRead(c, hid, acc, o.ver).isEmpty();
        return it;
    }

    public static void markRead(Context c, InboxItem it) {
        Prefs.setInboxLocalRead(c, Session.hid(), Session.account(), it.sess, "1");
        // Updates the in-memory item too, so the list shows it as read without a reload.
        it.unread = false;
        LauncherBadge.apply(c);
    }

    public static void delete(Context c, InboxItem it) {
        Prefs.setInboxLocalGone(c, Session.hid(), Session.account(), it.sess, "1");
        // Only the flag is stored; removing the item from the shown list is up to the caller.
        LauncherBadge.apply(c);
    }
}
