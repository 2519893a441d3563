package com.ralrinex.app;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.Locale;

/**
 * A single self-contained video viewer: tap the play button to start, tap again to
 * pause, and the progress bar lets you seek anywhere. Backed by a TextureView and
 * Media3 ExoPlayer with a progressive media source reading through VideoCache.
 *
 * The progress row is shown only while the clip is not playing (and not loading),
 * and only when controls are enabled.
 */
public class VideoBox extends FrameLayout {

    private static final long TICK = 500; // progress refresh cadence (ms)
    private static String clock(int ms) {
        int s = Math.max(0, ms) / 1000;
        // Minutes are not folded into hours: 125000 ms gives "2:05", 3723000 ms gives "62:03".
        // Negative input shows "0:00".
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private TextureView mSurface;
    private final ImageView mToggle;
    private final ProgressBar mLoading;
    private final TextView mError;
    private final View mSeekRow;
    private final SeekBar mSeek;
    private final TextView mAt;
    private final TextView mDur;

    private ExoPlayer mPlayer;
    // The Surface we own for the current TextureView texture: created when the texture
    // becomes available, released when the texture goes away or the view is hidden.
    private Surface mReady;

    private String mUrl = "";
    private boolean mWantPlay = false; // play requested before the texture existed
    private boolean mPrepared = false;
    private boolean mDragging = false;
    private boolean mPlaying = false;
    private boolean mControls = true;   // whether the seek row may be shown at all
    private boolean mLoadingNow = false; // keep the toggle hidden while loading/buffering
    private final Handler mTick = new Handler(Looper.getMainLooper());
    private Runnable mOnTap;        // fired on tap while no prepared player exists

    // Drag-to-dismiss state: the box hides itself and reports the drag distance.
    private boolean mSwiping;
    private float mSwipeDy;

    /** When true the dismiss drag follows the horizontal axis instead of the vertical one. */
    private boolean mDragAxisHorizontal;

    private ZoomImageView.OnDrag mOnDrag;

    public void setOnTap(Runnable r) { mOnTap = r; }

    /** Wire the drag-to-dismiss callback for this video box (tap/seek still work). */
    public void setOnDrag(ZoomImageView.OnDrag d) { mOnDrag = d; }

    /** Switch the dismiss drag onto the horizontal axis. */
    public void setDragAxisHorizontal(boolean horizontal) { mDragAxisHorizontal = horizontal; }

    // Repeat the clip instead of stopping at the end.
    private boolean mLoop = false;
    /** Fill the box (cropping edges) instead of letterboxing, when fillsScreen allows it. */
    private boolean mFillScreen = false;

    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mPlayer != null) mPlayer.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    /** Toggle fill vs. letterbox and re-fit the surface if a clip is prepared. */
    public void setFillScreen(boolean fill) {
        mFillScreen = fill;
        if (mPlayer != null && mPrepared) fitSurface(mVideoW, mVideoH);
    }

    /** Fired once the first video frame of the current clip has been rendered. */
    private Runnable mOnFirstFrame;
    public void setOnFirstFrame(Runnable r) { mOnFirstFrame = r; }

    /** Fired when the video could not be played. */
    private Runnable mOnFail;
    public void setOnFail(Runnable r) { mOnFail = r; }

    /** True once the first frame of the current clip has been rendered. */
    public boolean hasFrame() { return mHasFrame; }
    private boolean mHasFrame = false, mFailed = false;

    /** True if the last play attempt failed. */
    public boolean failed() { return mFailed; }

    /** The url this instance is (or was last asked to be) playing. */
    public String url() { return mUrl; }

