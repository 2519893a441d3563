/*
 * Controls a panel that lets the user rotate a photo in 90° steps and persist the result. start
 * opens the panel and immediately applies a clockwise turn, each turn adds to mTurn and reports
 * the running offset to the Host, and paint refreshes button states from the target angle computed
 * by PhotoRotate.targetOf. Saving sets mBusy, which blocks turns, cancel and back, until the
 * asynchronous PhotoRotate.save callback either closes the panel through finish or repaints for
 * another try. The Host is told begin, every turn and end, with the end carrying whether a save
 * succeeded.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.View;

/**
 * 照片旋转面板：逆/顺时针转动、保存、撤销旋转。
 */
public final class ReelRotate {

    private static final float DIM = 0.4F;

    public interface Host {
        void onRotateBegin();
        void onRotateTurn(int turn);
        void onRotateEnd(boolean saved);
    }

    private final Host mHost;
    private final Context mCtx;
    private final View mPanel;
    private final View mRestore;
    private final View mCancel;
    private final View mCcw;
    private final View mCw;
    private final View mSave;
    private final View mSaveText;
    private final View mSpin;

    private boolean mActive;
    private boolean mBusy;
    private PhotoItem mPhoto;
    /**
     * Accumulated offset since start, not normalised, so three clockwise turns give 270.
     */
    private int mTurn; // 叠加到原图：-90 逆时针 / +90 顺时针

    public ReelRotate(View parent, Host host) {
        mCtx = parent.getContext();
        mHost = host;
        mPanel = parent.findViewById(R.id.rotate_panel);
        mRestore = parent.findViewById(R.id.rotate_restore);
        mCancel = parent.findViewById(R.id.rotate_cancel);
        mCcw = parent.findViewById(R.id.rotate_ccw);
        mCw = parent.findViewById(R.id.rotate_cw);
        mSave = parent.findViewById(R.id.rotate_save);
        mSaveText = parent.findViewById(R.id.rotate_save_text);
        mSpin = parent.findViewById(R.id.rotate_spin);

        Ui.padBottom(mPanel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBusy) finish(false);
            }
        });
        mCcw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { turn(-90); }
        });
        mCw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { turn(90); }
        });
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhoto == null) return;
                // Save is ignored when the turns net out to the photo's current rotation.
                int target = PhotoRotate.targetOf(mPhoto.rotate, mTurn);
                if (target == norm(mPhoto.rotate)) return;
                save(target);
            }
        });
        // 撤销旋转：把 mTurn 拧到最短路径回到 0°，再保存为 0
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBusy || mPhoto == null || norm(mPhoto.rotate) == 0) return;
                int n = norm(mPhoto.rotate);
                // Picks the shorter direction back to 0°: a stored 90 gives mTurn −90, 270 gives
                // +90, and 180 goes counter-clockwise as −180.
                mTurn = n <= 180 ? -n : 360 - n; // 逆时针 n° 或顺时针 (360-n)° = 目标 0
                mHost.onRotateTurn(mTurn);
                save(0);
            }
        });
    }

    /** 打开面板，并默认先顺时针转 90° */
    public void start(PhotoItem p) {
        // Ignored while already open, so a second start cannot replace the photo mid-rotation.
        if (mActive || p == null || !p.rotatable()) return;
        mPhoto = p;
        mTurn = 0;
        mBusy = false;
        mActive = true;
        mPanel.setVisibility(View.VISIBLE);
        mHost.onRotateBegin();
        // mActive is set before this turn, otherwise turn would return without effect.
        turn(90);
    }

    public boolean active() { return mActive; }

    /** Back 键钩子：旋转中吸收(忙时静默，空闲时等同取消) */
    public boolean onBack() {
        if (!mActive) return false;
        if (!mBusy) finish(false);
        return true;
    }

    private void turn(int deg) {
        if (!mActive || mBusy) return;
        mTurn += deg;
        mHost.onRotateTurn(mTurn);
        paint();
    }

    private void save(final int target) {
        mBusy = true;
        paint();
        final PhotoItem p = mPhoto;
        PhotoRotate.save(mCtx, p, target, new PhotoRotate.Done() {
            @Override
            public void run(boolean ok) {
                mBusy = false;
                // A late callback is dropped if the panel has closed or another photo was opened
                // meanwhile; mBusy is cleared first either way.
                if (!mActive || p != mPhoto) return;
                // On failure the panel stays open with controls re-enabled so the user can retry
                // or cancel.
                if (ok) finish(true); else paint();
            }
        });
    }

    private void finish(boolean saved) {
        mActive = false;
        mBusy = false;
        mPanel.setVisibility(View.GONE);
        mHost.onRotateEnd(saved);
        mPhoto = null;
    }

    private void paint() {
        if (mPhoto == null) return;
        int target = PhotoRotate.targetOf(mPhoto.rotate, mTurn);
        final boolean dirty = target != norm(mPhoto.rotate);
        enable(mSave, !mBusy && dirty);
        // While busy the disabled save button keeps full opacity, showing the spinner that
        // replaces its text.
        if (mBusy) mSave.setAlpha(1f);
        enable(mCancel, !mBusy);
        enable(mCcw, !mBusy);
        enable(mCw, !mBusy);
        enable(mRestore, !mBusy);
        mSaveText.setVisibility(mBusy ? View.INVISIBLE : View.VISIBLE);
        mSpin.setVisibility(mBusy ? View.VISIBLE : View.GONE);
        // Restore is only offered when the stored rotation is not already 0°.
        mRestore.setVisibility(norm(mPhoto.rotate) == 0 ? View.GONE : View.VISIBLE);
    }

    private static void enable(View v, boolean on) {
        v.setEnabled(on);
        v.setAlpha(on ? 1f : DIM);
    }

    private static int norm(int d) {
        // Maps any angle into 0–359, including negatives: −90 gives 270 and 450 gives 90.
        return ((d % 360) + 360) % 360;
    }
}
