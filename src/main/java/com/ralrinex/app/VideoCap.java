/*
 * Shows the user a sheet of fixed video size caps and sends the chosen one to the host. pick marks
 * the current cap and blocks options above the host's own limit. It calls set only for a
 * different, allowed value. set posts the value in the background and reopens this account's
 * pending videos at the size the server returns. On success it records the new cap and runs the
 * caller's callback.
 */
package com.ralrinex.app;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.Callable;

/**
 * 设置录像上限：20 / 50 / 100 / 200 MB。
 *
 * <p>{@link Session#videoCap()} 为 0 时不支持，入口收起。
 */
public final class VideoCap {

    /** 可选档位（MB）。 */
    private static final int[] OPTIONS = {20, 50, 100, 200};

    /** 各档的说明文字。 */
    private static final int[] NOTES = {
            R.string.video_cap_20,
            R.string.video_cap_50,
            R.string.video_cap_100,
            R.string.video_cap_200,
    };

    private VideoCap() {}

    /** 主机给了上限才显示入口。 */
    public static boolean supported() { return Session.videoCap() > 0; }

    /** 当前上限的文字。 */
    public static String note(Context c) {
        return c.getString(R.string.video_cap_mb, Session.videoCap());
    }

    /**
     * Set before a request goes out and cleared in its completion callback, so a second choice
     * made while one is in flight is dropped.
     */
    private static boolean sBusy;

    /**
     * 切换上限弹窗，选中即写。
     */
    public static void pick(final Context c, final Runnable after) {
        final int cur = Session.videoCap();
        final int sys = Session.videoCapSys();
        Sheet s = Sheet.of(c)
                .title(c.getString(R.string.video_cap_title))
                .label(c.getString(R.string.video_cap_tip));
        for (int i = 0; i < OPTIONS.length; i++) {
            final int mb = OPTIONS[i];
            // 超过主机上限的档位点了只提示，不提交
            final boolean enabled = sys <= 0 || mb <= sys;
            // Example: with a host limit of 100, the 200 MB row gets the host-limit note and only
            // shows a toast when tapped. A limit of 0 or less enables every row. NOTES is indexed
            // in step with OPTIONS.
            final String des = c.getString(enabled ? NOTES[i] : R.string.video_cap_host_no);
            final String title = c.getString(R.string.video_cap_mb, mb);
            final int icon = mb == cur ? R.drawable.ic_check : 0;
            final boolean can = enabled;
            s.item(title, icon, des, new Runnable() {
                @Override public void run() {
                    if (!can) {
                        Toast.makeText(c, R.string.video_cap_host_no, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Choosing the cap already in effect sends nothing.
                    if (mb != cur) set(c.getApplicationContext(), mb, after);
                }
            });
        }
        s.cancel().show();
    }

    private static void set(final Context app, final int mb, final Runnable after) {
        if (sBusy) return;
        sBusy = true;
        // 服务端回了新上限就按它重开本账号的待传录像
        final String hid = Session.hid();
        final String account = Session.account();
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                Api.Res r = Session.call("videocapset", Api.form("mb", String.valueOf(mb)));
                if (r != null && r.ok() && r.info != null) {
                    long server = r.info.optLong("videomaxsize", 0);
                    if (server > 0 && !hid.isEmpty() && !account.isEmpty()) {
                        // Uses the server's videomaxsize, which need not equal the requested mb.
                        UploadDb.get(app).reopenVideos(hid, account, server);
                    }
                }
                return r;
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                sBusy = false;
                if (r != null && r.ok()) {
                    Session.noteVideoCap(r.info);
                    Toast.makeText(app, app.getString(R.string.video_cap_done, Session.videoCap()),
                            Toast.LENGTH_SHORT).show();
                    if (after != null) after.run();
                } else {
                    Toast.makeText(app, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_LONG).show();
                    // A reset response drops the session and sends the user back to login.
                    if (r != null && r.reset()) Session.kickToLogin(app, r.msg);
                }
            }
        });
    }
}
