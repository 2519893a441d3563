/*
 * Joins an album with an invite code. There are three entry points: ask for manual entry,
 * checkClipboard for copied invites, and offerPassword after the restart. parse reads
 * "label：value" lines using labels from resources. join resolves the host through where off the
 * main thread, calls Session.joinInvite, saves the mode in Prefs, and restarts MainActivity with
 * EXTRA_JOINED. offerPassword then consumes that extra.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 用邀请码加入一台相册：手输、剪贴板里发现，加入后提醒设密码。
 * 邀请文字是主机 invitemake 给的，一行一项「标签：值」，同 AccountShare 分享的格式。
 */
final class InviteJoin {
    /** MainActivity 的 extra：刚用邀请码加入。 */
    static final String EXTRA_JOINED = "invite_joined";

    /** 已经问过的那条剪贴板文字，同一条只问一次。 */
    private static String sAsked = "";

    private InviteJoin() {}

    /** 从邀请文字里拆出的几项。 */
    private static final class Invite {
        String code = "";
        String host = "";
        String mode = "";
    }

    /**
     * The answer is parsed as full invite text first, and then the fallbacks below fill in what is
     * missing.
     */
    static void ask(final Activity act) {
        Sheet.ask(act, act.getString(R.string.invite_ask_title),
                act.getString(R.string.invite_ask_hint), "", text -> {
                    Invite inv = parse(act, text);
                    // 手输的可以只是码本身
                    if (inv.code.isEmpty() && !text.isEmpty() && !text.contains("\n")) inv.code = text;
                    // 没带主机编号时用登录页上填着的
                    TextView box = act.findViewById(R.id.host);
                    // The host box exists only on the login screen; elsewhere findViewById returns
                    // null and the host stays empty.
                    if (inv.host.isEmpty() && box != null) inv.host = box.getText().toString().trim();
                    if (inv.code.isEmpty()) {
                        Toast.makeText(act, R.string.invite_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    join(act, inv);
                });
    }

    static void checkClipboard(final Activity act) {
        String text = clip(act);
        final Invite inv = parse(act, text);
        // sAsked is a static field, so the same clipboard text is offered once per process. It is
        // updated only when a code was found.
        if (inv.code.isEmpty() || text.equals(sAsked)) return;
        sAsked = text;
        Sheet.of(act).title(act.getString(R.string.invite_found_title))
                .label(act.getString(R.string.invite_found_note))
                .pair(act.getString(R.string.invite_found_no), act.getString(R.string.invite_found_ok),
                        false, () -> join(act, inv), null)
                .show();
    }

    /** 刚用邀请码进来：去掉标记，提议设个密码。 */
    static void offerPassword(final Activity act, Intent in) {
        if (in == null || !in.getBooleanExtra(EXTRA_JOINED, false)) return;
        // Removing the extra keeps the offer from showing again if this intent is handled once
        // more.
        in.removeExtra(EXTRA_JOINED);
        Sheet.of(act).title(act.getString(R.string.invite_pwd_set))
                .label(act.getString(R.string.invite_pwd_note))
                .pair(act.getString(R.string.invite_pwd_later), act.getString(R.string.invite_pwd_set),
                        false, () -> askPassword(act), null)
                .show();
    }

    private static void askPassword(final Activity act) {
        Sheet.askSecret(act, act.getString(R.string.invite_pwd_set),
                act.getString(R.string.share_pwd_note), pwd -> {
                    // A weak password shows a toast and opens the prompt again; only an accepted
                    // one is sent to the host.
                    if (AccountShare.weak(pwd)) {
                        Toast.makeText(act, R.string.share_pwd_weak, Toast.LENGTH_SHORT).show();
                        askPassword(act);
                        return;
                    }
                    Bg.run(() -> Session.call("passwordset", Api.form("password", pwd)), r -> {
                        // The result is dropped once the activity is closing, because the toast
                        // needs a live activity.
                        if (act.isFinishing()) return;
                        Toast.makeText(act, r == null ? "连不上相册主机" : r.msg,
                                Toast.LENGTH_SHORT).show();
                    });
                });
    }

    private static String clip(Context ctx) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData c = cm == null ? null : cm.getPrimaryClip();
            if (c == null || c.getItemCount() == 0) return "";
            CharSequence t = c.getItemAt(0).getText();
            return t == null ? "" : t.toString().trim();
        } catch (Exception e) {
            return "";          // 没焦点或被系统拦下
        }
    }

