/*
 * Runs the home screen: a channel tab strip laid over either a vertical photo reel (the recommend
 * channel) or a child PhotosFragment wall (the featured, shared, video and time channels).
 * switchChannel decides which of the two is visible, binds a Feed to the ReelHost for the reel,
 * and repaints the tabs. ReelHost then calls back through the Listener methods; these go through
 * onShow and paintMeta to repaint the overlay, and through leaveCurrent to log dwell time into
 * FeedReport. Per-photo detail JSON is cached in mDetails and shared by the info sheet, rotation,
 * delete and no-recommend paths. Jump requests that arrive before the view exists are parked in
 * flags and replayed at the end of onViewCreated.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页：顶部频道条 + 竖向照片流；精选/分享/视频/时间频道切到照片墙。
 */
public class HomeFragment extends Fragment implements ReelHost.Listener {

    /**
     * Channel ids double as tab indices: buildTabs passes the loop index straight to
     * switchChannel, so these values must match the order of mTabIds. PREFETCH is how many cached
     * photos may remain past the current position before onShow asks for the next page.
     */
    private static final int CH_RECALL = 0, CH_STAR = 1, CH_SHARE = 2, CH_VIDEO = 3,
            CH_TIME = 4, PREFETCH = 6;
    /**
     * Length of the fade-in played on the group position label when its text changes.
     */
    private static final long GROUP_FADE_MS = 150L;

    /**
     * Reel of the recommend channel; every overlay path reads the current photo and its group from
     * it.
     */
    private ReelHost mReel;
    private HorizontalScrollView mTabScroll;
    private LinearLayout mTabs;

    /**
     * The overlay views are shown and hidden together according to mBars, and hidden during
     * rotation.
     */
    private View mChannelBar;
    private FlowRow mScore;
    private View mMeta, mActions, mWhereRow, mCaptionRow, mGroupSep;
    private TextView mEmpty, mReason, mWhen, mWhere, mCaption, mTags;
    private ImageView mStar, mFamily;
    private PhotoPeople.PersonChipView mPeople;
    private TextView mFamilyLabel, mCommentCount, mGroupPos;
    private ImageView mKind;
    private View mKindTap;
    private GroupDots mGroupDots;
    private LinearLayout mChips;
    private HeadTint mChannelTint;
    private ReelRotate mRotate;
    private TodoChip mTodo;
    /**
     * Hides every overlay and the bottom nav while the rotate overlay runs, then restores them.
     * onRotateEnd repaints through paintMeta, which shows the bars again only if mBars is set.
     */
    private final ReelRotate.Host mRotateHost = new ReelRotate.Host() {
        @Override public void onRotateBegin() {
            if (!isAdded() || mReel == null) return;
            mReel.beginTurn();                           // 转图时收起所有叠层
            mMeta.setVisibility(View.GONE);
            mActions.setVisibility(View.GONE);
            mChannelBar.setVisibility(View.GONE);
            hideGroup();
            // hide(false) is used on every path that leaves the screen or hides the chip outright,
            // while page turns use hide(true).
            if (mTodo != null) mTodo.hide(false);
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).setNavVisible(false);
        }

        @Override public void onRotateTurn(int turns) {
            if (isAdded() && mReel != null) mReel.turnTo(turns, true);
        }

