/*
 * Draws a land basemap and clustered photo pins using a linear lng/lat mapping: the viewport is a
 * center in degrees plus a scale in pixels per degree, and xOf/yOf/lngOf/latOf convert both ways
 * with latitude flipped. Drags, pinches, double taps and toolbar zooms change center and scale,
 * clamp both, then call syncGrain, which maps the visible longitude span to one of four grains and
 * tells the listener when it changes. The listener supplies pins through setPins; each draw lays
 * them out greedily and records in mHits what was actually drawn, so taps resolve only against
 * visible pins. Cover thumbnails load asynchronously into an LRU cache and trigger a redraw.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 地图视图:陆地底图加按档聚合的图钉,支持拖动、双指缩放、双击放大和点选图钉。
 */
public class MapView extends View {

    public interface OnMap {
        void onPin(MapPin pin);                // 点中了一枚图钉
        /** 档位变了——调用方按需去拉新那档的图钉 */
        void onGrain(String grain);
    }

    /**
     * Ordered coarse to fine; syncGrain picks one from the visible longitude span.
     */
    public static final String WORLD = "world", REGION = "region", LOCAL = "local", SPOT = "spot";

    private OnMap mOn;
    private final Paint mLand = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBadge = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<Basemap.Land> mLands = new ArrayList<>();
    private List<MapPin> mPins = new ArrayList<>();
    /**
     * Cleared and rebuilt on every draw.
     */
    private final List<Hit> mHits = new ArrayList<>();     // 这一帧真画出来的,点才点得到

    // 视口:一个经纬度中心 + 一个比例(像素/度)。
    private double mCx = 105, mCy = 35;    // 默认中心在中国
    /**
     * Pixels per degree; at 3, the full 360 degrees of longitude spans 1080 px.
     */
    private float mScale = 3f;
    private static final float DOT_R = 4.5f;       // 画不下完整图钉时退成的小圆点半径
    private static final float PIN_R = 21f;        // 封面头像图钉,瞄准区也按这个
    private static final float FIT_SPAN_MIN = 45f;   // fit:最紧也别紧过这跨度(度)
    private static final int MAX_FULL = 40;         // 一屏最多画几枚完整图钉,再多就只剩点
    private String mGrain = WORLD;
    /**
     * Cover ids with a Glide request in flight, so each frame does not start another request for
     * the same id.
     */
    private final Set<Integer> mAsking = new HashSet<>();
    /**
     * LruCache counts entries here, so at most 96 covers are kept.
     */
    private final LruCache<Integer, Bitmap> mCovers = new LruCache<>(96);  // 封面已经裁成圆的了,省得每帧现裁
    private List<MapPin> mPendingFit;      // 视图还没排版好就来了份数据,等排好再定框

    private final int mSea;

    private static final class Hit {
        final MapPin pin; final float x, y, r;
        Hit(MapPin pin, float x, float y, float r) { this.pin = pin; this.x = x; this.y = y; this.r = r; }
    }

    public MapView(Context c) { this(c, null); }

