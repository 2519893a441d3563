/*
 * Builds the edit sheet for one person and sends each chosen change to the photo host. Menu items
 * lead to the rename, relation, "me", merge and delete flows. Rename, relation and "me" changes go
 * through send, which rebuilds the person card from the reply plus the submitted params and hands
 * it to Done. Merge and delete go through act, which runs gone on success or home on failure. Both
 * paths call the host through Bg.run and show the host message as a toast. On success both mark
 * collections dirty, and a failed reply that asks for a reset sends the user back to login.
 */
package com.ralrinex.app;

import android.content.Context;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 人物的编辑弹层：改名 / 认亲戚 / 设成我 / 合并 / 删掉。 */
public final class PersonEdit {

    private PersonEdit() {}

    /**
     * Receives the card that mergeCard builds from the host reply and the submitted params.
     */
    public interface Done { void run(CardItem person); }

    /** 关系的三个小组, 与 REL_ITEMS 一一对应。 */
    private static final String[] REL_GROUP = {"家人", "长辈亲戚", "其他"};
    /**
     * Row g holds the presets listed under heading REL_GROUP[g], so both arrays must keep the same
     * length and order; isPreset scans every row to tell a preset from a typed relation.
     */
    private static final String[][] REL_ITEMS = {
            {"配偶", "父亲", "母亲", "儿子", "女儿", "兄弟", "姐妹"},
            {"祖父", "祖母", "外祖父", "外祖母", "叔伯", "姑姨", "亲戚"},
            {"朋友", "同事", "同学", "邻居"},
    };

    /** 不带照片数和 gone 回调的简版。 */
    public static void open(Context ctx, int personId, String name,
                            String relation, boolean isMe, Done done) {
        // A count of 0 leaves the photo count out of the merge prompt, and a null gone means
        // nothing runs after a merge or delete.
        open(ctx, personId, name, relation, isMe, 0, done, null);
    }

    /** count 用作合并时的提示; gone 在合并或删除成功后执行。 */
    public static void open(Context ctx, int personId, String name,
                            String relation, boolean isMe, int count, Done done, Runnable gone) {
        // A non-positive id opens no sheet at all.
        if (personId <= 0) return;
        // name and relation must be non-null, since isEmpty is called on them; an empty name gets
        // a placeholder title.
        Sheet s = Sheet.of(ctx).title(name.isEmpty() ? "这个人还没有名字" : name);
        s.item(ctx.getString(R.string.person_rename),
                R.drawable.ic_edit, name.isEmpty() ? "" : name,
                () -> askName(ctx, personId, name, done));
        s.item(ctx.getString(R.string.person_face),
                R.drawable.ic_tab_me, () -> MeFaceActivity.open(ctx, personId, 0));
        // The person marked as me gets no relation item.
        if (!isMe)
            s.item(ctx.getString(R.string.person_relation),
                    R.drawable.ic_tab_me, relation.isEmpty() ? "" : relation,
                    () -> askRelation(ctx, personId, relation, done));
        // The person already marked as me only gets the item that clears the flag.
        if (isMe)
            s.item(ctx.getString(R.string.person_unme),
                    R.drawable.ic_check, () -> setMe(ctx, personId, false, done));
        else if (!Session.hasMe())
            // 还没有认定"我"的时候才给出这一项。
            s.item(ctx.getString(R.string.person_setme),
                    R.drawable.ic_check, () -> setMe(ctx, personId, true, done));
        s.divider();
        s.item(ctx.getString(R.string.person_faces),
                R.drawable.ic_tab_search, () -> FacesActivity.openPerson(ctx, personId, name));
        s.item(ctx.getString(R.string.person_merge),
                R.drawable.ic_add, () -> pickMerge(ctx, personId, name, count, gone));
        s.divider();
        s.danger(ctx.getString(R.string.person_del),
                R.drawable.ic_trash, () -> confirmDel(ctx, personId, name, gone));
        // The cancel row is added last, below the delete row.
        s.cancel().show();
    }

    /** 直接改名, 成功后把更新过的人交给回调。 */
    public static void rename(Context ctx, int personId, String name, Done done) {
        // Sends the same "personname" request as askName, without a prompt; no relation param is
        // sent, so mergeCard keeps the host's relation.
        send(ctx, "personname",
                Api.form("pid", String.valueOf(personId), "name", name), done);
    }

    /** 弹出输入框给这个人改名。 */
    public static void askName(Context ctx, int personId, String current, Done done) {
        Sheet.ask(ctx, "这个人叫什么", "未命名", current,
                name -> send(ctx, "personname",
                        Api.form("pid", String.valueOf(personId), "name", name), done));
    }