        @Override public void onRotateEnd(boolean committed) {
            if (!isAdded() || mReel == null) return;
            mReel.endTurn(committed);
            if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).setNavVisible(true);
            PhotoItem p = current();
            if (p != null) {
                // 转好了就丢掉这张的详情缓存
                if (committed) mDetails.remove(p.id);
                paintMeta(p);
            }
        }
    };

    /**
     * Stays null until onViewCreated runs, so the go* methods use it to tell whether the view is
     * ready.
     */
    private View mTimelineHost;
    private PhotosFragment mPhotos;
    /**
     * Pending jump requests; onViewCreated replays at most one of them, with timeline first, then
     * pick, then share.
     */
    private boolean mOpenShare, mOpenTimeline, mOpenPick;

    /** 按推荐语找到精选墙的分类，找不到就不动 */
    public void goPick(String reason) {
        // A reason with no matching wall category leaves the current channel untouched.
        String kind = PickTabs.kindOf(reason);
        if (kind == null) return;
        PickTabs.select(kind);
        goPick();
    }

    /** 跳到精选频道；视图还没建好就先挂起，等 onViewCreated 再走。 */
    private void goPick() {
        if (!isAdded() || mTimelineHost == null) { mOpenPick = true; return; }
        mOpenPick = false;
        // Already on the featured channel, so only the wall category is switched and no channel
        // change happens.
        if (mChannel == CH_STAR) {
            PhotosFragment p = mPhotos;
            if (p != null) p.showWall("star");
            return;
        }
        // Read before switchChannel, which both changes mChannel and clears mBackToRecall.
        // mChannel is checked again afterwards because switchChannel returns early while another
        // channel is still loading.
        boolean fromRecall = mChannel == CH_RECALL;
        switchChannel(CH_STAR);
        // 只有从推荐频道跳过来，返回键才回推荐
        mBackToRecall = fromRecall && mChannel == CH_STAR;
    }

    /** 跳到分享频道；视图还没建好就先挂起 */
    public void goShare() {
        if (!isAdded() || mTimelineHost == null) { mOpenShare = true; return; }
        mOpenShare = false;
        if (mChannel == CH_SHARE) return;
        switchChannel(CH_SHARE);
    }

    /** 跳到时间频道；视图还没建好就先挂起 */
    public void goTimeline() {
        if (!isAdded() || mTimelineHost == null) { mOpenTimeline = true; return; }
        mOpenTimeline = false;
        if (mChannel == CH_TIME) return;
        switchChannel(CH_TIME);
    }

    // 当前频道的流
    private Feed mFeed = Feed.recommend();
    /**
     * Starts on the recommend channel, which matches mFeed starting as Feed.recommend().
     */
    private int mChannel = CH_RECALL;

    /**
     * Toggled by onTapImage; applyChannel resets it to true.
     */
    private boolean mBars = true;   // 信息栏与按钮是否显示
    /**
     * Set only while the first page of an empty reel feed is loading; switchChannel refuses every
     * switch until the callback clears it.
     */
    private boolean mSwitching;     // 频道加载中
    /** true=从推荐频道跳到了精选频道，返回键回推荐。 */
    private boolean mBackToRecall;

    // 浏览记录
    private final FeedReport mReport = new FeedReport();
    /**
     * Dwell tracking for the photo on screen. mLastPid of 0 means no photo is tracked. mEnterAt of
     * 0 means the timer is stopped, and enterAgain only restarts it in that state.
     */
    private int mLastPid, mLastPos;
    private boolean mLastRec;
    private long mEnterAt, mEdgeAt;

    /**
     * Detail JSON keyed by photo id, filled by openInfo and by edits. Entries are dropped on
     * rotation, delete and no-recommend, and the whole map is cleared when the host changes.
     */
    private final Map<Integer, JSONObject> mDetails = new HashMap<>();
    /**
     * Tab labels in channel-id order.
     */
    private final int[] mTabIds = { R.string.reel_recommend, R.string.reel_featured,
            R.string.reel_shared, R.string.reel_video, R.string.reel_timeline };

    @Override public View onCreateView(LayoutInflater inf, ViewGroup box, Bundle st) {
        return inf.inflate(R.layout.fragment_home, box, false);
    }

    @Override public void onViewCreated(View v, Bundle st) {
        mReel = v.findViewById(R.id.reel);
        mTimelineHost = v.findViewById(R.id.timeline_host);
        mChannelBar = v.findViewById(R.id.channel_bar);
        mTabScroll = v.findViewById(R.id.channel_scroll);
        mTabs = v.findViewById(R.id.channel_tabs);
        mMeta = v.findViewById(R.id.meta);
        mActions = v.findViewById(R.id.actions);
        mEmpty = v.findViewById(R.id.empty);
        mReason = v.findViewById(R.id.reason);
        mWhen = v.findViewById(R.id.when);
        mWhereRow = v.findViewById(R.id.where_row);
        mWhere = v.findViewById(R.id.where);
        mCaptionRow = v.findViewById(R.id.caption_row);
        mKind = v.findViewById(R.id.kind);
        mCaption = v.findViewById(R.id.caption);
        mTags = v.findViewById(R.id.tags);
        mScore = v.findViewById(R.id.score_line);
        mChips = v.findViewById(R.id.chips);
        mPeople = PhotoPeople.bind(v);
        mStar = v.findViewById(R.id.star);
        mFamily = v.findViewById(R.id.family);
        mFamilyLabel = v.findViewById(R.id.family_label);
        mCommentCount = v.findViewById(R.id.comment_count);
        mKindTap = v.findViewById(R.id.kind_tap);
        mGroupPos = v.findViewById(R.id.group_pos);
        mGroupSep = v.findViewById(R.id.group_sep);
        mGroupDots = v.findViewById(R.id.group_dots);
        mRotate = new ReelRotate(v, mRotateHost);
        // The bar's top padding makes room for the status bar.
        Ui.padTop(mChannelBar);                        // 频道条叠在画面上，顶上让出状态栏
        // Only rounded when the people chip and its face view exist.
        if (mPeople != null && mPeople.face != null) Ui.circle(mPeople.face);
        mTodo = new TodoChip(v.findViewById(R.id.todo_chip));

        mReel.setListener(this);
        mReel.setSwipeAway(false);
        mReel.setGroups(true);

        mKindTap.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { openGroup(); }
        });
        // Stays unclickable until paintGroup finds the current photo inside a group.
        mKindTap.setClickable(false);

        buildTabs();
        wireActions(v);

        v.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { SearchActivity.open(requireContext()); }
        });

        // A child with the "timeline" tag is reused if one is already registered, so a second wall
        // is not added on top of it.
        PhotosFragment existing = (PhotosFragment) getChildFragmentManager()
                .findFragmentByTag("timeline");
        if (existing == null) {
            mPhotos = new PhotosFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.timeline_host, mPhotos, "timeline").commit();
        } else mPhotos = existing;
        // Posted so it runs after the first layout pass, once the activity's nav height can be
        // read.
        v.post(new Runnable() { @Override public void run() { layoutOverlay(); } });
        // Does nothing unless the current channel is recommend. Any pending jump below then
        // switches away from it.
        ensureFeed(true);
        // 视图建好前挂起的跳转，这里补走
        if (mOpenTimeline) goTimeline();
        else if (mOpenPick) goPick();
        else if (mOpenShare) goShare();
    }

    @Override public void onResume() {
        super.onResume();
        // 推荐频道回来时把 Feed.shared 指回本频道的流
        if (mChannel == CH_RECALL && mFeed != null) Feed.shared = mFeed;
        // The person chip is repainted only when PhotoPeople.take returns true for the current
        // photo.
        PhotoItem cur = current();
        if (cur != null && PhotoPeople.take(cur)) paintPerson(cur);
        // Called before enterAgain so the dwell timer restarts against whatever the reel holds
        // after the reload.
        if (mReel != null) mReel.reloadIfStale();
        // A hidden fragment still resumes with its activity, so dwell timing is not restarted
        // while it is hidden.
        if (!isHidden()) enterAgain();
        layoutOverlay();
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            pauseReel();
            if (mTodo != null) mTodo.hide(false);
        } else {
            if (mChannel == CH_RECALL) ensureFeed(false);
            enterAgain();
            TodoBook.Book b = TodoBook.last(requireContext());
            if (b != null) onTodo(b);
        }
    }

    @Override public void onPause() { super.onPause(); pauseReel(); if (mTodo != null) mTodo.hide(false); }

    /** 在频道条下方显示待办胶囊 */
    void onTodo(TodoBook.Book b) {
        // The chip is offered only while this fragment is attached, visible and has a view;
        // otherwise the call is dropped.
        if (mTodo == null || !isAdded() || isHidden() || getView() == null) return;
        mTodo.offer(b, mChannelBar);
    }

    @Override public void onDestroyView() {
        // Flushed before release so pending dwell entries are written while the reel still exists.
        mReport.flush();
        if (mReel != null) mReel.release();
        super.onDestroyView();
    }

    /** 处理返回键；吃掉了返回 true。 */
    boolean onBack() {
        if (mRotate != null && mRotate.onBack()) return true;    // 转图叠层先收
        PhotosFragment p = mPhotos;
        if (p != null && p.onBack()) return true;
        if (mBackToRecall && mChannel == CH_STAR) {
            switchChannel(CH_RECALL);
            return true;
        }
        return false;
    }

    /**
     * Hiding the bar also zeroes the wall's top and bottom chrome padding. Showing it measures the
     * padding again through layoutWall.
     */
    void setChannelVisible(boolean v) {
        if (mChannelBar != null) mChannelBar.setVisibility(v ? View.VISIBLE : View.GONE);
        if (mTimelineHost == null) return;
        if (v) layoutWall();
        else {
            PhotosFragment p = mPhotos;
            if (p != null) p.setChromePad(0, 0);
        }
    }
    void goRecommend() {
        // Ignored before the view exists or when already on recommend.
        if (!isAdded() || mChannelBar == null || mChannel == CH_RECALL) return;
        switchChannel(CH_RECALL);
    }

    void tintTimelineHead(int rgb) { }
    void resetTimelineTint() { if (mChannelTint != null) mChannelTint.reset(); }

    /** 换了相册主机：清掉所有缓存与播放器，当前是推荐频道就重新拉流 */
    void reloadForNewHost() {
        // mLastPid is zeroed so the next leaveCurrent logs nothing for a photo from the old host.
        Feed.resetAll();
        mDetails.clear();
        mLastPid = 0;
        if (mReel != null) mReel.release();
        PhotosFragment p = mPhotos;
        if (p != null) p.reloadForNewHost();
        // Wall channels reload through PhotosFragment above; only the recommend reel refetches
        // here.
        if (mChannel == CH_RECALL) ensureFeed(true);
    }

    /** 流是空的且没在拉，就再拉一次 */
    void retryIfEmpty() {
        // On a wall channel the retry is delegated to the wall; otherwise the feed is refetched
        // only when it is empty and idle.
        if (isWall()) {
            PhotosFragment p = mPhotos;
            if (p != null) p.retryIfEmpty();
            return;
        }
        Feed f = mFeed;
        if (f != null && f.isEmpty() && !f.isLoading()) ensureFeed(true);
    }

    // ═══════ 流 ═══════

    void pauseReel() {
        // Closes the dwell entry so that time spent off screen is not counted; enterAgain reopens
        // it.
        leaveCurrent(false);
        mReport.flush();
        if (mReel != null) mReel.pause();
    }

    private void buildTabs() {
        // Tabs are rebuilt from scratch, so calling this twice does not duplicate them.
        mTabs.removeAllViews();
        for (int i = 0; i < mTabIds.length; i++) {
            // Loop index copied into a final local for the click listener; it is the channel id.
            final int ch = i;
            LinearLayout box = new LinearLayout(requireContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            int hp = Ui.dp(requireContext(), 10);
            box.setPadding(hp, 0, hp, 0);
            box.setBackgroundResource(android.R.drawable.list_selector_background);
            TextView tv = new TextView(requireContext());
            tv.setId(View.generateViewId());
            tv.setText(mTabIds[i]);
            tv.setIncludeFontPadding(false);
            tv.setMaxLines(1);
            tv.setEllipsize(null);
            tv.setHorizontallyScrolling(false);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(15);
            tv.setShadowLayer(8, 0, 0, 0xCC000000);
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The label is the view's plain tag and the underline is under a keyed tag. paintTabs
            // reads both back without holding its own references.
            box.setTag(tv);
            View underline = new View(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(requireContext(), 18), Ui.dp(requireContext(), 3));
            lp.topMargin = Ui.dp(requireContext(), 4);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            underline.setLayoutParams(lp);
            underline.setBackgroundResource(R.drawable.reel_tab_line);
            box.setTag(R.id.tab_recommend_line, underline);
            box.addView(tv);
            box.addView(underline);
            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View z) { switchChannel(ch); }
            });
            mTabs.addView(box);
        }
        paintTabs();
    }

    /**
     * Selected tab: opaque white, 17sp, bold, underline visible. The others are a partly
     * transparent white at 15sp with the underline INVISIBLE, so the tab keeps its height.
     */
    private void paintTabs() {
        boolean wall = isWall();
        for (int i = 0, n = mTabs.getChildCount(); i < n; i++) {
            View box = mTabs.getChildAt(i);
            TextView tv = (TextView) box.getTag();
            View line = (View) box.getTag(R.id.tab_recommend_line);
            boolean on = i == mChannel;
            tv.setTextColor(on ? 0xFFFFFFFF : 0x99FFFFFF);
            tv.setTextSize(on ? 17f : 15f);
            tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            tv.setShadowLayer(8, 0, 0, 0xCC000000);
            if (line != null) {
                line.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                line.setBackgroundColor(0xFFFFFFFF);
            }
        }
        ((ImageView) mChannelBar.findViewById(R.id.search)).setColorFilter(0xFFFFFFFF);
        View root = getView();
        if (root != null) root.setBackgroundColor(0xFF000000);
        if (mChannelTint != null) mChannelTint.reset();
        // Walls get a different top scrim drawable from the reel.
        mChannelBar.setBackgroundResource(wall
                ? R.drawable.bar_top_scrim_on_light
                : R.drawable.bar_top_scrim);
        // On a wall channel the chrome padding is measured again, because the bar height may have
        // changed.
        if (wall) layoutWall();
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).paintHomeChrome(true);
        layoutOverlay();
        revealTab(mChannel);
    }

    /** 把选中的频道滚到频道条中间 */
    private void revealTab(int ch) {
        if (mTabScroll == null || mTabs == null || ch < 0 || ch >= mTabs.getChildCount()) return;
        final View box = mTabs.getChildAt(ch);
        final HorizontalScrollView sc = mTabScroll;
        // Posted because widths and positions are 0 until the strip has been laid out.
        sc.post(new Runnable() {
            @Override public void run() {
                int mid = (sc.getWidth() - box.getWidth()) / 2;
                int at = box.getLeft() - mid;
                sc.smoothScrollTo(at < 0 ? 0 : at, 0);
            }
        });
    }

    /** 当前频道显示的是照片墙而不是流 */
    private boolean isWall() { return isWall(mChannel); }
    /**
     * Every channel except CH_RECALL is a wall.
     */
    private static boolean isWall(int ch) {
        return ch == CH_TIME || ch == CH_STAR || ch == CH_VIDEO || ch == CH_SHARE;
    }
    /**
     * Anything that is not star, share or video falls through to "time".
     */
    private static String wallKind(int ch) {
        if (ch == CH_STAR) return "star";
        if (ch == CH_SHARE) return "share";
        if (ch == CH_VIDEO) return "video";
        return "time";
    }

    /** 等频道条量好高度后，把条高与底部导航高度交给照片墙留边 */
    private void layoutWall() {
        if (mChannelBar == null || mTimelineHost == null) return;
        mChannelBar.post(new Runnable() {
            @Override public void run() {
                // Checked again inside the runnable because the fragment may detach, or switch
                // back to the reel, before the post runs.
                if (!isAdded() || !isWall()) return;
                mTimelineHost.setPadding(0, 0, 0, 0);
                int bar = mChannelBar.getHeight();
                int nav = getActivity() instanceof MainActivity
                        ? ((MainActivity) getActivity()).navHeight() : 0;
                PhotosFragment p = mPhotos;
                if (p != null) p.setChromePad(bar, nav);
            }
        });
    }

    /**
     * Lifts the meta block and the action column above the bottom nav. Example: pad 24px, nav
     * 150px, lift 30px → actions bottom padding 174, meta 204. Videos get the larger 28dp pad, and
     * only meta gets the group lift.
     */
    private void layoutOverlay() {
        if (!isAdded() || mMeta == null || mActions == null) return;
        int nav = getActivity() instanceof MainActivity
                ? ((MainActivity) getActivity()).navHeight() : 0;

        int pad = Ui.dp(requireContext(), 8);
        PhotoItem cur = current();
        if (cur != null && cur.isVideo())
            pad = Ui.dp(requireContext(), 28);

        // 在组里时信息栏再抬高一截，给组指示条让位
        ReelHost h = mReel;
        int lift = h != null && h.group() != null
                ? getResources().getDimensionPixelSize(R.dimen.reel_group_lift) : 0;
        mMeta.setPadding(mMeta.getPaddingLeft(), mMeta.getPaddingTop(),
                mMeta.getPaddingRight(), pad + nav + lift);
        mActions.setPadding(mActions.getPaddingLeft(), mActions.getPaddingTop(),
                mActions.getPaddingRight(), pad + nav);

        // The reel's seek row sits right above the nav, with no extra padding.
        if (h != null) h.setSeekRowBottom(nav);
        if (mGroupDots != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) mGroupDots.getLayoutParams();
            // Layout params are set only when the margin actually changes, so repeated calls do
            // not keep requesting layout.
            if (lp.bottomMargin != pad + nav) {
                lp.bottomMargin = pad + nav;
                mGroupDots.setLayoutParams(lp);
            }
        }
    }

    // ═══════ 频道 ═══════

    private void switchChannel(int ch) {
        // Same-channel taps, and any tap while a first page is loading, are ignored.
        if (ch == mChannel || mSwitching) return;
        mBackToRecall = false;
        if (isWall(ch)) {
            // Going to a wall: dwell is closed and the reel paused, but the reel is not released,
            // so its position survives a return to recommend.
            leaveCurrent(false);
            if (mReel != null) mReel.pause();
            mChannel = ch;
            mTimelineHost.setVisibility(View.VISIBLE);
            mReel.setVisibility(View.GONE);
            mMeta.setVisibility(View.GONE);
            mActions.setVisibility(View.GONE);
            mEmpty.setVisibility(View.GONE);
            hideGroup();
            PhotosFragment p = mPhotos;
            if (p != null) p.showWall(wallKind(ch));
            paintTabs();
            return;
        }
        final Feed next = feedOf(ch);
        // A feed that is empty and already loading is left alone, and the tap does nothing.
        if (next.photos.isEmpty() && next.isLoading()) return;
        mTimelineHost.setVisibility(View.GONE);
        mReel.setVisibility(View.VISIBLE);
        // 有缓存就直接显示；空的话先拉第一页
        if (next.photos.isEmpty()) {
            next.reset();
            mSwitching = true;
            next.loadMore(new Feed.Cb() {
                @Override public void done(int n, String err) {
                    // Cleared before the isAdded check, so a detached fragment does not stay
                    // locked.
                    mSwitching = false;
                    if (!isAdded()) return;
                    if (n <= 0) {
                        // When the load brings nothing, the channel is still committed and the
                        // empty state shown. The reel is not rebound, so it keeps whatever it last
                        // held.
                        mChannel = ch; mFeed = next; Feed.shared = next; paintTabs();
                        mMeta.setVisibility(View.GONE); mActions.setVisibility(View.GONE);
                        showEmpty(err); return;
                    }
                    applyChannel(ch, next);
                }
            });
            return;
        }
        applyChannel(ch, next);
    }

    /**
     * Any channel other than star or video, including recommend, maps to the recommend feed.
     */
    private static Feed feedOf(int ch) {
        if (ch == CH_STAR) return Feed.featured();
        if (ch == CH_VIDEO) return Feed.videos();
        return Feed.recommend();
    }

    /**
     * Recommend with no error message: two localized lines, where only the second is a link to the
     * import screen. A feed whose emptyReason is "rested" gets the rested wording. Other channels
     * get plain text.
     */
    private void showEmpty(String err) {
        mEmpty.setVisibility(View.VISIBLE);
        hideGroup();
        // 推荐频道没有错误信息时，空态带一个去导入的链接
        if (mChannel == CH_RECALL && (err == null || err.isEmpty())) {
            Feed f = mFeed;
            boolean rested = f != null && "rested".equals(f.emptyReason);
            int main = rested ? R.string.reel_empty_rested : R.string.reel_empty_recommend;
            int link = rested ? R.string.reel_empty_rested_go : R.string.reel_empty_import_go;
            String msg = getString(main) + "\n";
            String goMsg = getString(link);
            SpannableString ss = new SpannableString(msg + goMsg);
            // The span starts right after the newline; for a first line of length 10 plus "\n" it
            // covers offsets 11 up to 11 plus the link length.
            ss.setSpan(new ClickableSpan() {
                @Override public void onClick(View z) {
                    if (isAdded()) ImportActivity.open(requireContext());
                }
                @Override public void updateDrawState(TextPaint ds) {
                    ds.setColor(0xFFFFFFFF); ds.setUnderlineText(true);
                }
            }, msg.length(), msg.length() + goMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mEmpty.setText(ss);
            mEmpty.setMovementMethod(LinkMovementMethod.getInstance());
            // Transparent highlight so tapping the link does not paint a selection box.
            mEmpty.setHighlightColor(Color.TRANSPARENT);
            return;
        }
        // Clears the link handler left behind by an earlier recommend empty state.
        mEmpty.setMovementMethod(null);
        mEmpty.setText(emptyMsg(mChannel, err));
    }

    /**
     * A non-empty server error always wins over the channel's default wording.
     */
    private String emptyMsg(int ch, String err) {
        if (err != null && !err.isEmpty()) return err;
        if (ch == CH_STAR) return getString(R.string.reel_empty_star);
        if (ch == CH_VIDEO) return getString(R.string.reel_empty_video);
        return getString(R.string.reel_empty);
    }

    private void applyChannel(int ch, Feed next) {
        // Must run before mLastPid is reset below; otherwise the old photo's dwell would be lost.
        leaveCurrent(false);          // 换流前把旧页的停留记下
        // Released before rebinding, then the listener and swipe setting are applied again below.
        if (mReel != null) mReel.release();
        mChannel = ch; mFeed = next; Feed.shared = mFeed;
        mLastPid = 0; mLastPos = 0; mEnterAt = 0;
        mBars = true;
        paintTabs();
        mMeta.setVisibility(View.VISIBLE); mActions.setVisibility(View.VISIBLE);
        mReel.setSwipeAway(false);
        mReel.setListener(this);
        mEmpty.setVisibility(View.GONE);
        // The feed supplies its own start position, which onShow then treats as the first page.
        int start = next.startIndex();
        mReel.bind(mFeed, start);
        onShow(start);
    }

    /**
     * Recommend only. An empty idle feed is reset and refetched with a loading text. A cached feed
     * with firstLoad false is bound only if the reel holds nothing. A cached feed with firstLoad
     * true is fetched again.
     */
    private void ensureFeed(boolean firstLoad) {
        if (mChannel != CH_RECALL) return;
        mFeed = feedOf(mChannel);
        Feed.shared = mFeed;
        if (mFeed.isEmpty()) {
            if (mFeed.isLoading()) return;
            mFeed.reset(); mEmpty.setVisibility(View.VISIBLE); mEmpty.setText("正在加载…");
        } else if (!firstLoad) {
            // 已有缓存：流还没绑定就直接绑上，不重新拉
            mEmpty.setVisibility(View.GONE);
            if (mReel.current() == null) {
                int start = mFeed.startIndex();
                mReel.bind(mFeed, start); onShow(start);
            }
            return;
        }
        mFeed.loadMore(new Feed.Cb() {
            @Override public void done(int n, String err) {
                // Late results are dropped if the user has switched away from recommend meanwhile.
                if (!isAdded() || mChannel != CH_RECALL) return;
                // A load that brings nothing still binds when the feed already had photos; the
                // empty state appears only for a truly empty feed.
                if (n <= 0 && mFeed.isEmpty()) { showEmpty(err); return; }
                mEmpty.setVisibility(View.GONE);
                int start = mFeed.startIndex();
                mReel.bind(mFeed, start); onShow(start);
            }
        });
    }

    // ═══════ 动作 ═══════

    private void wireActions(View v) {
        v.findViewById(R.id.star_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { toggleStar(); } });
        v.findViewById(R.id.comment_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { openComments(); } });
        v.findViewById(R.id.album_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) {
                PhotoItem p = current(); if (p == null) return;
                List<PhotoItem> one = new ArrayList<>(); one.add(p);
                // Framing is run on a one-photo list, and its result message is ignored.
                Batch.frame(requireContext(), one, new Batch.Done() {
                    @Override public void run(String msg) { }
                });
            } });
        v.findViewById(R.id.info_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { openInfo(); } });
        v.findViewById(R.id.family_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { toggleFamily(); } });
        if (mPeople != null && mPeople.btn != null)
            mPeople.btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View z) { openPerson(); } });
        mWhereRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { openPlace(); } });
        mWhen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { openDay(); } });
        mCaptionRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View z) { openComments(); } });
    }

    /**
     * Null before the view exists and whenever the reel has no photo.
     */
    private PhotoItem current() { ReelHost h = mReel; return h == null ? null : h.current(); }

    // ═══════ 绑定 ═══════

    private void onShow(int pos) {
        PhotoItem p = current(); if (p == null) return;
        // The direction comes from the previous position. Moving from 5 to 4 logs the old photo as
        // read backward; moving from 5 to 6 does not.
        leaveCurrent(pos < mLastPos);        // 往回翻记为倒读
        // viewIndex is written back so the feed remembers where the user is.
        mLastPid = p.id; mLastRec = mFeed.isRecommend(); mLastPos = pos; mFeed.viewIndex = pos;
        mEnterAt = SystemClock.elapsedRealtime();
        paintMeta(p);
        // 离缓存末尾不远了就预拉下一页
        if (mFeed.photos.size() - pos <= PREFETCH) {
            mFeed.loadMore(new Feed.Cb() {
                @Override public void done(int n, String err) {
                    if (isAdded() && n > 0 && mReel != null)
                        mReel.notifyMore();
                }
            });
        }
    }

    /** Back on screen on the same photo: its dwell, closed by pauseReel, starts again. */
    private void enterAgain() {
        // Only restarts a timer stopped by leaveCurrent, so a timer that is already running is
        // never reset.
        if (!isWall() && mLastPid > 0 && mEnterAt == 0) mEnterAt = SystemClock.elapsedRealtime();
    }

    private void leaveCurrent(boolean backward) {
        // Records dwell in milliseconds. Entered at 10000 and left at 13500 → 3500 ms, plus the
        // zoom flag, the direction and whether the photo came from the recommend feed.
        if (mLastPid > 0 && mEnterAt > 0) {
            mReport.add(mLastPid, SystemClock.elapsedRealtime() - mEnterAt,
                    mReel != null && mReel.wasZoomed(), backward, mLastRec);
        }
        // Reset even when nothing was logged, so a later enterAgain can start fresh.
        mEnterAt = 0;
    }

    private void paintMeta(PhotoItem p) {
        String reason = p.reason == null ? "" : p.reason;
        ReelHost h = mReel;
        PhotoGroup grp = h == null ? null : h.group();
        // Placeholder items show a fixed notice. Reasons matching "和.+在一起" are blanked; any other
        // reason is shown as is.
        String top = p.holder ? "这个视频主机还在准备" : reason.matches("和.+在一起") ? "" : reason;
        // A group title is prefixed to the top line: title "T" with reason "R" gives "T · R", and
        // with no reason just "T".
        if (grp != null && !p.holder && grp.title != null && !grp.title.isEmpty())
            top = top.isEmpty() ? grp.title : grp.title + " · " + top;
        setText(mReason, top);
        setText(mWhen, PhotoActivity.headerTime(p.time));
        String where = p.shortPlace();
        if (where.isEmpty()) mWhereRow.setVisibility(View.GONE);
        else { mWhere.setText(where); mWhereRow.setVisibility(View.VISIBLE); }
        paintKind(p);
        // The caption row follows the caption view, which setText has just shown or hidden.
        setText(mCaption, p.caption); mCaptionRow.setVisibility(mCaption.getVisibility());
        String tags = join(p.tags, " · ");
        setText(mTags, tags);
        Context ctx = requireContext();
        ScoreChips.paint(ctx, mScore, p, mFeed != null && mFeed.isRecommend());
        paintChips(p, grp);
        paintPerson(p);
        mStar.setImageResource(p.featured ? R.drawable.ic_star : R.drawable.ic_star_border);
        paintFamily(p);
        // Zero comments shows the localized label instead of a number.
        mCommentCount.setText(p.comments > 0 ? String.valueOf(p.comments) : getString(R.string.reel_comment));
        // All text is still refreshed, but while rotating the bars stay hidden and the group views
        // are left as they are.
        if (mRotate != null && mRotate.active()) return;   // 转图叠层开着时不显示信息栏
        mMeta.setVisibility(mBars ? View.VISIBLE : View.GONE);
        mActions.setVisibility(mBars ? View.VISIBLE : View.GONE);
        mChannelBar.setVisibility(mBars ? View.VISIBLE : View.GONE);
        paintGroup(grp);
        layoutOverlay();
    }

    /** 显示"第 x / y"与组指示点；位置变了就闪一下 */
    private void paintGroup(PhotoGroup grp) {
        // Group views are hidden whenever the bars are hidden, not only outside groups.
        if (grp == null || !mBars) { hideGroup(); return; }
        // The position is clamped into range: pos() returning 5 in a group of 3 gives 2, so the
        // label shows 3 of 3.
        int pos = Math.max(0, Math.min(grp.pos(), grp.count - 1));
        String s = getString(R.string.reel_group_pos, pos + 1, grp.count);
        // The fade plays only when a visible label changes text, not when the label first appears.
        boolean swap = mGroupPos.getVisibility() == View.VISIBLE && !s.contentEquals(mGroupPos.getText());
        mGroupPos.setText(s);
        mGroupPos.setVisibility(View.VISIBLE);
        mGroupSep.setVisibility(View.VISIBLE);
        if (swap) {
            mGroupPos.animate().cancel();
            mGroupPos.setAlpha(0.35f);
            mGroupPos.animate().alpha(1f).setDuration(GROUP_FADE_MS).start();
        }
        // The kind icon becomes a button for the group only here; hideGroup disables it again.
        mKindTap.setClickable(true);
        mKindTap.setFocusable(true);
        mKindTap.setContentDescription(
                getString(R.string.reel_group_desc, pos + 1, grp.count));
        mGroupDots.set(pos, grp.count);
        mGroupDots.setVisibility(View.VISIBLE);
    }

    private void hideGroup() {
        if (mGroupPos != null) {
            // The fade is cancelled and alpha restored, so a label hidden mid-fade is not left dim
            // the next time it shows.
            mGroupPos.animate().cancel();
            mGroupPos.setAlpha(1f);
            mGroupPos.setVisibility(View.GONE);
            mGroupSep.setVisibility(View.GONE);
            mKindTap.setClickable(false);
            mKindTap.setFocusable(false);
            mKindTap.setContentDescription(null);
        }
        if (mGroupDots != null) mGroupDots.setVisibility(View.GONE);
    }

    /** 点类型图标：打开当前所在的组 */
    private void openGroup() {
        ReelHost h = mReel; PhotoGroup grp = h == null ? null : h.group();
        if (grp != null) openSet(true, grp.id, grp.title);
    }

    /** 打开活动或相册的聚合流 */
    private void openSet(boolean activity, int id, String title) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("scope", activity ? "activity" : "gallery");
        p.put("sid", String.valueOf(id));
        p.put("title", title);
        StreamActivity.open(requireContext(), p, title);
    }

    /** 类型图标：视频优先，其次是组，否则是照片 */
    private void paintKind(PhotoItem p) {
        // Video wins even inside a group; the group icon appears only for non-video photos in a
        // group.
        boolean video = p.isVideo();
        ReelHost h = mReel;
        boolean group = !video && h != null && h.group() != null;
        mKind.setImageResource(video ? R.drawable.ic_kind_video : group ? R.drawable.ic_kind_group : R.drawable.ic_kind_photo);
        mKind.setContentDescription(getString(video ? R.string.kind_video : group ? R.string.kind_group : R.string.kind_photo));
    }

    /**
     * Null or empty text hides the view instead of showing a blank line.
     */
    private static void setText(TextView tv, CharSequence t) {
        if (t == null || t.length() == 0) tv.setVisibility(View.GONE);
        else { tv.setText(t); tv.setVisibility(View.VISIBLE); }
    }
    /**
     * Skips null and empty entries: {"a", "", "b"} → "a · b".
     */
    private static String join(String[] a, String sep) {
        if (a == null || a.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : a) { if (s == null || s.isEmpty()) continue; if (sb.length() > 0) sb.append(sep); sb.append(s); }
        return sb.toString();
    }

    private void paintPerson(PhotoItem p) { PhotoPeople.paintHome(mPeople, p); }

    /** 相册与活动芯片；当前所在的组不重复显示 */
    private void paintChips(PhotoItem p, PhotoGroup cur) {
        mChips.removeAllViews();
        List<PhotoItem.Chip> all = new ArrayList<>();
        if (p.galleries != null) {
            for (PhotoItem.Chip c : p.galleries) all.add(c);
        }
        int galleries = all.size();
        if (p.activities != null) {
            for (PhotoItem.Chip a : p.activities)
                if (cur == null || a.id != cur.id) all.add(a);
        }
        if (all.isEmpty()) { mChips.setVisibility(View.GONE); return; }
        mChips.setVisibility(View.VISIBLE);
        for (int i = 0; i < all.size(); i++) {
            PhotoItem.Chip c = all.get(i);
            boolean activity = i >= galleries;
            TextView tv = new TextView(requireContext());
            tv.setText(c.title); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(11);
            int hp = Ui.dp(requireContext(), 8), vp = Ui.dp(requireContext(), 3);
            tv.setPadding(hp, vp, hp, vp);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x55FFFFFF); gd.setCornerRadius(Ui.dp(requireContext(), 11));
            tv.setBackground(gd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Left margin only between chips, so the row starts flush.
            if (i > 0) lp.leftMargin = Ui.dp(requireContext(), 6);
            tv.setLayoutParams(lp);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View z) { openSet(activity, c.id, c.title); }
            });
            mChips.addView(tv);
        }
    }

    private void openPerson() { PhotoPeople.open(requireContext(), current()); }
    /**
     * All place parts are trimmed. A road alone is not enough to open anything.
     */
    private void openPlace() {
        PhotoItem p = current(); if (p == null) return;
        String l1 = p.placeL1 == null ? "" : p.placeL1.trim(), l2 = p.placeL2 == null ? "" : p.placeL2.trim();
        String l3 = p.placeL3 == null ? "" : p.placeL3.trim(), road = p.placeRoad == null ? "" : p.placeRoad.trim();
        String place = p.place == null ? "" : p.place.trim();
        if (l1.isEmpty() && l2.isEmpty() && l3.isEmpty() && place.isEmpty()) return;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("scope", "place");
        m.put("l1", l1); m.put("l2", l2); m.put("l3", l3); m.put("road", road); m.put("place", place);
        // Title order is the full place, then the third level, then the second. For example, with
        // no place and an empty third level, the second level becomes the title.
        String t = place.isEmpty() ? (l3.isEmpty() ? l2 : l3) : place; m.put("title", t);
        StreamActivity.open(requireContext(), m, m.get("title"));
    }

    /** 打开拍摄当天的照片流，从当前这张开始 */
    private void openDay() {
        PhotoItem p = current(); if (p == null) return;
        // A photo time of zero or less means none was recorded.
        if (p.time <= 0) { toast("这张没有拍摄时间"); return; }
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.Locale.CHINA);
        // The photo time is in seconds, while Calendar needs milliseconds.
        c.setTimeInMillis(p.time * 1000L);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0);
        int ts = (int) (c.getTimeInMillis() / 1000L);
        // Start of the day plus 86399 seconds is the last second of that day, for a 24-hour day.
        int te = ts + 86399;
        java.util.Date d = c.getTime();
        String thisYear = new java.text.SimpleDateFormat("yyyy", java.util.Locale.CHINA).format(new java.util.Date());
        String yearFmt = new java.text.SimpleDateFormat("yyyy", java.util.Locale.CHINA).format(d);
        // The year is left out of the title when the photo is from the current year.
        String pattern = yearFmt.equals(thisYear) ? "M月d日 EEEE" : "yyyy年M月d日 EEEE";
        String title = new java.text.SimpleDateFormat(pattern, java.util.Locale.CHINA).format(d);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("scope", "span");
        params.put("tmin", String.valueOf(ts)); params.put("tmax", String.valueOf(te));
        params.put("title", title);
        openScopeReel(params, title, p.id);
    }

    private void openScopeReel(Map<String, String> params, String title, final int preferId) {
        // The scoped feed is loaded first and the viewer opened only if photos arrived; otherwise
        // a toast shows the error or a default message.
        final Feed f = Feed.of(params, title);
        f.loadMore(new Feed.Cb() {
            @Override public void done(int n, String err) {
                if (!isAdded()) return;
                if (n <= 0) { toast(err == null || err.isEmpty() ? "暂时没有照片" : err); return; }
                int start = 0;
                // Starts on the photo with the preferred id when it is in the first loaded page,
                // and at 0 otherwise.
                if (preferId > 0) for (int i = 0; i < f.photos.size(); i++)
                    if (f.photos.get(i).id == preferId) { start = i; break; }
                // Feed.shared is pointed at the new feed before the viewer is opened with only a
                // start index.
                Feed.shared = f;
                PhotoActivity.openReelStay(requireContext(), start);
            }
        });
    }

    private void openComments() {
        final PhotoItem p = current(); if (p == null) return;
        // The reel is paused while the sheet is open and resumed from onClosed.
        if (mReel != null) mReel.pause();
        CommentSheet.open(requireActivity(), p, new CommentSheet.Host() {
            @Override public void onCaptionChanged(String c) {
                // The edit is written into the item the sheet was opened for; the overlay is
                // repainted only if that photo is still on screen.
                p.caption = c;
                if (current() != null && current().id == p.id) paintMeta(p);
            }
            @Override public void onCountChanged(int n) {
                p.comments = n;
                if (current() != null && current().id == p.id) paintMeta(p);
            }
            @Override public void onClosed() { if (mReel != null) mReel.resumeCurrent(); }
        });
    }

    /** 先改界面，请求失败再改回去 */
    private void toggleStar() {
        // Optimistic toggle. A featured photo flips to false at once, and if the call fails the
        // flag and icon are put back and the error is shown.
        final PhotoItem p = current(); if (p == null) return;
        final boolean want = !p.featured;
        p.featured = want;
        mStar.setImageResource(want ? R.drawable.ic_star : R.drawable.ic_star_border);
        Bg.run(new java.util.concurrent.Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("star", Api.form("pid", String.valueOf(p.id)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (!isAdded()) return;
                // The feed's copy is updated only after the server confirms.
                if (r != null && r.ok()) { mFeed.setFeatured(p.id, want); return; }
                p.featured = !want;
                if (current() != null && current().id == p.id)
                    mStar.setImageResource(p.featured ? R.drawable.ic_star : R.drawable.ic_star_border);
                toast(r == null ? "连不上相册主机" : r.msg);
            }
        });
    }

    // ═══════ 亲友分享 ═══════

    private void paintFamily(PhotoItem p) {
        // Null photo or missing views: nothing to paint.
        if (mFamily == null || p == null) return;
        mFamily.setImageResource(p.family ? R.drawable.ic_family : R.drawable.ic_family_border);
        if (mFamilyLabel != null) {
            mFamilyLabel.setText(p.familyLabel());
            mFamilyLabel.setTextColor(p.family
                    ? ContextCompat.getColor(mFamily.getContext(), R.color.brand) : 0xFFFFFFFF);
        }
    }

    /** 只有自己的照片能改亲友分享；先改界面，请求失败再改回去 */
    private void toggleFamily() {
        final PhotoItem p = current(); if (p == null) return;
        if (!p.mine) { toast(getString(R.string.family_others)); return; }
        // Any change made here clears familyAuto. The old value is kept so a failure can restore
        // it along with family.
        final boolean want = !p.family, was = p.familyAuto;
        p.family = want; p.familyAuto = false;
        paintFamily(p);
        Bg.run(new java.util.concurrent.Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("familyshare", Api.form("pid", String.valueOf(p.id), "on", want ? "1" : "0"));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (!isAdded()) return;
                if (r != null && r.ok()) { mFeed.setFamily(p.id, want); return; }
                p.family = !want; p.familyAuto = was;
                if (current() != null && current().id == p.id) paintFamily(p);
                toast(r == null ? "连不上相册主机" : r.msg);
            }
        });
    }

    // ═══════ 删除 ═══════

    private void confirmDelete() {
        // The photo is captured when the prompt opens, so the delete acts on it even if the reel
        // moves meanwhile.
        final PhotoItem p = current(); if (p == null) return;
        Sheet.of(requireContext())
                .title("把这张移到回收站？回收站里留 30 天，随时可以还原。")
                .danger(getString(R.string.batch_del), R.drawable.ic_trash, new Runnable() {
                    @Override public void run() { doDelete(p); } })
                .cancel().show();
    }

    private void doDelete(final PhotoItem p) {
        // The position is read before the request so the next photo can be shown at the same
        // place.
        final int pos = mReel.index();
        mReel.pause();
        Bg.run(new java.util.concurrent.Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("batchdel", Api.form("pids", String.valueOf(p.id)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (!isAdded()) return;
                if (r == null || !r.ok()) { toast(r == null ? "连不上相册主机" : r.msg); return; }
                // The info sheet is closed because it describes the deleted photo.
                if (mInfoSheet != null) { mInfoSheet.dismiss(); mInfoSheet = null; }
                Dirty.collections();
                mDetails.remove(p.id);
                PhotoGroup.forget(p.id);
                mFeed.removeId(p.id);
                toast(r.msg);
                if (mFeed.photos.isEmpty()) { ensureFeed(true); return; }
                // Shows the photo that moved into the gap, or the new last one. Deleting position
                // 4 of 5 leaves 4 photos, so index 3 is shown.
                int show = Math.min(pos, mFeed.photos.size() - 1);
                mReel.bind(mFeed, show);
                onShow(show);
            }
        });
    }

    // ═══════ 简介 ═══════

    private Sheet mInfoSheet;
    /**
     * Body of the open info sheet. Edit callbacks repaint into it only while it is still attached.
     */
    private LinearLayout mInfoBody;

    /**
     * Opens the sheet at once. Cached details paint immediately; otherwise a loading row is shown
     * and replaced when the detail request returns.
     */
    private void openInfo() {
        final PhotoItem p = current(); if (p == null) return;
        mReel.pause();

        View body = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_info, null);
        mInfoBody = body.findViewById(R.id.info_body);
        mInfoSheet = Sheet.of(requireContext())
                .title(PhotoActivity.infoSheetTitle(p.time, mReel.index() + 1,
                        mFeed.total > 0 ? mFeed.total : mFeed.photos.size()))
                .content(body);
        mInfoSheet.show();

        final LinearLayout root = mInfoBody;
        JSONObject cached = mDetails.get(p.id);
        if (cached != null) { paintInfo(root, p, cached); return; }

        addInfoRow(root, "", "正在读取…", false, null);
        PhotoActivity.bindInfoActions(root, null, null, null);
        Bg.run(new java.util.concurrent.Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("detail", Api.form("pid", String.valueOf(p.id)), 30000);
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (!isAdded()) return;
                if (r == null || !r.ok()) {
                    root.removeAllViews();
                    addInfoRow(root, "", r == null ? "连不上相册主机" : r.msg, false, null);
                    PhotoActivity.bindInfoActions(root, null, null, null);
                    return;
                }
                mDetails.put(p.id, r.info);
                // The detail response refreshes the item's flags; a missing "mine" field counts as
                // the user's own photo.
                p.featured = r.info.optInt("featured", 0) == 1;
                p.family = r.info.optInt("family", 0) == 1;
                p.familyAuto = r.info.optInt("family_auto", 0) == 1;
                p.mine = r.info.optInt("mine", 1) == 1;
                mFeed.setFeatured(p.id, p.featured);
                mFeed.setFamily(p.id, p.family);
                // The star and family icons are repainted only if the photo is still the one on
                // screen.
                if (current() != null && current().id == p.id) {
                    mStar.setImageResource(p.featured ? R.drawable.ic_star : R.drawable.ic_star_border);
                    paintFamily(p);
                }
                // A detail object that cannot be painted is replaced with a single message row
                // instead of a half-built sheet.
                try { paintInfo(root, p, r.info); } catch (Exception e) {
                    root.removeAllViews();
                    addInfoRow(root, "", "这张的信息读不出来", false, null);
                    PhotoActivity.bindInfoActions(root, null, null, null);
                }
            }
        });
    }

    /** 画详情；自己的照片各行可点开编辑 */
    private void paintInfo(final LinearLayout root, final PhotoItem p, final JSONObject d) {
        root.removeAllViews();
        final PhotoEdit.Done after = new PhotoEdit.Done() {
            @Override public void run(JSONObject info) {
                if (info == null || !isAdded()) return;
                // 编辑结果写回缓存与当前条目
                mDetails.put(p.id, info);
                p.name = info.optString("name", p.name);
                p.time = info.optInt("time", p.time);
                p.applyPlace(info.optJSONObject("place"));
                JSONObject ai = info.optJSONObject("ai");
                if (ai != null) p.caption = ai.optString("caption", p.caption);
                p.applyTags(ai);
                if (current() != null && current().id == p.id) paintMeta(p);
                // Repaints into the current sheet body only while it is on screen, so a closed
                // sheet is left alone.
                if (mInfoBody != null && mInfoBody.isAttachedToWindow()) paintInfo(mInfoBody, p, info);
            }
        };
        JSONObject ai = d.optJSONObject("ai");
        // An empty object stands in for a missing "ai" block so the reads below need no null
        // checks.
        final JSONObject aiNow = ai == null ? new JSONObject() : ai;
        JSONObject place0 = d.optJSONObject("place");
        String place = place0 == null ? "" : place0.optString("text", "");
        PhotoActivity.addActivityRow(requireContext(), LayoutInflater.from(requireContext()), root, p, d,
                new Runnable() { @Override public void run() {
                    if (mInfoBody != null && mInfoBody.isAttachedToWindow()) paintInfo(mInfoBody, p, d);
                    PhotoItem cur = current();
                    if (cur != null && cur.id == p.id) paintMeta(cur);
                } });
        int tt = d.optInt("time", p.time);
        // A missing time shows a dimmed prompt; non-owners also get the prompt as plain text.
        String time = tt <= 0 ? "点一下填写" : PhotoActivity.headerTime(tt);
        boolean timeEmpty = tt <= 0;
        Runnable timeRun = p.mine ? new Runnable() {
            @Override public void run() { PhotoEdit.time(requireContext(), p, p.time, after); } } : null;
        addInfoRow(root, "拍摄时间", time, timeEmpty, timeRun);
        addInfoRow(root, "地点", place.isEmpty() ? "点一下填写" : place, place.isEmpty(),
                p.mine ? new Runnable() {
                    @Override public void run() { PhotoEdit.place(requireContext(), p, after); }
                } : null);
        addInfoRow(root, "场景", aiNow.optString("scene", "").isEmpty() ? "点一下填写" : aiNow.optString("scene", ""),
                aiNow.optString("scene", "").isEmpty(), p.mine ? new Runnable() {
                    @Override public void run() { PhotoEdit.scene(requireContext(), p, aiNow.optString("scene", ""), after); }
                } : null);
        String tags = joinArray(aiNow.optJSONArray("tags"), " · ");
        addInfoRow(root, "标签", tags.isEmpty() ? "点一下添加" : tags, tags.isEmpty(),
                p.mine ? new Runnable() {
                    @Override public void run() { PhotoEdit.tags(requireContext(), p, tagsOf(d), after); }
                } : null);
        addInfoRow(root, "故事", d.optString("story", "").isEmpty() ? "点一下填写" : d.optString("story", ""),
                d.optString("story", "").isEmpty(), p.mine ? new Runnable() {
                    @Override public void run() { PhotoEdit.story(requireContext(), p, d.optString("story", ""), after); }
                } : null);
        // Read-only and not dimmed; addInfoRow drops it when the caption is empty.
        addInfoRow(root, "AI 描述", aiNow.optString("caption", ""), false, null);
        // People are applied from the detail onto the item.
        p.applyPeople(d);

        JSONObject sc = d.optJSONObject("score");
        if (sc != null) {
            CharSequence sl = PhotoItem.detailScore(requireContext(), sc);
            addInfoRow(root, getString(R.string.score_ai),
                    sl.length() == 0 ? getString(R.string.score_none) : sl, false, null);
        }

        // 底部动作：旋转、删除、不推荐
        boolean rotatable = p.rotatable();
        boolean noRec = d.optInt("norec", 0) == 1;
        // Each action is passed as null when it does not apply. Rotate needs a rotatable photo,
        // delete needs ownership, and no-recommend needs the recommend feed and a photo not
        // already excluded.
        PhotoActivity.bindInfoActions(root,
                rotatable ? new Runnable() { @Override public void run() { startRotate(p); } } : null,
                p.mine ? new Runnable() { @Override public void run() { confirmDelete(); } } : null,
                mFeed.isRecommend() && !noRec ? new Runnable() { @Override public void run() { askNoRec(p); } } : null);
        PhotoActivity.addNoRecLine(root, d, new View.OnClickListener() {
            @Override public void onClick(View v) {
                NoRecSheet.restore(requireContext(), p, v, new NoRecSheet.Done() {
                    @Override public void run(JSONObject s) {
                        if (!isAdded()) return;
                        // The detail is marked restored and the sheet repainted from the same
                        // object, without another request.
                        PhotoActivity.markRestored(d);
                        // 就地重画，不关 sheet
                        if (mInfoBody != null && mInfoBody.isAttachedToWindow()) paintInfo(mInfoBody, p, d);
                    }
                });
            }
        });
        PhotoActivity.addPrivLine(root, d);
    }

    /** 不推荐：先收起详情，确认后从流里去掉 */
    private void askNoRec(final PhotoItem p) {
        // The sheet is closed first, and the position captured before the confirmation dialog
        // opens.
        if (mInfoSheet != null) { mInfoSheet.dismiss(); mInfoSheet = null; }
        final int pos = mReel.index();
        NoRecSheet.ask(requireContext(), p, new NoRecSheet.Done() {
            @Override public void run(JSONObject st) {
                if (isAdded()) dropFromRecommend(p, pos);
            }
        });
    }

    /** 从流里去掉这张，停在原位置的下一张；流空了就重新拉 */
    private void dropFromRecommend(PhotoItem p, int pos) {
        mDetails.remove(p.id); PhotoGroup.forget(p.id);
        // The photo is also removed from Feed.recall when the reel is showing a different feed.
        if (mFeed != Feed.recall) Feed.recall.removeId(p.id);
        // If the entry at the old position is already a different photo, the feed is rebound there
        // with nothing removed; otherwise the photo is removed and the nearest remaining one
        // shown.
        PhotoItem below = pos >= 0 && pos < mFeed.photos.size() ? mFeed.photos.get(pos) : null;
        if (below != null && below.id != p.id) {
            mReel.bind(mFeed, pos); onShow(pos); return;
        }
        mFeed.removeId(p.id);
        if (mFeed.photos.isEmpty()) { ensureFeed(true); return; }
        // Same clamping as delete: the old position, or the last photo if the list got shorter.
        int show = Math.min(pos, mFeed.photos.size() - 1);
        mReel.bind(mFeed, show); onShow(show);
    }

    /** 详情里的 ai.tags，去空白；没有就给空列表 */
    private static java.util.List<String> tagsOf(JSONObject d) {
        // Trimmed, non-empty tags only; a missing detail, "ai" block or tags array gives an empty
        // list.
        java.util.List<String> out = new java.util.ArrayList<>();
        JSONObject ai = d == null ? null : d.optJSONObject("ai");
        JSONArray arr = ai == null ? null : ai.optJSONArray("tags");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Unlike tagsOf, entries are not trimmed, only empty ones skipped.
     */
    private static String joinArray(JSONArray a, String sep) {
        if (a == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, ""); if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep); sb.append(s);
        }
        return sb.toString();
    }

    /** onTap 不为空时整行可点并带箭头，否则只读 */
    private void addInfoRow(LinearLayout box, String k, CharSequence v, boolean dim, final Runnable onTap) {
        // Read-only rows with blank values are skipped, while editable rows always show so they
        // can be tapped.
        if (onTap == null && (v == null || v.toString().trim().isEmpty())) return;
        View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_info, box, false);
        TextView kv = row.findViewById(R.id.k);
        TextView vv = row.findViewById(R.id.v);
        if (k == null || k.isEmpty()) kv.setVisibility(View.GONE); else kv.setText(k);
        vv.setText(v == null ? "" : v);
        // Dimmed values mark prompts that stand in for missing data.
        if (dim) vv.setTextColor(0x66FFFFFF);
        View go = row.findViewById(R.id.go);
        if (onTap != null) {
            if (go != null) go.setVisibility(View.VISIBLE);
            // Selection is turned off so the value does not take the tap meant for the row.
            vv.setTextIsSelectable(false);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View z) { onTap.run(); }
            });
        } else if (go != null) go.setVisibility(View.GONE);
        box.addView(row);
    }

    // ═══════ ReelHost 回调 ═══════

    @Override public void onReelPage(int pos) {
        onShow(pos);
        if (mTodo != null) mTodo.hide(true);
    }

    /**
     * A sideways move inside a group: dwell is logged for the previous photo, with dir < 0 counted
     * as backward. mLastPos is not touched, so the vertical direction check in onShow still
     * compares reel positions.
     */
    @Override public void onReelSide(int dir) {
        PhotoItem p = current(); if (p == null) return;
        leaveCurrent(dir < 0);
        mLastPid = p.id; mLastRec = mFeed.isRecommend();
        mEnterAt = SystemClock.elapsedRealtime();
        paintMeta(p);
        if (mTodo != null) mTodo.hide(true);
    }

    @Override public void onReelGroup() {
        PhotoItem p = current();
        // Group changes repaint the overlay only while the reel is the visible channel.
        if (p != null && isAdded() && !isWall()) paintMeta(p);
    }

    /** 翻到流尾且没有更多时提示一次，1.6 秒内不重复 */
    @Override public void onReelEdge(int dir) {
        // Only forward overscroll on a loaded feed with nothing left to load, and nothing loading,
        // shows the message.
        if (dir <= 0 || !isAdded() || mFeed == null || mFeed.isEmpty() || mFeed.hasMore()
                || mFeed.isLoading()) return;
        long now = SystemClock.elapsedRealtime();
        // At most one toast per 1600 ms.
        if (now - mEdgeAt < 1600L) return;
        mEdgeAt = now;
        Toast.makeText(requireContext(), R.string.reel_no_more, Toast.LENGTH_SHORT).show();
    }

    /** 收起详情后对当前这张开始转图 */
    private void startRotate(PhotoItem p) {
        if (mInfoSheet != null) { mInfoSheet.dismiss(); mInfoSheet = null; }
        PhotoItem cur = current();
        // Rotation starts only if the photo from the sheet is still the current one.
        if (cur == null || cur.id != p.id) return;
        mRotate.start(cur);
    }

    /** 点画面：切换信息栏与按钮的显示 */
    @Override public void onTapImage() {
        // The bar flag flips first. paintMeta then applies it when a photo is shown, and with no
        // photo the three bars are toggled directly.
        mBars = !mBars;
        PhotoItem cur = current();
        if (cur != null) paintMeta(cur); else {
            mMeta.setVisibility(mBars ? View.VISIBLE : View.GONE);
            mActions.setVisibility(mBars ? View.VISIBLE : View.GONE);
            mChannelBar.setVisibility(mBars ? View.VISIBLE : View.GONE);
        }
    }

    @Override public boolean barsVisible() { return mBars; }

    @Override public int bottomBarHeight() {
        if (getActivity() instanceof MainActivity) return ((MainActivity) getActivity()).navHeight();
        // Without MainActivity, a fixed 80dp stands in for the nav height.
        return Ui.dp(requireContext(), 80);
    }

    private void toast(String msg) {
        // Null or empty messages, and calls after detach, show nothing.
        if (msg != null && !msg.isEmpty() && isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    boolean isReel() { return true; }

    @Override public void onDrag(float y) { }

    @Override public void onDragEnd(float y) { }

    @Override public void onZoomed(boolean zoomed) { }
}
