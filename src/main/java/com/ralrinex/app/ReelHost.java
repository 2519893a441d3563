package com.ralrinex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * A single photo pane that supports full-screen vertical paging: swipe
 * up/down to move to the next or previous item, with two views stacked and
 * translated together so the gesture stays smooth. With groups enabled, a
 * horizontal swipe moves through the current item's group.
 *
 * It layers a video player over the image view: when the current item is a
 * video it plays (looping); otherwise the still image shows.
 */
public class ReelHost extends FrameLayout {

    /** Same tile/viewer callbacks, plus "the reel moved to a new index". */
    public interface Listener extends PhotoPagerAdapter.Listener {
        /** Swiped with the full-screen page gesture to a new index. */
        void onReelPage(int index);
        /** A vertical swipe hit the feed edge (no neighbour in that direction). */
        void onReelEdge(int dir);
        /** Finished a horizontal swipe through a photo group. */
        default void onReelSide(int dir) {}
        /** Loaded the other photos of the current item group. */
        default void onReelGroup() {}
    }

    private static final int PRELOAD_AHEAD = 3;
    private static final int PRELOAD_BEHIND = 1;

    /** Resistance factor for a side drag past the group's first/last item. */
    private static final float EDGE_DRAG = 0.3f;

    private Feed mFeed;
    private int mIndex;
    private Listener mListener;

    private ZoomImageView mFront;   // on top; shows the current item
    private ZoomImageView mBack;    // staged with the incoming item in a page swipe
    private final VideoBox mVideo;   // full-screen video player
    // Spinner in the centre of the pane, shown while a video awaits its
    // first frame.
    private final ProgressBar mVideoWait;
    private boolean mTurning;
    private int mShownPid;
    private int mShownVer;

    private int mIncomingDir = 1;   // the direction mBack currently holds
    private int mIncomingId = -1;   // id staged in mBack, -1 when empty
    private boolean mSwipeAway = true;   // forward drag-to-dismiss to the listener
    private boolean mGroups = false;     // horizontal item groups

    // Horizontal item-group state: mSide keeps the GROUP swipe apart from the
    // vertical page swipe on the same views.
    private boolean mSide;
    private int mSideDir = 1;
    private PhotoItem mSideTarget;

    // Page-swipe state (pixels along the current track).
    private boolean mReleased;
    private final int mSlop;
    private final int mMinFling;
    private float mDownX;
    private float mDownY;
    private float mPageDy;          // current shift of the paged items
    private boolean mPaging;        // finger is dragging a page
    private boolean mSettling;      // snapping the drag back or committing
    private int mLock;              // 0 none, 1 paging, 2 passed through
    private VelocityTracker mVelocity;
    private ValueAnimator mAnim;
    private boolean mAnimCanceled; // the settle animation was canceled

    public ReelHost(Context c) { this(c, null); }

    public ReelHost(Context c, AttributeSet a) {
        super(c, a);
        setClipChildren(true);
        setClipToPadding(true);
        setBackgroundColor(0xFF000000);

        mBack = new ZoomImageView(c);
        mFront = new ZoomImageView(c);
        mVideo = new VideoBox(c);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Order of addView is z order: back, front, video, then the spinner. mBack stays GONE
        // until a swipe needs it.
        addView(mBack, lp);
        addView(mFront, lp);
        addView(mVideo, lp);
        // 40 dp in pixels. At density 2.75 this is 110 px.
        int dp40 = Math.round(40 * c.getResources().getDisplayMetrics().density);
        LayoutParams wp = new LayoutParams(dp40, dp40, android.view.Gravity.CENTER);
        mVideoWait = new ProgressBar(c);
        mVideoWait.setIndeterminate(true);
        mVideoWait.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        mVideoWait.setClickable(false);
        mVideoWait.setFocusable(false);
        addView(mVideoWait, wp);
        mVideoWait.setVisibility(GONE); // see syncVideo
        mVideo.setVisibility(GONE);
        mBack.setVisibility(GONE);

        // Both slots fill the host so a page-sized translation below
        // reveals the next item edge to edge.
        mFront.setFillScreen(true);
        mBack.setFillScreen(true);
        mFront.setDragAxisHorizontal(true);
        mBack.setDragAxisHorizontal(true);
        mVideo.setDragAxisHorizontal(true);
        mVideo.setLoop(true);
        mVideo.setFillScreen(true);

        ViewConfiguration cfg = ViewConfiguration.get(c);
        mSlop = cfg.getScaledTouchSlop();
        mMinFling = cfg.getScaledMinimumFlingVelocity();

        // Taps, drags and zoom changes from either the images or the video
        // are forwarded to the listener.
        wire(mFront);
        wire(mBack);
        mVideo.setOnDrag(mDismiss);
        mVideo.setOnTap(new Runnable() {
            @Override public void run() { if (mListener != null) mListener.onTapImage(); }
        });
    }