    private static Invite parse(Context ctx, String text) {
        Invite inv = new Invite();
        String kCode = ctx.getString(R.string.share_k_invite);
        String kHost = ctx.getString(R.string.share_k_host);
        String kMode = ctx.getString(R.string.share_k_mode);
        for (String line : text.split("\n")) {
            // A full-width colon is tried first, then an ASCII one. Splitting at the first colon
            // lets the value contain colons. Lines with no colon or an empty label are skipped.
            int at = line.indexOf('\uff1a');
            if (at < 0) at = line.indexOf(':');
            if (at <= 0) continue;
            String k = line.substring(0, at).trim(), v = line.substring(at + 1).trim();
            if (k.equals(kCode)) inv.code = v;
            else if (k.equals(kHost)) inv.host = v;
            else if (k.equals(kMode)) inv.mode = v;
        }
        return inv;
    }

    private static void join(final Activity act, final Invite inv) {
        Toast.makeText(act, R.string.invite_joining, Toast.LENGTH_SHORT).show();
        final Context app = act.getApplicationContext();
        Bg.run(() -> {
            Discovery.Result to = where(app, inv);
            // When no host is found, the Discovery reason becomes the error message with code -1.
            if (!to.found()) return new Api.Res(-1, to.reason, null);
            return Session.joinInvite(app, to.base, inv.code);
        }, r -> {
            if (r == null || !r.ok()) {
                if (act.isFinishing()) return;
                // A failure with an empty message falls back to the generic not-found text.
                String msg = r == null || r.msg.isEmpty() ? act.getString(R.string.invite_not_found) : r.msg;
                Ui.alert(act, msg);
                return;
            }
            // 记下后台类型，下次启动不再问
            boolean cloud = Discovery.isCloudBase(Session.base());
            Prefs.setMode(app, cloud ? Prefs.MODE_CLOUD : Prefs.MODE_LOCAL);
            Prefs.setModePromptVer(app, 222);
            if (cloud) Prefs.setCloudHost(app, Discovery.cloudHostLabel(app, Session.base()));
            String account = Session.account();
            Toast.makeText(app, account.isEmpty() ? app.getString(R.string.invite_joined)
                    : app.getString(R.string.invite_joined_as, account), Toast.LENGTH_LONG).show();
            Intent to = new Intent(app, MainActivity.class);
            // Starting from the application context needs NEW_TASK, and CLEAR_TASK drops the old
            // activity stack.
            to.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            to.putExtra(EXTRA_JOINED, true);
            app.startActivity(to);
        });
    }

    /** 邀请里的主机编号，云端用存着的主机编号，本地先试上次的地址、不通再找。后台调。 */
    private static Discovery.Result where(Context ctx, Invite inv) {
        // With no mode in the invite, the saved mode is used; otherwise only the cloud label
        // counts as cloud.
        boolean cloud = inv.mode.isEmpty() ? Prefs.cloud(ctx)
                : inv.mode.equals(ctx.getString(R.string.share_mode_cloud));
        // Precedence is the invite's host, then the saved cloud host when in cloud mode, then
        // none.
        String host = !inv.host.isEmpty() ? inv.host : cloud ? Prefs.cloudHost(ctx) : "";
        if (!host.isEmpty()) {
            return new Discovery.Result(Discovery.normalizeHttps(ctx,
                    Discovery.expandCloudHost(ctx, host)), "");
        }
        if (cloud) return new Discovery.Result(Session.base(), "不知道该连哪台主机，先填上主机编号");
        // Local mode starts the search from the last saved local address.
        return Discovery.find(ctx, Prefs.localBase(ctx), null);
    }
}
