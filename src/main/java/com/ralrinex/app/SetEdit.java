/*
 * Builds the bottom-sheet menus and background requests that rename, create, delete and change the
 * photos of a NamedSet. Each request runs Session.call inside Bg.run, and the result is handled in
 * a Bg.Done callback. A missing or failed result goes to fail. A success shows the server message,
 * calls Dirty.collections and reports back through Done. The menus lead to rename and confirmDel,
 * and only confirmDel reaches del. The set's act method turns a short verb such as "del" or "edit"
 * into the action that is called.
 */
package com.ralrinex.app;

import android.content.Context;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.Callable;

/** 相册：改名、删除、加减照片。 */
public final class SetEdit {
    /**
     * Everything here is a static helper, so the constructor is private and nothing creates an
     * instance.
     */
    private SetEdit() {}

    /** 菜单：重命名 / 删除。 */
    public static void open(final Context ctx, final NamedSet set, final Done done) {
        // Tapping delete opens confirmDel rather than deleting. Sheet dismisses first and then
        // posts the chosen action, so the next sheet opens after this one has closed.
        Sheet.of(ctx)
                .title(set.label())
                .item(ctx.getString(R.string.set_rename), R.drawable.ic_edit, () -> rename(ctx, set, done))
                .divider()
                .danger("删除" + set.word(), R.drawable.ic_trash, () -> confirmDel(ctx, set, done))
                .cancel()
                .show();
    }

    /** 相册内菜单：重命名、加照片、推荐照片、删除。 */
    public static void openInSet(final Context ctx, final NamedSet set, final Done done) {
        // Both picker entries open PickActivity for the same set and differ only in the boolean:
        // false for the add entry, true for the recommend entry.
        Sheet.of(ctx)
                .title(set.label())
                .item(ctx.getString(R.string.set_rename), R.drawable.ic_edit, () -> rename(ctx, set, done))
                .item(ctx.getString(R.string.set_add_photos), R.drawable.ic_add, () ->
                        PickActivity.open(ctx, set, false))
                .item(ctx.getString(R.string.set_recommend), R.drawable.ic_magic, () ->
                        PickActivity.open(ctx, set, true))
                .divider()
                .danger("删除" + set.word(), R.drawable.ic_trash, () -> confirmDel(ctx, set, done))
                .cancel()
                .show();
    }

    /** 改名。成功后通过 Done 回传 NamedSet，让调用方更新。 */
    public static void rename(final Context ctx, final NamedSet set, final Done done) {
        // Sheet.ask pre-fills the current name and trims the input. A name of only spaces
        // therefore arrives empty and is rejected here, and no request is sent.
        Sheet.ask(ctx, set.word() + "叫什么", "比如：孩子的第一年", set.name, name -> {
            if (name.isEmpty()) {
                Toast.makeText(ctx, set.word() + "得有个名字", Toast.LENGTH_SHORT).show();
                return;
            }
            // The rename form holds only sid and name. deleted=false, so Done receives the updated
            // set rather than a removal.
            send(ctx, set, Api.form("sid", String.valueOf(set.id), "name", name), done, false);
        });
    }

    /** 删除前再确认一次 —— 照片不会被删，只是不再归到一起，用户得明白这点。 */
    private static void confirmDel(final Context ctx, final NamedSet set, final Done done) {
        // The row count in the title comes from set.count as it is held locally, and this danger
        // row is the only caller of del.
        Sheet.of(ctx)
                .title("删除「" + set.label() + "」？里面那 " + set.count + " 张照片还在，只是不再归到一起")
                .danger("删除" + set.word(), R.drawable.ic_trash, () -> del(ctx, set, done))
                .cancel()
                .show();
    }