    public void setListener(Listener l) { mListener = l; }

    /**
     * Turn the swipe-away on or off: when on, drags are forwarded to the
     * listener along the horizontal axis; when off, drags are not forwarded.
     */
    public void setSwipeAway(boolean on) {
        mSwipeAway = on;
        mFront.setDragAxisHorizontal(on);
        mBack.setDragAxisHorizontal(on);
        mVideo.setDragAxisHorizontal(on);
    }

    /** Allow a horizontal swipe through item groups. */
    public void setGroups(boolean on) { mGroups = on; }

    /** Point the pane at the tapped item and load it; stages a neighbour. */
    public void bind(Feed f, int index) {
        stopAnim();
        mTurning = false;
        mFront.endTurn(false);
        mReleased = false;
        mSettling = false;
        mPaging = false;
        mSide = false;
        mFeed = f;
        mIndex = clamp(index);
        parkFront();
        hideBack();
        load(mFront, current());
        mIncomingDir = 1;
        mIncomingId = -1;
        preloadIncoming(1);
        syncVideo();
        touchGroup();
    }

    /** The item currently shown. */
    public PhotoItem current() { return shownAt(mIndex); }

    /** Active item group for the current item. */
    public PhotoGroup group() {
        if (!mGroups) return null;
        PhotoGroup g = PhotoGroup.of(photoAt(mIndex));
        // A group with fewer than two items has nothing to swipe to and counts as no group.
        return g != null && g.count >= 2 ? g : null;
    }

    private PhotoItem shownAt(int index) {
        PhotoItem base = photoAt(index);
        if (!mGroups || base == null || base.group == null) return base;
        PhotoGroup g = PhotoGroup.of(base);
        // With groups on, a feed slot shows its group's chosen member. It falls back to the base
        // item when the group has no current member.
        PhotoItem cur = g == null ? null : g.current();
        return cur != null ? cur : base;
    }

    /** Load the current item's group, then make sure the next item's group is loaded too. */
    private void touchGroup() {
        if (!mGroups || !hostAlive()) return;
        final PhotoItem base = photoAt(mIndex);
        final PhotoGroup g = group();
        if (g != null) {
            g.ensure(base, new PhotoGroup.Cb() {
                @Override public void done(PhotoGroup grp) {
                    if (!hostAlive() || !mGroups) return;
                    // The user may have paged away before the group finished loading. Only the
                    // group of the item now current may trigger side preloads and the listener.
                    if (PhotoGroup.of(photoAt(mIndex)) != grp) return;
                    preloadSide();
                    if (mListener != null) mListener.onReelGroup();
                }
            });
            // Runs now for siblings already known, and again in done() once the group has loaded.
            preloadSide();
        }
        PhotoItem down = photoAt(mIndex + 1);
        PhotoGroup dg = PhotoGroup.of(down);
        // The next item's group is warmed without a callback, so a swipe down finds it ready.
        if (dg != null && dg.count >= 2) dg.ensure(down, null);
    }

