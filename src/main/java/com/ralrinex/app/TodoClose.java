package com.ralrinex.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 关闭待办事项前的确认框：可以选择暂缓，或者永久关闭。
 */
public final class TodoClose {

    private TodoClose() {}

    /**
     * delay is true for the delay button and false for closing forever.
     */
    public interface Pick { void run(boolean delay); }

    /** 按 todo_date 的格式把时间戳写成日期。 */
    public static String day(Activity ctx, long ms) {
        return new SimpleDateFormat(ctx.getString(R.string.todo_date), Locale.CHINA)
                .format(new Date(ms));
    }

    /**
     * @param canDelay 是否提供暂缓选项
     * @param pick true：暂缓；false：永久关闭。点遮罩关闭对话框时不回调。
     */
    public static void ask(Activity ctx, TodoBook.Item item, boolean canDelay, Pick pick) {
        // For a missing, finishing or destroyed activity nothing is shown and pick is never
        // called.
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;
        Dialog dlg = new Dialog(ctx, R.style.CenterDialog);
        View cv = LayoutInflater.from(ctx).inflate(R.layout.dialog_todo_close, null);
        dlg.setContentView(cv);

        ((TextView) cv.findViewById(R.id.title)).setText(
                ctx.getString(R.string.todo_close_title, ctx.getString(item.title)));

        // 可暂缓时写明暂缓到哪一天
        ((TextView) cv.findViewById(R.id.message)).setText(canDelay
                ? ctx.getString(R.string.todo_close_body, day(ctx, TodoBook.delayUntil()))
                : ctx.getString(R.string.todo_close_body_forever));

        TextView delay = cv.findViewById(R.id.delay);
        if (canDelay) {
            // The label always formats the fixed 10; it is not derived from delayUntil.
            delay.setText(ctx.getString(R.string.todo_delay, 10));
            // The dialog is dismissed before the callback, so the callback may open new UI freely.
            delay.setOnClickListener(v -> { dlg.dismiss(); pick.run(true); });
        } else delay.setVisibility(View.GONE);
        cv.findViewById(R.id.forever).setOnClickListener(v -> { dlg.dismiss(); pick.run(false); });
        cv.findViewById(R.id.scrim).setOnClickListener(v -> dlg.dismiss());

        Window w = dlg.getWindow();
        // -1 is MATCH_PARENT for both sides, so the window and its scrim cover the whole screen.
        if (w != null) w.setLayout(-1, -1);
        dlg.show();
    }
}