    /**
     * Sends only sid to the delete action. Done gets the same set object with deleted=true, and
     * set.apply is not called because no card comes back.
     */
    private static void del(final Context ctx, final NamedSet set, final Done done) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call(set.act("del"),
                        Api.form("sid", String.valueOf(set.id)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                // A null result means no response arrived at all; fail tells that case apart from
                // an error reply.
                if (r == null || !r.ok()) {
                    fail(ctx, r);
                    return;
                }
                Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
                // Collections are marked dirty before Done runs, so anything Done starts already
                // sees the mark.
                Dirty.collections();
                if (done != null) done.run(set, true);
            }
        });
    }

    /** 新建。 */
    public static void create(final Context ctx, final String kind, final Done done) {
        // The placeholder has id 0 and an empty name, and it exists only so word() and act() can
        // work for this kind before the server assigns an id.
        final NamedSet blank = new NamedSet(kind, 0, "", "", 0);
        Sheet.ask(ctx, "新" + blank.word() + "叫什么", "比如：孩子的第一年", "", name -> {
            if (name.isEmpty()) {
                Toast.makeText(ctx, blank.word() + "得有个名字", Toast.LENGTH_SHORT).show();
                return;
            }
            Bg.run(new Callable<Api.Res>() {
                @Override public Api.Res call() {
                    // Creation sends only the name and no sid, because no id exists yet.
                    return Session.call(blank.act("new"), Api.form("name", name));
                }
            }, new Bg.Done<Api.Res>() {
                @Override public void run(Api.Res r) {
                    if (r == null || !r.ok()) {
                        fail(ctx, r);
                        return;
                    }
                    Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
                    Dirty.collections();
                    // The new set takes its id from r.info, falling back to 0 when "id" is
                    // missing, and starts with a count of 0.
                    if (done != null) done.run(new NamedSet(kind, r.info.optInt("id", 0), name, "", 0), false);
                }
            });
        });
    }

    /**
     * 加减照片。remove=false 加，=true 减。
     * 回来的卡片直接套用到 set 上。
     */
    public static void photos(final Context ctx, final NamedSet set, final String pids,
                              final boolean remove, final Done done) {
        // pids goes through as one form value in whatever format the caller built. remove chooses
        // between the "remove" and "add" actions.
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call(set.act(remove ? "remove" : "add"),
                        Api.form("sid", String.valueOf(set.id), "pids", pids));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (r == null || !r.ok()) {
                    fail(ctx, r);
                    return;
                }
                Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
                // Here the card is nested under "card" in r.info and is applied to the caller's
                // set in place, so Done receives the same object carrying the new values.
                set.apply(CardItem.from(r.info.optJSONObject("card")));
                Dirty.collections();
                if (done != null) done.run(set, false);
            }
        });
    }

    /**
     * Shared edit path used by rename. Unlike photos, the whole r.info is treated as the card, and
     * deleted is simply passed on to Done.
     */
    private static void send(final Context ctx, final NamedSet set,
                             final Map<String, String> form, final Done done,
                             final boolean deleted) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call(set.act("edit"), form);
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (r == null || !r.ok()) {
                    fail(ctx, r);
                    return;
                }
                Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
                set.apply(CardItem.from(r.info));
                // 活动相册改名后，同步到照片分组。
                if ("activity".equals(set.kind)) {
                    // This runs after set.apply, so the group receives whatever name the set holds
                    // once the reply card has been applied.
                    PhotoGroup.rename(set.id, set.name);
                }
                Dirty.collections();
                if (done != null) done.run(set, deleted);
            }
        });
    }

    /**
     * Three outcomes: no result gives a connection toast, a reset() reply sends the user to login
     * with the server message, and any other failure shows r.msg.
     */
    private static void fail(Context ctx, Api.Res r) {
        if (r == null) {
            Toast.makeText(ctx, "连不上相册主机", Toast.LENGTH_SHORT).show();
            return;
        }
        if (r.reset()) {
            Session.kickToLogin(ctx, r.msg);
            return;
        }
        Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only del passes deleted=true; rename, create and photos pass false.
     */
    public interface Done {
        void run(NamedSet set, boolean deleted);
    }
}