    /** Warm immediate group siblings; on wifi also the one after and the next video. */
    private void preloadSide() {
        PhotoGroup g = group();
        if (g == null || !hostAlive()) return;
        int p = g.pos();
        preloadView(g.at(p + 1));
        preloadView(g.at(p - 1));
        if (LanGate.wifi(getContext())) {
            preloadView(g.at(p + 2));
            prefetchVideo(g.at(p + 1));
        }
    }

    public int index() { return mIndex; }

    /** Start a turn animation on the front image. */
    public void beginTurn() {
        stopAnim();
        parkFront();
        hideBack();
        mTurning = true;
        mFront.beginTurn();
    }

    /** Carry the turn to another view index; the full image loads at end. */
    public void turnTo(int viewIdx, boolean animated) {
        mFront.turnTo(viewIdx, animated);
    }

    public void endTurn(boolean showAfter) {
        mTurning = false;
        mFront.endTurn(showAfter);
        if (showAfter) reloadCurrent();
    }

    /** Re-fetch the current item after an in-place edit changed it. */
    public void reloadCurrent() {
        PhotoItem item = current();
        if (!hostAlive() || item == null) return;
        if (glideUsable()) {
            // clear() pulls the target out of the engine so the re-load below
            // re-fetches fresh bytes instead of reusing an in-flight load.
            try { Glide.with(getContext()).clear(mFront); }
            catch (RuntimeException ignored) {}
        }
        load(mFront, item, true);
    }

    /**
     * Re-show the current item ONLY if it changed (id or version moved)
     * since we drew it - otherwise leave it alone.
     */
    public void reloadIfStale() {
        PhotoItem item = current();
        if (item == null) return;
        if (mShownPid != item.id
                || mShownVer != PhotoVer.of(item.id)) {
            reloadCurrent();
        }
    }

    /** While the listener hears of a swap, the zoom of the photo just left; null otherwise. */
    private Boolean mLeftZoomed;

    public boolean wasZoomed() { return mLeftZoomed != null ? mLeftZoomed : mFront.wasZoomed(); }

    /** Call from onPause so playback stops when the app leaves the screen. */
    public void pause() { mVideo.pause(); }

    /**
     * Free the pane's Glide images and release the video player. Safe to
     * call repeatedly; bind() makes the pane usable again.
     */
    public void release() {
        // A second call returns at once, so detach plus an explicit release do no double work.
        if (mReleased) return;
        stopAnim();
        dropVelocity();
        mVideo.release();
        mVideo.setVisibility(GONE);
        clearImage(mFront);
        clearImage(mBack);
        mReleased = true;
    }

    /** End any turn, cancel the view's Glide load and drop its image. */
    private void clearImage(ZoomImageView v) {
        v.endTurn(false);
        if (glideUsable()) { try { Glide.with(getContext()).clear(v); } catch (RuntimeException ignored) {} }
        v.setImageDrawable(null);
    }

    /** True while this pane's host is allowed to issue image/video work. */
    private boolean hostAlive() {
        if (mReleased) return false;
        Context ctx = getContext();
        // Stricter than glideUsable: a finishing Activity or a released pane starts no new work.
        return !(ctx instanceof Activity)
                || !(((Activity) ctx).isDestroyed() || ((Activity) ctx).isFinishing());
    }

    private boolean glideUsable() {
        Context ctx = getContext();
        // Glide refuses to start requests for a destroyed Activity. Clearing is still allowed
        // while it is only finishing.
        return !(ctx instanceof Activity) || !((Activity) ctx).isDestroyed();
    }

    /** Show or hide this pane's video controls. */
    public void setControlsVisible(boolean v) { mVideo.setControlsVisible(v); }

    /** Shift this pane's seek row clear of the viewer's bottom bar. */
    public void setSeekRowBottom(int px) { mVideo.setSeekRowBottom(px); }

    /** Re-sync video playback with the current item. */
    public void resumeCurrent() { syncVideo(); }

    /**
     * More items arrived: if the next item is not the one staged, stage it
     * so paging forward does not hit a cold load.
     */
    public void notifyMore() {
        // Re-staging mid-gesture would replace the image being dragged. A backward stage is left
        // alone.
        if (mPaging || mSettling || mIncomingDir != 1) return;
        PhotoItem next = shownAt(mIndex + 1);
        if (next != null && mIncomingId != next.id) preloadIncoming(1);
    }