    /** 两张卡都有效且不是同一个人才确认合并, 否则直接执行 home。 */
    public static void askMerge(Context ctx, CardItem p1, CardItem p2,
                                Runnable gone, Runnable home) {
        // Null cards, non-positive ids or the same person on both sides skip the prompt and the
        // host call and only run home.
        if (p1 == null || p2 == null || p1.sid <= 0 || p2.sid <= 0 || p1.sid == p2.sid) {
            if (home != null) home.run();
            return;
        }
        // p1 is merged away and p2 is the one that remains.
        confirmMerge(ctx, p1.sid, p1.name, p1.count, p2, gone, home);
    }

    /** 先挑出要并进的人, 再确认。 */
    private static void pickMerge(Context ctx, int personId, String current, int count, Runnable gone) {
        // PersonPick leaves personId out of its results, so a person cannot be picked as its own
        // target; home is null here, so a failed merge has no follow-up.
        PersonPick.open(ctx, personId, "合并到谁", into ->
                confirmMerge(ctx, personId, current, count, into, gone, null));
    }

    /** 确认合并; 结果和取消都记进主机日志。 */
    private static void confirmMerge(Context ctx, int fromId, String from, int fromCount,
                                     CardItem into, Runnable gone, Runnable home) {
        // For a source named "小明" with 12 photos this gives "小明（12 张）"; a count of 0 drops the
        // parentheses, and an empty name shows as "这个人".
        String f = label(from) + (fromCount > 0 ? "（" + fromCount + " 张）" : "");
        String t = into.label() + (into.count > 0 ? "（" + into.count + " 张）" : "");
        // what names both people and prefixes every host log line for this merge, whether it fails
        // or is cancelled.
        String what = HostLog.who(from, fromId) + " 并进 " + HostLog.who(into);
        Sheet.of(ctx)
                .title("把 " + f + " 并进 " + t + "？并完就只剩"
                        + into.label() + "一个人了，分不回来")
                .pair("取消", "合并", true,
                        () -> act(ctx, "personmerge", Api.form("from",
                                        String.valueOf(fromId), "to", String.valueOf(into.sid)),
                                gone, home, "合并人物 " + what),
                        () -> { HostLog.note("合并人物 " + what + "：点了取消");
                                if (home != null) home.run(); })
                .show();
    }

    private static void confirmDel(Context ctx, int personId, String name, Runnable gone) {
        // Delete uses the short act, so nothing is logged and a failure runs no callback.
        Sheet.of(ctx).title(ctx.getString(R.string.person_del_ask, label(name)))
                .danger(ctx.getString(R.string.person_del), R.drawable.ic_trash,
                        () -> act(ctx, "persondel",
                                Api.form("pid", String.valueOf(personId)), gone))
                .cancel().show();
    }

    private static String label(String s) { return s.isEmpty() ? "这个人" : s; }

    /** 不记日志、失败无回调的简版。 */
    private static void act(Context ctx, String code, Map<String, String> params,
                            Runnable gone) {
        // With null home and what, a failure only shows the toast and may send the user to login.
        act(ctx, code, params, gone, null, null);
    }

    /** 发一条合并/删除动作: 成功后标记集子需要刷新并执行 gone; 失败时执行 home,
     *  what 不为空时把失败原因记进主机日志。 */
    private static void act(Context ctx, String code, Map<String, String> params,
                            Runnable gone, Runnable home, String what) {
        Bg.run(
                () -> Session.call(code, params),
                res -> {
                    // A null reply means no answer from the host: toast, optional log line, then
                    // home.
                    if (res == null) {
                        Toast.makeText(ctx, "连不上相册主机", Toast.LENGTH_SHORT).show();
                        if (what != null) HostLog.note(what + "：没做成，连不上相册主机");
                        if (home != null) home.run();
                        return;
                    }
                    // The host message is shown on success and on failure alike.
                    Toast.makeText(ctx, res.msg, Toast.LENGTH_SHORT).show();
                    if (!res.ok()) {
                        if (what != null) HostLog.note(what + "：没做成，主机回「" + res.msg + "」");
                        // A reply flagged for reset also sends the user back to login with the
                        // host message.
                        if (res.reset()) Session.kickToLogin(ctx, res.msg);
                        if (home != null) home.run();
                        return;
                    }
                    // Collections are marked dirty before gone runs, so whatever gone opens sees
                    // them as needing a refresh.
                    Dirty.collections();
                    if (gone != null) gone.run();
                });
    }

