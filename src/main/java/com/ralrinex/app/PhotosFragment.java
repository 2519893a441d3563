/*
 * Hosts a single PhotoWall that switches between feeds chosen by a kind string: timeline, starred
 * with its pick sub-tabs, shared, and video. Every change of kind goes through switchWall. It
 * saves the outgoing kind's scroll state in mListState, rebinds the wall to feedOf(kind), restores
 * any saved state after a post, and then re-applies header visibility and top padding. Requests
 * that arrive before onViewCreated are queued in mPendingKind and replayed at its end. Chrome
 * padding from the host is stored first and pushed to the wall once the view exists. Nesting
 * inside HomeFragment adds status-bar fitting and top offsets, and turns off header tinting.
 */
package com.ralrinex.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 「相册」页：时间线 / 星标及其二级标签（评分、技术、美学等）/ 分享 / 视频，全走
 * {@link PhotoWall}。既可嵌在 {@link HomeFragment} 里，也可作独立页。
 */
public class PhotosFragment extends Fragment implements PhotoWall.Host {
    /**
     * Kind strings key both mListState and the feed picked by feedOf. showWall never keeps
     * KIND_STAR itself; it swaps it for PickTabs.current() before switching.
     */
    static final String KIND_TIME = "time";
    static final String KIND_STAR = "star";
    static final String KIND_SHARE = "share";
    static final String KIND_VIDEO = "video";
    static final String KIND_STAR_MEMO = "star_memo";

    static final String KIND_STAR_STARS = "star_stars";

    static final String KIND_STAR_TECH = "star_tech";

    static final String KIND_STAR_AES = "star_aes";

    /**
     * Also serves as the "view exists" flag. It is null before onViewCreated, and switchWall,
     * setChromePad, beginSelect, onBack and the reload methods all check it before touching the
     * wall.
     */
    private PhotoWall mWall;
    private TextView mTitle;
    private View mHead;
    private View mHeadSpace;
    private View mSelect, mSearch, mClear;
    private HeadTint mTint;

    private PickTabs mPickTabs;
    private View mPickScroll;

    /** 当前显示的页签种类。 */
    private String mKind = KIND_TIME;
    /** 切走时存每个页签的滚动态，切回来原地恢复。 */
    private final Map<String, Parcelable> mListState = new HashMap<>();
    /** 宿主给的底部避让高度，原样喂给 {@link PhotoWall#setFootPad}。 */
    private int mChromeBot;

    /** 宿主给的顶部避让高度。 */
    private int mChromeTop;