    public MapView(Context c, AttributeSet a) {
        super(c, a);
        mSea = ContextCompat.getColor(c, R.color.map_sea);
        mLand.setStyle(Paint.Style.FILL);
        mLand.setColor(ContextCompat.getColor(c, R.color.map_land));
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setColor(ContextCompat.getColor(c, R.color.map_line));
        mText.setColor(ContextCompat.getColor(c, R.color.text));
        mText.setTextSize(Ui.dpf(c, 11));
        mText.setTextAlign(Paint.Align.CENTER);
        // 白描边,图钉压在海岸线上也认得出字
        mText.setShadowLayer(Ui.dpf(c, 2.5f), 0, 0, 0xFFFFFFFF);
        mBadge.setColor(ContextCompat.getColor(c, R.color.brand));

        // Lands arrive asynchronously; until the callback replaces the list, drawLand draws
        // nothing.
        Basemap.load(c, lands -> { mLands = lands; invalidate(); });

        mPinch = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomAt(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        mTaps = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Claiming the down event keeps the detector delivering scroll and tap callbacks.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                // dx is previous minus current position, so a finger moving 30 px left at scale 3
                // gives dx 30 and shifts the center 10 degrees east.
                mCx += dx / mScale; mCy -= dy / mScale;   // 地图跟着手指走;纬度在屏幕上是翻着的
                clampCenter();
                invalidate();
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) { return tapAt(e.getX(), e.getY()); }
            @Override public boolean onDoubleTap(MotionEvent e) {
                zoomAt(2.4f, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnMap(OnMap on) { mOn = on; }

    /** 调用方拿到数据要按档去拉,所以视图得说出当前在哪一档。 */
    public String grain() { return mGrain; }

    /** 只换这一档的图钉;别的档调用方自己攒着,这里只管现在要画的。 */
    public void setPins(List<MapPin> pins) {
        mPins = pins == null ? new ArrayList<>() : pins;
        invalidate();
    }

    /** 把一批图钉装进当前可视的窗口。定框用点数加权,所以稀几点也能充分放大。 */
    public void fitTo(List<MapPin> pins) {
        if (pins == null || pins.isEmpty()) return;
        // Before layout the width is 0 and no scale can be computed; the pins are kept and
        // onSizeChanged retries.
        if (getWidth() <= 0 || getHeight() <= 0) { mPendingFit = pins; return; }
        mPendingFit = null;
        double sw = 0, sn = 0; int tot = 0;
        // Weights are counts, with 0 or less treated as 1; pins at lng 100 (count 3) and 110
        // (count 1) give a center lng of 102.5.
        for (MapPin p : pins) { int n = Math.max(1, p.count); sw += p.lng * n; sn += p.lat * n; tot += n; }
        mCx = sw / tot; mCy = sn / tot;
        // 按到加权质心的离差排序,框住前 ~90% 的点数,孤立的远点不把框撑大。
        double[] d = new double[pins.size()]; int[] c = new int[pins.size()];
        final Integer[] idx = new Integer[pins.size()];
        // Distance is the larger of the lat and lng offsets, matching a square frame.
        for (int i = 0; i < pins.size(); i++) { MapPin p = pins.get(i); d[i] = Math.max(Math.abs(p.lat - mCy), Math.abs(p.lng - mCx)); c[i] = Math.max(1, p.count); idx[i] = i; }
        Arrays.sort(idx, (x, y) -> Double.compare(d[x], d[y]));
        // need is the floor of 90% of the total count: with tot 10, need is 9, and pins are added
        // nearest first until their counts reach 9, leaving half at the last pin's distance; with
        // tot 1, need is 0 and the first pin ends the walk.
        int need = (int) (tot * 0.9), acc = 0; double half = 0;
        for (int i : idx) { acc += c[i]; half = d[i]; if (acc >= need) break; }
        float vspan = (float) (1.4 * (half * 2.0));     // 框 = 90% 点的跨度再外扩 1.4 倍
        float span = Math.max(FIT_SPAN_MIN, vspan);
        // half 10 gives vspan 28, raised to 45, so a 1080×1920 view gets scale min(24, 42.7) = 24
        // px per degree.
        mScale = Math.min(getWidth() / span, getHeight() / span);
        clampScale();
        clampCenter();
        syncGrain();                            // 按新框定档
        invalidate();
    }

    /* ---------- 缩放 / 平移 ---------- */

    /** 以视图中心为焦点缩放,给工具条 +/− 用。 */
    public void zoomBy(float f) { zoomAt(f, getWidth() / 2f, getHeight() / 2f); }

    private void zoomAt(float f, float fx, float fy) {
        // The geographic point under the focus is read before the scale changes so it can be
        // pinned back under the focus afterwards.
        double lng = lngOf(fx), lat = latOf(fy);
        mScale *= f;
        clampScale();
        mCx = lng - (fx - getWidth() / 2f) / mScale;   // 焦点下的点缩放前后不动
        mCy = lat + (fy - getHeight() / 2f) / mScale;
        clampCenter();
        syncGrain();
        invalidate();
    }

    private void clampScale() {
        // The lower bound is the larger of 1 and the width-fits-360-degrees scale, e.g. 3 at width
        // 1080; the upper bound at that width is 3600.
        float min = Math.max(1f, getWidth() / 360f);          // 最远缩到整个世界铺满一屏宽
        float max = getWidth() / 0.3f;                        // 最多放到约 0.3 度一屏
        mScale = Math.max(min, Math.min(max, mScale));
    }

    private void clampCenter() {
        mCx = Math.max(-180, Math.min(180, mCx));
        // Latitude stops at ±85 and longitude at ±180; the map does not wrap.
        mCy = Math.max(-85, Math.min(85, mCy));
    }

    private void syncGrain() {
        // Before layout the span counts as 360, which selects world.
        float spanX = getWidth() > 0 ? getWidth() / mScale : 360;
        // 按一屏横跨的经度选档:越放大,聚合越细
        String g = spanX > 40 ? WORLD : spanX > 6 ? REGION : spanX > 0.8f ? LOCAL : SPOT;
        if (!g.equals(mGrain)) {
            mGrain = g;
            if (mOn != null) mOn.onGrain(g);
        }
    }

    /* ---------- 几何 ---------- */

    private float xOf(double lng) { return (float) ((lng - mCx) * mScale) + getWidth() / 2f; }
    private float yOf(double lat) { return (float) ((mCy - lat) * mScale) + getHeight() / 2f; }
    private double lngOf(float x) { return mCx + (x - getWidth() / 2f) / mScale; }
    private double latOf(float y) { return mCy - (y - getHeight() / 2f) / mScale; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Scale limits depend on the width, so they are applied again; a pending fit also sets the
        // grain, otherwise syncGrain does.
        clampScale();
        if (mPendingFit != null) fitTo(mPendingFit); else syncGrain();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(mSea);
        drawLand(canvas);
        drawPins(canvas);
    }

    /** 陆块用经纬度坐标直接画,由画布变换投到屏幕;描边宽度按比例反算,粗细不随缩放变。 */
    private void drawLand(Canvas canvas) {
        if (mLands.isEmpty()) return;
        float w = getWidth(), h = getHeight();
        float lngL = (float) lngOf(0), lngR = (float) lngOf(w);
        // Screen edges are converted to degrees, with latitude negated into the same space the
        // canvas transform uses.
        float latT = (float) -latOf(0), latB = (float) -latOf(h);   // 纬度是翻着的

        canvas.save();
        canvas.translate(w / 2f, h / 2f);
        canvas.scale(mScale, mScale);
        // After these transforms a path point (x, y) lands where xOf(x), yOf(-y) would put it, so
        // path y values are read as negated latitude.
        canvas.translate((float) -mCx, (float) mCy);
        // The canvas is scaled by mScale, so dividing by it keeps the outline about 0.7 dp on
        // screen.
        mLine.setStrokeWidth(Ui.dpf(getContext(), 0.7f) / mScale);

        for (Basemap.Land l : mLands) {
            // 画布之外的陆块跳过
            if (l.box.right < lngL || l.box.left > lngR
                    || l.box.bottom < latT || l.box.top > latB) continue;
            canvas.drawPath(l.path, mLand);
            canvas.drawPath(l.path, mLine);
        }
        canvas.restore();
    }

    private void drawPins(Canvas canvas) {
        mHits.clear();
        if (mPins.isEmpty()) return;
        float r = Ui.dpf(getContext(), PIN_R);
        float dot = Ui.dpf(getContext(), DOT_R);
        float w = getWidth(), h = getHeight();
        float gap = Ui.dpf(getContext(), 3);             // 完整图钉之间留的缝
        List<RectF> taken = new ArrayList<>();
        int full = 0;

        for (MapPin pin : mPins) {
            float x = xOf(pin.lng), y = yOf(pin.lat);
            // Pins more than one radius off screen are neither drawn nor added to mHits, so they
            // cannot be tapped.
            if (x < -r || y < -r || x > w + r || y > h + r) continue;
            // The box keeps a gap on three sides and extends 16 dp below the circle to reserve
            // room for the name label.
            RectF box = new RectF(x - r - gap, y - r - gap, x + r + gap, y + r + Ui.dpf(getContext(), 16));
            // 完整图钉没到上限、也不压着已画的才画,否则退成小点
            if (full >= MAX_FULL || hits(taken, box)) {
                RectF dr = new RectF(x - dot, y - dot, x + dot, y + dot);
                // A dot overlapping anything already placed is skipped entirely; a drawn dot gets
                // an 11 dp tap radius, larger than its drawn size.
                if (!hits(taken, dr)) { taken.add(dr); drawDot(canvas, x, y, dot); mHits.add(new Hit(pin, x, y, Ui.dpf(getContext(), 11))); }
                continue;
            }
            taken.add(box);
            drawFull(canvas, pin, x, y, r);
            mHits.add(new Hit(pin, x, y, r));
            full++;
        }
    }

    /** box 是否压着已占的任一块。 */
    private static boolean hits(List<RectF> taken, RectF box) {
        for (RectF t : taken) if (RectF.intersects(t, box)) return true;
        return false;
    }

    private void drawFull(Canvas canvas, MapPin pin, float x, float y, float r) {
        Bitmap cover = cover(pin);
        // 缩略图往里收一点,不盖住外圈描边
        mPin.setStyle(Paint.Style.FILL);
        mPin.setColor(0xFFFFFFFF);
        // A white disc underneath shows as a rim around the inset cover or placeholder.
        canvas.drawCircle(x, y, r, mPin);
        if (cover != null) {
            canvas.drawBitmap(cover, null,
                    new RectF(x - r + 2, y - r + 2, x + r - 2, y + r - 2), mPin);
        } else {
            mPin.setColor(ContextCompat.getColor(getContext(), R.color.cell));
            canvas.drawCircle(x, y, r - 2, mPin);
        }
        mPin.setStyle(Paint.Style.STROKE);
        mPin.setStrokeWidth(Ui.dpf(getContext(), pin.approx ? 1f : 2f));
        mPin.setColor(pin.approx ? 0x80FFFFFF : 0xFFFFFFFF);       // 位置是估的,描边变细变淡
        canvas.drawCircle(x, y, r - 1, mPin);

        // 右上角计数角标
        String n = pin.count > 999 ? "999+" : String.valueOf(pin.count);
        float tw = mText.measureText(n);
        // The badge is at least 16 dp wide, otherwise the text width plus 8 dp.
        float bw = Math.max(Ui.dpf(getContext(), 16), tw + Ui.dpf(getContext(), 8));
        float bh = Ui.dpf(getContext(), 15);
        // The badge is centered on the pin's right edge, near the top of the circle.
        float bx = x + r - bw / 2f, by = y - r + bh / 4f;
        canvas.drawRoundRect(new RectF(bx - bw / 2f, by - bh / 2f, bx + bw / 2f, by + bh / 2f), bh / 2f, bh / 2f, mBadge);
        mText.setColor(0xFFFFFFFF);
        // The shadow is removed for the white count text on the badge.
        mText.setShadowLayer(0, 0, 0, 0);
        canvas.drawText(n, bx, by + Ui.dpf(getContext(), 4), mText);
        // 角标恢复描边——下面的名字还要描
        mText.setColor(ContextCompat.getColor(getContext(), R.color.text));
        mText.setShadowLayer(Ui.dpf(getContext(), 2.5f), 0, 0, 0xFFFFFFFF);

        canvas.drawText(pin.label(), x, y + r + Ui.dpf(getContext(), 13), mText);
    }

    /** 画不下完整图钉时的小圆点,白边衬底,不标字。 */
    private void drawDot(Canvas canvas, float x, float y, float r) {
        mPin.setStyle(Paint.Style.FILL);
        mPin.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, r + Ui.dpf(getContext(), 1.5f), mPin);
        mPin.setColor(ContextCompat.getColor(getContext(), R.color.brand));
        canvas.drawCircle(x, y, r, mPin);
    }

    private Bitmap cover(MapPin pin) {
        // An id of 0 or less means no cover; drawFull then paints the placeholder color.
        if (pin.cover <= 0) return null;
        Bitmap got = mCovers.get(pin.cover);
        if (got != null) return got;
        // Already requested: return null and wait for the result's redraw.
        if (mAsking.contains(pin.cover)) return null;
        mAsking.add(pin.cover);
        int id = pin.cover;
        // 42 dp matches the diameter of a 21 dp pin, so the bitmap is made at roughly its drawn
        // size.
        int px = Math.round(Ui.dpf(getContext(), 42));
        Glide.with(this).asBitmap()
                .load(Session.photoUrl(id, "thumb"))
                .signature(PhotoVer.sig(id))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(px, px).centerCrop().circleCrop()
                .into(new CustomTarget<Bitmap>() {
                    @Override public void onResourceReady(Bitmap b, Transition<? super Bitmap> t) {
                        mAsking.remove(id);
                        // The redraw lets the next drawFull find this bitmap in mCovers.
                        mCovers.put(id, b);
                        invalidate();
                    }
                    @Override public void onLoadCleared(Drawable p) {}
                    @Override public void onLoadFailed(Drawable e) {}
                });
        return null;
    }

    /* ---------- 手势 ---------- */

    private ScaleGestureDetector mPinch;
    private GestureDetector mTaps;

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The pinch detector sees every event so it can detect a second finger at any time.
        mPinch.onTouchEvent(e);
        // 双指缩放进行中时不处理单指手势
        if (!mPinch.isInProgress()) mTaps.onTouchEvent(e);
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private boolean tapAt(float x, float y) {
        Hit best = null;
        float bestD = Float.MAX_VALUE;
        for (Hit h : mHits) {
            float dx = h.x - x, dy = h.y - y, d = dx * dx + dy * dy;
            // Among the hits whose radius contains the tap, the closest center wins; squared
            // distances avoid a square root.
            if (d <= h.r * h.r && d < bestD) { bestD = d; best = h; }
        }
        if (best == null) return false;
        if (mOn != null) mOn.onPin(best.pin);
        return true;
    }
}
