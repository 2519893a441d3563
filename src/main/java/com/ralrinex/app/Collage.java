/*
 * Shows a set of photo ids as rounded, clipped thumbnails: no cell for none, one full-size cell
 * for one to three ids, and a 2×2 grid split by a small gap for four or more. Cells are ImageViews
 * created only when needed and then reused; unused ones are set to GONE rather than removed.
 * load() and showIcon() set mShown, the one piece of state that onMeasure/onLayout and their
 * helpers read. Both helpers derive cell sizes from the same gap formula. When the view already
 * has a size, a change in cell count is measured and laid out at once, and a normal layout pass is
 * also requested.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/*
* 拼格：
*  1～3 张      → 满幅单图
*  4 张及以上   → 田字格（中间留 gap）
*  没有         → 不显示格子
*/



public class Collage extends ViewGroup {

    /**
     * Used in both measureCells and layoutCells, so the two keep the same cell size.
     */
    private static final float GAP_DP = 1.5f;

    /**
     * Only ever 0, 1 or 4. measureCells and layoutCells handle 1 and 4; with 0 every child is GONE
     * and nothing is sized.
     */
    private int mShown = 0;
    /**
     * Already converted by Ui.dp. The outline provider reads it each time the outline is rebuilt.
     */
    private int mRadius = 0;

    public Collage(Context c) {
        this(c, null);
    }

    public Collage(Context c, AttributeSet a) {
        super(c, a);
        setBackgroundColor(0xFFE2E2E2);
        // Clipping to the rounded outline also rounds the children's corners, not just the grey
        // background.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), mRadius);
            }
        });
    }


    public void setRadiusDp(float dp) {
        mRadius = Ui.dp(getContext(), dp);
        // Without this the outline keeps the old radius until something else invalidates it, such
        // as a size change.
        invalidateOutline();
    }


    /*
    * 按 ids 铺拼格；格数变了才立即重新摆放。
    */
    public void load(int[] ids) {
        int n = ids == null ? 0 : ids.length;
        // For example, 3 ids give 1 cell showing only ids[0], 6 ids give 4 cells showing
        // ids[0..3], and null or empty gives 0.
        int want = n >= 4 ? 4 : (n >= 1 ? 1 : 0);
        // If the count is the same, the existing measured sizes still fit, so no immediate
        // relayout is needed.
        boolean reflow = want != mShown;
        mShown = want;
        while (getChildCount() < mShown) {
            ImageView v = new ImageView(getContext());
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setBackgroundColor(Color.TRANSPARENT);
            addView(v);
            // A freshly added view has never been measured, so the layout must be redone even if
            // mShown matches.
            reflow = true;
        }
        // 用不到的格子藏起来
        for (int i = 0; i < getChildCount(); i++) {
            // Views are hidden, not removed, so a later call with more ids reuses them.
            getChildAt(i).setVisibility(i < mShown ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < mShown; i++) {
            ImageView v = (ImageView) getChildAt(i);
            // 图片模式：复位占位图模式留下的滤镜和缩放
            v.setColorFilter(null);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide's into() replaces any earlier request on the same view. The PhotoVer signature
            // becomes part of the cache key, so a changed value fetches a fresh thumbnail instead
            // of the cached one.
            Glide.with(getContext())
                    .load(Session.photoUrl(ids[i], "thumb"))
                    .signature(PhotoVer.sig(ids[i]))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .placeholder(R.drawable.photo_holder)
                    .error(R.drawable.photo_broken)
                    .into(v);
        }
        if (reflow) {
            // relayoutNow only acts once the view has a non-zero size. Before that, the requested
            // layout pass does the work.
            relayoutNow();
            requestLayout();
        }
    }


    /*
    * 占位图模式：居中的新建图标。
    */
    public void showAdd() {
        showIcon(R.drawable.ic_add);
    }


    /*
    * 占位图模式：居中小图标，先清掉旧图。
    */
    public void showIcon(int res) {
        // Icon mode always uses a single full-size cell, even if a grid was showing.
        mShown = 1;
        while (getChildCount() < 1) addView(new ImageView(getContext()));
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(i < mShown ? View.VISIBLE : View.GONE);
        ImageView v = (ImageView) getChildAt(0);
        // Cancels any pending thumbnail load so it cannot replace the icon when it finishes.
        Glide.with(getContext()).clear(v);
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setColorFilter(0xFF8A8A8A);
        v.setImageResource(res);
        relayoutNow();
        requestLayout();
    }


    /**
     * Skips the work while width or height is still 0, before the first layout.
     */
    private void relayoutNow() {
        int w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            measureCells(w, h);
            layoutCells(w, h);
        }
    }


    public void recycle() {
        // Clears every child, hidden ones included, so no load finishes into a view that is no
        // longer shown.
        for (int i = 0; i < getChildCount(); i++) Glide.with(getContext()).clear(getChildAt(i));
    }


    @Override
    protected void onMeasure(int ws, int hs) {
        // Takes the spec sizes as given in every mode and ignores the spec mode.
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
        setMeasuredDimension(w, h);
        measureCells(w, h);
    }


    private void measureCells(int w, int h) {
        if (mShown == 1) {
            sizeTo(getChildAt(0), w, h);
            return;
        }
        if (mShown == 4) {
            int gap = Ui.dp(getContext(), GAP_DP);
            // Example: w=200 and gap=3 give cw=98, while layoutCells places the right column from
            // 101 to 200 (99 wide). Right and bottom cells can therefore be one pixel larger than
            // their measured size.
            int cw = (w - gap) / 2, ch = (h - gap) / 2;
            for (int i = 0; i < 4; i++) sizeTo(getChildAt(i), cw, ch);
        }
    }


    private void sizeTo(View v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutCells(r - l, b - t);
    }


    /**
     * Left and top cells get exactly cw×ch. Right and bottom cells start after the gap and stretch
     * to the edge, which absorbs the odd pixel from the integer division.
     */
    private void layoutCells(int w, int h) {
        if (mShown == 1) {
            getChildAt(0).layout(0, 0, w, h);
            return;
        }
        if (mShown == 4) {
            int gap = Ui.dp(getContext(), GAP_DP);
            int cw = (w - gap) / 2, ch = (h - gap) / 2;
            getChildAt(0).layout(0, 0, cw, ch);
            getChildAt(1).layout(cw + gap, 0, w, ch);
            getChildAt(2).layout(0, ch + gap, cw, h);
            getChildAt(3).layout(cw + gap, ch + gap, w, h);
        }
    }
}
