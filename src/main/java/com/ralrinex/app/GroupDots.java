package com.ralrinex.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * The player's fixed-width group indicator: a row of at most {@value #MAX_DOTS} dots.
 *
 * <p>The window sits around the CURRENT group ({@code &#91;G-3, G+3&#93;}, a 7-group span);
 * near a dataset edge it clamps so the span stays exactly seven dots. The current group uses
 * the "on" colour; the rest use the "off" colour. Where groups run past an edge of the window,
 * the dots nearest that edge shrink (a {@link #EDGE_SCALE 50%} scale on the outermost,
 * {@link #NEAR_SCALE 75%} on the next).</p>
 *
 * <p>The host hands it the group index and the group count.</p>
 */
public class GroupDots extends View {

    /** What to show. */
    private int mPos;
    private int mCount;

    private final Paint mOn;
    private final Paint mOff;

    /** Diameter of one dot. */
    private final float mDot;

    /** Gap between dots. */
    private final float mGap;

    /** The dots shown at most, centered on the current group. */
    private static final int MAX_DOTS = 7;

    /** Scale of a non-current dot at the window edge. */
    private static final float EDGE_SCALE = 0.5F;

    /** Scale of a non-current dot one position from the window edge. */
    private static final float NEAR_SCALE = 0.75F;

    public GroupDots(Context context) {
        this(context, null);
    }

    public GroupDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mDot = res.getDimension(R.dimen.reel_group_dot);
        mGap = res.getDimension(R.dimen.reel_group_dot_gap);
        mOn = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOn.setColor(ContextCompat.getColor(context, R.color.reel_dot_on));
        mOff = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOff.setColor(ContextCompat.getColor(context, R.color.reel_dot_off));

        // A soft dark shadow keeps the dots legible over any background.
        final int shadow = 0x66000000;
        mOn.setShadowLayer(3.0f, 0f, 0f, shadow);
        mOff.setShadowLayer(3.0f, 0f, 0f, shadow);
    }

    /**
     * Shows {@code pos} (current, of {@code count}). Re-fits the layout when the dot count
     * changes.
     *
     * @param pos current group index
     * @param count total group count
     */
    public void set(int pos, int count) {
        if (pos == mPos && count == mCount) return;
        // Width depends only on the dots shown, capped at 7. Going from 9 to 12 groups just
        // redraws, while going from 5 to 6 re-measures.
        boolean resize = Math.min(count, MAX_DOTS) != Math.min(mCount, MAX_DOTS);
        mPos = pos;
        mCount = count;
        if (resize) requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int shown = Math.min(mCount, MAX_DOTS);
        // With an 8px dot and a 4px gap, 7 dots give 7*8 + 6*4 = 80, and 88 with the padding.
        float width = shown * mDot + Math.max(0, shown - 1) * mGap;
        int natural = Math.round(width + mDot); // half a dot of padding each side
        setMeasuredDimension(resolveSize(natural, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fewer than two groups draw nothing, though onMeasure still reserves one dot's width plus
        // padding.
        if (mCount < 2) return; // one group has no indicator
        final int shown = Math.min(mCount, MAX_DOTS);
        // Center the window on the current group, clamped to the data's ends.
        final int start = Math.max(0, Math.min(mPos - shown / 2, mCount - shown));
        final boolean hasLeft = start > 0;
        final boolean hasRight = start + shown < mCount;

        // Centres the whole row in the view; x starts at the first dot's centre and advances one
        // dot plus gap.
        float x = (getWidth() - (shown * mDot + Math.max(0, shown - 1) * mGap)) / 2f
                + mDot / 2f;
        final float cy = getHeight() / 2f;
        for (int i = 0; i < shown; i++, x += mDot + mGap) {
            final int index = start + i;
            final boolean center = index == mPos;
            // A non-current dot near an end with more groups beyond it shrinks: 50% at the edge,
            // 75% one in, full size further in. The current dot always stays full size.
            float scale = 1f;
            // With groups beyond both ends, the smaller of the two edge scales applies.
            if (!center) {
                if (hasLeft) scale = Math.min(scale, edgeScale(i));
                if (hasRight) scale = Math.min(scale, edgeScale(shown - 1 - i));
            }
            canvas.drawCircle(x, cy, mDot / 2f * scale, center ? mOn : mOff);
        }
    }

    /** Scale for a dot {@code distance} positions from the nearer range end: ≥2 steps in → full size,
     *  a step from the edge → {@link #NEAR_SCALE}, the edge dot → {@link #EDGE_SCALE}. */
    private static float edgeScale(int distance) {
        if (distance == 0) return EDGE_SCALE;
        if (distance == 1) return NEAR_SCALE;
        return 1f;
    }
}