    // ---- item loading --------------------------------------------------

    private PhotoItem photoAt(int i) {
        return mFeed == null ? null : mFeed.photoAt(i);
    }

    private int clamp(int i) {
        // An empty or missing feed clamps to index 0.
        if (mFeed == null || mFeed.photos.isEmpty()) return 0;
        return Math.max(0, Math.min(i, mFeed.photos.size() - 1));
    }

    private void wire(ZoomImageView v) {
        v.setOnSingleTap(new Runnable() {
            @Override public void run() {
                if (mListener != null) mListener.onTapImage();
            }
        });
        v.setOnDrag(mDismiss);
        v.setOnZoom(new ZoomImageView.OnZoom() {
            @Override public void onZoom(boolean z) {
                if (mListener != null) mListener.onZoomed(z);
            }
        });
    }

    private void load(ZoomImageView target, PhotoItem item) {
        load(target, item, false);
    }

    private void load(ZoomImageView target, PhotoItem item, boolean force) {
        target.setFillScreen(true);
        // Placeholder items and dead hosts get an empty slot rather than a stale image.
        if (!hostAlive() || item == null || item.holder) {
            clearImage(target);
            return;
        }
        // Recorded before the request, so reloadIfStale compares against what was last requested,
        // not what finished loading.
        mShownPid = item.id;
        mShownVer = PhotoVer.of(item.id);
        // The photo's version is the Glide signature. `force` bypasses the
        // memory and disk caches and skips the thumbnail.
        RequestBuilder<Drawable> full = Glide.with(getContext())
                .load(Session.photoUrl(item.id, "view"))
                .signature(PhotoVer.sig(item.id))
                .skipMemoryCache(force)
                .disallowHardwareConfig()
                .diskCacheStrategy(force ? DiskCacheStrategy.NONE : DiskCacheStrategy.DATA)
                .dontAnimate()
                .dontTransform()
                .error(R.drawable.photo_broken_dark);
        // A forced reload shows no thumbnail, so the previous cached thumbnail cannot flash before
        // the fresh image.
        if (!force) {
            full = full.thumbnail(Glide.with(getContext())
                    .load(Session.photoUrl(item.id, "thumb"))
                    .signature(PhotoVer.sig(item.id))
                    .disallowHardwareConfig()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .dontTransform());
        }
        full.into(target);
    }

    /** Remember the incoming item for `dir` and preload it plus, on wifi, further neighbours. */
    private void preloadIncoming(int dir) {
        mIncomingDir = dir;
        PhotoItem incoming = shownAt(mIndex + dir);
        // Recorded before the alive check, so the staging state stays accurate even when no load
        // is issued.
        mIncomingId = incoming == null ? -1 : incoming.id;
        if (!hostAlive()) return;
        preloadView(incoming);
        if (!LanGate.wifi(getContext())) return;
        // With dir = 1 this warms +2 and +3, because +1 was just preloaded as the incoming item.
        // With dir = -1 it warms +1..+3. Either way the -1 neighbour ends up warmed as well.
        for (int i = 1; i <= PRELOAD_AHEAD; i++)
            if (i != dir) preloadView(shownAt(mIndex + i));
        if (-1 != dir) preloadView(shownAt(mIndex - 1));
        prefetchVideo(shownAt(mIndex + 1));
    }

    /** Preload a neighbour photo into Glide's caches. */
    private void preloadView(PhotoItem p) {
        if (p == null || p.holder) return;
        Glide.with(getContext()).load(Session.photoUrl(p.id, "view"))
                .signature(PhotoVer.sig(p.id))
                .disallowHardwareConfig()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .dontTransform()
                .preload();
    }

    /** Best-effort video prefetch. */
    private void prefetchVideo(PhotoItem p) {
        if (p == null || p.holder || !p.isVideo()) return;
        VideoCache.prefetch(getContext(), Session.photoUrl(p.id, "play"));
    }