    public VideoBox(Context c) { this(c, null); }
    public VideoBox(Context c, AttributeSet a) {
        super(c, a);
        LayoutInflater.from(c).inflate(R.layout.view_video, this, true);
        mSurface = findViewById(R.id.surface);
        mToggle = findViewById(R.id.toggle);
        mLoading = findViewById(R.id.loading);
        mError = findViewById(R.id.error);
        mSeekRow = findViewById(R.id.seek_row);
        mSeek = findViewById(R.id.seek);
        mAt = findViewById(R.id.at);
        mDur = findViewById(R.id.dur);

        // Opaque surface, hidden until there is something to show.
        mSurface.setOpaque(true);
        mSurface.setVisibility(View.GONE);
        hookSurface();

        mToggle.setOnClickListener(v -> toggle());

        // Tap toggles play/pause; a drag along the chosen axis starts drag-to-dismiss.
        mTapDetector = new android.view.GestureDetector(c, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mPlayer != null && mPrepared) { toggle(); return true; }
                if (mOnTap != null) mOnTap.run();
                return true;
            }
            @Override public boolean onScroll(MotionEvent down, MotionEvent now, float dx, float dy) {
                if (mOnDrag == null || down == null) return false;
                if (!mSwiping) {
                    // Only claim the gesture when it is dominantly along the drag axis.
                    float adx = Math.abs(now.getRawX() - down.getRawX());
                    float ady = Math.abs(now.getRawY() - down.getRawY());
                    // The movement along the drag axis must exceed the other axis by 20%. On the
                    // horizontal axis, adx=100 with ady=90 is rejected (100 < 108).
                    if (mDragAxisHorizontal ? adx < ady * 1.2f : ady < adx * 1.2f) return false;
                    mSwiping = true;
                    pause();
                    // Hiding also runs the setVisibility override, which clears the player's
                    // surface and releases the owned Surface.
                    setVisibility(GONE);
                }
                // Signed distance from the down point, in raw screen coordinates, so it stays
                // meaningful after the box itself is hidden.
                mSwipeDy = mDragAxisHorizontal
                        ? (now.getRawX() - down.getRawX()) : (now.getRawY() - down.getRawY());
                mOnDrag.onDrag(mSwipeDy);
                return true;
            }
        });

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Programmatic updates from the ticker already set the label themselves.
                if (user) mAt.setText(clock(p));
            }
            public void onStartTrackingTouch(SeekBar s) { mDragging = true; }
            public void onStopTrackingTouch(SeekBar s) {
                mDragging = false;
                // Seek only when the thumb is released. During the drag only the time label moves,
                // and the ticker skips updates so the thumb isn't pulled back.
                if (mPlayer != null && mPrepared) mPlayer.seekTo(s.getProgress());
            }
        });
    }

    private android.view.GestureDetector mTapDetector;

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // Every touch goes to the detector; a running drag is finished on up/cancel.
        mTapDetector.onTouchEvent(ev);
        int a = ev.getActionMasked();
        // The detector gives no end-of-scroll callback, so the drag is finished here. State is
        // cleared before onDragEnd runs.
        if ((a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) && mSwiping) {
            mSwiping = false;
            // A cancel (the parent took the gesture) reports 0, as ZoomImageView's drag does.
            float dy = a == MotionEvent.ACTION_CANCEL ? 0 : mSwipeDy; mSwipeDy = 0;
            if (mOnDrag != null) mOnDrag.onDragEnd(dy);
        }
        // Always consume so touches on the box never fall through to views behind it.
        return true;
    }

    /** Hiding the box also detaches and hides the video surface. */
    @Override public void setVisibility(int v) {
        super.setVisibility(v);
        // Any non-visible state gives up the owned Surface. showSurface rebuilds it from the
        // texture if that is still available.
        if (v != View.VISIBLE) hideSurface();
    }

    /** Allow or suppress the progress row. */
    public void setControlsVisible(boolean show) { mControls = show; syncToggle(); }

    /** Anchor the progress row this far above the bottom edge (0 = against it). */
    public void setSeekRowBottom(int px) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSeekRow.getLayoutParams();
        lp.bottomMargin = px;
        mSeekRow.setLayoutParams(lp);
    }

    /** True if y falls on the visible progress row, so a scrub isn't read as a dismiss drag. */
    public boolean onSeekRow(float y) {
        if (getVisibility() != VISIBLE || mSeekRow.getVisibility() != VISIBLE) return false;
        // Half the row's height of vertical slop either way.
        int slop = mSeekRow.getHeight() / 2;
        return y >= mSeekRow.getTop() - slop && y <= mSeekRow.getBottom() + slop;
    }

    /** Whether the player is actually playing. */
    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    /** Attach the owned surface to the player (no-op when either is absent). */
    private void bindSurface(ExoPlayer p) {
        if (p != null && mReady != null) {
            try { p.setVideoSurface(mReady); } catch (Throwable ignored) {}
        }
    }

    /** Release the owned surface, if any. */
    private void dropReady() {
        if (mReady == null) return;
        try { mReady.release(); } catch (Throwable ignored) {}
        mReady = null;
    }

    /** Replace the TextureView with a fresh one in the same slot with the same layout
     *  params, hidden until shown. */
    private void rebuildSurface() {
        dropReady();
        if (mSurface == null) return;
        // Detach the listener first, so the outgoing texture's destroy callback can't clear the
        // player's surface or drop a surface that belongs to the new view.
        mSurface.setSurfaceTextureListener(null);
        int idx = indexOfChild(mSurface);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
        removeView(mSurface);
        mSurface = new TextureView(getContext());
        mSurface.setVisibility(View.GONE);
        // indexOfChild returns -1 when the view isn't a child. Clamping puts the replacement at
        // the bottom of the stack, below the toggle and seek row.
        addView(mSurface, Math.max(0, idx), lp);
        hookSurface();
    }

    /** Wire the TextureView's texture lifecycle to the owned surface and the player. */
    private void hookSurface() {
        mSurface.setOpaque(true);
        mSurface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // Only one owned Surface exists at a time. The stale one is released before it is
                // replaced.
                dropReady();                 // return a stale one first
                mReady = new Surface(st);
                bindSurface(mPlayer);        // no-op if there is no player yet
                // start only if play was requested before the texture existed
                if (mPlayer != null && mPrepared && mWantPlay) {
                    mWantPlay = false;
                    start();
                }
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                if (mPlayer != null) {
                    // Detach the player before releasing the Surface it renders into.
                    try { mPlayer.clearVideoSurface(); } catch (Throwable ignored) {}
                }
                dropReady();
                // Returning true lets the TextureView release the SurfaceTexture itself once we've
                // let go of it.
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {
                noteFirstFrame();
            }
        });
    }

    /** Report the first rendered frame of the current clip once. */
    private void noteFirstFrame() {
        if (mHasFrame) return;
        mHasFrame = true;
        if (mOnFirstFrame != null) mOnFirstFrame.run();
    }

    /** Load a clip. autoStart begins it the moment it's ready. */
    public void play(String url, boolean autoStart) {
        // A null or empty url fails right away, and no player is created.
        if (url == null || url.isEmpty()) { fail("这个视频还没准备好，稍后再看"); return; }
        // Same clip still loading, asked again (bound, then shown): that load goes on.
        if (url.equals(mUrl) && mPlayer != null && !mPrepared && !mFailed) { mAutoStart = autoStart; return; }
        mFailed = false;
        // Same clip already prepared: reuse the player instead of rebuilding it.
        if (url.equals(mUrl) && mPlayer != null && mPrepared) {
            mLoading.setVisibility(View.GONE); mError.setVisibility(View.GONE);
            mLoadingNow = false;
            showSurface();
            // With the texture pending, a requested start fires when the texture
            // arrives.
            if (mReady == null) { mWantPlay = autoStart; return; } // texture pending: starts on arrival
            bindSurface(mPlayer);
            if (autoStart) start(); else paintToggle(false);
            return;
        }
        // Order matters: releasePlayer resets the surface layout params to full size, and
        // rebuildSurface then copies those params onto the new TextureView.
        releasePlayer();
        rebuildSurface();
        // Per-clip state is reset here. Clearing mHasFrame lets onFirstFrame fire again, and zero
        // video size keeps fitSurface a no-op until a real size arrives.
        mHasFrame = false;
        mUrl = url; mPrepared = false; mAutoStart = autoStart;
        mVideoW = 0; mVideoH = 0;
        showLoading();

        try {
            final ExoPlayer p = new ExoPlayer.Builder(getContext())
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(VideoCache.factory(getContext())))
                .build();
            mPlayer = p;
            mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                /*handleAudioFocus=*/false);
            mPlayer.setRepeatMode(mLoop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
            final ExoPlayer player = mPlayer;
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int s) {
                    // Release nulls mPlayer before freeing the old player, so any late callback
                    // from a replaced or released player fails this check and is dropped. Without
                    // it, a stale READY could mark the next clip prepared.
                    if (mPlayer != player) return; // ignore callbacks from a replaced player
                    if (s == Player.STATE_READY) {
                        mLoading.setVisibility(View.GONE); mLoadingNow = false;
                        // Only the first READY runs onPrepared. A later READY, after a seek or
                        // rebuffer, just clears the spinner and re-syncs the controls.
                        if (!mPrepared) onPrepared(player);
                        else syncToggle();
                    } else if (s == Player.STATE_BUFFERING && mPrepared) {
                        // show the spinner during a rebuffer after preparation
                        mLoading.setVisibility(View.VISIBLE); mLoadingNow = true;
                        syncToggle();
                    } else if (s == Player.STATE_ENDED && !mLoop) {
                        onCompleted(player);
                    }
                }
                @Override public void onRenderedFirstFrame() {
                    if (mPlayer == player) noteFirstFrame();
                }
                @Override public void onVideoSizeChanged(VideoSize vs) {
                    if (mPlayer == player && vs.width > 0 && vs.height > 0) {
                        // apply the pixel aspect ratio so non-square-pixel clips display correctly
                        mVideoW = Math.round(vs.width * vs.pixelWidthHeightRatio);
                        mVideoH = vs.height;
                        fitSurface(mVideoW, mVideoH);
                    }
                }
                @Override public void onPlayerError(PlaybackException e) {
                    if (mPlayer != player) return;
                    fail("这个视频放不出来。可能主机还在准备可播的副本，等一会儿再看");
                }
            });
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            player.setPlayWhenReady(false); // prepare, but only start on request
            player.prepare();
        } catch (Throwable t) {
            fail("这个视频放不出来");
        }
    }

    private boolean mAutoStart;

    private void onPrepared(ExoPlayer p) {
        mPrepared = true;
        showSurface();
        bindSurface(p);
        fitSurface(mVideoW, mVideoH);
        long d = p.getDuration();
        // Unknown or non-positive duration becomes 0. Longer values are capped to fit the
        // int-based SeekBar (Integer.MAX_VALUE ms is about 24.8 days).
        int dur = (d == C.TIME_UNSET || d <= 0) ? 0 : (int) Math.min(Integer.MAX_VALUE, d);
        // Never set a max of 0. An unknown duration leaves a 0..1 range and shows 0:00.
        mSeek.setMax(Math.max(1, dur));
        mDur.setText(clock(dur));
        if (mAutoStart) {
            if (mReady == null) {
                // no surface yet: start once the texture arrives
                mWantPlay = true;
            } else {
                start();
            }
        } else {
            paintToggle(false);
        }
    }

    private void onCompleted(ExoPlayer p) {
        stopTick();
        keepAwake(false);
        // Rewind and leave it paused. playWhenReady is now false, so the next toggle starts from
        // the beginning.
        p.setPlayWhenReady(false);
        p.seekTo(0);
        mSeek.setProgress(0); mAt.setText(clock(0));
        paintToggle(false);
    }

    /** Play if paused, pause if playing; without a prepared player, load and start the clip. */
    public void toggle() {
        // With an empty url there is nothing to load, and the tap does nothing.
        if (mPlayer == null || !mPrepared) { if (!mUrl.isEmpty()) play(mUrl, true); return; }
        // Uses playWhenReady rather than isPlaying, so a clip that is buffering counts as playing
        // and a tap pauses it.
        if (mPlayer.getPlayWhenReady()) pause(); else start();
    }

    // ── surface geometry ─────────────────────────────────────────────────────
    // The TextureView is sized to the video's aspect ratio and centered in this box.
    private int mVideoW, mVideoH; // 0 until the first video size arrives

    private void fitSurface(int vw, int vh) {
        // A no-op until both the video size and this box's own size are known. onPrepared and
        // onVideoSizeChanged fit it again later.
        if (vw <= 0 || vh <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
        float lbX = (float) getWidth() / vw;
        float lbY = (float) getHeight() / vh;
        // Letterbox by default.
        float scale = Math.min(lbX, lbY);
        // Fill-and-crop when requested and fillsScreen allows it.
        if (mFillScreen && ZoomImageView.fillsScreen(vw, vh, getWidth(), getHeight()))
            scale = Math.max(lbX, lbY);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
        lp.width = Math.round(vw * scale);
        lp.height = Math.round(vh * scale);
        lp.gravity = Gravity.CENTER;
        mSurface.setLayoutParams(lp);
    }

    private void showLoading() {
        mError.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        mLoadingNow = true; syncToggle();    // hide the play button while loading
    }

    private void start() {
        if (mPlayer == null || !mPrepared) return;
        mPlayer.setPlayWhenReady(true);
        paintToggle(true); keepAwake(true); startTick();
    }

    public void pause() {
        if (mPlayer != null) mPlayer.setPlayWhenReady(false);
        // A texture that arrives after a pause must not restart playback.
        mWantPlay = false; // drop any pending start
        paintToggle(false); keepAwake(false); stopTick();
    }

    /** Free the player and hide the surface. Restartable via play(). */
    public void release() { releasePlayer(); hideSurface(); }

    private void releasePlayer() {
        stopTick(); keepAwake(false);
        mPrepared = false; mWantPlay = false;
        // Clear the field before releasing, so the listener guards already treat this player as
        // replaced.
        ExoPlayer p = mPlayer; mPlayer = null;
        if (p != null) {
            try { p.clearVideoSurface(); p.release(); } catch (Throwable ignored) {}
        }
        mSeek.setProgress(0); mAt.setText(clock(0));
        // The surface is returned to full size so the next clip fills the box until its video size
        // is known.
        mLoadingNow = false; paintToggle(false);
        // Reset the surface to full-size, centered geometry.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        mSurface.setLayoutParams(lp);
    }

    private void hideSurface() {
        if (mSurface == null) return;
        // Clear the player's surface before releasing the Surface it points at.
        if (mPlayer != null) { try { mPlayer.clearVideoSurface(); } catch (Throwable ignored) {} }
        dropReady();
        mSurface.setVisibility(View.GONE);
    }

    /** Make the surface visible and, if its texture is already available but we hold no
     *  surface, create one and attach it to the player. */
    private void showSurface() {
        if (mSurface == null) return;
        if (mSurface.getVisibility() != View.VISIBLE) mSurface.setVisibility(View.VISIBLE);
        // Covers a texture that outlived a hideSurface call. Without this, no
        // onSurfaceTextureAvailable would come to recreate the Surface.
        if (mReady == null && mSurface.isAvailable()) {
            SurfaceTexture st = mSurface.getSurfaceTexture();
            if (st != null) { mReady = new Surface(st); bindSurface(mPlayer); }
        }
    }

    private void paintToggle(boolean playing) {
        mPlaying = playing;
        // The icon is always the play glyph, because syncToggle hides the toggle whenever mPlaying
        // is set.
        mToggle.setImageResource(R.drawable.ic_play); // play-only: hidden while playing
        mToggle.setContentDescription(getContext().getString(R.string.play));
        syncToggle();
    }

    /** Settle visibility of the toggle and seek row from the loading/playing state. */
    private void syncToggle() {
        // The toggle and seek row share one rule: both are hidden while loading or playing, and
        // the seek row additionally needs mControls.
        boolean showToggle = !mLoadingNow && !mPlaying;
        mToggle.setVisibility(showToggle ? View.VISIBLE : View.GONE);
        // The seek row shows only with controls enabled, while not playing and not loading.
        boolean showSeek = mControls && !mPlaying && !mLoadingNow;
        mSeekRow.setVisibility(showSeek ? View.VISIBLE : View.GONE);
    }

    // Keep the screen on while playing; set on the surface view.
    private void keepAwake(boolean on) { mSurface.setKeepScreenOn(on); }

    // ── progress ticker ──────────────────────────────────────────────────────
    private final Runnable mTicker = new Runnable() {
        @Override public void run() {
            if (mPlayer == null || !mPrepared) return;
            if (!mDragging) {
                // Clamp the position into 0..Integer.MAX_VALUE to match the SeekBar's int range.
                int pos = (int) Math.min(Integer.MAX_VALUE, Math.max(0, mPlayer.getCurrentPosition()));
                mSeek.setProgress(pos); mAt.setText(clock(pos));
            }
            // The ticker reposts itself every TICK ms. The chain ends on stopTick, or on the first
            // run after the player is gone or unprepared.
            mTick.postDelayed(this, TICK);
        }
    };
    /**
     * Removing first guarantees only one ticker chain is ever queued.
     */
    private void startTick() { stopTick(); mTick.postDelayed(mTicker, TICK); }
    private void stopTick() { mTick.removeCallbacks(mTicker); }

    private void fail(String msg) {
        // Clearing mPrepared makes toggle() reload the clip through play() instead of resuming
        // this player. It also makes isPlaying report false.
        stopTick(); keepAwake(false); mPrepared = false; mFailed = true;
        mLoading.setVisibility(View.GONE);
        mError.setText(msg); mError.setVisibility(View.VISIBLE);
        mLoadingNow = false;
        paintToggle(false);
        if (mOnFail != null) mOnFail.run();
    }
}
