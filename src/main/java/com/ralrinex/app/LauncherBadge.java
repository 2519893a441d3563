/*
 * Computes one attention count and pushes it to the launcher icon in two ways: vendor-specific
 * launcher broadcasts, and a silent notification whose number badge-aware launchers can show.
 * apply loads the session and takes the unread inbox count. Only when that count is zero and
 * auto-upload is on does it take the count of unseen auto-uploaded photos. A static signature of
 * kind plus count skips repeat work. apply is synchronized, so concurrent callers cannot
 * interleave updates.
 */
package com.ralrinex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * 桌面图标上的小数字——只显示"瞟一眼知道有没有事"。
 */
public final class LauncherBadge {

    /**
     * Last pushed signature. It is static, so it lasts only for the process, and the first call
     * always pushes because "" never matches a signature.
     */
    private static String sLast = "";

    private LauncherBadge() {}

    public static synchronized void apply(Context app) {
        Context a = app.getApplicationContext();
        Session.load(a);
        String hid = Session.hid();
        String acc = Session.account();
        // Stays 0 when logged out or missing a host or account, which clears the badge.
        int n = 0;
        boolean wantNoteOnly = false;
        if (Session.loggedIn() && !hid.isEmpty() && !acc.isEmpty()) {
            int inbox = Inbox.badge(a);
            n = inbox;
            // Unread messages take precedence: with inbox 3 and 10 unseen photos the badge shows 3
            // as a message count.
            if (inbox > 0) {
                wantNoteOnly = true;
            } else if (Prefs.autoUpload(a, hid, acc)) {
                n = Prefs.unseenAuto(a, hid, acc);
            }
        }
        // Kind and count together make the signature, so a change from 2 photos to 2 messages
        // still repaints. Example: no inbox and 5 unseen photos gives "p5", and a negative count
        // becomes "p0" or "m0".
        String sig = (wantNoteOnly ? "m" : "p") + Math.max(0, n);
        if (sig.equals(sLast)) return;
        sLast = sig;

        oem(a, n);
        notify(a, n, wantNoteOnly);
    }

    private static void notify(Context ctx, int n, boolean note) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // A count of zero or below removes the notification instead of posting an empty one.
        if (n <= 0) {
            nm.cancel(NOTE_ID);
            return;
        }
        // Channels are created lazily, right before the first post that needs them.
        ensureChannels(nm);

        // SINGLE_TOP and CLEAR_TOP bring back an existing MainActivity. The "inbox" extra is added
        // only for the message kind.
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (note) open.putExtra("inbox", true);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras on each post, so switching kinds changes where a tap leads.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = note
                ? ctx.getString(R.string.badge_note_msg, n)
                : ctx.getString(R.string.badge_note_photo, n);

