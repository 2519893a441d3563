package com.ralrinex.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashSet;
import java.util.Set;

/**
 * Pager adapter for photos and videos. Item IDs are stable (the photo ID).
 */
public class PhotoPagerAdapter extends RecyclerView.Adapter<PhotoPagerAdapter.PageVH> {

    /** Callbacks into the host: taps, drags, zoom changes and bar state. */
    public interface Listener {
        void onTapImage();
        boolean barsVisible();
        void onDrag(float dy);
        void onDragEnd(float dy);
        void onZoomed(boolean zoomed);
        /** Bottom clearance for the video seek row. */
        int bottomBarHeight();
    }

    static final int TYPE_PHOTO = 0;
    static final int TYPE_VIDEO = 1;

    private final Context mCtx;
    private final Feed mFeed;
    private final Listener mListener;
    private final Set<PageVH> mLive = new HashSet<PageVH>();  // attached holders, for fan-out ops
    private int mActive = -1;
    // Reel mode: horizontal drag axis, looping video, photos fill the screen.
    private boolean mReel = false;

    static final class PageVH extends RecyclerView.ViewHolder {
        final ZoomImageView image;
        final VideoBox video;   // null on photo layouts
        final ImageView play;   // null on photo layouts
        // Identity of what's actually painted (photo id + version).
        int shownPid;
        int shownVer;

        PageVH(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            video = v.findViewById(R.id.video);
            play = v.findViewById(R.id.play);
        }
    }

    public PhotoPagerAdapter(Context ctx, Feed feed, Listener listener) {
        mCtx = ctx;
        mFeed = feed;
        mListener = listener;
        // Stable IDs depend on getItemId giving each photo a distinct id.
        setHasStableIds(true);
    }

    @Override public long getItemId(int position) {
        PhotoItem p = mFeed.photoAt(position);
        // A position with no item gets the id -1.
        return p == null ? -1 : p.id;
    }

    @Override public int getItemCount() { return mFeed.photos.size(); }

    @Override public int getItemViewType(int position) {
        PhotoItem p = mFeed.photoAt(position);
        return (p != null && p.isVideo()) ? TYPE_VIDEO : TYPE_PHOTO;
    }

