package com.ralrinex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Locale;

/**
 * Lightweight photo viewer with pinch / drag (image glides with fingers and
 * springs back) / double-tap, plus an "N×" zoom HUD indicator.
 *
 * Dragging a zoomed image pans it, with a soft elastic overscroll and
 * spring-back. At base zoom a drag along the chosen axis is reported to the
 * OnDrag listener.
 */
public class ZoomImageView extends AppCompatImageView {

    private static final float MIN_FACTOR = 0.5f;   // scale floor (rest)
    private static final float MAX_FACTOR = 5.0f;   // scale ceiling
    private static final float DOUBLE_FACTOR = 2.0f; // double-tap zoom
    private static final float MAX_FILL_CROP = 0.25f; // crop allowed to fill
    private static final int ANIM_MS = 300;
    private static final int HUD_HIDE_MS = 1500;
    private static final int TURN_MS = 200;

    public interface OnZoom { void onZoom(boolean zoomedIn); }
    public interface OnDrag {
        void onDrag(float dyPx);     // live drag distance along the drag axis
        void onDragEnd(float dyPx);  // dyPx == 0 → cancelled
    }

    private Bitmap mSoft;
    private final Paint mBmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private boolean mTurning;        // turn (rotation) mode engaged
    private boolean mTurnHold;       // pose held after endTurn(true)
    private float mTurnShown;
    private ValueAnimator mTurnAnim;
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final RectF mRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mTapDetector;

    private float mBaseScale = 1f;          // scale at which image fits the view
    private boolean mDragAxisHorizontal = false; // false = vertical drag
    private boolean mFillScreen = false;  // true = photos that nearly fill the view open filled
    private boolean mWasZoomed = false;  // sticky: user zoomed past base since last reset
    private boolean mDragging;        // base-zoom drag in progress
    private float mDragDy;
    private float mDownX;             // for parent-interception
    private ValueAnimator mAnim;

    private float mHudAlpha = 0f;           // 0 hidden .. 1 visible
    private final Paint mHudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Runnable mHideHud = () -> fadeHud(false);

    private Runnable mOnSingleTap;
    private OnDrag mOnDrag;
    private OnZoom mOnZoom;
    private Runnable mOnMatrix;

    public ZoomImageView(Context c) { super(c); init(); }
    public ZoomImageView(Context c, AttributeSet a) { super(c, a); init(); }

    public void setOnSingleTap(Runnable r) { mOnSingleTap = r; }
    public void setOnDrag(OnDrag l) { mOnDrag = l; }
    public void setOnZoom(OnZoom l) { mOnZoom = l; }

    /** Fired after each matrix change so a host can mirror this view's
     *  pan/zoom. */
    public void setOnMatrix(Runnable r) { mOnMatrix = r; }

    /** Currently displayed image rect in view coordinates; empty if no image. */
    public void copyShownRect(RectF out) {
        if (out == null) return;
        if ((!hasBmp() && getDrawable() == null) || bmpW() <= 0 || bmpH() <= 0) {
            out.setEmpty();
            return;
        }
        // Copied out so callers never hold the internal rect.
        out.set(displayRect());
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        if (mOnMatrix != null) mOnMatrix.run();
    }

    /**
     * Drag orientation. With this true, drag is engaged by horizontal motion
     * and the reported value is the horizontal pull; otherwise vertical.
     */
    public void setDragAxisHorizontal(boolean horizontal) {
        mDragAxisHorizontal = horizontal;
    }

    /** When true, photos that fill the view by cropping at most
     *  MAX_FILL_CROP open filled; others keep the fit-centre scale. */
    public void setFillScreen(boolean fill) {
        // The same value does nothing, so re-applying a setting does not reset the current zoom.
        if (mFillScreen == fill) return;
        mFillScreen = fill;
        reset();
    }

    /** Sticky zoom state: true once any user zoom gesture exceeded the base
     *  fit; cleared by reset(). */
    public boolean wasZoomed() { return mWasZoomed; }

