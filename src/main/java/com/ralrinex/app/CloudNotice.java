/*
 * Puts actions behind a cloud usage notice, with acceptance stored in Prefs per host id. need
 * decides whether the notice applies, agree records acceptance, and ensure either runs the action
 * at once or shows a Sheet whose accept button records agreement and then runs it.
 */
package com.ralrinex.app;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * 云端使用声明:按 hid 记住是否已同意。
 */
public final class CloudNotice {

    private CloudNotice() {
    }

    public static boolean need(@NonNull Context ctx) {
        // When Session.upReady is true, privGate decides; otherwise it depends on whether the base
        // is a cloud address. Either way, the answer is false once the current hid has agreed.
        return (Session.upReady()
                ? Session.privGate()
                : Discovery.isCloudBase(Session.base()))
                && !Prefs.cloudNoticeOk(ctx, Session.hid());
    }

    public static void agree(@NonNull Context ctx) {
        Prefs.setCloudNoticeOk(ctx, Session.hid());
    }

    /** 已同意直走;否则弹框,同意后记下再走,拒绝则不动。 */
    public static void ensure(@NonNull Context ctx, @NonNull Runnable go) {
        if (!need(ctx)) {
            go.run();
            return;
        }
        final TextView body = new TextView(ctx);
        final int padH = Ui.dp(ctx, 24f);
        body.setPadding(padH, Ui.dp(ctx, 8f), padH, Ui.dp(ctx, 16f));
        body.setText(R.string.cloud_notice_body);
        body.setTextColor(ContextCompat.getColor(ctx, R.color.text_on_glass));
        body.setTextSize(15f);
        body.setLineSpacing(Ui.dp(ctx, 3f), 1f);
        Sheet.of(ctx).title(ctx.getString(R.string.cloud_notice_title))
                .content(body)
                .pair(ctx.getString(R.string.cloud_notice_no), ctx.getString(R.string.cloud_notice_ok), false,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Agreement is stored before go runs, so later ensure calls for
                                // this hid skip the sheet.
                                agree(ctx);
                                go.run();
                            }
                        }, null)
                .show();
    }
}
