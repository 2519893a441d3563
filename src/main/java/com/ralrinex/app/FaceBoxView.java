package com.ralrinex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Face correction overlay.
 *
 * Draws a square box over the image that can be dragged and resized from its
 * bottom-right corner while keeping its aspect ratio.
 *
 * The box is reported back as fractions of the image rect.
 */
public final class FaceBoxView extends View {

    /** Side length shown at first, as a share of the short side. */
    private static final float INIT_RATIO = 0.22f;

    /**
     * The image rect in view pixels. It may extend past the view, and it is empty while there is
     * no usable image.
     */
    private final RectF mImage = new RectF();
    /** Current selection, in view pixels inside the image rect. */
    private final RectF mBox = new RectF();
    /**
     * Scratch rect for the visible part of the image, refilled by visible() before each use.
     */
    private final RectF mVis = new RectF();
    private final Paint mStroke, mDim, mHandle;
    private int mMinPx;
    private int mHandlePx;

    private int mMode;
    private static final int NONE = 0, MOVE = 1, RESIZE = 2;
    /**
     * Finger position and box left, top and side at ACTION_DOWN. Moves and resizes are computed
     * from these, not from the previous move event.
     */
    private float mDownX, mDownY, mOrigL, mOrigT, mOrigS;

    public FaceBoxView(Context ctx) {
        this(ctx, null);
    }

    public FaceBoxView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(Ui.dp(ctx, 2));
        mStroke.setColor(0xFFFFFFFF);

        mDim = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDim.setColor(0x66000000);

        mHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandle.setColor(0xFFFFFFFF);

