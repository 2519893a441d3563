/*
 * Arranges visible children in rows that wrap when the next child would pass the available width,
 * with one gap size from a dimension resource used both between children on a line and between
 * lines. onMeasure runs the same wrapping walk as onLayout to size the view, and onLayout then
 * places the children at the positions that walk implies. Children marked GONE are skipped in both
 * passes.
 */
package com.ralrinex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays out children left to right, wrapping to a new line when the width runs out. */
public class FlowRow extends ViewGroup {

    private int mGap;

    public FlowRow(Context c) {
        this(c, null);
    }

    public FlowRow(Context c, AttributeSet attrs) {
        super(c, attrs);
        mGap = c.getResources().getDimensionPixelSize(R.dimen.score_chip_gap);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxWidth = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        // An UNSPECIFIED width measures the children unbounded and never wraps them.
        boolean bounded = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED;
        int lineWidth = 0, y = 0, lineHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int childMode = bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED;
            measureChild(child,
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), childMode),
                    heightSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A wrap happens only when the line already holds a child, so a child wider than
            // maxWidth gets a line of its own instead of leaving an empty line above it; with
            // maxWidth 100, gap 8 and widths 40, 40, 40, the line reaches 96 and 96 + 40 > 100
            // starts a second line.
            if (bounded && lineWidth > 0 && lineWidth + w > maxWidth) {
                y += lineHeight + mGap;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w + mGap;
            // Each child adds its width plus a trailing gap, so the gap is subtracted again to get
            // the line's real width.
            widest = Math.max(widest, lineWidth - mGap);
            lineHeight = Math.max(lineHeight, h);
        }
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        // Claim the widest laid-out line.
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(
                resolveSize(width, widthSpec),
                resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int maxWidth = (right - left) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // This is the same wrap test as onMeasure but against the laid-out width, so lines
            // match the measured ones when the final width equals the measured width.
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight + mGap;
                x = 0;
                lineHeight = 0;
            }
            int cl = getPaddingLeft() + x, ct = getPaddingTop() + y;
            child.layout(cl, ct, cl + w, ct + h);
            x += w + mGap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