    /* 预设关系按组列出, 也可以自己填或清除。 */
    private static void askRelation(Context ctx, int personId,
                                    String current, Done done) {
        // The title, group labels and every preset relation go into one sheet; the preset equal to
        // current is marked "现在".
        Sheet s = Sheet.of(ctx).title("TA 和我是什么关系？");
        for (int g = 0; g < REL_GROUP.length; g++) {
            s.label(REL_GROUP[g]);
            // Each item captures its own rel, so a tap sends exactly that preset as the new
            // relation.
            for (String rel : REL_ITEMS[g])
                s.item(rel, 0, rel.equals(current) ? "现在" : "",
                        () -> send(ctx, "personname",
                                Api.form("pid", String.valueOf(personId), "relation", rel), done));
        }
        s.divider();
        // The input box is prefilled with current only when it is a typed relation; a preset or
        // empty relation starts blank.
        s.item("自己填一个", R.drawable.ic_edit, () ->
                Sheet.ask(ctx, "自己填一个关系", "例如：小姨、球友",
                        isPreset(current) ? "" : current,
                        rel -> send(ctx, "personname",
                                Api.form("pid", String.valueOf(personId), "relation", rel), done)));
        /* 已有关系时才能清除。 */
        if (current != null && !current.isEmpty())
            s.item("清除关系", R.drawable.ic_remove, () ->
                    send(ctx, "personname",
                            Api.form("pid", String.valueOf(personId), "relation", ""), done));
        s.cancel().show();
    }

    private static boolean isPreset(String rel) {
        // Null and empty are never presets, so a person with no relation gets a blank input box.
        if (rel == null || rel.isEmpty()) return false;
        for (String[] g : REL_ITEMS)
            for (String x : g) if (x.equals(rel)) return true;
        return false;
    }

    private static void setMe(Context ctx, int personId, boolean me, Done done) {
        // The host gets "1" to mark the person as me and "0" to clear it.
        send(ctx, "personme", Api.form("pid", String.valueOf(personId),
                "isme", me ? "1" : "0"), done);
    }

    private static void send(Context ctx, String code, Map<String, String> params, Done done) {
        Bg.run(
                () -> Session.call(code, params),
                res -> {
                    // Without a reply, only a toast is shown: done does not run and nothing is
                    // marked dirty.
                    if (res == null) {
                        Toast.makeText(ctx, "连不上相册主机", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(ctx, res.msg, Toast.LENGTH_SHORT).show();
                    if (!res.ok()) {
                        if (res.reset()) Session.kickToLogin(ctx, res.msg);
                        return;
                    }
                    // The rebuilt card carries the submitted name or relation even when the host
                    // reply omits it.
                    CardItem merged = mergeCard(params, res.info);
                    // Only a "personme" reply updates the session's has-me flag, taken from the
                    // card's isMe.
                    if ("personme".equals(code) && merged != null)
                        Session.setHasMe(merged.isMe);
                    // A positive id pushes the new name and relation to PhotoPeople.
                    if (merged != null && merged.sid > 0)
                        PhotoPeople.named(merged.sid, merged.name, merged.relation);
                    Dirty.collections();
                    if (done != null) done.run(merged);
                });
    }

    /** 主机回包里的卡可能缺名字或关系, 用提交的参数补出一张完整的卡。 */
    private static CardItem mergeCard(Map<String, String> params, JSONObject info) {
        // back is the host's own card, which may lack a name or relation.
        CardItem back = CardItem.from(info);
        String newName = params.get("name"), newRel = params.get("relation");
        // A host card with a non-empty name is used as is unless a relation was submitted.
        if (back != null && back.name != null && !back.name.isEmpty() && newRel == null)
            return back;
        // With neither a name nor a relation submitted, as for "personme", the host card is
        // returned unchanged.
        if (newName == null && newRel == null && back != null) return back;

        // Submitted values win over the host's: submitting relation "父亲" against a host card named
        // "小明" gives name "小明" and relation "父亲".
        String name = newName != null ? newName : back != null ? back.name : "";
        String rel = newRel != null ? newRel : back != null ? back.relation : "";
        if (name == null) name = "";
        if (rel == null) rel = "";
        int sid = back != null ? back.sid : 0;
        // The pid param overrides the host id; if it does not parse, the host id or 0 is kept.
        try { sid = Integer.parseInt(params.get("pid")); } catch (Exception ignore) {}

        // An empty name gets the title "未命名", used both on the card and in its scope.
        String title = name.isEmpty() ? "未命名" : name;
        JSONObject j = new JSONObject();
        try {
            j.put("title", title);
            j.put("name", name);
            j.put("relation", rel);
            j.put("pid", sid);
            // face and is_me come from the host card, and are 0 when there is none.
            j.put("face", back != null ? back.face : 0);
            j.put("is_me", back != null && back.isMe ? 1 : 0);
            // The scope entry names the person scope with the id as a string.
            JSONObject scope = new JSONObject();
            scope.put("scope", "person");
            scope.put("sid", String.valueOf(sid));
            scope.put("title", title);
            j.put("scope", scope);
        } catch (JSONException ignore) {}
        // The card is parsed from the JSON built above, the same way as a host card.
        return CardItem.from(j);
    }
}
