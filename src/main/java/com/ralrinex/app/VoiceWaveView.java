/*
 * Draws seven rounded bars of fixed relative heights, centred on the view's midline and coloured
 * by playback progress. While playing it also draws a vertical needle at the progress position.
 * setPlaying and setProgress only store state and ask for a redraw; onDraw works out all geometry
 * from the current size.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音频波形示意：一排固定高度的柱子，播放中按进度着色（走过的亮、没走的淡），
 * 不随音量跳，只表达播放状态。
 */
public class VoiceWaveView extends View {

    /** 一串示意柱的相对高度（0..1），围着中线上下各长这么一截，形成对称波形。 */
    private static final float[] BARS = {0.32f, 0.58f, 1f, 0.48f, 0.78f, 0.4f, 0.62f};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mPlaying;
    private float mProgress;

    public VoiceWaveView(Context c) { super(c); init(); }
    public VoiceWaveView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** 标记是否在播放；停下时进度归零。 */
    public void setPlaying(boolean playing) {
        mPlaying = playing;
        if (!playing) mProgress = 0f;
        invalidate();
    }

    /** 设播放进度 0..1。无变化不重画，避免刷屏。 */
    public void setProgress(float p) {
        if (p < 0f) p = 0f; else if (p > 1f) p = 1f;
        // After clamping, changes under 0.01 are ignored, so frequent progress updates redraw
        // about once per percent.
        if (Math.abs(p - mProgress) < 0.01f) return;
        mProgress = p;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // 全程都是一排对称波形，进度只是它的着色：播放时走过的柱子用白色，
        // 其余用半透明白色。
        int n = BARS.length;
        float gap = h * 0.18f;
        // Example: w=140 and h=40 give gap 7.2 and barW (140-43.2)/7 ≈ 13.8.
        float barW = (w - gap * (n - 1)) / n;
        if (barW < 1f) barW = 1f;
        float playX = mPlaying ? mProgress * w : -1f;
        for (int i = 0; i < n; i++) {
            float x0 = i * (barW + gap);
            float bh = Math.max(2f, BARS[i] * h);
            float top = (h - bh) / 2f;
            // A bar counts as played once its centre is at or left of playX. With the sizes above
            // and progress 0.4, playX is 56: bars 0–2 (centres up to about 49) light and bar 3
            // (centre about 70) stays dim. When not playing, playX is -1 and no bar lights.
            boolean reached = mPlaying && x0 + barW / 2f <= playX;
            mPaint.setColor(reached ? 0xFFFFFFFF : 0x59FFFFFF);
            canvas.drawRoundRect(x0, top, x0 + barW, top + bh, barW / 2f, barW / 2f, mPaint);
        }
        if (mPlaying) {
            // 进度针：白色竖线标"现在播到哪"。
            float x = Math.max(1f, Math.min(w - 1f, playX));
            mPaint.setColor(0xFFFFFFFF);
            mPaint.setStrokeWidth(Math.max(2f, barW * 0.45f));
            canvas.drawLine(x, 1f, x, h - 1f, mPaint);
        }
    }
}