    /** 视图建好之前 {@link #showWall} 想开的页签——{@link #onViewCreated}
     * 末尾补开；{@code null} 走默认。 */
    private String mPendingKind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saved) {
        return inflater.inflate(R.layout.fragment_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        mWall = view.findViewById(R.id.wall);
        mTitle = view.findViewById(R.id.title);
        mHead = view.findViewById(R.id.head);
        mHeadSpace = view.findViewById(R.id.head_space);
        mSelect = view.findViewById(R.id.select);
        mSearch = view.findViewById(R.id.search);
        mClear = view.findViewById(R.id.clear);
        mPickScroll = view.findViewById(R.id.pick_scroll);
        mTint = new HeadTint(mHead);

        // 二级标签条：点哪个就切到哪个页签。
        mPickTabs = new PickTabs((LinearLayout) view.findViewById(R.id.pick_tabs),
                this::switchWall);

        mWall.bind(feedOf(mKind), this);
        // 嵌在首页里时，选择条要避让状态栏。
        if (nested())
            mWall.setSelectFitsStatus(true);
        mWall.setFootPad(mChromeBot);
        mSearch.setVisibility(View.GONE);
        mClear.setVisibility(View.GONE);
        paintHead();

        mSelect.setOnClickListener(v -> mWall.beginSelect());

        // 头布局完成后再量一次高度。
        mHead.post(() -> {
            // The posted runnable can run after the fragment is detached, so it re-checks isAdded
            // before measuring.
            if (isAdded()) applyHeadPad();
        });

        // 有排队的页签就开它，否则加载默认页。
        String pending = mPendingKind;
        mPendingKind = null;
        if (pending != null && !pending.equals(mKind))
            showWall(pending);
        else
            mWall.showOrLoad();
    }

    @Override public void onResume() {
        // Redraws only the cells on screen; feeds are not refetched here.
        super.onResume();
        // 回来时刷新可见格子。
        mWall.refreshVisible();
    }

    /**
     * 从外部切换相册页签；「星标」落到上次选中的二级标签。
     */
    public void showWall(String kind) {
        // Starred has no list of its own. It resolves to the last chosen pick sub-tab, and the
        // strip is repainted so its highlight matches the tab being opened.
        if (KIND_STAR.equals(kind)) {
            kind = PickTabs.current();        // 落到上次选中的二级标签
            if (mPickTabs != null) mPickTabs.paint();  // 刷新二级标签高亮
        }
        switchWall(kind);
    }

    /** 切换页签；切走前存滚动态，切回来即恢复。视图未建好时先排队。 */
    private void switchWall(String kind) {
        // Null or empty kinds fall back to the timeline, including when they are queued before the
        // view exists.
        if (kind == null || kind.isEmpty()) kind = KIND_TIME;
        if (mWall == null) {
            mPendingKind = kind;              // 视图还没建：排队给 onViewCreated 补开
            return;
        }
        // 同一页签且 feed 未变：不重绑不重取。
        boolean same = kind.equals(mKind) && mWall.feed() == feedOf(kind);
        // Scroll state is saved only when the kind actually changes and the wall holds a feed.
        // onBack then leaves selection mode so it does not carry over to the next tab. The feed
        // check uses ==, so distinct but equal feed objects count as different and cause a rebind.
        if (!kind.equals(mKind) && mWall.feed() != null) {
            mListState.put(mKind, mWall.saveListState());
            mWall.onBack();                   // 先退出当前页签的选择等状态
        }
        mKind = kind;
        paintHead();
        if (!same) {
            Parcelable state = mListState.get(kind);
            mWall.bind(feedOf(kind), this);
            // state is null for a kind not visited yet. Posting defers the restore until after
            // bind and showOrLoad on this pass have run.
            mWall.post(() -> mWall.restoreListState(state));
            mWall.showOrLoad();
        }
        // Runs even when nothing was rebound, because switching kinds can still toggle the header
        // or pick strip.
        applyHeadPad();                        // 头显隐变了，顶部避让也跟着变
    }

    /** 选择模式开合：收起头、二级标签条和外层导航，关了再放回来。 */
    @Override
    public void onSelectMode(boolean on) {
        // Kinds with no header keep it GONE, so leaving selection mode must not make it visible.
        if (!bareWall())  // 无头的页签不用管头
            mHead.setVisibility(on ? View.GONE : View.VISIBLE);
        if (PickTabs.isPick(mKind))
            mPickScroll.setVisibility(on ? View.GONE : View.VISIBLE);
        // The nav bar is hidden only when the host is MainActivity; other hosts are left alone.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setNavVisible(!on);
        if (nested())
            ((HomeFragment) getParentFragment()).setChannelVisible(!on);
    }

    /**
     * 宿主给进顶部和底部的避让高度。
     */
    public void setChromePad(int chromeTop, int chromeBot) {
        mChromeTop = chromeTop;
        mChromeBot = chromeBot;
        // Before the view exists, the values are only stored. onViewCreated later applies
        // mChromeBot directly and mChromeTop through its posted applyHeadPad.
        if (mWall == null) return;  // 视图未建好：先记着
        applyHeadPad();
        mWall.setFootPad(chromeBot);
    }

    /** 从外部进入选择模式。 */
    public void beginSelect() {
        if (mWall != null) mWall.beginSelect();
    }

    private boolean nested() {
        return getParentFragment() instanceof HomeFragment;
    }

    /** 二级标签页、视频和分享不显示标题头。 */
    private boolean bareWall() {
        return PickTabs.isPick(mKind) || KIND_VIDEO.equals(mKind) || KIND_SHARE.equals(mKind);
    }

    /** 按当前页签的头（或二级标签条）高度加上顶部避让，设置照片墙的顶部留白；
     * 还没量出高度时等布局后再试。 */
    private void applyHeadPad() {
        if (mWall == null || mHead == null) return;
        if (PickTabs.isPick(mKind)) {    // 二级标签条就是头
            // Example: nested with mChromeTop 80 and a 48px strip gives a head height of 128.
            // Standalone, the strip sits at 0 and the head height is 48.
            int pickTop = nested() ? mChromeTop : 0;
            mPickScroll.setTranslationY(pickTop);
            int shown = mPickScroll.getHeight();
            if (shown <= 0) {  // 还没量出高度，布局后再来
                mPickScroll.post(() -> {
                    // The retry runs again only once the strip has a height, so a strip that stays
                    // at zero does not repost itself.
                    if (isAdded() && mPickScroll.getHeight() > 0) applyHeadPad();
                });
                return;
            }
            mWall.setHeadHeight(pickTop + shown);
            return;
        }
        if (bareWall()) {   // 无头，只留顶部避让
            mWall.setHeadHeight(nested() ? mChromeTop : 0);
            return;
        }
        if (nested()) {
            // 头下移让出顶部避让高度。
            mHead.setTranslationY(mChromeTop);
            int shown = mHead.getHeight();
            if (shown <= 0) {
                mHead.post(() -> {
                    if (isAdded()) applyHeadPad();
                });
                return;
            }
            mWall.setHeadHeight(mChromeTop + shown);
            return;
        }
        // Standalone pages with a title header reserve only the header's own height, with no top
        // offset.
        mWall.setHeadHeight(mHead.getHeight());
    }

    @Override
    public void onLoaded(String name) {
        if (!isAdded()) return;
        // 嵌在首页里时不染头色。
        if (nested()) return;
        // Only the first cell is sampled for the header tint. A missing item or a placeholder
        // leaves the tint unchanged.
        PhotoItem front = mWall.feed().photoAt(0);  // 占位格不参与取色
        if (front == null || front.holder) return;
        mTint.from(front.id);
    }

    @Override
    public String emptyText() {
        // Metric sub-tabs are checked first, so they get metric-specific text before the plain
        // starred, shared and video messages.
        String metric = PickTabs.metricOf(mKind);
        if (metric != null) return PickTabs.emptyOf(requireContext(), metric);
        if (KIND_STAR.equals(mKind)) return getString(R.string.reel_empty_star);
        if (KIND_SHARE.equals(mKind)) return getString(R.string.reel_empty_shared);
        if (KIND_VIDEO.equals(mKind)) return getString(R.string.reel_empty_video);
        return "相册里还没有照片。\n先在电脑上打开相册网页传一些进去。";
    }

    private void paintHead() {
        if (mHead == null) return;
        // 二级标签条只在二级标签页显示。
        mPickScroll.setVisibility(PickTabs.isPick(mKind) ? View.VISIBLE : View.GONE);
        if (bareWall()) {
            mHead.setVisibility(View.GONE);
            return;
        }
        mHead.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.GONE);
        if (mHeadSpace != null) mHeadSpace.setVisibility(View.VISIBLE);
        if (mSelect != null)
            mSelect.setVisibility(View.VISIBLE);
    }

    /** 页签种类对应的数据源。 */
    private static Feed feedOf(String kind) {
        // Kinds with a metric map to a scored feed. Any unrecognised kind, including KIND_TIME,
        // falls through to Feed.home.
        String metric = PickTabs.metricOf(kind);
        if (metric != null) return Feed.scored(metric);     // 二级标签按评分维度取
        if (KIND_STAR.equals(kind)) return Feed.featured();
        if (KIND_SHARE.equals(kind)) return Feed.familyFeed();
        if (KIND_VIDEO.equals(kind)) return Feed.videos();
        return Feed.home;
    }

    /** 重新铺一次顶部留白。 */
    public void retintHead() {
        applyHeadPad();
    }

    /** 返回键交给照片墙；它不处理就返回 false。 */
    public boolean onBack() {
        // Returns false when the view does not exist yet, so the host handles the key itself.
        return mWall != null && mWall.onBack();
    }

    /**
     * 主机变了：重新加载。
     */
    public void reloadForNewHost() {
        if (mWall != null) mWall.reload();
    }

    /** 当前页为空且没在加载时重新加载一次。 */
    public void retryIfEmpty() {
        // Retries only when the feed is empty and idle, so repeated calls while a load is in
        // flight do not start a duplicate reload.
        if (mWall != null && mWall.feed() != null
                && mWall.feed().isEmpty() && !mWall.feed().isLoading())
            mWall.reload();
    }

}