    // ---- video + chrome ------------------------------------------------

    /** Show the current item: a video player, or hide the video and show the still. */
    private void syncVideo() {
        if (!hostAlive()) {
            mVideo.setOnFirstFrame(null);
            mVideo.release();
            mVideo.setVisibility(GONE);
            return;
        }
        PhotoItem item = current();
        if (item == null || !item.isVideo() || item.holder) {
            mVideo.setOnFirstFrame(null);
            mVideo.setOnFail(null);
            mVideo.release();
            mVideo.setVisibility(GONE);
            showVideoWait(false);
            mFront.bringToFront();           // photo on top
            return;
        }
        final String want = Session.photoUrl(item.id, "play");
        // The still image covers the player until a frame arrives, so the user never sees a black
        // video surface.
        mFront.bringToFront();           // photo covers the video while loading
        mVideo.setOnFirstFrame(new Runnable() { @Override public void run() {
            PhotoItem keep = current();
            // These callbacks can fire for an earlier item. Acting only when the player still
            // holds this URL keeps a stale callback from raising the wrong view.
            if (keep == null || !keep.isVideo() || !want.equals(mVideo.url())) return;
            showVideoWait(false);
            mVideo.bringToFront();
        } });
        mVideo.setOnFail(new Runnable() { @Override public void run() {
            PhotoItem keep = current();
            if (keep == null || !keep.isVideo() || !want.equals(mVideo.url())) return;
            showVideoWait(false);
            mVideo.bringToFront();   // show the failure without a spinner
        } });
        if (mListener != null) {
            // Follow the viewer's bar visibility and keep the seek row
            // clear of its bottom bar.
            mVideo.setControlsVisible(mListener.barsVisible());
            mVideo.setSeekRowBottom(mListener.bottomBarHeight());
        }
        mVideo.setVisibility(VISIBLE);
        mVideo.play(want, true);
        // play() may already have a frame or have failed, for example from a cached or rejected
        // URL. The spinner is only needed on a cold start.
        if (mVideo.failed()) {
            showVideoWait(false);          // failed: no spinner
            mVideo.bringToFront();
        } else if (mVideo.hasFrame()) {
            showVideoWait(false);          // already has a frame
            mVideo.bringToFront();
        } else {
            showVideoWait(true);           // first load: spinner until the first frame
        }
    }

    private void showVideoWait(boolean on) {
        mVideoWait.setVisibility(on ? VISIBLE : GONE);
        // Raised last so it draws above whichever view is currently on top.
        if (on) mVideoWait.bringToFront();
    }

    private void hideVideo() {
        mVideo.release();
        mVideo.setVisibility(GONE);
        showVideoWait(false);
    }

    private void hideBack() {
        mBack.setVisibility(GONE);
        mBack.setTranslationX(0);
        mBack.setTranslationY(0);
    }

    private void parkFront() {
        mFront.setTranslationX(0);
        mFront.setTranslationY(0);
        // Only X is reset for the video, because the video is shifted only along X during the edge
        // rubber-band.
        mVideo.setTranslationX(0);
    }

    // ---- full-screen page swipe ----------------------------------------