    @NonNull @Override public PageVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_VIDEO ? R.layout.page_photo : R.layout.page_photo_plain;
        return new PageVH(LayoutInflater.from(mCtx).inflate(layout, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull final PageVH h, int position) {
        final PhotoItem p = mFeed.photoAt(position);
        if (p == null) return;

        // Listeners are re-assigned on every bind since holders are reused.
        h.image.setOnSingleTap(new Runnable() {
            @Override public void run() { if (mListener != null) mListener.onTapImage(); }
        });
        h.image.setOnDrag(mDrag);
        h.image.setDragAxisHorizontal(mReel);
        h.image.setFillScreen(mReel);
        resetPage(h);
        // Clear the old request and drawable before anything new loads, so a reused holder never
        // shows the previous page's image, even briefly.
        h.image.endTurn(false);                 // end any turn left from the previous page
        Glide.with(mCtx).clear(h.image);
        h.image.setImageDrawable(null);
        h.image.setOnZoom(new ZoomImageView.OnZoom() {
            @Override public void onZoom(boolean zoomed) {
                // Only the active page reports zoom changes
                if (mListener != null && h.getBindingAdapterPosition() == mActive)
                    mListener.onZoomed(zoomed);
            }
        });

        if (h.video != null) {
            h.video.setOnDrag(mDrag);
            h.video.setDragAxisHorizontal(mReel);
            h.video.setLoop(mReel);
            h.video.setFillScreen(mReel);
            h.video.setOnTap(new Runnable() {
                @Override public void run() { if (mListener != null) mListener.onTapImage(); }
            });
        }
        if (h.play != null) {
            h.play.setVisibility(p.isVideo() ? View.VISIBLE : View.GONE);
            h.play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startVideo(h, p); }
            });
        }

        if (p.holder) {
            if (!mReel) h.image.setImageResource(R.drawable.photo_holder);
            // reel: leave the page empty
        } else {
            loadImage(h, p);
        }
        // The else branch also releases any player left on this holder by an earlier bind.
        if (position == mActive && p.isVideo()) startVideo(h, p);
        else stopVideo(h);
    }

    private void loadImage(final PageVH h, final PhotoItem p) {
        loadImage(h, p, false);
    }

    /** withSig: skip the memory cache and don't use the disk cache, forcing fresh bytes. */
    private void loadImage(final PageVH h, final PhotoItem p, boolean withSig) {
        // Records what was requested, not what finished loading; reloadIfStale compares against
        // these values.
        h.shownPid = p.id;
        h.shownVer = PhotoVer.of(p.id);
        RequestBuilder<Drawable> req = Glide.with(mCtx)
            .load(Session.photoUrl(p.id, "view"))
            .signature(PhotoVer.sig(p.id))   // versioned cache key
            .skipMemoryCache(withSig)
            .disallowHardwareConfig()        // no hardware bitmaps
            .diskCacheStrategy(withSig ? DiskCacheStrategy.NONE : DiskCacheStrategy.DATA)
            .dontAnimate();
        // Reel: dark error drawable, no thumbnail
        req = mReel ? req.error(R.drawable.photo_broken_dark)
            : withSig ? req.error(R.drawable.photo_broken)  // no thumbnail on a forced reload
            : req.thumbnail(Glide.with(mCtx)
                .load(Session.photoUrl(p.id, "thumb"))
                .signature(PhotoVer.sig(p.id))
                .disallowHardwareConfig())
            .error(R.drawable.photo_broken);
        req.into(h.image);
    }

    public ZoomImageView activeImage() {
        PageVH h = activeVH();
        return h == null ? null : h.image;
    }

    /** Reloads the active page's image, bypassing the caches. */
    public void reloadActive() {
        PageVH h = activeVH();
        // A null holder means the active position has no attached view, so there is nothing to
        // reload.
        PhotoItem p = h == null ? null : mFeed.photoAt(mActive);
        if (p == null || p.holder) return;
        Glide.with(mCtx).clear(h.image);
        loadImage(h, p, true);
    }

    /** Reloads the active page if it isn't showing the current version of its photo. */
    public void reloadIfStale() {
        PageVH h = activeVH();
        PhotoItem p = h == null ? null : mFeed.photoAt(mActive);
        if (p == null || p.holder) return;
        // Reloads when the active page now holds a different photo, or when the version has
        // changed since it was loaded.
        if (h.shownPid != p.id || h.shownVer != PhotoVer.of(p.id)) reloadActive();
    }

    private PageVH activeVH() {
        // Scan all attached holders for the active position.
        for (PageVH vh : mLive) {
            if (vh.getBindingAdapterPosition() == mActive) return vh;
        }
        return null;
    }

    @Override public void onViewAttachedToWindow(@NonNull PageVH h) {
        super.onViewAttachedToWindow(h);
        mLive.add(h);
    }

    @Override public void onViewDetachedFromWindow(@NonNull PageVH h) {
        super.onViewDetachedFromWindow(h);
        // Releasing on detach keeps pages that have scrolled off the screen from playing or
        // holding a player.
        stopVideo(h);
        mLive.remove(h);
    }

    @Override public void onViewRecycled(@NonNull PageVH h) {
        super.onViewRecycled(h);
        stopVideo(h);
        h.image.endTurn(false);
        Glide.with(mCtx).clear(h.image);
        h.image.setImageDrawable(null);
        h.image.reset();
        resetPage(h);
    }

    private void resetPage(PageVH h) {
        // Puts the view back at rest, so a recycled or rebound page starts with no offset, scale
        // or fade.
        h.itemView.setTranslationX(0);
        h.itemView.setTranslationY(0);
        h.itemView.setScaleX(1);
        h.itemView.setScaleY(1);
        h.itemView.setAlpha(1);
    }

    private final ZoomImageView.OnDrag mDrag = new ZoomImageView.OnDrag() {
        @Override public void onDrag(float dy) { if (mListener != null) mListener.onDrag(dy); }
        @Override public void onDragEnd(float dy) { if (mListener != null) mListener.onDragEnd(dy); }
    };

    /** Marks the active position; plays its video and stops the other live pages. */
    public void setActive(int position) {
        mActive = position;
        for (PageVH h : mLive) {
            int pos = h.getBindingAdapterPosition();
            // A negative position means the holder has no adapter position right now, so it is
            // treated as not playable and stopped.
            PhotoItem p = pos < 0 ? null : mFeed.photoAt(pos);
            if (p != null && pos == position && p.isVideo()) startVideo(h, p);
            else stopVideo(h);
        }
    }

    /** Pauses every live player. */
    public void pauseAll() {
        // Pausing leaves the players and their visibility in place, unlike stopVideo, which
        // releases them and hides them.
        for (PageVH h : mLive) if (h.video != null) h.video.pause();
    }

    /** Releases every live player. */
    public void releaseAll() {
        // Releases the players without hiding the video views or bringing back the play buttons.
        for (PageVH h : mLive) if (h.video != null) h.video.release();
    }

    private void startVideo(PageVH h, PhotoItem p) {
        if (h.video == null) return;
        h.video.setVisibility(View.VISIBLE);
        if (h.play != null) h.play.setVisibility(View.GONE);
        if (mListener != null) {
            // The controls follow the host's bar state at the moment playback starts; later
            // changes come through setControlsVisible.
            h.video.setControlsVisible(mListener.barsVisible());
            h.video.setSeekRowBottom(mListener.bottomBarHeight());
        }
        h.video.play(Session.photoUrl(p.id, "play"), true);
    }

    private void stopVideo(PageVH h) {
        if (h.video != null) {
            h.video.release();
            h.video.setVisibility(View.GONE);
        }
        if (h.play != null) {
            // The play button is set again from the holder's current item, because stopVideo also
            // runs on detach and recycle.
            int pos = h.getBindingAdapterPosition();
            PhotoItem p = pos < 0 ? null : mFeed.photoAt(pos);
            h.play.setVisibility(p != null && p.isVideo() ? View.VISIBLE : View.GONE);
        }
    }

    /** Reel mode: horizontal drag axis, looping video, photos that fill the screen. */
    public void setReel(boolean on) { mReel = on; }

    /** Whether the active page's image was zoomed; false if it has no live holder. */
    public boolean wasZoomed() {
        for (PageVH h : mLive) {
            if (h.getBindingAdapterPosition() == mActive) return h.image.wasZoomed();
        }
        return false;
    }

    /** Shows or hides the video controls on every live page. */
    public void setControlsVisible(boolean visible) {
        for (PageVH h : mLive) {
            if (h.video != null) h.video.setControlsVisible(visible);
        }
    }
}
