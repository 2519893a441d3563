/*
 * Picks a card by name through a loop of load, ask and show. open loads with an empty query; more
 * than DIRECT results leads to a keyword prompt, and each keyword triggers a fresh load. show
 * lists at most SHOW entries and may offer a "change keyword" item that re-enters ask. Each load
 * runs Session.call through Bg.run, and done receives the card the user taps.
 */
package com.ralrinex.app;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 按名字挑相册/活动：候选少且没打字就直出整表，候选多就先问一个关键词。
 *
 * Pick an album/activity by name. Small lists open directly, large lists ask a query first.
 */
public final class NamePick {
    private NamePick() { }

    /** 没打关键词时，候选 &gt; 这个数就先问一句。 */
    private static final int DIRECT = 12;
    /** 候选最多摆这么多。 */
    private static final int SHOW = 20;

    /**
     * Called only with a tapped card, never on a request error or an empty unfiltered list.
     */
    public interface Done { void run(CardItem pick); }

    /** @param act 列表 act
     *  @param title 列表标题 */
    public static void open(Context ctx, String act, String title, String empty, String hint, Done done) {
        load(ctx, act, title, empty, hint, "", done);
    }

    /** 没关键词只要 13 条（多一条用来判断是否超过 DIRECT）；有关键词要 21 条（多一条用来判断是否超过 SHOW）。 */
    private static void load(final Context ctx, final String act, final String title, final String empty,
                             final String hint, final String q, final Done done) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // Example: with no query the limit is "13"; with a query it is "21".
                String lim = q.isEmpty() ? String.valueOf(DIRECT + 1) : String.valueOf(SHOW + 1);
                return Session.call(act, Api.form("q", q, "plain", "1", "limit", lim));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (r == null || !r.ok()) {
                    Toast.makeText(ctx, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                    // 登录失效送回登录页
                    if (r != null && r.reset()) Session.kickToLogin(ctx, r.msg);
                    return;
                }
                List<CardItem> items = Cards.listOf(r.info);
                // An empty result for a typed query falls through to show, which prints "not
                // found" and offers another keyword.
                if (items.isEmpty() && q.isEmpty()) { Toast.makeText(ctx, empty, Toast.LENGTH_SHORT).show(); return; }
                // 没打字且候选多：先问一个关键词。
                boolean crowded = q.isEmpty() && items.size() > DIRECT;
                if (crowded) { ask(ctx, act, title, empty, hint, "", done); return; }
                show(ctx, act, title, empty, hint, q, items, done);
            }
        });
    }

    private static void ask(final Context ctx, final String act, final String title, final String empty,
                            final String hint, String prefill, final Done done) {
        Sheet.ask(ctx, title, hint, prefill, new Sheet.Ask() {
            @Override public void run(String text) {
                // 没输字就点确定：提示后再问一次。
                if (text.isEmpty()) {
                    Toast.makeText(ctx, "先输入几个字", Toast.LENGTH_SHORT).show();
                    // Reopens the prompt empty, so the user cannot confirm a blank keyword.
                    ask(ctx, act, title, empty, hint, "", done);
                    return;
                }
                load(ctx, act, title, empty, hint, text, done);
            }
        });
    }

    private static void show(final Context ctx, final String act, final String title, final String empty,
                             final String hint, final String q, final List<CardItem> all, final Done done) {
        // Example: 21 results gives over true, and only the first 20 are copied into a new list.
        final boolean over = all.size() > SHOW;
        final List<CardItem> items = over ? new ArrayList<CardItem>(all.subList(0, SHOW)) : all;
        Sheet s = Sheet.of(ctx).title(q.isEmpty() ? title : "「" + q + "」");
        for (final CardItem it : items) {
            // The count is shown only when positive; otherwise the item has no trailing text.
            s.item(it.label(), 0, it.count > 0 ? it.count + " 张" : "", new Runnable() {
                @Override public void run() { done.run(it); }
            });
        }
        if (items.isEmpty()) s.label("没有找到「" + q + "」");
        else if (over) s.label("只列出前 " + SHOW + " 个，换个更具体的词");
        // 打过关键词或候选多时，给一项「换个词找」。
        if (!q.isEmpty() || all.size() > DIRECT) {
            s.divider();
            s.item("换个词找", com.ralrinex.app.R.drawable.ic_tab_search, new Runnable() {
                // Prefills the current keyword so the user can edit it instead of retyping.
                @Override public void run() { ask(ctx, act, title, empty, hint, q, done); }
            });
        }
        s.cancel().show();
    }
}
