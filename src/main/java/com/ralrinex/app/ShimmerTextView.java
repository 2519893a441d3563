/*
 * Draws the text with a moving linear gradient so that a bright band sweeps across it without end.
 * onSizeChanged records the width and installs the gradient as the paint's shader. startShimmer
 * then runs an animator that shifts that shader through a shared Matrix on every frame and
 * redraws. If no width is known yet, startShimmer retries after layout; stopShimmer or detaching
 * from the window ends the loop.
 */
package com.ralrinex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * 启动页标语的闪光效果：一段亮色渐变沿文字平移扫过，无限循环。
 */
public class ShimmerTextView extends AppCompatTextView {

    private final Matrix mMatrix = new Matrix();
    private ValueAnimator mAnim;
    private LinearGradient mGrad;
    /**
     * This is the width in pixels from the latest onSizeChanged. It stays 0 until the first
     * layout, and while it is 0 the gradient is not built and startShimmer defers itself.
     */
    private int mW;

    public ShimmerTextView(Context c) { super(c); init(); }
    public ShimmerTextView(Context c, AttributeSet a) { super(c, a); init(); }
    public ShimmerTextView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        // 使用软件层绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mW = w;
        buildGrad();
    }

    private void buildGrad() {
        if (mW <= 0) return;
        // 渐变中央为纯白，两侧为 splash_shimmer 颜色，外缘为半透明的文字色。
        int base = getCurrentTextColor();
        int baseTrans = Color.argb(136,
            Color.red(base), Color.green(base), Color.blue(base));
        int gold = ContextCompat.getColor(getContext(), R.color.splash_shimmer);
        int white = 0xFFFFFFFF;
        // 光带窗口宽为 0.36·W，至少 1 像素。
        float span = Math.max(mW * 0.36f, 1f);
        // The gradient covers only x = 0..span. With CLAMP, pixels on either side take the end
        // colour, so outside the band the text is plain half-transparent. Example: W = 1000 gives
        // span 360, with the white peak at x = 180 before any translation.
        mGrad = new LinearGradient(
            0, 0, span, 0,
            new int[]{ baseTrans, baseTrans, gold, white, gold, baseTrans, baseTrans },
            new float[]{ 0f, 0.18f, 0.4f, 0.5f, 0.6f, 0.82f, 1f },
            Shader.TileMode.CLAMP
        );
        getPaint().setShader(mGrad);
        invalidate();
    }

    public void startShimmer() {
        stopShimmer();
        // Before layout mW is 0, so the method posts itself to run again after the queued work. It
        // keeps doing this until a width has been recorded.
        if (mW <= 0) { post(new Runnable() { @Override public void run() { startShimmer(); } }); return; }
        buildGrad();
        // The animated value is a fraction of the width, used as the shader's x offset. With W =
        // 1000 the band sits at -700..-340 at the start and at 1500..1860 at the end, so each 1.6
        // s pass starts off the left edge and ends off the right.
        mAnim = ValueAnimator.ofFloat(-0.7f, 1.5f);
        mAnim.setDuration(1600);
        mAnim.setRepeatCount(ValueAnimator.INFINITE);
        mAnim.setInterpolator(new LinearInterpolator());
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                if (mGrad == null) return;
                float f = (float) a.getAnimatedValue();
                mMatrix.setTranslate(f * mW, 0);
                mGrad.setLocalMatrix(mMatrix);
                invalidate();
            }
        });
        mAnim.start();
    }

    public void stopShimmer() {
        if (mAnim != null) { mAnim.cancel(); mAnim = null; }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopShimmer();
        getPaint().setShader(null);
        super.onDetachedFromWindow();
    }
}
