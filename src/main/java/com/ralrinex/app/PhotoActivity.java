/*
 * Full-screen viewer for the photos of the shared Feed, shown either in a ViewPager2 driven by
 * PhotoPagerAdapter or in a ReelHost when the chosen layout contains one. onCreate picks the
 * layout from the intent mode, binds the views and clamps the start index. Every page change, from
 * either host, goes through onShow. onShow charges the time spent on the previous photo to
 * FeedReport, repaints the header and controls for the new photo, and calls loadMore near the end
 * of the list. Per-photo detail JSON is cached in mDetails by photo id and shared by the reel
 * text, the info sheet and the edit callbacks. Async results repaint only when their photo is
 * still the one shown.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Date;

/**
 * Both ReelHost and PhotoPagerAdapter report back here; the adapter is built with this activity as
 * its listener. Most branches test mReelHost for null rather than mReel, so which host drives
 * paging depends on the inflated layout.
 */
public class PhotoActivity extends AppCompatActivity
        implements ReelHost.Listener {

    /**
     * Sent under EXTRA_MODE. Only MODE_REEL is compared against, so any other value opens the
     * paged layout.
     */
    public static final int MODE_PAGE = 0;
    public static final int MODE_REEL = 1;

    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_CHANNELS = "channels";

    /**
     * onShow calls loadMore once the position is within this many items of the end of the loaded
     * list. For example, with 100 photos in page mode, position 92 triggers it. A reel over the
     * recommend feed uses PREFETCH_REEL instead.
     */
    private static final int PREFETCH = 8;
    private static final int PREFETCH_REEL = 6;

    /**
     * onDragEnd dismisses when the drag passes this share of the root height. On a 2000 px root
     * the threshold is 320 px, and the height is used even in reel mode, where the drag moves the
     * stage sideways.
     */
    private static final float DISMISS_RATIO = 0.16f;

    public static void open(Context c, int index) {
        Intent it = new Intent(c, PhotoActivity.class);
        it.putExtra(EXTRA_INDEX, index);
        it.putExtra(EXTRA_MODE, MODE_PAGE);
        c.startActivity(it);
    }

    public static void openReel(Context c, int index) {
        openReelStay(c, index);
    }

    /**
     * Opens reel mode without EXTRA_CHANNELS, so onCreate keeps the channel bar hidden.
     */
    public static void openReelStay(Context c, int index) {
        Intent it = new Intent(c, PhotoActivity.class);
        it.putExtra(EXTRA_INDEX, index);
        it.putExtra(EXTRA_MODE, MODE_REEL);
        c.startActivity(it);
    }

    /**
     * Adds EXTRA_CHANNELS. onCreate honours it only together with MODE_REEL, and it enables the
     * recommend/featured tabs.
     */
    public static void openRecommendReel(Context c, int index) {
        Intent it = new Intent(c, PhotoActivity.class);
        it.putExtra(EXTRA_INDEX, index);
        it.putExtra(EXTRA_MODE, MODE_REEL);
        it.putExtra(EXTRA_CHANNELS, true);
        c.startActivity(it);
    }

    /**
     * Read from Feed.shared in onCreate. applyChannel replaces it and writes the new feed back to
     * Feed.shared.
     */
    private Feed mFeed;
    /**
     * onShow, onPause and applyChannel add one dwell record each through leaveCurrent. The
     * collected records are flushed in onPause and onDestroy.
     */
    private final FeedReport mReport = new FeedReport();
    private ViewPager2 mPager;
    private PhotoPagerAdapter mAdapter;
    /**
     * Non-null only when the layout has R.id.reel. When it is null, mAdapter and mPager carry the
     * paging instead.
     */
    private ReelHost mReelHost;
    private View mRoot;
    private View mStage;
    private boolean mReel;
    private View mTopBar;
    private View mBottomBar;
    private TextView mWhen;
    private TextView mWhere;
    private TextView mReason;
    private View mCaptionRow;
    private ImageView mKind;
    private TextView mCaption;
    private TextView mTags;
    private FlowRow mScore;
    private View mChannelBar;
    private TextView mTabRecommend;
    private TextView mTabFeatured;
    private View mLineRecommend;
    private View mLineFeatured;
    private TextView mCommentCount;
    private View mCloseBar;
    /**
     * True only in reel mode with the channels extra set. switchChannel and setBarsVisible ignore
     * the channel bar otherwise.
     */
    private boolean mChannels;
    private boolean mFeaturedTab;

    private PhotoPeople.PersonChipView mPeople;
    private ImageView mStar;
    private ImageView mFamily;
    private TextView mFamilyLabel;

    /**
     * Set from the feed in setupTrash. In trash mode, dwell reporting, star, family and people
     * painting are skipped, and the trash bar replaces the normal bars.
     */
    private boolean mTrash;
    private boolean mTrashBusy;
    private View mTrashBar;
    private View mTrashRestore;
    private View mTrashPurge;

    /**
     * These four fields describe the photo currently being timed. mEnterAt of 0 means no timing is
     * running. mLastPos lets onShow tell a backward move from a forward one.
     */
    private int mLastPid = 0;
    private int mLastPos = 0;
    private boolean mLastRec;
    private long mEnterAt = 0;
    /**
     * Time of the last "no more" toast in onReelEdge, on the elapsedRealtime clock.
     */
    private long mEdgeAt;
    /**
     * Detail responses keyed by photo id. Entries are dropped after a rotation that changed the
     * image, a delete or a trash action, so the next read fetches again.
     */
    private final java.util.Map<Integer, org.json.JSONObject> mDetails = new java.util.HashMap<>();

    /**
     * Stores the wanted bar state. The rotation and drag handlers hide or fade the bars without
     * changing it, so they can restore it afterwards.
     */
    private boolean mBarsVisible = true;

    /**
     * Base colour for the root. onDrag fades it and onDragEnd puts it back; pickBgColor changes it
     * per photo in page mode.
     */
    private int mBgColor = Color.BLACK;

    /**
     * Created in onCreate with mRotateHost. Each back press is offered to it first.
     */
    private ReelRotate mRotate;
    /**
     * Routes rotation steps to the ReelHost, or to the active ZoomImageView when paging. All bars
     * are hidden while the rotation runs.
     */
    private final ReelRotate.Host mRotateHost = new ReelRotate.Host() {
        @Override
        public void onRotateBegin() {
            if (mReelHost != null) {
                mReelHost.beginTurn();
            } else {
                com.ralrinex.app.ZoomImageView v = mAdapter.activeImage();
                if (v != null) v.beginTurn();
                // Turns off swiping so the pager cannot change page mid-turn. onRotateEnd turns it
                // back on.
                mPager.setUserInputEnabled(false);
            }
            mTopBar.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
            if (mCloseBar != null) mCloseBar.setVisibility(View.GONE);
        }

        @Override
        public void onRotateTurn(int deg) {
            if (mReelHost != null) {
                mReelHost.turnTo(deg, true);
                return;
            }
            com.ralrinex.app.ZoomImageView v = mAdapter.activeImage();
            if (v != null) v.turnTo(deg, true);
        }

        @Override
        public void onRotateEnd(boolean dirty) {
            // The rotation may end after the activity has started finishing; nothing is repainted
            // then.
            if (isFinishing()) return;
            com.ralrinex.app.PhotoItem p = current();
            // A dirty end means the image changed, so the cached detail for it is dropped and the
            // next read fetches again.
            if (dirty && p != null) mDetails.remove(p.id);

            if (mReelHost != null) {
                mReelHost.endTurn(dirty);
            } else {
                com.ralrinex.app.ZoomImageView v = mAdapter.activeImage();
                if (v != null) v.endTurn(dirty);
                if (dirty) mAdapter.reloadActive();
                mPager.setUserInputEnabled(true);
            }
            if (mCloseBar != null) mCloseBar.setVisibility(View.VISIBLE);
            // onRotateBegin hid the bars without touching mBarsVisible. Re-applying the stored
            // flag brings back exactly the state the user had before.
            setBarsVisible(mBarsVisible);
        }
    };

    @Override
    protected void onCreate(android.os.Bundle b) {
        super.onCreate(b);
        Session.load(this);
        mFeed = Feed.shared;
        // With no feed or no photos there is nothing to show. Returning before setContentView also
        // keeps the start-index clamp below from getting size - 1 == -1.
        if (mFeed == null || mFeed.photos.isEmpty()) {
            finish();
            return;
        }
        int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_PAGE);
        mReel = (mode == MODE_REEL);
        // The channel tabs exist only in reel mode, whatever the intent extra says.
        mChannels = mReel && getIntent().getBooleanExtra(EXTRA_CHANNELS, false);
        mFeaturedTab = mFeed.isFeatured();
        setContentView(mReel ? R.layout.activity_reel : R.layout.activity_photo);
        // Ui.edgeToEdge is applied before the views are bound and padded below.
        Ui.edgeToEdge(this, false);

        mRoot = findViewById(R.id.root);
        mPeople = PhotoPeople.bind(mRoot);
        if (mPeople != null && mPeople.face != null) Ui.circle(mPeople.face);
        if (mPeople != null && mPeople.btn != null) {
            mPeople.btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhotoPeople.open(PhotoActivity.this, current());
                        }
                    });
        }
        mStage = findViewById(R.id.stage);
        mPager = findViewById(R.id.pager);
        mReelHost = findViewById(R.id.reel);
        mTopBar = findViewById(R.id.top_bar);
        mBottomBar = findViewById(R.id.bottom_bar);
        mWhen = findViewById(R.id.when);
        mWhere = findViewById(R.id.where);
        mReason = findViewById(R.id.reason);
        mCaptionRow = findViewById(R.id.caption_row);
        mKind = findViewById(R.id.kind);
        mCaption = findViewById(R.id.caption);
        if (mCaptionRow != null) {
            mCaptionRow.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openComments();
                        }
                    });
        }
        mTags = findViewById(R.id.tags);
        mScore = findViewById(R.id.score_line);
        mStar = findViewById(R.id.star);
        mFamily = findViewById(R.id.family);
        mFamilyLabel = findViewById(R.id.family_label);
        mCommentCount = findViewById(R.id.comment_count);
        mChannelBar = findViewById(R.id.channel_bar);
        mTabRecommend = findViewById(R.id.tab_recommend);
        mTabFeatured = findViewById(R.id.tab_featured);
        mLineRecommend = findViewById(R.id.tab_recommend_line);
        mLineFeatured = findViewById(R.id.tab_featured_line);
        mCloseBar = findViewById(R.id.close_bar);

        // The close bar, when the layout has one, takes the top padding in place of the top bar.
        if (mCloseBar != null) Ui.padTop(mCloseBar);
        else Ui.padTop(mTopBar);

        mRotate = new ReelRotate(mRoot, mRotateHost);

        Ui.padBottom(mBottomBar);

        setupTrash();

        // In reel mode the top bar gets bottom padding. The root's insets listener stores the
        // bottom system-bar inset in mNavInset and re-lays the overlay whenever the insets change.
        if (mReel) {
            Ui.padBottom(mTopBar);
            ViewCompat.setOnApplyWindowInsetsListener(
                    mRoot,
                    new OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                            mNavInset = bars.bottom;
                            layoutReelOverlay();
                            return insets;
                        }
                    });
        }

        // Clamps the requested index into the list. For example, with 10 photos an index of 15
        // becomes 9 and -3 becomes 0.
        int start = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_INDEX, 0), mFeed.photos.size() - 1));
        if (mReelHost != null) {
            mReelHost.setListener(this);
            mReelHost.bind(mFeed, start);
        } else {
            mAdapter = new PhotoPagerAdapter(this, mFeed, this);
            mAdapter.setReel(false);
            mPager.setAdapter(mAdapter);
            // Only one neighbour page is kept alive. hardenPager then trims the RecyclerView
            // inside the pager.
            mPager.setOffscreenPageLimit(1);
            hardenPager();
            // The start page is set before the change callback is registered. The first photo is
            // shown by the explicit onShow(pos()) at the end of onCreate.
            mPager.setCurrentItem(start, false);
            mPager.registerOnPageChangeCallback(
                    new ViewPager2.OnPageChangeCallback() {
                        @Override
                        public void onPageSelected(int pos) {
                            onShow(pos);
                        }
                    });
        }

        findViewById(R.id.back)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
        findViewById(R.id.star_btn)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toggleStar();
                            }
                        });
        View family = findViewById(R.id.family_btn);
        if (family != null) {
            family.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleFamily();
                        }
                    });
        }
        View commentBtn = findViewById(R.id.comment_btn);
        if (commentBtn != null) {
            commentBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openComments();
                        }
                    });
        }
        View album = findViewById(R.id.album_btn);
        if (album != null) {
            album.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            com.ralrinex.app.PhotoItem it = current();
                            if (it == null) return;
                            java.util.List<com.ralrinex.app.PhotoItem> one = new java.util.ArrayList<>();
                            one.add(it);
                            // Batch.frame gets a one-item list holding the current photo, and its
                            // result string is ignored.
                            Batch.frame(
                                    PhotoActivity.this,
                                    one,
                                    new Batch.Done() {
                                        @Override
                                        public void run(String r) {}
                                    });
                        }
                    });
        }
        findViewById(R.id.info_btn)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openInfo();
                            }
                        });
        if (mChannelBar != null) {
            if (mChannels) {
                mChannelBar.setVisibility(View.VISIBLE);
                paintChannels();
                View recommendBox = findViewById(R.id.tab_recommend_box);
                View featuredBox = findViewById(R.id.tab_featured_box);
                // The larger tab box is preferred as the tap target when the layout has one, with
                // the tab text as fallback.
                final View recommendTap = recommendBox != null ? recommendBox : mTabRecommend;
                final View featuredTap = featuredBox != null ? featuredBox : mTabFeatured;
                if (recommendTap != null) {
                    recommendTap.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchChannel(false);
                                }
                            });
                }
                if (featuredTap != null) {
                    featuredTap.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switchChannel(true);
                                }
                            });
                }
            } else mChannelBar.setVisibility(View.GONE);
        }

        // The rotation gets the first chance to consume back. Otherwise this callback disables
        // itself before re-dispatching, so the re-dispatched press reaches the default handling
        // instead of coming back here.
        getOnBackPressedDispatcher()
                .addCallback(
                        this,
                        new OnBackPressedCallback(true) {
                            @Override
                            public void handleOnBackPressed() {
                                if (mRotate.onBack()) {
                                    return;
                                }
                                setEnabled(false);
                                getOnBackPressedDispatcher().onBackPressed();
                            }
                        });

        // Paints and starts timing the first photo. This works for both hosts because pos() asks
        // whichever one exists.
        onShow(pos());
    }

    /**
     * In a trash feed, the normal header, caption, tag, score and bar views are hidden and the
     * trash bar is shown with restore and purge wired to trashAct. If the layout has no trash bar,
     * the chrome is still hidden but no actions are bound.
     */
    private void setupTrash() {
        mTrash = mFeed != null && mFeed.isTrash();
        mTrashBar = findViewById(R.id.trash_bar);
        if (!mTrash) return;

        gone(mBottomBar);
        gone(mTopBar);
        gone(mWhen);
        gone(mWhere);
        gone(mCaptionRow);
        gone(mTags);
        gone(mScore);

        gone(mKind);
        gone(mReason);

        if (mTrashBar == null) return;
        mTrashBar.setVisibility(View.VISIBLE);
        Ui.padBottom(mTrashBar);
        mTrashRestore = findViewById(R.id.trash_restore);
        mTrashPurge = findViewById(R.id.trash_purge);
        if (mTrashRestore != null) {
            mTrashRestore.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trashAct(true);
                        }
                    });
        }
        if (mTrashPurge != null) {
            mTrashPurge.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trashAct(false);
                        }
                    });
        }
    }

    /**
     * Null-tolerant hide, so layouts that lack a view can share this code.
     */
    private static void gone(View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the "no more" toast only when swiping forward (dir > 0) on a non-empty recommend feed
     * that has no more pages and is not loading. It is throttled to one per 1600 ms: edges at 0,
     * 1000 and 2000 ms toast at 0 and 2000. The first edge always toasts because mEdgeAt starts at
     * 0.
     */
    @Override
    public void onReelEdge(int dir) {
        if (dir <= 0) return;
        if (mFeed == null) return;
        if (!mFeed.isRecommend() || mFeed.isEmpty() || mFeed.hasMore() || mFeed.isLoading()) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // throttle the "no more" toast
        if (now - mEdgeAt < 1600) return;
        mEdgeAt = now;
        android.widget.Toast.makeText(this, R.string.reel_no_more, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReelPage(int index) {
        onShow(index);
    }

    /**
     * Current index from whichever host is active.
     */
    private int pos() {
        return mReelHost != null ? mReelHost.index() : mPager.getCurrentItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PhotoItem it = current();
        // onPause ends the timing through leaveCurrent. Timing restarts here only if a photo has
        // already been shown (mLastPid > 0).
        if (mLastPid > 0 && mEnterAt == 0) mEnterAt = android.os.SystemClock.elapsedRealtime();
        // People chips are repainted only when PhotoPeople.take reports a change for this photo.
        if (!mTrash && it != null && PhotoPeople.take(it)) PhotoPeople.paint(mPeople, it);
        if (mReelHost != null) {
            mReelHost.reloadIfStale();
        } else if (mAdapter != null) {
            mAdapter.reloadIfStale();
        }
    }

    /**
     * Pauses playback, then closes the running dwell record and flushes it, so time spent away is
     * not counted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mReelHost != null) mReelHost.pause();
        else mAdapter.pauseAll();
        leaveCurrent(false);
        mReport.flush();
    }

    /**
     * Flushes again before releasing the host, for records added after the last onPause.
     */
    @Override
    protected void onDestroy() {
        mReport.flush();
        if (mReelHost != null) {
            mReelHost.release();
        } else if (mAdapter != null) {
            mAdapter.releaseAll();
        }
        super.onDestroy();
    }

    /**
     * The current photo from whichever host is active. It can be null when the feed has no item at
     * that position.
     */
    private PhotoItem current() {
        return mReelHost != null ? mReelHost.current() : mFeed.photoAt(mPager.getCurrentItem());
    }

    /**
     * leaveCurrent must run before mLastPid and mLastPos are overwritten, so the time is charged
     * to the previous photo. The back flag is true when the new position is lower, e.g. moving
     * from 7 to 6.
     */
    private void onShow(int pos) {
        PhotoItem it = mFeed.photoAt(pos);
        if (it == null) return;
        leaveCurrent(pos < mLastPos);
        mLastPid = it.id;
        mLastRec = mFeed.isRecommend();
        mLastPos = pos;
        // Stores the position on the feed itself.
        mFeed.viewIndex = pos;
        mEnterAt = android.os.SystemClock.elapsedRealtime();

        paintHeader(it);
        if (mReel) {
            if (!mTrash) {
                ensureReelText(it);
                paintCommentCount(it);
            }
            layoutReelOverlay();
        }
        if (!mTrash) {
            paintStar(it.featured);
            paintFamily(it);
            PhotoPeople.paint(mPeople, it);
        }
        pickBgColor(it);
        if (mReelHost == null && mAdapter != null) {
            mAdapter.setActive(pos);
        }
        preloadAhead(pos);

        // In a reel over the recommend feed with 50 photos, need is 6, so position 44 or later
        // calls loadMore. In page mode the threshold would be position 42.
        int need = mReel && mFeed.isRecommend() ? PREFETCH_REEL : PREFETCH;
        if (pos >= mFeed.photos.size() - need) loadMore();
    }

    /**
     * Adds a record only when a photo is timed (mLastPid > 0 and mEnterAt > 0). It then zeroes
     * mEnterAt, so a second call, such as onPause followed by onShow, cannot count the same
     * interval twice. Trash feeds never report.
     */
    private void leaveCurrent(boolean back) {
        if (mTrash) {
            mEnterAt = 0;
            return;
        }
        if (mLastPid > 0 && mEnterAt > 0) {
            long ms = android.os.SystemClock.elapsedRealtime() - mEnterAt;
            // The zoom flag comes from whichever host is active; with no adapter it is false.
            boolean zoomed = mReelHost != null ? mReelHost.wasZoomed() : (mAdapter != null && mAdapter.wasZoomed());
            mReport.add(mLastPid, ms, zoomed, back, mLastRec);
            mEnterAt = 0;
        }
    }

    /**
     * Reel only. Warms the cache for the next two positions that exist, skipping videos and holder
     * items. For example, at position 8 of 10 only index 9 is preloaded.
     */
    private void preloadAhead(int pos) {
        if (!mReel) return;
        for (int i = pos + 1; i <= pos + 2 && i < mFeed.photos.size(); i++) {
            PhotoItem it = mFeed.photoAt(i);
            if (it == null || it.isVideo() || it.holder) continue;
            com.bumptech.glide.Glide.with(this)
                    .load(Session.photoUrl(it.id, "view"))
                    .signature(PhotoVer.sig(it.id))
                    .disallowHardwareConfig()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .preload();
        }
    }

    private void paintHeader(PhotoItem it) {
        // Trash mode hides the whole header instead of painting it.
        if (mTrash) {
            gone(mTopBar);
            gone(mWhen);
            gone(mWhere);
            gone(mReason);
            return;
        }
        setOptionalText(mWhen, headerTime(it.time));
        // The reel shows it.shortPlace(); page mode shows the full place, with null treated as
        // empty.
        String place = mReel ? it.shortPlace() : (it.place == null ? "" : it.place);
        if (place.isEmpty()) mWhere.setVisibility(View.GONE);
        else {
            mWhere.setText(place);
            mWhere.setVisibility(View.VISIBLE);
        }
        // Without a reason view the method returns here, so paintReelText is not reached from this
        // path.
        if (mReason == null) return;
        String reason = it.reason == null ? "" : it.reason;
        // In the reel, a holder item's reason is replaced by a fixed message.
        if (it.holder && mReel) {
            reason = "这个视频主机还在准备";
        }
        if (reason.isEmpty()) mReason.setVisibility(View.GONE);
        else {
            mReason.setText(reason);
            mReason.setVisibility(View.VISIBLE);
        }
        paintReelText(it);
    }

    /**
     * The item's own caption and tags win. When either is empty, the cached detail's "ai" object
     * fills it. The caption row follows the caption's visibility, so an empty caption hides the
     * whole tappable row.
     */
    private void paintReelText(PhotoItem it) {
        if (mCaption == null) return;
        String cap = it.caption == null ? "" : it.caption;
        String tag = joinTags(it.tags);
        org.json.JSONObject d = mDetails.get(it.id);
        if (d != null) {
            org.json.JSONObject ai = d.optJSONObject("ai");
            if (ai != null) {
                if (cap.isEmpty()) cap = ai.optString("caption", "");
                if (tag.isEmpty()) tag = joinArray(ai.optJSONArray("tags"), " · ");
            }
        }
        paintKind(it);
        setOptionalText(mCaption, cap);
        if (mCaptionRow != null) mCaptionRow.setVisibility(mCaption.getVisibility());
        if (mTags != null) setOptionalText(mTags, tag);
        paintScore(it);
    }

    private void paintScore(PhotoItem it) {
        if (mScore == null) return;
        // ScoreChips gets the recommend flag only in reel mode over a recommend feed.
        boolean rec = mReel && mFeed != null && mFeed.isRecommend();
        ScoreChips.paint(this, mScore, it, rec);
    }

    private void paintKind(PhotoItem it) {
        if (mKind == null) return;
        // The photo/video kind icon appears only in the reel over the recommend feed.
        if (!mReel || mFeed == null || !mFeed.isRecommend()) {
            mKind.setVisibility(View.GONE);
            return;
        }
        boolean video = it.isVideo();
        mKind.setImageResource(video ? R.drawable.ic_kind_video : R.drawable.ic_kind_photo);
        mKind.setContentDescription(getString(video ? R.string.kind_video : R.string.kind_photo));
        mKind.setVisibility(View.VISIBLE);
    }

    /**
     * Null or empty text hides the view instead of leaving a blank line.
     */
    private static void setOptionalText(TextView v, CharSequence text) {
        if (text == null || text.length() == 0) {
            v.setVisibility(View.GONE);
        } else {
            v.setText(text);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips null and empty entries. {"a", "", null, "b"} gives "a · b".
     */
    private static String joinTags(String[] tags) {
        if (tags == null || tags.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String t : tags) {
            if (t == null || t.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * With a cached detail, only a repaint is needed. With both caption and tags on the item, no
     * request is made. Otherwise the "detail" call is made with 30000 passed as its last argument,
     * and the response is cached.
     */
    private void ensureReelText(PhotoItem p) {
        if (p == null || mCaption == null) return;
        boolean hasCaption = p.caption != null && !p.caption.isEmpty();
        boolean hasTags = p.tags != null && p.tags.length > 0;
        org.json.JSONObject cached = mDetails.get(p.id);
        if (cached != null) {
            paintReelText(p);
            return;
        }
        if (hasCaption && hasTags) return;
        final int pid = p.id;
        Bg.run(
                new java.util.concurrent.Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        return Session.call("detail", Api.form("pid", String.valueOf(pid)), 30000);
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res r) {
                        if (isFinishing() || r == null || !r.ok()) return;
                        mDetails.put(pid, r.info);
                        // Only the caption is copied onto the item. AI tags stay in the cache,
                        // where paintReelText reads them.
                        if (p.caption == null || p.caption.isEmpty()) {
                            org.json.JSONObject ai = r.info.optJSONObject("ai");
                            if (ai != null) p.caption = ai.optString("caption", "");
                        }
                        // The user may have moved on while the request ran; the repaint happens
                        // only if the photo is still current.
                        if (current() != null && current().id == pid) paintReelText(p);
                    }
                });
    }

    /**
     * before is captured first so that, e.g., going from 40 to 60 photos inserts the range
     * starting at 40 with count 20. The pager is then re-hardened, kept on the same item and told
     * which page is active again.
     */
    private void loadMore() {
        final int before = mFeed.photos.size();
        mFeed.loadMore(
                new Feed.Cb() {
                    @Override
                    public void done(int added, String error) {
                        // Nothing is added on error, on an empty page or after the activity has
                        // started finishing.
                        if (isFinishing() || added <= 0) return;
                        if (mReelHost != null) {
                            mReelHost.notifyMore();
                            return;
                        }
                        int cur = mPager.getCurrentItem();
                        mAdapter.notifyItemRangeInserted(before, mFeed.photos.size() - before);
                        hardenPager();
                        mPager.setCurrentItem(cur, false);
                        mAdapter.setActive(cur);
                    }
                });
    }

    private void paintChannels() {
        if (mTabRecommend == null || mTabFeatured == null) return;
        paintTab(mTabRecommend, mLineRecommend, !mFeaturedTab);
        paintTab(mTabFeatured, mLineFeatured, mFeaturedTab);
    }

    /**
     * The active tab is white, 20 sp and bold with its underline visible. The inactive tab uses
     * 0x66FFFFFF, 15 sp and normal weight, with the underline INVISIBLE so the layout keeps its
     * space.
     */
    private void paintTab(TextView tv, View line, boolean on) {
        tv.setTextColor(on ? 0xFFFFFFFF : 0x66FFFFFF);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, on ? 20 : 15);
        tv.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        if (line != null) line.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Set while an empty target feed loads, so repeated taps cannot start a second load.
     */
    private boolean mSwitching;

    /**
     * Ignored without channels, for the tab already shown, or during a load. An empty target feed
     * is loaded first and applied only if it gained items; otherwise a message is shown,
     * preferring the load error for the recommend tab.
     */
    private void switchChannel(final boolean featured) {
        if (!mChannels || featured == mFeaturedTab || mSwitching) return;
        final Feed next = featured ? Feed.featured() : Feed.recommend();
        if (next.photos.isEmpty()) {
            mSwitching = true;
            next.loadMore(
                    new Feed.Cb() {
                        @Override
                        public void done(int added, String error) {
                            mSwitching = false;
                            if (isFinishing()) return;
                            if (added <= 0) {
                                String msg;
                                if (featured) msg = "还没有精选照片，点右边星星就能加上";
                                else if (error == null || error.isEmpty())
                                    msg = "暂时没有可看的照片";
                                else msg = error;
                                toast(msg);
                                return;
                            }
                            applyChannel(next, featured);
                        }
                    });
            return;
        }
        applyChannel(next, featured);
    }

    private void applyChannel(Feed next, boolean featured) {
        // The dwell time on the old feed is recorded before the feed is swapped.
        leaveCurrent(false);
        if (mReelHost != null) {
            mReelHost.release();
        } else if (mAdapter != null) {
            mAdapter.pauseAll();
            mAdapter.releaseAll();
        }
        mFeed = next;
        // Feed.shared is updated too, so later readers of the shared feed see the chosen channel.
        Feed.shared = next;
        mFeaturedTab = featured;
        paintChannels();
        // Clearing the timing state makes the leaveCurrent inside the following onShow record
        // nothing for the old feed.
        mLastPid = 0;
        mLastPos = 0;
        mEnterAt = 0;
        if (!mBarsVisible) setBarsVisible(true);
        // The new feed chooses its own start index. onShow then paints it and starts timing.
        int start = next.startIndex();
        if (mReelHost != null) {
            mReelHost.bind(mFeed, start);
        }
        onShow(start);
    }

    @Override
    public boolean barsVisible() {
        return mBarsVisible;
    }

    /**
     * In the reel the host gets the navigation inset. In page mode it gets the measured bottom
     * bar, or Ui.dp(this, 76) while the bar's height is still 0 before layout.
     */
    @Override
    public int bottomBarHeight() {
        if (mReel) return mNavInset;
        int h = mBottomBar.getHeight();
        return h > 0 ? h : Ui.dp(this, 76);
    }

    @Override
    public void onTapImage() {
        // Each tap on the image flips between showing and hiding the bars.
        setBarsVisible(!mBarsVisible);
    }

    /**
     * In trash mode only the trash bar follows the flag, and the top and bottom bars stay hidden.
     * The channel bar follows only when channels are enabled. The active host shows or hides its
     * own controls to match.
     */
    private void setBarsVisible(boolean show) {
        mBarsVisible = show;
        if (mTrash) {
            gone(mTopBar);
            gone(mBottomBar);
            if (mTrashBar != null) mTrashBar.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            mTopBar.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mBottomBar != null) mBottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mChannelBar != null && mChannels) {
            mChannelBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (mReelHost != null) {
            mReelHost.setControlsVisible(show);
        } else if (mAdapter != null) {
            mAdapter.setControlsVisible(show);
        }
    }

    /**
     * Restore runs at once; purge first asks in a confirmation sheet. The photo is captured at tap
     * time, so the action applies to it even if the page changes before confirmation.
     */
    private void trashAct(boolean restore) {
        if (!mTrash || mTrashBusy) return;
        final PhotoItem p = current();
        if (p == null) return;
        if (restore) {
            doTrash(p, true);
            return;
        }
        Sheet.of(this)
                .title(getString(R.string.trash_purge_one))
                .danger(getString(R.string.trash_purge), R.drawable.ic_trash, new Runnable() {
                    @Override
                    public void run() {
                        doTrash(p, false);
                    }
                })
                .cancel()
                .show();
    }

    private void doTrash(final PhotoItem p, boolean restore) {
        if (p == null || mTrashBusy) return;
        mTrashBusy = true;
        setTrashEnabled(false);
        if (mReelHost != null) mReelHost.pause();
        else if (mAdapter != null) mAdapter.pauseAll();
        // The position is captured before the async call; afterTrashDrop picks the next photo from
        // it.
        final int pos = pos();
        // Both callbacks clear the busy flag and re-enable the bar. Only the first removes the
        // photo, through afterTrashDrop.
        Batch.trashOp(
                this,
                java.util.Collections.singletonList(p),
                restore,
                new Batch.Done() {
                    @Override
                    public void run(String error) {
                        mTrashBusy = false;
                        setTrashEnabled(true);
                        afterTrashDrop(p, pos);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        mTrashBusy = false;
                        setTrashEnabled(true);
                    }
                });
    }

    private void setTrashEnabled(boolean on) {
        if (mTrashRestore != null) mTrashRestore.setEnabled(on);
        if (mTrashPurge != null) mTrashPurge.setEnabled(on);
        // At 0.45 alpha the bar looks disabled while an action runs.
        if (mTrashBar != null) mTrashBar.setAlpha(on ? 1f : 0.45f);
    }

    /**
     * Removes the photo from the cache and the feed, then finishes if nothing is left. Otherwise
     * it rebinds at the same position, clamped: dropping index 4 of 5 leaves 4 photos, so index 3
     * is shown.
     */
    private void afterTrashDrop(PhotoItem p, int pos) {
        if (isFinishing() || mFeed == null || p == null) return;
        mDetails.remove(p.id);
        mFeed.removeId(p.id);
        if (mFeed.photos.isEmpty()) {
            finish();
            return;
        }
        int next = Math.min(pos, mFeed.photos.size() - 1);
        if (mReelHost != null) {
            mReelHost.bind(mFeed, next);
        } else if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mPager.setCurrentItem(next, false);
        }
        onShow(next);
    }

    /**
     * Bottom system-bar inset written by the reel's insets listener; 0 until the first insets
     * arrive.
     */
    private int mNavInset;

    /**
     * For video, 28 dp is kept free under the overlays for the seek row. In trash mode only the
     * trash bar is moved. The seek row itself sits at the navigation inset.
     */
    private void layoutReelOverlay() {
        if (!mReel || mTopBar == null) return;
        PhotoItem p = current();
        // leave room for the video seek row
        int seekH = (p != null && p.isVideo()) ? Ui.dp(this, 28) : 0;
        if (mTrash) {
            setBottomMargin(mTrashBar, seekH);
        } else {
            setBottomMargin(mTopBar, seekH);
            setBottomMargin(mBottomBar, seekH);
        }
        if (mReelHost != null) {
            mReelHost.setSeekRowBottom(mNavInset);
        }
    }

    /**
     * Only FrameLayout params are adjusted. An unchanged margin returns early, which avoids a
     * needless setLayoutParams.
     */
    private static void setBottomMargin(android.view.View v, int bottom) {
        if (v == null || !(v.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams)) {
            return;
        }
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp.bottomMargin == bottom) return;
        lp.bottomMargin = bottom;
        v.setLayoutParams(lp);
    }

    /**
     * Pager swiping is blocked while zoomed, but only in reel mode and only when a pager exists.
     */
    @Override
    public void onZoomed(boolean zoomed) {
        if (mPager != null && mReel) {
            mPager.setUserInputEnabled(!zoomed);
        }
    }

    /**
     * f is the drag distance as a share of half the root height, capped at 1. With a 2000 px root
     * and dy 500: f is 0.5, the scale is 0.9, the bar alpha is 1 - 1 = 0, and the background alpha
     * is (int)(255 * 0.575) = 146. The reel moves the stage sideways, page mode vertically.
     */
    @Override
    public void onDrag(float dy) {
        float f = Math.min(1f, Math.abs(dy) / (mRoot.getHeight() * 0.5f));
        if (mReel) mStage.setTranslationX(dy);
        else mStage.setTranslationY(dy);
        float scale = 1f - 0.2f * f;
        mStage.setScaleX(scale);
        mStage.setScaleY(scale);
        mTopBar.setAlpha(1f - 2f * f);
        mBottomBar.setAlpha(1f - 2f * f);
        mRoot.setBackgroundColor(
                androidx.core.graphics.ColorUtils.setAlphaComponent(
                        mBgColor, (int) (255 * (1f - 0.85f * f))));
    }

    /**
     * Short of the threshold, the stage, scale and bar alpha animate back over 180 ms and the full
     * background returns. Playback is then resumed on the reel, or the current pager page is
     * marked active again.
     */
    @Override
    public void onDragEnd(float dy) {
        float threshold = mRoot.getHeight() * DISMISS_RATIO;
        if (Math.abs(dy) > threshold) {
            dismiss(dy);
            return;
        }
        mStage.animate()
                .translationX(0)
                .translationY(0)
                .scaleX(1)
                .scaleY(1)
                .setDuration(180)
                .start();
        mTopBar.animate().alpha(1).setDuration(180).start();
        mBottomBar.animate().alpha(1).setDuration(180).start();
        mRoot.setBackgroundColor(mBgColor);
        if (mReelHost != null) {
            mReelHost.resumeCurrent();
        } else if (mAdapter != null) {
            mAdapter.setActive(mPager.getCurrentItem());
        }
    }

    /**
     * ViewPager2 keeps its RecyclerView as child 0. Here it gets no item animator, no overscroll
     * and no view cache. The pool keeps 2 views of type 0 and none of type 1. loadMore calls this
     * again after inserting items.
     */
    private void hardenPager() {
        mPager.setClipChildren(true);
        mPager.setClipToPadding(true);
        View inner = mPager.getChildAt(0);
        if (inner instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) inner;
            rv.setItemAnimator(null);
            rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            rv.setClipChildren(true);
            rv.setClipToPadding(true);
            rv.setItemViewCacheSize(0);
            rv.getRecycledViewPool().setMaxRecycledViews(0, 2);
            rv.getRecycledViewPool().setMaxRecycledViews(1, 0);
        }
        // hide pages that are fully off screen
        mPager.setPageTransformer(
                new ViewPager2.PageTransformer() {
                    @Override
                    public void transformPage(View page, float position) {
                        // Pages with |position| >= 0.999 are set INVISIBLE, so only the page on
                        // screen or mid-swipe is drawn.
                        page.setVisibility(Math.abs(position) < 0.999f ? View.VISIBLE : View.INVISIBLE);
                    }
                });
    }

    private void dismiss(float dy) {
        // Slides a full width (reel) or height (page) in the drag's direction. For example, dy
        // -200 in a reel 1080 px wide targets -1080.
        float target = (dy > 0 ? 1 : -1) * (mReel ? mRoot.getWidth() : mRoot.getHeight());
        mStage.animate()
                .translationX(mReel ? target : 0)
                .translationY(mReel ? 0 : target)
                .alpha(0)
                .setDuration(180)
                .withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                // The slide-out animation already played, so the window transition
                                // is turned off.
                                overridePendingTransition(0, 0);
                            }
                        })
                .start();
    }

    /**
     * The reel always uses black. In page mode a 64×64 thumbnail is decoded and passed to Hue.of;
     * any Throwable yields 0xFF2A2A2E instead. Holder items keep the previous colour.
     */
    private void pickBgColor(final PhotoItem p) {
        if (mReel) {
            mBgColor = Color.BLACK;
            mRoot.setBackgroundColor(mBgColor);
            return;
        }
        if (p.holder) return;
        Bg.run(
                new java.util.concurrent.Callable<Integer>() {
                    @Override
                    public Integer call() {
                        com.bumptech.glide.request.FutureTarget<Bitmap> target = null;
                        try {
                            target =
                                    com.bumptech.glide.Glide.with(getApplicationContext())
                                            .asBitmap()
                                            .load(Session.photoUrl(p.id, "thumb"))
                                            .signature(PhotoVer.sig(p.id))
                                            .disallowHardwareConfig()
                                            .submit(64, 64);
                            // target.get() waits until Glide delivers the bitmap or fails.
                            Bitmap b = target.get();
                            return Hue.of(b);
                        } catch (Throwable t) {
                            return 0xFF2A2A2E;
                        } finally {
                            // The finally block clears the Glide target whether or not decoding
                            // succeeded.
                            if (target != null) {
                                com.bumptech.glide.Glide.with(getApplicationContext()).clear(target);
                            }
                        }
                    }
                },
                new Bg.Done<Integer>() {
                    @Override
                    public void run(Integer c) {
                        if (isFinishing() || c == null) return;
                        PhotoItem cur = current();
                        // The photo may have changed while the colour was computed; a stale colour
                        // is dropped.
                        if (cur == null || cur.id != p.id) return;
                        // The result goes through Ui.darken with 0.13f before it becomes the base
                        // colour for the drag fades.
                        mBgColor = Ui.darken(c, 0.13f);
                        mRoot.setBackgroundColor(mBgColor);
                    }
                });
    }

    private void paintStar(boolean on) {
        if (mStar == null) return;
        mStar.setImageResource(on ? R.drawable.ic_star : R.drawable.ic_star_border);
    }

    private void paintFamily(PhotoItem p) {
        if (mFamily == null || p == null) return;
        mFamily.setImageResource(p.family ? R.drawable.ic_family : R.drawable.ic_family_border);
        if (mFamilyLabel != null) {
            mFamilyLabel.setText(p.familyLabel());
            // The brand colour marks the label when family sharing is on; otherwise the label is
            // white.
            mFamilyLabel.setTextColor(
                    p.family ? ContextCompat.getColor(this, R.color.brand) : 0xFFFFFFFF);
        }
    }

    /**
     * Only the owner may toggle. The item flips at once and familyAuto is cleared. On failure both
     * fields are restored and repainted if the photo is still shown. On success the feed's copy is
     * updated.
     */
    private void toggleFamily() {
        PhotoItem p = current();
        if (p == null) return;
        if (!p.mine) {
            toast(getString(R.string.family_others));
            return;
        }
        final boolean want = !p.family;
        final boolean wasAuto = p.familyAuto;
        p.family = want;
        p.familyAuto = false;
        paintFamily(p);
        Bg.run(
                new java.util.concurrent.Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        return Session.call("familyshare", Api.form("pid", String.valueOf(p.id), "on", want ? "1" : "0"));
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res r) {
                        if (isFinishing()) return;
                        if (r != null && r.ok()) {
                            mFeed.setFamily(p.id, want);
                            return;
                        }
                        p.family = !want;
                        p.familyAuto = wasAuto;
                        if (current() != null && current().id == p.id) paintFamily(p);
                        toast(r == null ? "连不上相册主机" : r.msg);
                    }
                });
    }

    private void paintCommentCount(PhotoItem p) {
        if (mCommentCount == null || p == null) return;
        // A positive count shows the number; zero shows the R.string.reel_comment label.
        mCommentCount.setText(p.comments > 0 ? String.valueOf(p.comments) : getString(R.string.reel_comment));
    }

    /**
     * Playback pauses while the sheet is open. Caption and count changes are written to the item
     * and repainted only if it is still current. On close, only a reel host is resumed.
     */
    private void openComments() {
        final PhotoItem p = current();
        if (p == null) return;
        if (mReelHost != null) mReelHost.pause();
        else if (mAdapter != null) mAdapter.pauseAll();
        CommentSheet.open(
                this,
                p,
                new CommentSheet.Host() {
                    @Override
                    public void onCaptionChanged(String caption) {
                        p.caption = caption;
                        if (current() != null && current().id == p.id) paintReelText(p);
                    }

                    @Override
                    public void onCountChanged(int count) {
                        p.comments = count;
                        if (current() != null && current().id == p.id) paintCommentCount(p);
                    }

                    @Override
                    public void onClosed() {
                        if (mReelHost != null) mReelHost.resumeCurrent();
                    }
                });
    }

    /**
     * The star flips on the item immediately. The "star" call sends only the pid. On failure the
     * item is reverted and a toast is shown; if the response's reset() is true, the user is sent
     * to login and the activity finishes.
     */
    private void toggleStar() {
        final PhotoItem p = current();
        if (p == null) return;
        final boolean want = !p.featured;
        p.featured = want;
        paintStar(want);
        Bg.run(
                new java.util.concurrent.Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        return Session.call("star", Api.form("pid", String.valueOf(p.id)));
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res r) {
                        if (r != null && r.ok()) {
                            mFeed.setFeatured(p.id, want);
                        } else {
                            p.featured = !want;
                            // Repaints only when the reverted photo is still shown; -1 stands in
                            // for no current photo.
                            if (p.id == (current() == null ? -1 : current().id)) paintStar(p.featured);
                            toast(r == null ? "连不上相册主机" : r.msg);
                            if (r != null && r.reset()) {
                                Session.kickToLogin(PhotoActivity.this, r.msg);
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * The info sheet is closed first so the rotation controls are not covered. Nothing starts if
     * the shown photo changed since the sheet was built.
     */
    private void startRotate(final com.ralrinex.app.PhotoItem p) {
        if (mInfoSheet != null) {
            mInfoSheet.dismiss();
            mInfoSheet = null;
        }
        PhotoItem cur = current();
        if (cur == null || cur.id != p.id) return;
        mRotate.start(cur);
    }

    /**
     * Kept so that later async edits and restores can redraw the open sheet while its list is
     * still attached.
     */
    private Sheet mInfoSheet;
    private android.widget.LinearLayout mInfoBody;

    private void openInfo() {
        final PhotoItem p = current();
        if (p == null) return;
        if (mReelHost != null) mReelHost.pause();
        else mAdapter.pauseAll();
        android.view.View body =
                android.view.LayoutInflater.from(this).inflate(R.layout.sheet_info, null);
        final android.widget.LinearLayout list = body.findViewById(R.id.info_body);
        mInfoBody = list;
        mInfoSheet =
                Sheet.of(this)
                        .title(infoSheetTitle(p.time, pos() + 1, mFeed.total > 0 ? mFeed.total : mFeed.photos.size()))
                        .content(body);
        mInfoSheet.show();
        final org.json.JSONObject cached = mDetails.get(p.id);
        if (cached != null) {
            paintInfo(list, p, cached);
            return;
        }
        // Until the detail arrives, the list holds a loading row and every action button is hidden
        // by the all-null bindInfoActions call.
        addRow(list, "", "正在读取…", false, null);
        bindInfoActions(list, null, null, null);
        Bg.run(
                new java.util.concurrent.Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        return Session.call("detail", Api.form("pid", String.valueOf(p.id)), 30000);
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res r) {
                        if (isFinishing()) return;
                        if (r == null || !r.ok()) {
                            list.removeAllViews();
                            addRow(list, "", r == null ? "连不上相册主机" : r.msg, false, null);
                            if (r != null && r.reset()) {
                                Session.kickToLogin(PhotoActivity.this, r.msg);
                                finish();
                            }
                            return;
                        }
                        mDetails.put(p.id, r.info);
                        // The detail's flags are treated as current: they overwrite the item and
                        // the feed. mine defaults to 1 when absent.
                        p.featured = r.info.optInt("featured", 0) == 1;
                        p.family = r.info.optInt("family", 0) == 1;
                        p.familyAuto = r.info.optInt("family_auto", 0) == 1;
                        p.mine = r.info.optInt("mine", 1) == 1;
                        mFeed.setFeatured(p.id, p.featured);
                        mFeed.setFamily(p.id, p.family);
                        if (current() != null && current().id == p.id) {
                            paintStar(p.featured);
                            paintFamily(p);
                        }
                        // A detail that fails to render falls back to a single message row and no
                        // actions, instead of crashing the activity.
                        try {
                            paintInfo(list, p, r.info);
                        } catch (Exception weShouldNotCrashForThis) {
                            list.removeAllViews();
                            addRow(list, "", "这张的信息读不出来", false, null);
                            bindInfoActions(list, null, null, null);
                        }
                    }
                });
    }

    private interface NeedDetail {
        void run(org.json.JSONObject d);
    }

    /**
     * Hands the cached detail to done at once. Otherwise it pauses playback, shows a loading
     * toast, fetches and caches the detail, and calls done only on success.
     */
    private void withDetail(final com.ralrinex.app.PhotoItem p, final NeedDetail done) {
        org.json.JSONObject cached = mDetails.get(p.id);
        if (cached != null) {
            done.run(cached);
            return;
        }
        if (mReelHost != null) mReelHost.pause();
        else mAdapter.pauseAll();
        toast("正在读取…");
        Bg.run(
                new java.util.concurrent.Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        return Session.call("detail", Api.form("pid", String.valueOf(p.id)), 30000);
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res r) {
                        if (isFinishing()) return;
                        if (r == null || !r.ok()) {
                            toast(r == null ? "连不上相册主机" : r.msg);
                            if (r != null && r.reset()) {
                                Session.kickToLogin(PhotoActivity.this, r.msg);
                                finish();
                            }
                            return;
                        }
                        mDetails.put(p.id, r.info);
                        done.run(r.info);
                    }
                });
    }

    /**
     * Returns the trimmed, non-empty AI tags, or an empty list when the detail, its "ai" object or
     * the tag array is missing.
     */
    private static java.util.List<String> tagsOf(org.json.JSONObject d) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (d == null) return out;
        org.json.JSONObject ai = d.optJSONObject("ai");
        if (ai == null) return out;
        org.json.JSONArray a = ai.optJSONArray("tags");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Rebuilds the sheet from scratch on every call. Editable rows get a tap action only when the
     * user owns the photo. Each editor reports through afterEdit, which re-caches the detail and
     * calls this again.
     */
    private void paintInfo(final android.widget.LinearLayout box,
            final com.ralrinex.app.PhotoItem p,
            final org.json.JSONObject d) {
        box.removeAllViews();
        final PhotoEdit.Done redraw = afterEdit(p);

        final org.json.JSONObject ai = d.optJSONObject("ai");
        final org.json.JSONObject use = ai != null ? ai : new org.json.JSONObject();

        final org.json.JSONObject place = d.optJSONObject("place");
        String placeText = place == null ? "" : place.optString("text", "");
        // A manually set place gets a fixed suffix.
        if (!placeText.isEmpty() && place != null && place.optInt("manual", 0) == 1) {
            placeText += "（人工标注的大致位置）";
        }

        // The redraw repaints with the same d object; renameAct writes the new activity names into
        // that object.
        addActivityRow(this, getLayoutInflater(), box, p, d, new Runnable() {
            @Override
            public void run() {
                paintInfo(box, p, d);
            }
        });

        // The detail's time wins over the item's. Non-positive values are dimmed and show the
        // fill-in hint.
        int time = d.optInt("time", p.time);
        addRow(box, "拍摄时间", emptyHint(headerTime(time), "点一下填写"), time <= 0,
                p.mine ? new Runnable() {
                    @Override
                    public void run() {
                        PhotoEdit.time(PhotoActivity.this, p, p.time, redraw);
                    }
                } : null);
        addRow(box, "地点", emptyHint(placeText, "点一下填写"), placeText.isEmpty(),
                p.mine ? new Runnable() {
                    @Override
                    public void run() {
                        PhotoEdit.place(PhotoActivity.this, p, redraw);
                    }
                } : null);
        addRow(box, "场景", emptyHint(use.optString("scene", ""), "点一下填写"),
                use.optString("scene", "").isEmpty(),
                p.mine ? new Runnable() {
                    @Override
                    public void run() {
                        PhotoEdit.scene(PhotoActivity.this, p, use.optString("scene", ""), redraw);
                    }
                } : null);
        String tagText = joinArray(use.optJSONArray("tags"), " · ");
        addRow(box, "标签", emptyHint(tagText, "点一下添加"), tagText.isEmpty(),
                p.mine ? new Runnable() {
                    @Override
                    public void run() {
                        PhotoEdit.tags(PhotoActivity.this, p, tagsOf(d), redraw);
                    }
                } : null);
        addRow(box, "故事", emptyHint(d.optString("story", ""), "点一下填写"),
                d.optString("story", "").isEmpty(),
                p.mine ? new Runnable() {
                    @Override
                    public void run() {
                        PhotoEdit.story(PhotoActivity.this, p, d.optString("story", ""), redraw);
                    }
                } : null);

        addDivider(box);
        addRow(box, "修改时间", timeText(d.optInt("modtime", 0)), false, null);
        addRow(box, "尺寸", d.optInt("width", 0) > 0
                ? d.optInt("width", 0) + " × " + d.optInt("height", 0) : "", false, null);
        addRow(box, "大小", sizeText(d.optLong("size", 0)), false, null);
        addRow(box, "AI 描述", use.optString("caption", ""), false, null);
        addRow(box, "AI 图中文字", use.optString("ocr", ""), false, null);

        // The detail's people are applied before the names are read, so the row reflects this
        // detail.
        p.applyPeople(d);
        String ppl = PhotoPeople.names(p);
        boolean hasP = p.reelPeople().length > 0;
        boolean canEdit = p.canAddPeople();
        // The row appears when there are people or they can be added. Tapping it closes this sheet
        // before opening the people screen.
        if (hasP || canEdit) {
            String show = hasP && ppl.isEmpty() ? getString(R.string.photo_faces_title) : ppl;
            addRow(box, "人物", hasP ? show : "点一下添加", !hasP, new Runnable() {
                @Override
                public void run() {
                    if (mInfoSheet != null) {
                        mInfoSheet.dismiss();
                        mInfoSheet = null;
                    }
                    PhotoPeople.open(PhotoActivity.this, p);
                }
            });
        }

        org.json.JSONObject exif = d.optJSONObject("exif");
        if (exif != null) {
            addRow(box, "相机", exif.optString("make", ""), false, null);
            addRow(box, "镜头", exif.optString("module", ""), false, null);
            // Empty parts are dropped. Exposure "1/100", fnumber "", iso "200" and focal "" give
            // "1/100 · ISO 200".
            addRow(box, "参数", joinNonEmpty(" · ",
                    exif.optString("exposure", ""),
                    exif.optString("fnumber", ""),
                    exif.optString("iso", "").isEmpty() ? "" : "ISO " + exif.optString("iso", ""),
                    exif.optString("focal", "")), false, null);
        }
        org.json.JSONObject video = d.optJSONObject("video");
        if (video != null) {
            addRow(box, "时长", durationText(video.optInt("duration", 0)), false, null);
        }
        addRow(box, "入库时间", timeText(d.optInt("addtime", 0)), false, null);

        org.json.JSONObject sc = d.optJSONObject("score");
        if (sc != null) {
            addDivider(box);
            CharSequence s = PhotoItem.detailScore(this, sc);
            addRow(box, getString(R.string.score_ai),
                    s.length() == 0 ? getString(R.string.score_none) : s, false, null);
        }

        // The rotate slot is offered for rotatable photos and the trash slot, which leads to
        // confirmDelete, for owned photos. There is never a restore action here.
        bindInfoActions(box,
                p.rotatable() ? new Runnable() {
                    @Override
                    public void run() {
                        startRotate(p);
                    }
                } : null,
                p.mine ? new Runnable() {
                    @Override
                    public void run() {
                        confirmDelete();
                    }
                } : null,
                null);
        // Checked before the header lines are inserted, so a detail with no rows gets a
        // placeholder.
        if (box.getChildCount() == 0) {
            addRow(box, "", "这张照片还没有更多信息。", false, null);
        }
        // After a restore the same detail is marked restored and repainted, if the sheet is still
        // attached.
        addNoRecLine(box, d, new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                NoRecSheet.restore(PhotoActivity.this, p, v, new NoRecSheet.Done() {
                    @Override
                    public void run(org.json.JSONObject j) {
                        if (isFinishing()) return;
                        markRestored(d);
                        if (mInfoBody != null && mInfoBody.isAttachedToWindow()) {
                            paintInfo(mInfoBody, p, d);
                        }
                    }
                });
            }
        });
        // Each header line is inserted at index 0, so the privacy line added last ends up above
        // the not-recommended line.
        addPrivLine(box, d);
    }

    private static String emptyHint(String value, String filled) {
        // Blank or whitespace-only values are replaced by the hint text.
        return value == null || value.trim().isEmpty() ? filled : value;
    }

    /**
     * The buttons are looked up in the parent of the passed view. If any of the four is missing,
     * nothing changes. The info_del view is hidden when no action is offered.
     */
    public static void bindInfoActions(android.view.View sheet,
            Runnable rotate, Runnable trash, Runnable restore) {
        if (sheet == null || !(sheet.getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup root = (android.view.ViewGroup) sheet.getParent();
        android.view.View del = root.findViewById(R.id.info_del);
        android.view.View rot = root.findViewById(R.id.info_rotate);
        android.view.View tr = root.findViewById(R.id.info_trash);
        android.view.View nr = root.findViewById(R.id.info_norec);
        if (del == null || rot == null || tr == null || nr == null) return;

        bindAction(rot, rotate);
        bindAction(tr, trash);
        bindAction(nr, restore);
        del.setVisibility(rotate == null && trash == null && restore == null ? View.GONE
                : View.VISIBLE);
    }

    private static void bindAction(android.view.View row, final Runnable run) {
        // A null action hides the row and removes its click listener.
        row.setVisibility(run == null ? View.GONE : View.VISIBLE);
        row.setOnClickListener(run == null ? null : new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                run.run();
            }
        });
    }

    public static void addNoRecLine(android.widget.LinearLayout box,
            org.json.JSONObject d, android.view.View.OnClickListener back) {
        // Shown only when the detail has norec == 1. The reason is formatted into
        // R.string.norec_line, or the bare string is used when it is blank. A null listener hides
        // the back button.
        if (box == null || d == null || d.optInt("norec", 0) != 1) return;
        android.content.Context ctx = box.getContext();
        android.view.View line = android.view.LayoutInflater.from(ctx)
                .inflate(R.layout.item_norec_line, box, false);
        String why = d.optString("norec_why", "").trim();
        ((android.widget.TextView) line.findViewById(R.id.norec_why)).setText(
                why.isEmpty() ? ctx.getString(R.string.norec_line_bare)
                        : ctx.getString(R.string.norec_line, why));
        android.view.View btn = line.findViewById(R.id.norec_back);
        if (back == null) {
            btn.setVisibility(android.view.View.GONE);
        } else {
            btn.setOnClickListener(back);
        }
        box.addView(line, 0);
    }

    /**
     * Reuses the not-recommended line layout for the privacy text, with its button hidden.
     */
    public static void addPrivLine(android.widget.LinearLayout box, org.json.JSONObject d) {
        String hint = d == null ? "" : d.optString("privtext", "").trim();
        if (box == null || hint.isEmpty()) return;
        android.view.View line = android.view.LayoutInflater.from(box.getContext())
                .inflate(R.layout.item_norec_line, box, false);
        ((android.widget.TextView) line.findViewById(R.id.norec_why)).setText(hint);
        line.findViewById(R.id.norec_back).setVisibility(android.view.View.GONE);
        box.addView(line, 0);
    }

    /**
     * The object is changed in place. The paintInfo callers pass the instance kept in mDetails, so
     * the cached copy changes too. JSON errors are ignored.
     */
    static void markRestored(org.json.JSONObject d) {
        if (d == null) return;
        try {
            d.put("norec", 0);
            d.put("norec_why", "");
        } catch (org.json.JSONException ignore) {
        }
    }

    private void addDivider(android.widget.LinearLayout box) {
        android.view.View v = new android.view.View(this);
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
        // A 1 px line with 10 dp margins above and below.
        lp.topMargin = Ui.dp(this, 10);
        lp.bottomMargin = Ui.dp(this, 10);
        v.setLayoutParams(lp);
        v.setBackgroundColor(0x33FFFFFF);
        box.addView(v);
    }

    private PhotoEdit.Done afterEdit(final com.ralrinex.app.PhotoItem p) {
        return new PhotoEdit.Done() {
            @Override
            public void run(org.json.JSONObject d) {
                applyDetail(p, d);
            }
        };
    }

    /**
     * The edit result replaces the cached detail, and name, time, place and tags are copied onto
     * the item. The header is repainted if the item is current, and the sheet if attached. Errors
     * from that redraw are swallowed.
     */
    private void applyDetail(com.ralrinex.app.PhotoItem p, org.json.JSONObject d) {
        if (d == null) return;
        mDetails.put(p.id, d);
        p.name = d.optString("name", p.name);
        p.time = d.optInt("time", p.time);
        p.applyPlace(d.optJSONObject("place"));
        p.applyTags(d.optJSONObject("ai"));
        if (current() != null && current().id == p.id) paintHeader(p);
        if (mInfoBody != null && mInfoBody.isAttachedToWindow()) {
            try {
                paintInfo(mInfoBody, p, d);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Shows the first activity's title. For non-owners the row is inert. For owners, a single
     * activity opens rename directly. Several open a chooser that skips entries without a positive
     * id or a title.
     */
    public static void addActivityRow(android.content.Context ctx,
            android.view.LayoutInflater inflater,
            android.widget.LinearLayout box,
            final com.ralrinex.app.PhotoItem p,
            final org.json.JSONObject d,
            final Runnable redraw) {
        final org.json.JSONArray acts = actsOf(p, d);
        if (acts.length() == 0) return;
        final String key = ctx.getString(R.string.info_activity);
        android.view.View row = inflater.inflate(R.layout.item_info, box, false);
        ((android.widget.TextView) row.findViewById(R.id.k)).setText(key);
        final android.widget.TextView val = row.findViewById(R.id.v);
        final android.view.View go = row.findViewById(R.id.go);
        val.setText(actTitle(acts.optJSONObject(0)));

        if (p == null || !p.mine) {
            if (go != null) go.setVisibility(android.view.View.GONE);
            row.setClickable(false);
            row.setFocusable(false);
            box.addView(row);
            return;
        }
        if (go != null) go.setVisibility(android.view.View.VISIBLE);
        val.setTextIsSelectable(false);
        row.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (acts.length() == 1) {
                    org.json.JSONObject a = acts.optJSONObject(0);
                    renameAct(ctx, actId(a), actTitle(a), acts, d, p, redraw);
                    return;
                }
                Sheet sheet = Sheet.of(ctx).title(key);
                for (int i = 0; i < acts.length(); i++) {
                    final org.json.JSONObject a = acts.optJSONObject(i);
                    if (a == null) continue;
                    final int aid = actId(a);
                    final String ttl = actTitle(a);
                    if (aid <= 0 || ttl.isEmpty()) continue;
                    sheet.item(ttl, 0, new Runnable() {
                        @Override
                        public void run() {
                            renameAct(ctx, aid, ttl, acts, d, p, redraw);
                        }
                    });
                }
                sheet.cancel().show();
            }
        });
        box.addView(row);
    }

    /**
     * A non-empty activities array in the detail wins. Otherwise one is built from the item's
     * chips with a positive id. An empty array means there is no row.
     */
    static org.json.JSONArray actsOf(com.ralrinex.app.PhotoItem p, org.json.JSONObject d) {
        if (d != null) {
            org.json.JSONArray a = d.optJSONArray("activities");
            if (a != null && a.length() > 0) return a;
        }
        org.json.JSONArray fb = new org.json.JSONArray();
        if (p == null || p.activities == null) return fb;
        for (com.ralrinex.app.PhotoItem.Chip c : p.activities) {
            if (c == null || c.id <= 0) continue;
            org.json.JSONObject j = new org.json.JSONObject();
            try {
                j.put("id", c.id);
                j.put("title", c.title == null ? "" : c.title);
                fb.put(j);
            } catch (org.json.JSONException ignore) {
            }
        }
        return fb;
    }

    private static int actId(org.json.JSONObject a) {
        return a == null ? 0 : a.optInt("id", 0);
    }

    private static String actTitle(org.json.JSONObject a) {
        if (a == null) return "";
        String t = a.optString("title", "").trim();
        // A blank title falls back to "name"; both are trimmed.
        return t.isEmpty() ? a.optString("name", "").trim() : t;
    }

    /**
     * After a rename, but not a delete, the title is updated in the acts array, in the detail's
     * activities, and in the item's group and chips with the same id. redraw then repaints.
     */
    private static void renameAct(android.content.Context ctx, final int aid, final String ttl,
            final org.json.JSONArray acts, final org.json.JSONObject d,
            final com.ralrinex.app.PhotoItem p, final Runnable redraw) {
        if (aid <= 0) return;
        SetEdit.rename(ctx, new com.ralrinex.app.NamedSet("activity", aid, ttl, "", 0),
                new SetEdit.Done() {
            @Override
            public void run(com.ralrinex.app.NamedSet set, boolean del) {
                if (del || set == null) return;
                for (int i = 0; i < acts.length(); i++) {
                    org.json.JSONObject a = acts.optJSONObject(i);
                    if (a == null || a.optInt("id", 0) != aid) continue;
                    try {
                        a.put("title", set.name);
                    } catch (org.json.JSONException ignore) {
                    }
                }
                if (d != null) {
                    try {
                        d.put("activities", acts);
                    } catch (org.json.JSONException ignore) {
                    }
                }
                if (p != null) {
                    if (p.group != null && p.group.id == aid) p.group.title = set.name;
                    if (p.activities != null) {
                        for (com.ralrinex.app.PhotoItem.Chip c : p.activities) {
                            if (c != null && c.id == aid) c.title = set.name;
                        }
                    }
                }
                if (redraw != null) redraw.run();
            }
        });
    }

    private void addRow(android.widget.LinearLayout box, String key, CharSequence val,
            boolean dim, final Runnable go) {
        // A row with no action and a blank value is skipped, so optional details vanish while
        // editable rows always appear.
        if (go == null && (val == null || val.toString().trim().isEmpty())) return;
        android.view.View row = getLayoutInflater().inflate(R.layout.item_info, box, false);
        android.widget.TextView k = row.findViewById(R.id.k);
        android.widget.TextView v = row.findViewById(R.id.v);
        if (key == null || key.isEmpty()) k.setVisibility(android.view.View.GONE);
        else k.setText(key);
        v.setText(val == null ? "" : val);
        // Dim rows use 0x66FFFFFF, the same dim white as inactive tabs.
        if (dim) v.setTextColor(0x66FFFFFF);
        android.view.View arrow = row.findViewById(R.id.go);
        if (go != null) {
            if (arrow != null) arrow.setVisibility(android.view.View.VISIBLE);
            // Text selection would interfere with taps on the row, so it is off for rows that act
            // on click.
            v.setTextIsSelectable(false);
            row.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View x) {
                    go.run();
                }
            });
        } else if (arrow != null) {
            arrow.setVisibility(android.view.View.GONE);
        }
        box.addView(row);
    }

    private void confirmDelete() {
        final PhotoItem p = current();
        if (p == null) return;
        Sheet.of(this)
                .title("把这张移到回收站？回收站里留 30 天，随时可以还原。")
                .danger(getString(R.string.batch_del), R.drawable.ic_trash,
                        new Runnable() {
                            @Override
                            public void run() {
                                doDelete(p);
                            }
                        })
                .cancel()
                .show();
    }

    private void doDelete(final PhotoItem p) {
        // The position is captured before the request; the next photo after deletion is chosen
        // from it.
        final int pos = pos();
        if (mReelHost != null) {
            mReelHost.pause();
        } else {
            mAdapter.pauseAll();
        }
        Bg.run(
                new java.util.concurrent.Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        // "batchdel" is sent with this single photo id as "pids".
                        return Session.call("batchdel", Api.form("pids", String.valueOf(p.id)));
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res r) {
                        if (isFinishing()) return;
                        if (r == null || !r.ok()) {
                            toast(r == null ? "连不上相册主机" : r.msg);
                            if (r != null && r.reset()) {
                                Session.kickToLogin(PhotoActivity.this, r.msg);
                                finish();
                            }
                            return;
                        }
                        if (mInfoSheet != null) {
                            mInfoSheet.dismiss();
                            mInfoSheet = null;
                        }
                        // Collections are marked dirty before the feed drops the photo. The
                        // server's message is shown as confirmation.
                        Dirty.collections();
                        mDetails.remove(p.id);
                        mFeed.removeId(p.id);
                        toast(r.msg);
                        if (mFeed.photos.isEmpty()) {
                            finish();
                            return;
                        }
                        // Deleting the last of 5 photos at position 4 leaves 4, so position 3 is
                        // shown next.
                        int next = Math.min(pos, mFeed.photos.size() - 1);
                        if (mReelHost != null) {
                            mReelHost.bind(mFeed, next);
                        } else {
                            mAdapter.notifyDataSetChanged();
                            mPager.setCurrentItem(next, false);
                        }
                        onShow(next);
                    }
                });
    }

    private void toast(String s) {
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static String headerTime(int t) {
        if (t <= 0) return "";
        // Seconds become milliseconds through a long: 2,000,000,000 * 1000 would overflow int.
        Date d = new Date(t * 1000L);
        String thisYear = new java.text.SimpleDateFormat("yyyy", java.util.Locale.CHINA).format(new Date());
        boolean sameYear = new java.text.SimpleDateFormat("yyyy", java.util.Locale.CHINA).format(d).equals(thisYear);
        // Photos from the current year omit the year. Both patterns use the Chinese locale for the
        // weekday.
        String pat = sameYear ? "M月d日 EEEE HH:mm" : "yyyy年M月d日 EEEE HH:mm";
        return new java.text.SimpleDateFormat(pat, java.util.Locale.CHINA).format(d);
    }

    public static String infoSheetTitle(int t, int subIndex, int subTotal) {
        String count = "第 " + subIndex + " / " + subTotal + " 张";
        String when = headerTime(t);
        // Without a time the title is just the count.
        return when.isEmpty() ? count : when + "　·　" + count;
    }

    /**
     * Skips empty entries; a null array gives "".
     */
    private static String joinArray(org.json.JSONArray a, String sep) {
        if (a == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Appends each non-empty name, with its relation in full-width parentheses when present.
     */
    private static String joinNames(org.json.JSONArray arr) {
        if (arr == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String n = o.optString("name", "");
            if (n.isEmpty()) continue;
            String r = o.optString("relation", "");
            if (sb.length() > 0) sb.append(" · ");
            sb.append(n);
            if (!r.isEmpty()) sb.append("（").append(r).append("）");
        }
        return sb.toString();
    }

    /**
     * Blank values are skipped and the rest are trimmed before joining.
     */
    private static String joinNonEmpty(String sep, String... vals) {
        StringBuilder sb = new StringBuilder();
        for (String v : vals) {
            if (v == null || v.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(v.trim());
        }
        return sb.toString();
    }

    private static String timeText(long t) {
        if (t <= 0) return "";
        return new java.text.SimpleDateFormat("yyyy年M月d日 HH:mm", java.util.Locale.CHINA)
                .format(new Date(t * 1000L));
    }

    private static String durationText(int s) {
        if (s <= 0) return "";
        // Minutes and zero-padded seconds: 125 gives "2分05秒".
        return String.format(java.util.Locale.CHINA, "%d分%02d秒", s / 60, s % 60);
    }

    private static String sizeText(long b) {
        if (b <= 0) return "";
        // Below 1 MiB the size shows as whole KB, so 1536 gives "2 KB". Larger sizes show MB to
        // one decimal, so 3145728 gives "3.0 MB".
        if (b < 1024 * 1024) return String.format(java.util.Locale.CHINA, "%.0f KB", b / 1024f);
        return String.format(java.util.Locale.CHINA, "%.1f MB", b / 1024f / 1024f);
    }
}