    /** Currently pinched above base level. */
    public boolean isZoomed() { return zoomedIn(); }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        setBackgroundColor(0xFF000000);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mHudPaint.setColor(0xFFFFFFFF);
        mHudPaint.setTextSize(sp(13));
        mHudPaint.setShadowLayer(4f, 0f, 0f, 0x99000000);

        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                        stopAnim();
                        endDrag(true);
                        return true;
                    }
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        float wantFactor = d.getScaleFactor();
                        float cur = currentScale();
                        float want = cur * wantFactor;
                        float min = minScale(), max = maxScale();
                        float applyFactor = wantFactor;
                        // Resist beyond limits (rubber band)
                        if (want < min) applyFactor = (min - (min - want) * 0.35f) / cur;
                        else if (want > max) applyFactor = (max + (want - max) * 0.35f) / cur;
                        mMatrix.postScale(applyFactor, applyFactor, d.getFocusX(), d.getFocusY());
                        fixBounds(true);
                        setImageMatrix(mMatrix);
                        showHud();
                        noteZoom();
                        return true;
                    }
                    @Override public void onScaleEnd(ScaleGestureDetector d) {
                        float cur = currentScale();
                        // Near base (within 12%): spring to base scale — no
                        // dead zone where a pinch sticks slightly-zoomed.
                        if (cur > mBaseScale * 0.88f && cur < mBaseScale * 1.12f) {
                            animateScale(mBaseScale, d.getFocusX(), d.getFocusY());
                            scheduleHideHud();
                        } else {
                            // Outside the 12% window the scale stays where the pinch ended, unless
                            // it is under 0.5× or over 5× base; otherwise only the pan is settled.
                            springIfNeeded(d.getFocusX(), d.getFocusY());
                        }
                    }
                });

        mTapDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDoubleTap(MotionEvent e) {
                        stopAnim();
                        float cur = currentScale();
                        // Above 1.15× base, a double-tap returns to base; otherwise it zooms to 2×
                        // base about the tap point.
                        float target = (cur > mBaseScale * 1.15f) ? mBaseScale
                                : mBaseScale * DOUBLE_FACTOR;
                        animateScale(target, e.getX(), e.getY());
                        showHud();
                        return true;
                    }
                    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (mOnSingleTap != null) mOnSingleTap.run();
                        return true;
                    }
                    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        if (zoomedIn()) {
                            mMatrix.postTranslate(-dx, -dy);
                            fixBounds(true);
                            setImageMatrix(mMatrix);
                            return true;
                        }
                        // At base zoom: a drag along the engaged axis is reported.
                        // Motion must clearly follow that axis so plain taps/jitter
                        // still fall through to the tap detector.
                        if (mOnDrag == null || e1 == null) return false;
                        if (!mDragging) {
                            // Axis test against the down point with a 1.2 ratio. Example for
                            // vertical: 30px down with 20px sideways engages (30 ≥ 24), but 20
                            // down with 20 sideways does not. Once engaged, the drag stays engaged
                            // for the rest of the gesture, whatever the direction.
                            float ax = Math.abs(e2.getRawX() - e1.getRawX());
                            float ay = Math.abs(e2.getRawY() - e1.getRawY());
                            if (mDragAxisHorizontal) {
                                if (ax < ay * 1.2f) return false;   // must read ↔
                            } else if (ay < ax * 1.2f) return false;// must read ↕
                            mDragging = true;
                        }
                        // Live pull along the engaged axis (down/right positive).
                        mDragDy = mDragAxisHorizontal
                                ? e2.getRawX() - e1.getRawX()
                                : e2.getRawY() - e1.getRawY();
                        mOnDrag.onDrag(mDragDy);
                        return true;
                    }
                });
    }

    private float minScale() { return mBaseScale * MIN_FACTOR; }
    private float maxScale() { return mBaseScale * MAX_FACTOR; }
    /**
     * The 8% margin keeps small residues near base from counting as zoomed. Counting them would
     * disable base drags and block the parent's swipes on touch-down.
     */
    private boolean zoomedIn() { return currentScale() > mBaseScale * 1.08f; }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        reset();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(bm == null ? null
                : new BitmapDrawable(getResources(), bm));
    }

    @Override
    public void setImageDrawable(Drawable d) {
        if (mTurnHold) {
            // While a held turn pose is shown, a null image is ignored so the pose stays on
            // screen. Any non-null image leaves turn mode.
            if (d == null) return;     // keep the held pose on a null image
            clearTurn();               // a real new image supersedes the turn
        }
        setScaleType(ScaleType.MATRIX);
        dropSoft();
        if (d instanceof BitmapDrawable) {
            // Draw a private copy of the bitmap ourselves instead of handing
            // the drawable to ImageView.
            mSoft = toSoft(((BitmapDrawable) d).getBitmap());
            super.setImageDrawable(null);
        } else {
            super.setImageDrawable(d);
        }
        reset();
        invalidate();
    }

    /** An immutable ARGB_8888 copy of the source, or null if the source is
     *  missing or recycled or the copy fails. Tries Bitmap.copy first, then
     *  drawing onto a fresh bitmap. */
    private static Bitmap toSoft(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        try {
            Bitmap c = src.copy(Bitmap.Config.ARGB_8888, false);
            if (c != null) return c;
        } catch (Throwable ignored) {}
        try {
            Bitmap c = Bitmap.createBitmap(
                    src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(c).drawBitmap(src, 0, 0, null);
            return c;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Release the copy. Called on image swap. */
    private void dropSoft() {
        mSoft = null;
    }

    private boolean hasBmp() { return mSoft != null && !mSoft.isRecycled(); }

    private float bmpW() { return hasBmp() ? mSoft.getWidth()
            : getDrawable() == null ? 0f : getDrawable().getIntrinsicWidth(); }
    private float bmpH() { return hasBmp() ? mSoft.getHeight()
            : getDrawable() == null ? 0f : getDrawable().getIntrinsicHeight(); }

    /**
     * True when a {@code w×h} photo can fill the {@code vw×vh} view while
     * cropping at most MAX_FILL_CROP of it along the cropped axis.
     * Landscape photos (wider than tall) never qualify.
     */
    static boolean fillsScreen(float w, float h, int vw, int vh) {
        if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0) return false;
        if (w > h) return false;
        // baseF is the fill scale. fitF is the share of the filled photo that stays visible along
        // the cropped axis. Example: a 1000×2000 photo in a 1080×1920 view gives baseF 1.08 and a
        // 1080×2160 image, so fitF is 1920/2160 ≈ 0.89; 11% is cropped and the photo qualifies. A
        // square photo passes the w > h test.
        float baseF = Math.max((float) vw / w, (float) vh / h);
        float fitF = Math.min((float) vw / (w * baseF), (float) vh / (h * baseF));
        return 1f - fitF <= MAX_FILL_CROP;
    }

    /**
     * Re-center and re-fit at base scale: fill scale when fill-screen mode
     * applies to this photo, fit-centre otherwise. In turn mode the current
     * turn pose is repainted instead.
     */
    public void reset() {
        stopAnim();
        mWasZoomed = false;
        fireZoom(false);
        // With no image, or before layout, nothing is fitted and mBaseScale keeps its previous
        // value. onSizeChanged calls reset again once the view has a size. Listeners have still
        // been told the zoom is cleared.
        if (!hasBmp() && getDrawable() == null) return;
        if (getWidth() == 0 || getHeight() == 0) return;
        if (mTurning) { applyTurn(mTurnShown); return; }

        float bw = bmpW(), bh = bmpH();
        if (bw <= 0 || bh <= 0) return;

        float fit = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
        float fill = Math.max((float) getWidth() / bw, (float) getHeight() / bh);
        mBaseScale = (mFillScreen && fillsScreen(bw, bh, getWidth(), getHeight()))
                ? fill : fit;

        mMatrix.reset();
        mMatrix.postScale(mBaseScale, mBaseScale);
        mMatrix.postTranslate((getWidth() - bw * mBaseScale) / 2f,
                (getHeight() - bh * mBaseScale) / 2f);
        setImageMatrix(mMatrix);
        mHudAlpha = 0f;
        invalidate();
    }

    private float currentScale() {
        mMatrix.getValues(mValues);
        // Reads only the X scale entry, which equals the zoom only while the matrix has no
        // rotation. Touch is swallowed in turn mode, so gestures never read a rotated pose through
        // it.
        return mValues[Matrix.MSCALE_X];
    }

    // ------------------------------------------------------------------
    // Turn mode: the image is rotated about the view centre and scaled to
    // fit at each angle. Touch input is ignored while turning.
    // ------------------------------------------------------------------

    /** Engage turn mode with the photo fit, unrotated. */
    public void beginTurn() {
        stopTurnAnim();
        mTurnHold = false;
        mTurning = true;
        // Set before reset so that reset paints the 0° pose.
        mTurnShown = 0f;
        reset();
    }

    public boolean isTurning() { return mTurning; }

    /** Rotate to {@code angle} degrees, fitting the rotated photo in the
     *  view; optionally animated. */
    public void turnTo(float angle, boolean animated) {
        if (!mTurning) return;
        stopTurnAnim();
        if (!animated) {
            mTurnShown = angle;
            applyTurn(angle);
            return;
        }
        // Starts from the shown angle, so interrupting an animated turn continues from the visible
        // pose instead of jumping.
        mTurnAnim = ValueAnimator.ofFloat(mTurnShown, angle);
        mTurnAnim.setDuration(TURN_MS);
        mTurnAnim.setInterpolator(new DecelerateInterpolator());
        mTurnAnim.addUpdateListener(a -> {
            mTurnShown = (float) a.getAnimatedValue();
            applyTurn(mTurnShown);
        });
        mTurnAnim.start();
    }

    /** With {@code hold}, freeze the current pose until the next non-null
     *  image; otherwise leave turn mode and re-fit. */
    public void endTurn(boolean hold) {
        if (!mTurning) return;
        if (hold) {
            stopTurnAnim();
            // mTurning stays true, so touch is still swallowed and reset keeps repainting the held
            // pose until a new image arrives.
            mTurnHold = true;          // pose holds; the next image clears it
        } else {
            clearTurn();
            reset();
        }
    }

    private void clearTurn() {
        stopTurnAnim();
        mTurning = false;
        mTurnHold = false;
        mTurnShown = 0f;
    }

    private void stopTurnAnim() {
        if (mTurnAnim != null) { mTurnAnim.cancel(); mTurnAnim = null; }
    }

    /** Paint one turn pose: rotate about centre, then scale so the
     *  rotated photo just fits the view. */
    private void applyTurn(float angle) {
        float dw = bmpW(), dh = bmpH();
        if (dw <= 0 || dh <= 0 || getWidth() == 0 || getHeight() == 0) return;
        double rad = Math.toRadians(angle);
        float cs = (float) Math.abs(Math.cos(rad));
        float sn = (float) Math.abs(Math.sin(rad));
        // Bounding box of the rotated photo. At 90° a 1000×2000 photo occupies 2000×1000; at 45°
        // it occupies about 2121×2121.
        float rotW = dw * cs + dh * sn;
        float rotH = dw * sn + dh * cs;
        float fit = Math.min((float) getWidth() / rotW, (float) getHeight() / rotH);
        mMatrix.reset();
        // Order matters: move the photo centre to the origin, rotate and scale about it, then move
        // it to the view centre, so the turn pivots on the centre at every angle.
        mMatrix.postTranslate(-dw / 2f, -dh / 2f);
        mMatrix.postRotate(angle);
        mMatrix.postScale(fit, fit);
        mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(mMatrix);
        invalidate();
    }

    private RectF displayRect() {
        // Returns the shared mRect, which the next call overwrites; copy it before calling again.
        mRect.set(0, 0, bmpW(), bmpH());
        mMatrix.mapRect(mRect);
        return mRect;
    }

    /**
     * Clamp so the image never leaves a gap: fully-centered when smaller than
     * the view, flush to edge when larger. When {@code damped}, overflow past
     * the allowed range is reduced (rubber-band).
     */
    private void fixBounds(boolean damped) {
        if (!hasBmp() && getDrawable() == null) return;
        RectF r = displayRect();
        float dx = 0, dy = 0;
        // When damped, each call removes only 35% of the gap past an edge, so the image trails the
        // finger with an elastic overscroll. animateBounds removes the rest on release. An image
        // smaller than the view is always re-centred in full, damped or not.
        float damp = damped ? 0.35f : 1f;

        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left * damp;
        } else if (r.right < getWidth()) {
            dx = (getWidth() - r.right) * damp;
        }

        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top * damp;
        } else if (r.bottom < getHeight()) {
            dy = (getHeight() - r.bottom) * damp;
        }

        if (dx != 0 || dy != 0) mMatrix.postTranslate(dx, dy);
    }

    /** After a pinch ends: snap back if over-scrolled or outside the scale range. */
    private void springIfNeeded(float focusX, float focusY) {
        float cur = currentScale();
        float min = minScale(), max = maxScale();
        if (cur < min) {
            animateScale(min, focusX, focusY);
        } else if (cur > max) {
            animateScale(max, focusX, focusY);
        } else {
            animateBounds();
        }
        scheduleHideHud();
    }

    private void animateScale(final float target, final float fx, final float fy) {
        stopAnim();
        final float start = currentScale();
        // Already at the target scale, so only the pan is settled.
        if (Math.abs(target - start) < 0.001f) {
            animateBounds();
            return;
        }
        final Matrix origin = new Matrix(mMatrix);
        mAnim = ValueAnimator.ofFloat(0f, 1f);
        mAnim.setDuration(ANIM_MS);
        mAnim.setInterpolator(new DecelerateInterpolator());
        mAnim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float s = start + (target - start) * t;
            // Each frame rebuilds from the matrix captured at the start and scales by s/start
            // about the focus, so frames do not compound. Undamped fixBounds keeps every frame
            // inside the bounds.
            mMatrix.set(origin);
            mMatrix.postScale(s / start, s / start, fx, fy);
            fixBounds(false);
            setImageMatrix(mMatrix);
            invalidate();
            noteZoom();
        });
        mAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { scheduleHideHud(); }
        });
        mAnim.start();
    }

    private void animateBounds() {
        if (!hasBmp() && getDrawable() == null) return;
        RectF r = displayRect();
        float dx = 0, dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        // Less than half a pixel of correction is not animated.
        if (Math.abs(dx) < 0.5f && Math.abs(dy) < 0.5f) return;

        stopAnim();
        mAnim = ValueAnimator.ofFloat(0f, 1f);
        mAnim.setDuration(ANIM_MS);
        mAnim.setInterpolator(new DecelerateInterpolator());
        final float fdx = dx, fdy = dy;
        final float[] last = {0, 0};
        mAnim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float ndx = fdx * t, ndy = fdy * t;
            // Applies only the increment since the last frame, so the total shift ends at exactly
            // dx,dy and any other translation made in between is kept.
            mMatrix.postTranslate(ndx - last[0], ndy - last[1]);
            last[0] = ndx; last[1] = ndy;
            setImageMatrix(mMatrix);
        });
        mAnim.start();
    }

    private void stopAnim() {
        if (mAnim != null) { mAnim.cancel(); mAnim = null; }
    }

    // ---- HUD ----------------------------------------------------------

    private void showHud() {
        mMain.removeCallbacks(mHideHud);
        fadeHud(true);
    }

    private void scheduleHideHud() {
        mMain.removeCallbacks(mHideHud);
        // Removing first keeps a single pending hide and restarts the 1.5 s countdown.
        mMain.postDelayed(mHideHud, HUD_HIDE_MS);
    }

    private void fadeHud(final boolean show) {
        if (mHudAnim != null) mHudAnim.cancel();
        float to = show ? 1f : 0f;
        // Already at the target alpha: snap to it and skip the animation.
        if (Math.abs(mHudAlpha - to) < 0.01f) { mHudAlpha = to; invalidate(); return; }
        mHudAnim = ValueAnimator.ofFloat(mHudAlpha, to);
        mHudAnim.setDuration(show ? 80 : 280); // show quickly, fade out softly
        mHudAnim.addUpdateListener(a -> { mHudAlpha = (float) a.getAnimatedValue(); invalidate(); });
        mHudAnim.start();
    }

    private ValueAnimator mHudAnim;

    // ---- Drawing ------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF000000);
        if (hasBmp()) {
            try {
                // Draw the private copy; drawing failures are ignored.
                canvas.drawBitmap(mSoft, mMatrix, mBmpPaint);
            } catch (RuntimeException ignored) {}
        } else {
            super.onDraw(canvas);   // non-bitmap drawable fallback
        }

        if (mHudAlpha < 0.02f || mBaseScale <= 0) return;
        // Example: scale 3 with base 1.5 shows "2.0×". Locale.US keeps the decimal separator a
        // dot.
        float factor = currentScale() / mBaseScale;
        String label = String.format(Locale.US, "%.1f×", factor);
        // 204 of 255 gives the 80% peak.
        mHudPaint.setAlpha(Math.round(204 * mHudAlpha)); // ~80% peak
        float pad = dp(16);
        float tw = mHudPaint.measureText(label);
        canvas.drawText(label, getWidth() - tw - pad, getHeight() - pad, mHudPaint);
    }

    // ---- Touch --------------------------------------------------------

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mTurning) return false;
        // Only a zoomed-in image scrolls horizontally.
        if ((!hasBmp() && getDrawable() == null) || !zoomedIn()) return false;
        RectF r = displayRect();
        // The 1px tolerance keeps an image that sits flush with an edge after float rounding from
        // counting as scrollable.
        if (direction > 0) return r.right > getWidth() + 1;
        return r.left < -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTurning) return true;     // swallow everything until turn mode ends
        int action = event.getActionMasked();
        ViewParent parent = getParent();
        // Down position for the 12px edge hand-off below, in view coordinates.
        if (action == MotionEvent.ACTION_DOWN) mDownX = event.getX();
        if (parent != null) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                parent.requestDisallowInterceptTouchEvent(false);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // Pinch: never let the parent steal it.
                parent.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_DOWN && zoomedIn()) {
                parent.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_MOVE && zoomedIn()
                    && event.getPointerCount() == 1) {
                // While panning a zoomed image, hand the gesture back to the
                // parent only once the finger has moved more than 12px toward
                // an edge the image can no longer scroll past.
                float dx = event.getX() - mDownX;
                if (dx < -12 && !canScrollHorizontally(1))
                    parent.requestDisallowInterceptTouchEvent(false);
                else if (dx > 12 && !canScrollHorizontally(-1))
                    parent.requestDisallowInterceptTouchEvent(false);
            } else if (action == MotionEvent.ACTION_DOWN) {
                // Not zoomed: let the parent own swipes.
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }

        mScaleDetector.onTouchEvent(event);
        mTapDetector.onTouchEvent(event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A pan may have left the image off-bounds.
            if (!mScaleDetector.isInProgress() && zoomedIn()) {
                animateBounds();
                scheduleHideHud();
            }
            // A normal lift reports the final pull. endDrag does nothing when no drag was engaged.
            endDrag(action == MotionEvent.ACTION_CANCEL);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger arrived — cancel any drag in progress.
            endDrag(true);
        }
        return true;
    }

    private void endDrag(boolean cancelled) {
        if (!mDragging) return;
        mDragging = false;
        // A cancelled drag reports 0, so a listener cannot tell a cancel from a drag released
        // exactly at its start.
        float dy = cancelled ? 0f : mDragDy;
        mDragDy = 0f;
        if (mOnDrag != null) mOnDrag.onDragEnd(dy);
    }

    // ---- Helpers ------------------------------------------------------

    private void noteZoom() {
        boolean z = zoomedIn();
        // Sticky: only reset clears it. fireZoom runs on every scale frame, so listeners receive
        // repeated identical values.
        if (z) mWasZoomed = true;
        fireZoom(z);
    }

    private void fireZoom(boolean zoomed) {
        if (mOnZoom != null) mOnZoom.onZoom(zoomed);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnim();
        // Detaching also drops a held turn pose.
        clearTurn();
        mMain.removeCallbacks(mHideHud);
        if (mHudAnim != null) mHudAnim.cancel();
    }
}
