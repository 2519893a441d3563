/*
 * A NestedScrollView whose height is capped at a fraction of the screen height, while short
 * content still takes only its own height.
 */
package com.ralrinex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * 可上限封顶的内容滚动区。
 * 高度按屏高比例封顶，内容少时包裹内容，不显多余空白。
 */
public class CapScroll extends NestedScrollView {

    private float mRatio = MAX_RATIO;
    private static final float MAX_RATIO = 0.72f;

    public CapScroll(Context ctx) { super(ctx); }
    public CapScroll(Context ctx, AttributeSet a) { super(ctx, a); }

    public void setMaxRatio(float r) {
        // !(r > 0) also rejects NaN.
        if (!(r > 0) || r == mRatio) return;
        mRatio = r;
        requestLayout();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int max = (int) (getResources().getDisplayMetrics().heightPixels * mRatio);
        // AT_MOST lets short content shrink. For example, on a 2000 px screen with ratio 0.72 the
        // height is capped at 1440 px.
        hSpec = View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
        super.onMeasure(wSpec, hSpec);
    }
}
