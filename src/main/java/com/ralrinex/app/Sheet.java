/*
 * Builds a Material bottom-sheet dialog in steps. Each builder method adds a row to the scrolling
 * body, or to the footer, and returns the same Sheet, and show displays it. Rows appear in call
 * order, so cancel is meant to come last. Tapping a row dismisses the dialog and then posts its
 * action to the main looper. The static ask methods build single-line, multi-line, search or
 * password input sheets on the same builder and pass the trimmed text to an Ask callback.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * 底部面板：上面是一摞选项，最下面是取消。基于 Material 的 BottomSheetDialog。
 *
 * <p>用法：{@code Sheet.of(ctx).title("…").item("…", icon, action).cancel().show();}
 */
public final class Sheet {
    /**
     * One main-looper handler is shared by every sheet. Posting through it makes row actions run
     * on a later loop turn, after dismiss has returned.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context mCtx;
    private final BottomSheetDialog mDialog;
    private final LinearLayout mBody;
    private final TextView mTitle;
    private final CapScroll mScroll;
    private final LinearLayout mFoot;

    /**
     * The root is inflated without a parent and set as the dialog content before its child views
     * are looked up. footer allows mScroll and mFoot to be null.
     */
    private Sheet(Context ctx) {
        mCtx = ctx;
        mDialog = new BottomSheetDialog(ctx, R.style.SheetDialog);
        View root = LayoutInflater.from(ctx).inflate(R.layout.sheet_root, null);
        mDialog.setContentView(root);
        mBody = root.findViewById(R.id.sheet_body);
        mTitle = root.findViewById(R.id.sheet_title);
        mScroll = root.findViewById(R.id.sheet_scroll);
        mFoot = root.findViewById(R.id.sheet_foot);
        // 面板底部留出系统栏的内边距。
        Ui.padBottom(root.findViewById(R.id.sheet));
        // 面板范围外模糊屏幕。
        Ui.blurBehind(mDialog.getWindow(), 24);
    }

    public static Sheet of(Context ctx) {
        return new Sheet(ctx);
    }

