/*
 * Collects a reason for excluding a photo from recommendation and sends it, or clears the
 * exclusion without a reason. ask builds a sheet with toggleable preset chips and a text field.
 * Its confirm button is enabled only while no request is in flight and reasonOf gives non-empty
 * text. On success the sheet closes and the backend's new state goes to the caller. restore sends
 * on=false and uses the given button's enabled flag as its in-flight lock. send runs the "norec"
 * call through Bg.run and reports null on any failure after a toast.
 */
package com.ralrinex.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 把一张照片排除出推荐时要带理由：可选一个预设 chip，也可写一句自由文字，两者拼成一条理由发给后端。
 *
 * Excluding a photo from recommendation needs a reason: a preset chip and/or free text.
 */
public final class NoRecSheet {
    private NoRecSheet() { }

    /**
     * Receives the backend's info object; null signals failure and is never forwarded to a
     * caller's onChosen.
     */
    public interface Done { void run(JSONObject newStateOrNull); }

    /** 预设理由 chip。 */
    private static final int[] CHIPS = {
        R.id.norec_r1, R.id.norec_r2, R.id.norec_r3, R.id.norec_r4,
    };

    /** @param onChosen 成功时以后端返回的新状态回调；失败不回调。 */
    public static void ask(final Context ctx, final PhotoItem p, final Done onChosen) {
        // A missing or non-positive id opens nothing.
        if (p == null || p.id <= 0) return;
        Sheet s = Sheet.of(ctx).title(ctx.getString(R.string.norec_title));
        // Inflated with a null parent because the sheet hosts the view through content().
        View view = LayoutInflater.from(ctx).inflate(R.layout.sheet_norec, null);
        s.content(view);

        final EditText input = view.findViewById(R.id.norec_text);
        final TextView ok = view.findViewById(R.id.norec_ok);
        final TextView[] chips = new TextView[CHIPS.length];
        // Single-element arrays let the anonymous listeners below share and change this state,
        // since captured locals must be effectively final.
        final int[] picked = {-1};   // 选中项在 CHIPS 的下标，-1 = 没选
        final boolean[] busy = {false};  // 提交途中锁住，免得连点重复提交

        // 确定键只在不忙且拼出的理由非空时可用。
        final Runnable paintOk = new Runnable() {
            public void run() {
                boolean can = !busy[0]
                        && !reasonOf(chipText(chips, picked[0]), input.getText().toString()).isEmpty();
                ok.setEnabled(can);
                // While busy the button stays fully opaque though disabled, so the "sending" label
                // reads clearly; it dims to 0.4 only when idle with no reason.
                ok.setAlpha(can || busy[0] ? 1f : 0.4f);
            }
        };
        for (int i = 0; i < CHIPS.length; i++) {
            final int at = i;
            chips[i] = view.findViewById(CHIPS[i]);
            chips[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (busy[0]) return;
                    // Example: with chip 2 picked, tapping chip 2 sets -1 and tapping chip 0 sets
                    // 0; the loop then highlights at most one chip.
                    picked[0] = (picked[0] == at) ? -1 : at;  // 再点一下取消选择
                    for (int j = 0; j < chips.length; j++) {
                        chips[j].setBackgroundResource(
                                j == picked[0] ? R.drawable.chip_on : R.drawable.chip_glass_off);
                    }
                    paintOk.run();
                }
            });
        }
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Rechecks on every edit; whitespace-only text keeps the button disabled because
            // reasonOf trims it.
            public void afterTextChanged(Editable e) { paintOk.run(); }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The reason is rebuilt at tap time and the guard repeats the enable rule in case
                // a click arrives before repainting.
                String reason = reasonOf(chipText(chips, picked[0]), input.getText().toString());
                if (busy[0] || reason.isEmpty()) return;
                busy[0] = true;
                ok.setText(R.string.norec_sending);
                paintOk.run();
                send(ctx, p.id, true, reason, new Done() {
                    @Override public void run(JSONObject newState) {
                        // Unlocks before branching so success and failure both end the busy state.
                        busy[0] = false;
                        // On failure the sheet stays open with the chip and text intact for a
                        // retry.
                        if (newState == null) {
                            ok.setText(R.string.norec_btn);
                            paintOk.run();
                            return;
                        }
                        s.dismiss();
                        Toast.makeText(ctx, R.string.norec_done, Toast.LENGTH_SHORT).show();
                        if (onChosen != null) onChosen.run(newState);
                    }
                });
            }
        });
        // 键盘弹出时调整内容大小
        Window window = s.window();
        // The window may be null, so soft-input resizing is applied only when one exists.
        if (window != null) {
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        s.show();
    }

    /** 恢复推荐：不带理由直接发送；btn 在请求途中禁用，防止重复点击。 */
    public static void restore(final Context ctx, final PhotoItem p, final View btn, final Done onChosen) {
        if (p == null || p.id <= 0 || (btn != null && !btn.isEnabled())) return;  // 禁用 = 已有一笔在途
        // Disabling the button marks a request in flight, which the guard above then rejects.
        if (btn != null) { btn.setEnabled(false); btn.setAlpha(0.4f); }
        send(ctx, p.id, false, "", new Done() {
            @Override public void run(JSONObject newState) {
                // Re-enabled on both outcomes so the user can retry after a failure.
                if (btn != null) { btn.setEnabled(true); btn.setAlpha(1f); }
                if (newState == null) return;
                Toast.makeText(ctx, R.string.norec_restored, Toast.LENGTH_SHORT).show();
                if (onChosen != null) onChosen.run(newState);
            }
        });
    }

    /** chip 文字 + 自由文字（连续空白压成一个空格）拼成一条理由，两者都有时用「：」连接。 */
    static String reasonOf(String chip, String extra) {
        // Example: chip " Blurry " and extra "too  dark\n shot" give "Blurry：too dark shot"; with
        // no chip the result is just "too dark shot"; if both are empty it is "".
        String r = chip == null ? "" : chip.trim();
        String t = extra == null ? "" : extra.trim().replaceAll("\\s+", " ");
        if (r.isEmpty()) return t;
        return t.isEmpty() ? r : r + "：" + t;
    }

    /** 选中 chip 的文字；下标越界或 chip 为空时返回空串。 */
    private static String chipText(TextView[] chips, int picked) {
        // picked is -1 when no chip is selected, which yields "".
        return picked >= 0 && picked < chips.length && chips[picked] != null
                ? chips[picked].getText().toString() : "";
    }

    /** on=true 排除出推荐，on=false 恢复；失败时提示并以 null 回调。 */
    private static void send(final Context ctx, final int pid, final boolean on, final String reason,
                             final Done done) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // The flag travels as "1" or "0", and the reason is empty when restoring.
                return Session.call("norec", Api.form("pid", String.valueOf(pid),
                        "on", on ? "1" : "0", "reason", reason));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                // A success response without info also counts as failure, so done gets a non-null
                // object only on real success.
                if (r == null || !r.ok() || r.info == null) {
                    Toast.makeText(ctx, r == null ? ctx.getString(R.string.todo_offline) : r.msg, Toast.LENGTH_SHORT).show();
                    if (r != null && r.reset()) Session.kickToLogin(ctx, r.msg);
                    done.run(null);
                    return;
                }
                done.run(r.info);
            }
        });
    }
}
