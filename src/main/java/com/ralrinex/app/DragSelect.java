/*
 * Lets a finger drag across RecyclerView items to report them while the host is in selection mode.
 * onInterceptTouchEvent records the down point and claims the gesture only after a move passes the
 * slop with horizontal distance at least equal to vertical. RecyclerView then sends later events
 * to onTouchEvent, which keeps reporting the item under the finger until up or cancel clears the
 * state.
 */
package com.ralrinex.app;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 的拖选：只在选择态（host.selecting()）接管横向拖动，
 * 手指扫过的每一项报给 host.onSweep；竖向拖动照常滚动。
 */
public class DragSelect implements RecyclerView.OnItemTouchListener {

    public interface Host {
        boolean selecting();
        /** 扫到的位置（同一位置连续只报一次） */
        void onSweep(int position);
    }

    private final Host mHost;
    private boolean mSweeping = false;
    private int mLast = -1;
    private float mDownX = 0, mDownY = 0;
    /**
     * This is measured in the raw pixel units of MotionEvent coordinates.
     */
    private static final float SLOP = 12f;

    public DragSelect(Host host) { mHost = host; }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // 记起点，清掉上一次拖选的状态，不拦截
            mDownX = e.getX(); mDownY = e.getY();
            mSweeping = false; mLast = -1;
            return false;
        }
        if (!mHost.selecting()) return false;           // 非 select 态不接管
        if (e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        // 已经拖出 → 接管
        if (mSweeping) return true;
        // 横向超过 slop 且横 ≥ 纵才接管；太短或竖向为主都不接管
        float dx = Math.abs(e.getX() - mDownX);
        float dy = Math.abs(e.getY() - mDownY);
        // For example, dx 5 and dy 3 leave the decision to a later move.
        if (dx < SLOP && dy < SLOP) return false;       // 还没动出 slop，先不决定
        // Ties go to sweeping, so dx 15 with dy 15 is claimed.
        if (dy > dx) return false;                      // 竖向赢 → 让滚动拿走
        mSweeping = true;
        sweep(rv, e);
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            sweep(rv, e);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mSweeping = false;
            mLast = -1;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) { }

    private void sweep(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null) return;
        int pos = rv.getChildAdapterPosition(child);
        // NO_POSITION and a repeat of the last reported item are both dropped.
        if (pos == RecyclerView.NO_POSITION || pos == mLast) return;
        mLast = pos;
        mHost.onSweep(pos);
    }
}