    /**
     * A null or empty title leaves the title view's visibility as it was.
     */
    public Sheet title(String title) {
        if (title != null && !title.isEmpty()) {
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /** 普通选项。 */
    public Sheet item(String label, int icon, Runnable action) {
        return add(label, icon, null, action, false);
    }

    /** 带次级说明的选项。 */
    public Sheet item(String label, int icon, String note, Runnable action) {
        return add(label, icon, note, action, false);
    }

    /** 危险动作，文字和图标变红。 */
    public Sheet danger(String label, int icon, Runnable action) {
        return add(label, icon, null, action, true);
    }

    /**
     * The height is at least 1 px, because 0.5 dp can round to 0 on low-density screens.
     */
    public Sheet divider() {
        View v = new View(mCtx);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, Ui.dp(mCtx, 0.5f))));
        v.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.glass_line));
        mBody.addView(v);
        return this;
    }

    /** 分组小标题。 */
    public Sheet label(String text) {
        TextView tv = new TextView(mCtx);
        int hp = Ui.dp(mCtx, 24), vp = Ui.dp(mCtx, 14);
        tv.setPadding(hp, vp, hp, Ui.dp(mCtx, 4));
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(mCtx, R.color.text_on_glass_weak));
        tv.setTextSize(13);
        mBody.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * 左右两枚并排按钮，用于"取消 | 确定"这类成对出现的动作。
     */
    public Sheet pair(String cancel, String ok, boolean danger, final Runnable onOk, final Runnable onCancel) {
        // The row is inflated against mBody so it gets that parent's layout params, but it is
        // added only by the addView call below.
        View row = LayoutInflater.from(mCtx).inflate(R.layout.sheet_pair, mBody, false);
        TextView tvCancel = row.findViewById(R.id.pair_cancel);
        TextView tvOk = row.findViewById(R.id.pair_ok);
        tvCancel.setText(cancel);
        tvOk.setText(ok);
        if (danger) {
            tvOk.setBackgroundResource(R.drawable.btn_danger);
        }
        // A one-element array lets the anonymous listener change the flag. It is set before
        // dismiss, so the dismiss listener sees that OK was pressed and skips onCancel.
        final boolean[] ran = {false};
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ran[0] = true;
                mDialog.dismiss();
                // onOk is posted to run after the dialog closes, while onCancel runs directly
                // inside the dismiss listener.
                if (onOk != null) MAIN.post(onOk);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        // 没点确定的关闭（取消按钮、点面板外、返回键）都算"取消"。
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                if (!ran[0] && onCancel != null) onCancel.run();
            }
        });
        mBody.addView(row);
        return this;
    }

    /**
     * 取消行，自带一条分割线。放在最后。
     */
    public Sheet cancel() {
        // The cancel row uses icon 0 and no action, so tapping it only dismisses the sheet.
        divider();
        return add(mCtx.getString(R.string.cancel), 0, null, null, false);
    }

    /**
     * 往面板内容区塞一个任意视图。
     */
    public Sheet content(View view) {
        mBody.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * 钉在面板底部、不随内容滚动的一行。
     */
    public Sheet footer(View view) {
        // A null view is ignored. Otherwise the footer becomes visible and the scroll area's cap
        // drops to 0.55 to leave room for it.
        if (view != null && mFoot != null) {
            mFoot.setVisibility(View.VISIBLE);
            mFoot.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (mScroll != null) {
                // 内容滚动区的高度比例调小，给底栏让位。
                mScroll.setMaxRatio(0.55f);
            }
        }
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /** 拿到 Dialog 窗体，供调用方精细调整。 */
    public Window window() {
        return mDialog.getWindow();
    }

    // ---------- 输入面板 ----------

    /** 输入确认后的回调，参数是去掉首尾空白的文字。 */
    public interface Ask {
        void run(String text);
    }

    /**
     * 单行输入面板。
     *
     * @param title   标题
     * @param hint    输入框占位文字
     * @param initial 预填值（改名/编辑送当前值）
     * @param onOk    拿到输入文字的回调，空串交给调用方提示
     */
    public static void ask(Context ctx, String title, String hint, String initial, Ask onOk) {
        // The plain form is single-line, not masked, and keeps the default confirm text.
        ask(ctx, title, hint, initial, false, 1, null, onOk);
    }

    /** 同 {@link #ask}，但确认按钮文字换成"搜索"。 */
    public static void askSearch(Context ctx, String title, String hint, String initial, Ask onOk) {
        ask(ctx, title, hint, initial, false, 1, "搜索", onOk);
    }

    /** 多行输入，最多 5 行。 */
    public static void askLong(Context ctx, String title, String hint, String initial, Ask onOk) {
        ask(ctx, title, hint, initial, false, 5, null, onOk);
    }

    /** 密码输入：掩码，不预填。 */
    public static void askSecret(Context ctx, String title, String hint, Ask onOk) {
        // A password is never pre-filled, so initial is always empty here.
        ask(ctx, title, hint, "", true, 1, null, onOk);
    }

    /**
     * One builder serves all four public variants: password masks the input, lines above 1 turns
     * on multi-line editing, and a non-empty ok replaces the confirm button text.
     */
    private static void ask(Context ctx, String title, String hint, String initial,
                            boolean password, int lines, String ok, final Ask onOk) {
        final Sheet s = of(ctx).title(title);
        final View view = LayoutInflater.from(ctx).inflate(R.layout.sheet_ask, null);
        final EditText input = view.findViewById(R.id.ask_input);
        input.setHint(hint == null ? "" : hint);
        if (ok != null && !ok.isEmpty()) {
            ((TextView) view.findViewById(R.id.ask_ok)).setText(ok);
            // 自定义确认文字的单行输入，软键盘回车键显示为搜索。
            if (!password && lines <= 1) input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        // The password branch sets only a masked input type, so the lines value has no effect on
        // how that field looks.
        if (password) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (lines > 1) {
            input.setSingleLine(false);
            input.setMaxLines(lines);
            // Shows at least 3 lines and at most the requested number; lines=5 gives a box that
            // starts 3 lines tall and grows to 5.
            input.setMinLines(Math.min(3, lines));
            // 多行：回车是换行不是提交。
            input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setGravity(Gravity.TOP | Gravity.START);
        }
        // The pre-filled text is fully selected, so typing replaces it instead of adding to it.
        if (initial != null && !initial.isEmpty()) {
            input.setText(initial);
            input.setSelection(0, initial.length());
        }
        s.content(view);
        final Runnable submit = new Runnable() {
            @Override public void run() {
                // The dialog is dismissed before the callback, and the callback runs directly
                // rather than being posted like row actions.
                String v = input.getText().toString().trim();
                s.dismiss();
                if (onOk != null) onOk.run(v);
            }
        };
        view.findViewById(R.id.ask_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit.run(); }
        });
        // 单行时回车提交。
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                // 多行时回车交给输入框换行。
                if (lines > 1) return false;
                // In a single-line field every editor action, whether Enter or search, submits,
                // and returning true consumes the event.
                submit.run();
                return true;
            }
        });
        // 弹出时显示软键盘，窗口随键盘调整大小。
        Window w = s.window();
        if (w != null) w.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 弹起即聚焦，光标落进输入框。
        input.requestFocus();
        s.show();
    }

    /**
     * icon 0 hides the icon but keeps its space. A danger row tints both text and icon red. A note
     * appears only when it is non-empty. A tap dismisses first and then posts the action, if there
     * is one.
     */
    private Sheet add(String label, int icon, String note, final Runnable action, boolean danger) {
        View row = LayoutInflater.from(mCtx).inflate(R.layout.sheet_item, mBody, false);
        TextView tv = row.findViewById(R.id.label);
        ImageView iv = row.findViewById(R.id.icon);
        TextView tvNote = row.findViewById(R.id.note);
        tv.setText(label);
        if (danger) {
            int red = ContextCompat.getColor(mCtx, R.color.danger);
            tv.setTextColor(red);
            iv.setColorFilter(red);
        }
        if (icon == 0) {
            // icon 传 0 时隐藏图标但保留位置，文字仍对齐。
            iv.setVisibility(View.INVISIBLE);
        } else {
            // 非危险项的图标染白。
            iv.setImageResource(icon);
            if (!danger) iv.setColorFilter(0xFFFFFFFF);
        }
        if (note != null && !note.isEmpty()) {
            tvNote.setText(note);
            tvNote.setVisibility(View.VISIBLE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mDialog.dismiss();
                if (action != null) MAIN.post(action);
            }
        });
        mBody.addView(row);
        return this;
    }
}
