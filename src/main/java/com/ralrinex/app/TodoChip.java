package com.ralrinex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * 待办小芯片：圆环显示完成进度，文字显示下一件事；
 * 点卡片打开待办页，点「去做」直接跳过去，点叉今天不再显示。
 */
final class TodoChip {

    /**
     * Six seconds between the slide-in finishing its setup and the automatic fade-out.
     */
    private static final long STAY_MS = 6000;

    private final View mRoot;
    private final TextView mCount;
    private final TextView mText;
    private final TextView mGo;
    private final CircularProgressIndicator mRing;

    /** 当前芯片指向的事（点「去做」用到）。 */
    private TodoBook.Item mNext;
    /**
     * Kept as one field so that removeCallbacks in slideIn and hide match the exact instance
     * posted earlier; a fresh lambda would never be removed.
     */
    private final Runnable mAutoHide = () -> hide(true);

    TodoChip(View root) {
        mRoot = root;
        mRing = root.findViewById(R.id.todo_chip_ring);
        mCount = root.findViewById(R.id.todo_chip_count);
        mText = root.findViewById(R.id.todo_chip_text);
        mGo = root.findViewById(R.id.todo_chip_go);

        root.findViewById(R.id.todo_chip_card).setOnClickListener(v -> {
            hide(false);
            TodoActivity.open(v.getContext());
        });

        mGo.setOnClickListener(v -> {
            TodoBook.Item item = mNext;
            hide(false);
            if (v.getContext() instanceof Activity) TodoBook.go((Activity) v.getContext(), item);
        });

        root.findViewById(R.id.todo_chip_close).setOnClickListener(v -> {
            TodoBook.shutToday(v.getContext());
            hide(true);
        });
    }

    /**
     * 有需要时显示芯片：贴在 belowMic 下方出现；belowMic 不可见时按固定高度放。
     */
    void offer(TodoBook.Book book, View belowMic) {
        // Both early returns leave the chip's current visibility, texts and mNext unchanged.
        if (!TodoBook.chipWanted(mRoot.getContext(), book)) return;
        TodoBook.Item item = book.next();
        if (item == null) return;   // 没有下一件事就不显示
        mNext = item;

        // Max is the total and progress the done count without animation, so 2 of 5 gives a ring
        // at 40% and the text "2/5".
        mRing.setMax(book.total());
        mRing.setProgressCompat(book.done(), false);
        mCount.setText(book.done() + "/" + book.total());
        mText.setText(item.title);

        // 只有 state 为 0 的事才给「去做」按钮
        boolean go = item.state == 0;
        mGo.setVisibility(go ? View.VISIBLE : View.GONE);
        // The side text is set even when the button is GONE.
        mGo.setText(item.side);

        TodoBook.chipShown();

        // 等布局完成后才能拿到 belowMic 的高度
        mRoot.post(() -> {
            // Example: a visible belowMic 120 px high gives topMargin 120 minus Ui.dp(8);
            // otherwise Ui.dp(32) minus Ui.dp(8).
            int gap = belowMic != null && belowMic.getVisibility() == View.VISIBLE
                    ? belowMic.getHeight() : Ui.dp(mRoot.getContext(), 32);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRoot.getLayoutParams();
            lp.topMargin = gap - Ui.dp(mRoot.getContext(), 8);
            mRoot.setLayoutParams(lp);
            slideIn();
        });
    }

    /** 从左边淡入滑进来。 */
    private void slideIn() {
        // A second offer restarts the six-second timer here. Cancelling a running fade-out also
        // stops its end action from setting GONE after the chip has slid back in.
        mRoot.removeCallbacks(mAutoHide);
        mRoot.animate().cancel();
        mRoot.setAlpha(0f);
        mRoot.setTranslationX(-Ui.dp(mRoot.getContext(), 24));
        mRoot.setVisibility(View.VISIBLE);
        mRoot.animate().alpha(1f).translationX(0f).setDuration(280)
                .setInterpolator(new DecelerateInterpolator()).start();
        // 停留一阵后自动收起
        mRoot.postDelayed(mAutoHide, STAY_MS);
    }

    void hide(boolean withSlide) {
        mRoot.removeCallbacks(mAutoHide);
        // The pending timer is removed before this check, so an already hidden chip cannot be
        // hidden again by a stale callback.
        if (mRoot.getVisibility() != View.VISIBLE) return;
        mRoot.animate().cancel();
        // false hides at once; true fades alpha to 0 over 220 ms and only then sets GONE.
        if (!withSlide) { mRoot.setVisibility(View.GONE); return; }
        mRoot.animate().alpha(0f).setDuration(220)
                .withEndAction(() -> mRoot.setVisibility(View.GONE))
                .start();
    }
}