        /* A finger needs more reach than a hairline. */
        mHandlePx = Ui.dp(ctx, 22);
        mMinPx = Ui.dp(ctx, 48);
    }

    /* ---- geometry ----------------------------------------------------- */

    /** The image rect inside this view (in view pixels). */
    public void setImageRect(RectF imageRect) {
        // An image under 8 px on either side counts as no image. ready() turns false and onDraw
        // draws nothing, but the old box is kept.
        if (imageRect == null || imageRect.width() < 8 || imageRect.height() < 8) {
            mImage.setEmpty();
            invalidate();
            return;
        }
        mImage.set(imageRect);
        visible(mVis);

        // Only the first placement centres the box, once this view has a size; later calls keep
        // it. For a 1000x600 visible area the side is 600 * 0.22 = 132 px, raised to mMinPx if
        // that is larger.
        if (mBox.isEmpty() && getWidth() > 0 && getHeight() > 0) {
            float side = Math.min(mVis.width(), mVis.height()) * INIT_RATIO;
            side = Math.max(mMinPx, side);
            float cx = mVis.centerX();
            float cy = mVis.centerY();
            mBox.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f);
        }
        // The image rect may have moved or shrunk, so pull the existing box back inside it.
        clamp();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The image rect may have come before this view had a size: place the box now.
        if (!mImage.isEmpty()) setImageRect(mImage);
    }

    /** True when (x, y) grabbed either the body or the handle. */
    public boolean hits(float x, float y) {
        return ready() && (hitHandle(x, y) || mBox.contains(x, y));
    }

    public boolean ready() {
        return !mImage.isEmpty() && mBox.width() > 0;
    }

    /**
     * The box as fractions of the image rect: left, top, right, bottom.
     * Returns null when there is no image yet.
     */
    public float[] normalized() {
        if (!ready()) return null;
        float w = mImage.width();
        float h = mImage.height();
        if (w <= 0 || h <= 0) return null;
        // Fractions are of the full image rect, not the visible part. With image left 100 and
        // width 800, a box left of 300 gives 0.25.
        return new float[]{
                (mBox.left - mImage.left) / w,
                (mBox.top - mImage.top) / h,
                (mBox.right - mImage.left) / w,
                (mBox.bottom - mImage.top) / h
        };
    }

    /* ---- draw --------------------------------------------------------- */

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage.isEmpty()) return;

        /* Dim everything outside the box so the selection reads at a glance. */
        canvas.drawRect(0, 0, getWidth(), mBox.top, mDim);
        // Top and bottom bands span the full width, while the side bands cover only the box's
        // height. No pixel is dimmed twice.
        canvas.drawRect(0, mBox.bottom, getWidth(), getHeight(), mDim);
        canvas.drawRect(0, mBox.top, mBox.left, mBox.bottom, mDim);
        canvas.drawRect(mBox.right, mBox.top, getWidth(), mBox.bottom, mDim);

        canvas.drawRect(mBox, mStroke);
        // The knob is drawn at a third of mHandlePx, but hitHandle accepts a square of 2 *
        // mHandlePx around the corner.
        canvas.drawCircle(mBox.right, mBox.bottom, mHandlePx / 3f, mHandle);
    }

    /* ---- touch -------------------------------------------------------- */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches pass through to views below until there is an image and a box.
        if (!ready()) return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mOrigL = mBox.left;
                mOrigT = mBox.top;
                mOrigS = mBox.width();
                // The handle is tested before the body, so a press on the corner inside the box
                // resizes instead of moving.
                if (hitHandle(x, y)) {
                    mMode = RESIZE;
                } else if (mBox.contains(x, y)) {
                    mMode = MOVE;
                } else {
                    mMode = NONE;
                    // Returning false on ACTION_DOWN means this gesture's later events never reach
                    // this view.
                    return false;
                }
                /* Keep the parent from intercepting the drag. */
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mMode == MOVE) {
                    float dx = x - mDownX;
                    float dy = y - mDownY;
                    // The offset is absolute from the down point, so a step that clamp() pushed
                    // back is not carried into the next move.
                    mBox.offsetTo(mOrigL + dx, mOrigT + dy);
                    clamp();
                    invalidate();
                } else if (mMode == RESIZE) {
                    /* The corner follows the finger on whichever axis moved
                     * further, so a sloppy diagonal drag still scales evenly. */
                    float dx = x - mDownX;
                    float dy = y - mDownY;
                    visible(mVis);
                    // The side grows by the larger signed delta. With dx = 30 and dy = -10 it
                    // grows by 30. It never drops below mMinPx at this step, and left and top stay
                    // fixed.
                    float side = Math.max(mMinPx, mOrigS + Math.max(dx, dy));
                    mBox.right = mBox.left + side;
                    mBox.bottom = mBox.top + side;
                    // These caps run after the mMinPx floor and override it. For example, with
                    // left 100 and mVis.right 400, a side of 350 becomes 300.
                    if (mBox.right > mVis.right) {
                        side = mVis.right - mBox.left;
                        mBox.right = mBox.left + side;
                        mBox.bottom = mBox.top + side;
                    }
                    // This runs after the right-edge cap on the already reduced side, so both
                    // edges end inside mVis.
                    if (mBox.bottom > mVis.bottom) {
                        side = mVis.bottom - mBox.top;
                        mBox.right = mBox.left + side;
                        mBox.bottom = mBox.top + side;
                    }
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = NONE;
                // Hand touch interception back to the parent.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    /** The corner knob is hit within mHandlePx of the bottom-right corner. */
    private boolean hitHandle(float x, float y) {
        float cx = mBox.right;
        float cy = mBox.bottom;
        // A square zone, not a circle. Both offsets must be within mHandlePx.
        return Math.abs(x - cx) <= mHandlePx && Math.abs(y - cy) <= mHandlePx;
    }

    /** The visible part of the image: the image rect clipped to the view. */
    private void visible(RectF out) {
        // Example: in a 1080 px wide view, an image rect from -200 to 1300 gives a visible span of
        // 0 to 1080.
        out.set(Math.max(mImage.left, 0), Math.max(mImage.top, 0),
                Math.min(mImage.right, getWidth()), Math.min(mImage.bottom, getHeight()));
    }

    /** Keep the square on-screen and big enough to touch. */
    private void clamp() {
        visible(mVis);
        // Same 8 px threshold as setImageRect. With less room, the box is left as it is.
        if (mVis.width() < 8 || mVis.height() < 8) return;

        // The side fits within the shorter visible side. It is raised to mMinPx only as far as
        // that side allows. With a 300x120 visible area and mMinPx 144, it becomes 120.
        float side = Math.min(mBox.width(), Math.min(mVis.width(), mVis.height()));
        if (side < mMinPx) side = Math.min(mMinPx, Math.min(mVis.width(), mVis.height()));
        if (mBox.width() != side) {
            mBox.right = mBox.left + side;
            mBox.bottom = mBox.top + side;
        }
        // Left and top are pushed in first and right and bottom last. Because side fits mVis, the
        // last shifts cannot push it out again.
        if (mBox.left < mVis.left) mBox.offset(mVis.left - mBox.left, 0);
        if (mBox.top < mVis.top) mBox.offset(0, mVis.top - mBox.top);
        if (mBox.right > mVis.right) mBox.offset(mVis.right - mBox.right, 0);
        if (mBox.bottom > mVis.bottom) mBox.offset(0, mVis.bottom - mBox.bottom);
    }
}
