package com.ralrinex.app;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.Callable;

/**
 * rotates a photo on the server and updates the item's size, rotation and
 * edit version from the reply.
 */
public final class PhotoRotate {

    private PhotoRotate() {}

    public interface Done { void run(boolean ok); }

    /** absolute target angle from a current angle and a delta, in 0..359. */
    public static int targetOf(int cur, int delta) {
        // java's % keeps the sign of the left side, hence the + 360: targetOf(90, -180) gives -90
        // % 360 = -90, then 270. targetOf(270, 90) gives 0.
        return ((cur + delta) % 360 + 360) % 360;
    }

    /**
     * rotate the photo to target (a multiple of 90 in 0..359). done gets false
     * at once for an invalid photo or angle, else the outcome of the call.
     */
    public static void save(Context ctx, PhotoItem p, int target, Done done) {
        // done is required; it runs at once, before any request, for a bad photo or angle.
        if (p == null || p.id <= 0 || target % 90 != 0 || target < 0 || target >= 360) {
            done.run(false);
            return;
        }
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("photorotate", Api.form(
                        "pid", String.valueOf(p.id),
                        "rotate", String.valueOf(target)),
                        120 * 1000);
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (r == null || !r.ok() || r.info == null) {
                    Toast.makeText(ctx, r == null ? ctx.getString(R.string.todo_offline) : r.msg, Toast.LENGTH_SHORT).show();
                    if (r != null && r.reset()) Session.kickToLogin(ctx, r.msg);
                    done.run(false);
                    return;
                }
                int w = r.info.optInt("width", 0), h = r.info.optInt("height", 0);
                // size changes only when the reply gives both sides above 0.
                if (w > 0 && h > 0) { p.width = w; p.height = h; }
                // a reply without rotate keeps the requested target.
                p.rotate = r.info.optInt("rotate", target);
                // the server's edit version when given, else the next one
                int ver = r.info.optInt("editver", p.editver + 1);
                p.editver = ver;
                // noting the version changes the Glide signature, so cached images of the photo
                // load again.
                PhotoVer.note(p.id, ver);
                Toast.makeText(ctx, r.msg != null && !r.msg.isEmpty() ? r.msg : ctx.getString(R.string.rotate_done), Toast.LENGTH_SHORT).show();
                done.run(true);
            }
        });
    }
}