        // Kind picks the channel and icon. setNumber carries the count for launchers that read
        // notifications. The notification is silent, alerts at most once and is not
        // auto-cancelled, so it stays until the count drops to zero.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx,
                note ? CH_MSG : CH)
                .setSmallIcon(note ? R.drawable.ic_comment : R.drawable.ic_upload)
                .setContentTitle(ctx.getString(R.string.launcher_label))
                .setContentText(title)
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setNumber(n)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(true);
        nm.notify(NOTE_ID, b.build());
    }

    private static final String CH = "auto_unseen_v2";
    private static final String CH_MSG = "inbox_unread";
    /**
     * Both kinds share this id, so a message notification replaces a photo one instead of stacking
     * beside it.
     */
    private static final int NOTE_ID = 4103;

    /**
     * Each channel is created only when missing, so an existing channel and any user changes to it
     * are left as they are.
     */
    private static void ensureChannels(NotificationManager nm) {
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(channel(CH, "新照片进了相册",
                    "自动上传完成、还没打开 App 看过时，桌面图标上显示张数。"));
        }
        if (nm.getNotificationChannel(CH_MSG) == null) {
            nm.createNotificationChannel(channel(CH_MSG, "未读消息",
                    "有评论、家享、今日拾光等消息还没看时，桌面图标上显示条数。"));
        }
    }

    /**
     * Default importance with badges on, but no sound and no vibration.
     */
    private static NotificationChannel channel(String id, String name, String desc) {
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(desc);
        ch.setShowBadge(true);
        ch.setSound(null, null);
        ch.enableVibration(false);
        return ch;
    }

    // ── OEM 数字 ───────────────────────────────────────

    private static void oem(Context ctx, int n) {
        final String pkg = ctx.getPackageName();
        // Launcher component name used by the vendor protocols that expect a class.
        final String cls = pkg + ".SplashActivity";
        // Every vendor variant is sent on every device, and a broadcast with no receiver simply
        // has no effect.
        xiaomi(ctx, pkg, cls, n);
        huawei(ctx, pkg, cls, n);
        oppo(ctx, pkg, n);
        vivo(ctx, pkg, cls, n);
        samsung(ctx, pkg, cls, n);
    }

    /**
     * Exceptions are swallowed so one failed broadcast cannot stop the rest. A null package sends
     * an unrestricted broadcast.
     */
    private static void send(Context ctx, Intent i, String pkg) {
        try {
            if (pkg != null) i.setPackage(pkg);
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    private static void xiaomi(Context ctx, String pkg, String cls, int n) {
        // A count of zero or below sends empty text, which clears the number.
        String text = n <= 0 ? "" : String.valueOf(n);
        // Tries two named launcher packages and then an unrestricted broadcast, giving three
        // broadcasts per call.
        for (String launcher : new String[]{ "com.miui.home", "com.mi.android.globallauncher", null }) {
            Intent i = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            i.putExtra("android.intent.extra.update_application_component_name", pkg + "/" + cls);
            i.putExtra("android.intent.extra.update_application_message_text", text);
            send(ctx, i, launcher);
        }
    }

    private static void huawei(Context ctx, String pkg, String cls, int n) {
        String[] uris = {
                "content://com.huawei.android.launcher.settings/badge/",
                "content://com.huawei.launcher.settings/badge/",
                "content://com.hihonor.android.launcher.settings/badge/"
        };
        // One bundle serves all three provider URIs with the count clamped at 0, and each URI that
        // fails to answer is skipped silently.
        Bundle b = new Bundle();
        b.putString("package", pkg);
        b.putString("class", cls);
        b.putInt("badgenumber", Math.max(0, n));
        for (String u : uris) {
            try {
                ctx.getContentResolver().call(Uri.parse(u), "change_badge", null, b);
            } catch (Exception ignored) {}
        }
    }

    private static void oppo(Context ctx, String pkg, int n) {
        for (String launcher : new String[]{ "com.oppo.launcher", "com.android.launcher", null }) {
            Intent i = new Intent("com.oppo.unsettledevent");
            i.putExtra("packageName", pkg);
            // The same count goes into both extras.
            i.putExtra("number", n);
            i.putExtra("upgradeNumber", n);
            send(ctx, i, launcher);
        }
    }

    private static void vivo(Context ctx, String pkg, String cls, int n) {
        for (String launcher : new String[]{ "com.bbk.launcher2", "com.vivo.launcher", null }) {
            Intent i = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            i.putExtra("packageName", pkg);
            i.putExtra("className", cls);
            i.putExtra("notificationNum", n);
            send(ctx, i, launcher);
        }
    }

    private static void samsung(Context ctx, String pkg, String cls, int n) {
        for (String launcher : new String[]{ "com.sec.android.app.launcher",
                "com.sec.android.app.twlauncher", null }) {
            Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            i.putExtra("badge_count", n);
            i.putExtra("badge_count_package_name", pkg);
            i.putExtra("badge_count_class_name", cls);
            send(ctx, i, launcher);
        }
    }
}