    private float pageH() {
        // Before the first layout the height is 0. The display height then stands in so page
        // offsets are never zero.
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    private float pageW() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    /** Slide length along the current track (vertical page vs side group). */
    private float pageLen() { return mSide ? pageW() : pageH(); }

    private int pageDir() { return mSide ? mSideDir : mIncomingDir; }

    /** Translate a view along the side (X) or page (Y) track. */
    private static void shift(View v, boolean side, float d) {
        if (side) v.setTranslationX(d); else v.setTranslationY(d);
    }

    private static float shiftOf(View v, boolean side) {
        return side ? v.getTranslationX() : v.getTranslationY();
    }

    /** Side swipe past the group's last/first item: rubber-band, no turn. */
    private boolean sideEdge() { return mSide && mSideTarget == null; }

    /** Move the front+incoming pair by `dy`: the front tracks the finger, the
     * incoming rides one page length off on the paging side. */
    private void applyPage(float dy) {
        mPageDy = dy;
        if (sideEdge()) {
            // Nothing to page to: a short resisted front drag, no blank slot.
            shift(mFront, true, dy * EDGE_DRAG);
            shift(mVideo, true, dy * EDGE_DRAG);
            return;
        }
        float h = pageLen();
        shift(mFront, mSide, dy);
        // The incoming slot sits one full page beyond the front on the side it enters from. With h
        // = 2000, dir = 1 and dy = -300, the front is at -300 and the incoming is at 1700, so they
        // stay edge to edge.
        shift(mBack, mSide, (pageDir() > 0 ? h : -h) + dy);
    }

    /** Start dragging toward the neighbour (a full-screen swipe). */
    private void beginPage(int dir, float dy) {
        mPaging = true;
        mSide = false;
        // The video view sits above both image slots and would cover the incoming page.
        hideVideo(); // the video covers the slots; reveal them
        PhotoItem incoming = shownAt(mIndex + dir);
        if (incoming == null) return;       // no neighbour - nothing to push in
        // mBack may hold the other direction or an outdated item. Re-stage only then, to avoid a
        // second preload pass.
        if (mIncomingDir != dir || mIncomingId != incoming.id)
            preloadIncoming(dir);              // direction flip: re-stage that direction
        mIncomingDir = dir;
        mBack.setVisibility(VISIBLE);
        load(mBack, incoming);
        applyPage(dy);
    }

    /** Start dragging toward the neighbouring group item (a horizontal swipe). */
    private void beginSide(int dir, float dx) {
        mPaging = true;
        mSide = true;
        mSideDir = dir;
        PhotoGroup g = group();
        mSideTarget = g == null ? null : g.at(g.pos() + dir);
        // A null target means the group's first or last item. The video stays up and the drag
        // becomes a rubber-band.
        if (mSideTarget != null) {
            hideVideo();
            mBack.setVisibility(VISIBLE);
            load(mBack, mSideTarget);
        }
        applyPage(dx);
    }

    /** A down on the open video's seek row belongs to the row: it must not
     * start a side swipe. */
    private boolean onVideoSeek(float y) {
        return mVideo.getVisibility() == VISIBLE && mVideo.onSeekRow(y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While zoomed, turning or settling, the children own every touch, and no velocity is
        // tracked.
        if (mTurning || mSettling || mFront.isZoomed()) return false;   // pinch/turn wins
        // A second finger means a pinch. It is left to the image so zoom wins over paging.
        if (ev.getPointerCount() > 1) return false;
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLock = 0;
                mPageDy = 0;
                // Never claims on DOWN, so taps, zoom and seek-row touches still reach the
                // children.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mLock == 2) return false;
                if (mLock == 1) return true;            // already paging
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (Math.abs(dx) < mSlop && Math.abs(dy) < mSlop) return false;
                // Vertical must beat horizontal by 20% to win, so dy = -50 and dx = 30 pages
                // forward (50 > 36). Near-diagonal drags fall through to the side check or to the
                // children.
                if (Math.abs(dy) > Math.abs(dx) * 1.2f) {
                    // Vertical wins. Claim only when a neighbour exists in the drag
                    // direction; otherwise report the edge and pass the gesture on.
                    int dir = dy < 0 ? 1 : -1;     // swipe up = next
                    // Uses the raw feed slot, not shownAt(), so group membership never decides
                    // whether a vertical neighbour exists.
                    if (photoAt(mIndex + dir) == null) {
                        mLock = 2;
                        if (mListener != null) mListener.onReelEdge(dir);
                        return false;
                    }
                    mLock = 1;
                    beginPage(dir, dy);
                    return true;
                }
                if (Math.abs(dx) > Math.abs(dy) * 1.2f && group() != null
                        && !onVideoSeek(mDownY)) {
                    mLock = 1;
                    beginSide(dx < 0 ? 1 : -1, dx);
                    return true;
                }
                // Neither axis clearly won. mLock = 2 keeps this intercept silent for the rest of
                // the gesture until the next ACTION_DOWN resets it.
                mLock = 2;                        // leave this gesture to the children
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mPaging && mLock != 1) return super.onTouchEvent(ev);
        track(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the DOWN point, not from where the claim happened.
                // The page therefore includes the slop distance, matching the dy passed to
                // beginPage/beginSide.
                applyPage(mSide ? ev.getX() - mDownX : ev.getY() - mDownY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishPage(ev.getActionMasked() == MotionEvent.ACTION_CANCEL);
                return true;
        }
        return true;
    }

    private void track(MotionEvent ev) {
        if (mVelocity == null) mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(ev);
    }

    private float takeVelocity() {
        if (mVelocity == null) return 0;
        mVelocity.computeCurrentVelocity(1000);
        // The axis depends on mSide, so this must run before the settle animation ends and clears
        // mSide. The tracker is recycled so the next gesture starts empty.
        float v = mSide ? mVelocity.getXVelocity() : mVelocity.getYVelocity();
        dropVelocity();
        return v;
    }

    private void dropVelocity() {
        if (mVelocity == null) return;
        mVelocity.recycle();
        mVelocity = null;
    }

    private void finishPage(boolean canceled) {
        mPaging = false;
        mLock = 0;
        int dir = pageDir();
        float v = takeVelocity();
        // A negative offset means the finger moved up or left, which matches dir > 0 (next item).
        // A drag that reversed past its start point, or never moved, cannot turn a page.
        boolean sameDir = mPageDy != 0 && (mPageDy < 0 ? 1 : 0) == (dir > 0 ? 1 : 0);
        // Velocity is in pixels per second, set by computeCurrentVelocity(1000), and must point
        // the same way as dir. A canceled gesture never counts as a fling.
        boolean flung = !canceled && Math.abs(v) > mMinFling
                && (v < 0 ? 1 : 0) == (dir > 0 ? 1 : 0);
        // Without a fling, the drag must pass 12% of the track. On a 2000 px tall pane that is 240
        // px.
        boolean farEnough = Math.abs(mPageDy) > pageLen() * 0.12f;
        boolean hasTarget = mSide ? mSideTarget != null
                : shownAt(mIndex + dir) != null;
        // Every condition must hold. Otherwise the pair snaps back, including when the neighbour
        // vanished from the feed or the group mid-drag.
        boolean turn = !canceled && hasTarget && sameDir && (flung || farEnough);
        float h = pageLen();
        if (!turn) {
            // Snap back: front to rest, the incoming slot back off-track.
            settle(0, dir <= 0 ? -h : h, false, dir);
        } else {
            // Commit: the front exits the finger's way, the incoming takes over.
            settle(dir > 0 ? -h : h, 0, true, dir);
        }
    }

    private void settle(final float frontTo, final float backTo, final boolean commit,
                        final int dir) {
        stopAnim();
        mSettling = true;
        // Captured because onAnimationEnd clears mSide and mSideTarget. Reading the fields per
        // frame would switch axis mid-animation.
        final boolean side = mSide;   // frozen for this anim's lifetime
        final boolean edge = sideEdge();
        final float frontFrom = shiftOf(mFront, side);
        final float backFrom = shiftOf(mBack, side);
        float d = Math.max(Math.abs(frontTo - frontFrom), Math.abs(backTo - backFrom));
        // Duration scales with the longer remaining travel, clamped to 140..260 ms. For example,
        // 400 px gives 140 ms (clamped up from 140), 600 px gives 210 ms, and 1000 px gives 260 ms
        // (clamped down from 350).
        int dur = Math.max(140, Math.min(260, Math.round(d * 0.35f)));   // ~140 - 260 ms
        // Reset only after stopAnim() above, which raised the flag to silence the animator it
        // canceled; the new animator's end callback must see false so it can swap or park.
        mAnimCanceled = false;
        mAnim = ValueAnimator.ofFloat(0f, 1f);
        mAnim.setDuration(dur);
        mAnim.setInterpolator(new DecelerateInterpolator());
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float t = (float) a.getAnimatedValue();
                float f = frontFrom + (frontTo - frontFrom) * t;
                shift(mFront, side, f);
                // At a group edge the video was never hidden, so it rides along with the front
                // image instead of mBack.
                if (edge) shift(mVideo, true, f);
                else shift(mBack, side, backFrom + (backTo - backFrom) * t);
            }
        });
        mAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (mAnimCanceled) return;
                mSettling = false;
                mSide = false;
                mSideTarget = null;
                if (commit && side) swapToSide(dir);
                else if (commit) swapToIncoming(dir);
                else { parkFront(); hideBack(); syncVideo(); } // snapped back
            }
        });
        mAnim.start();
    }

    /** A committed side swipe: the incoming group item becomes current; swap the pair. */
    private void swapToSide(int dir) {
        PhotoGroup g = group();
        // The group refused the move, for example because its contents changed during the swipe.
        // Fall back to the snapped-back state without swapping.
        if (g == null || !g.move(dir)) {
            parkFront(); hideBack(); syncVideo(); return;
        }
        // Swapping the views lets the already loaded incoming image become current without a
        // reload. The old front is then cleared to free its image.
        boolean left = mFront.wasZoomed();
        ZoomImageView tmp = mFront; mFront = mBack; mBack = tmp;
        parkFront();
        mFront.bringToFront();
        hideBack();
        clearImage(mBack);
        syncVideo();
        touchGroup();
        if (mListener != null) { mLeftZoomed = left; mListener.onReelSide(dir); mLeftZoomed = null; }
    }

    /**
     * Committed: the incoming item is now current. Swap roles so the new
     * current occupies mFront and the old one mBack, then stage the next
     * neighbour so paging keeps flowing.
     */
    private void swapToIncoming(int dir) {
        // The index moves only once the settle finishes, so a canceled settle leaves the current
        // item unchanged.
        mIndex = clamp(mIndex + dir);
        boolean left = mFront.wasZoomed();
        ZoomImageView tmp = mFront;
        mFront = mBack;
        mBack = tmp;
        parkFront();
        mFront.bringToFront();   // current item draws above the exiting one
        hideBack();
        clearImage(mBack);
        // Staging is reset to forward. notifyMore and the posted preload then re-stage the next
        // item, and a new gesture re-stages its own direction in beginPage.
        mIncomingDir = 1;
        mIncomingId = -1;
        // Stage the next neighbour after this frame, but not while another
        // page gesture or settle is already running.
        post(new Runnable() { @Override public void run() {
            // Skipped when another drag or settle already began, since beginPage stages the
            // direction it needs.
            if (!hostAlive() || mFeed == null || mPaging || mSettling) return;
            preloadIncoming(1);
        } });
        syncVideo();
        touchGroup();
        if (mListener != null) { mLeftZoomed = left; mListener.onReelPage(mIndex); mLeftZoomed = null; }
    }

    private void stopAnim() {
        if (mAnim != null) {
            // A canceled animation still fires onAnimationEnd; the flag lets
            // the listener no-op so a canceled settle can't commit a swap.
            mAnimCanceled = true;
            mAnim.cancel();
            mAnim = null;
            mSettling = false;
        }
    }

    /** Forwards drag-to-dismiss from any pane to the listener. */
    private final ZoomImageView.OnDrag mDismiss = new ZoomImageView.OnDrag() {
        @Override public void onDrag(float dy) {
            // With swipe-away off, drags are swallowed here even though the children still report
            // them.
            if (!mSwipeAway) return;
            if (mListener != null) mListener.onDrag(dy);
        }
        @Override public void onDragEnd(float dy) {
            if (!mSwipeAway) return;
            if (mListener != null) mListener.onDragEnd(dy);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Released before super so the player and Glide loads stop while the view is still
        // attached.
        release();
        super.onDetachedFromWindow();
    }
}
