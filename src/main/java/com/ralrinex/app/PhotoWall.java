/*
 * Shows a Feed of photos as a RecyclerView grid with pull-to-refresh, paged loading, a hint line
 * for loading, empty and error states, and a multi-select mode with its own header and bottom bar.
 * bind() must come first: it stores the feed and host, builds the adapter and layout manager, and
 * registers listeners the first time. Loading runs reload → loadMore → Feed.loadMore, whose
 * callback notifies the inserted range, updates the hint and reports to Host.onLoaded. Selection
 * lives in mSel, which is shared with PhotoGridAdapter and read by DragSelect through the Host
 * callbacks. An optional top view sits ahead of the photos in a ConcatAdapter, so adapter
 * positions are shifted by topCount() wherever they are turned into feed rows.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class PhotoWall extends FrameLayout implements PhotoGridAdapter.OnPhoto, DragSelect.Host {

    /**
     * Callbacks to the owning screen. onLoaded gets "" after a successful load or a drop, and the
     * error text after a failed page.
     */
    public interface Host {
        void onLoaded(String err);
        /** 选择模式开/关。 */
        void onSelectMode(boolean on);
        /** 空状态时的说明文案。 */
        String emptyText();
    }

    /**
     * Rows before the loaded end at which a downward scroll asks for the next page. With 100 rows
     * and no top view, the next page is requested once the last visible position reaches 76.
     */
    private static final int PREFETCH = 24;

    private final RecyclerView mList;
    private final SwipeRefreshLayout mRefresh;
    private final TextView mHint;
    private final View mSelHead;
    private final View mSelBar;
    private final TextView mSelCount;
    /**
     * Outlives every adapter that applyLayout builds, because each new adapter is given this same
     * instance, so a relayout keeps the selection.
     */
    private final Selection mSel = new Selection();

    private Feed mFeed;
    private Host mHost;
    /**
     * Null until bind; applyLayout replaces it with a new instance on each rebuild.
     */
    private PhotoGridAdapter mAdapter;
    /**
     * The layout the current adapter was built for, so applyLayout(false) can skip an unchanged
     * rebuild.
     */
    private boolean mPrivGrid;
    private boolean mOpenPager;
    /**
     * bind may run more than once; this keeps listeners from being added twice. They read mFeed
     * and mHost at call time, so they follow the latest bind.
     */
    private boolean mWired;

    // 选择流程动作
    private OnPhotos mOnRestore;
    /**
     * A null action also hides the remove button (see setRemove).
     */
    private OnPhotos mOnRemove;

    public interface OnPhotos { void run(List<PhotoItem> ps); }

    @Nullable
    private View mTop;

    /**
     * Once true, the select header's top padding has been applied; setting it back to false does
     * not remove that padding.
     */
    private boolean mSelectFitsStatus;
    private boolean mDark;
    /**
     * Caller-set pads; applyListPad merges them with the select header and bar heights.
     */
    private int mHeadPad;
    private int mFootPad;

    /**
     * Padding is applied only on a change from false to true, so repeated true calls do not pad
     * the header again.
     */
    public void setSelectFitsStatus(boolean fits) {
        if (fits && !mSelectFitsStatus) Ui.padTop(mSelHead);
        mSelectFitsStatus = fits;
    }

    public PhotoWall(Context c) { this(c, null); }

    public PhotoWall(Context c, @Nullable AttributeSet a) {
        super(c, a);
        LayoutInflater.from(c).inflate(R.layout.view_wall, this, true);
        mList = findViewById(R.id.list);
        mRefresh = findViewById(R.id.refresh);
        mHint = findViewById(R.id.hint);
        mSelHead = findViewById(R.id.sel_head);
        mSelBar = findViewById(R.id.sel_bar);
        mSelCount = findViewById(R.id.sel_count);
        // 选择栏底部留出系统 inset。
        Ui.padBottom(mSelBar);
        // 选择头/底栏高度一变就重排列表内边距。
        View.OnLayoutChangeListener rel = (v, l, t, r, b, ol, ot, oR, ob) -> {
            // Re-pads only in select mode and only when the height really changed, comparing the
            // new height b−t with the old ob−ot.
            if (mSel.on() && (b - t) != (ob - ot)) applyListPad();
        };
        mSelHead.addOnLayoutChangeListener(rel);
        mSelBar.addOnLayoutChangeListener(rel);
    }

    /**
     * applyLayout also passes mDark to each new adapter, so this can be called before or after
     * bind.
     */
    public void setDark(boolean d) {
        mDark = d;
        // 暗色：整块背景置黑，提示字改用半透明白。
        if (d) {
            setBackgroundColor(0xFF000000);
            mList.setBackgroundColor(0xFF000000);
            mRefresh.setBackgroundColor(0xFF000000);
            mHint.setTextColor(0x99FFFFFF); // 白 60%：暗背景上可读
        } else {
            setBackgroundColor(android.graphics.Color.TRANSPARENT);
            mList.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            mRefresh.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            mHint.setTextColor(getResources().getColor(R.color.text_weak));
        }
        if (mAdapter != null) mAdapter.setDark(d);
    }

    /**
     * applyLayout(true) always rebuilds for the new feed, even on a repeat bind; everything after
     * the mWired check runs only once.
     */
    public void bind(Feed feed, Host host) {
        mFeed = feed;
        mHost = host;
        applyLayout(true);
        if (mWired) return;
        mWired = true;

        // 拖动多选：划过加选。
        mList.addOnItemTouchListener(new DragSelect(this));
        // 关闭条目变化动画，避免局部刷新时淡入淡出。
        if (mList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) mList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // 预取：可见末行越过已加载尾部窗口就领下一页，滚到底不露缝。
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Upward and sideways scrolls never trigger paging.
                if (dy <= 0) return;
                int last = lastVisible(rv.getLayoutManager());
                // last is an adapter position; subtracting topCount() makes it a feed row. With a
                // top view, 50 rows and last = 27: 27−1 = 26 ≥ 50−24 = 26, so a page is requested;
                // loadMore itself drops calls while loading or when no pages are left.
                if (last - topCount() >= mFeed.rows.size() - PREFETCH) loadMore();
            }
        });
        mRefresh.setOnRefreshListener(this::reload);
        findViewById(R.id.sel_done).setOnClickListener(v -> exitSelect());
        findViewById(R.id.sel_all).setOnClickListener(v -> selectAllLoaded());
        findViewById(R.id.sel_share).setOnClickListener(v -> shareSelected());
        findViewById(R.id.sel_star).setOnClickListener(v -> starSelected());
        findViewById(R.id.sel_album).setOnClickListener(v -> albumSelected());
        findViewById(R.id.sel_more).setOnClickListener(v -> moreSelected());
        findViewById(R.id.sel_remove).setOnClickListener(v -> removeSelected());
        findViewById(R.id.sel_restore).setOnClickListener(v -> {
            // setTrash hides this button when there is no restore action; the null check covers
            // calls before that.
            if (mOnRestore == null) return;
            List<PhotoItem> ps = mSel.items(mFeed);
            if (ps.isEmpty()) { toast("先选几张"); return; }
            mOnRestore.run(ps);
        });
    }

    /** 布局骨架：私密网格固定两列，其余用全局列数的瀑布流。 */
    private void applyLayout(boolean force) {
        // force=false returns early when an adapter exists and the wanted layout type has not
        // changed.
        boolean want2 = mFeed != null && mFeed.isPrivGrid();
        if (!force && mAdapter != null && mPrivGrid == want2) return;
        mPrivGrid = want2;
        Context c = getContext();
        int span = want2 ? 2 : Prefs.gridSpan(c);
        mAdapter = new PhotoGridAdapter(c, mFeed, mSel, span, this, want2);
        mAdapter.setDark(mDark);
        if (want2) {
            final GridLayoutManager glm = new GridLayoutManager(c, 2);
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override public int getSpanSize(int position) {
                    // The top view and any header row span both columns; photo cells take one.
                    // With a top view, position 0 spans 2 and position 1 maps to row 0.
                    if (position < topCount()) return glm.getSpanCount();
                    int row = position - topCount();
                    return mAdapter != null && mAdapter.isHeaderAt(row) ? glm.getSpanCount() : 1;
                }
            });
            mList.setLayoutManager(glm);
        } else {
            StaggeredGridLayoutManager sm = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
            // GAP_HANDLING_NONE stops the staggered manager from moving items around to close gaps
            // after scrolling.
            sm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            mList.setLayoutManager(sm);
        }
        // The adapter goes in before padding, so applyListPad can hand the new adapter the
        // viewport width.
        attachAdapter();
        applyListPad();
    }

    /**
     * Returns the largest last-visible position over all columns. Columns without a visible item
     * report a negative position, which never beats the starting 0; an unknown manager yields 0.
     */
    private int lastVisible(RecyclerView.LayoutManager lm) {
        if (lm instanceof StaggeredGridLayoutManager) {
            int[] pos = ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null);
            // Example: per-column positions {40, 42, 39} give 42.
            int m = 0; for (int i = 0; i < pos.length; i++) m = Math.max(m, pos[i]); return m;
        }
        if (lm instanceof LinearLayoutManager)
            return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        return 0;
    }

    /** 回收站：藏掉分享/星标/加进/更多，留恢复与彻底删除。 */
    public void setTrash(@Nullable OnPhotos onRestore, @Nullable OnPhotos onRemove) {
        mOnRestore = onRestore;
        findViewById(R.id.sel_restore).setVisibility(onRestore == null ? View.GONE : View.VISIBLE);
        for (int hide : new int[]{R.id.sel_share, R.id.sel_star, R.id.sel_album, R.id.sel_more})
            findViewById(hide).setVisibility(GONE);
        setRemove(getContext().getString(R.string.trash_purge), onRemove);
    }

    /** 移除类按钮：标签随场景。 */
    public void setRemove(String label, @Nullable OnPhotos onRemove) {
        // Stored for removeSelected; the label is set even when the button is hidden.
        mOnRemove = onRemove;
        findViewById(R.id.sel_remove).setVisibility(onRemove == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.sel_remove_label)).setText(label);
    }

    /** 顶部填充：给上覆盖的头部腾出空间。 */
    public void setHeadHeight(int px) {
        // Reapplied right away; outside select mode this becomes the list's top padding.
        mHeadPad = px;
        applyListPad();
    }

    /** 上方整块：作 ConcatAdapter 首项，照片续在下方，跨满全列；传 null 撤掉。 */
    public void setTop(@Nullable View v) {
        // The same view is ignored. Before bind only the field is set, and applyLayout attaches it
        // later.
        if (mTop == v) return;
        mTop = v;
        if (mAdapter != null) attachAdapter();
    }

    /**
     * 0 or 1: the gap between adapter positions and feed rows.
     */
    private int topCount() { return mTop == null ? 0 : 1; }

    /** 无顶时直接挂 adapter；有顶时包 ConcatAdapter。 */
    private void attachAdapter() {
        // Clearing first drops the old adapter's views, including a top view held by an earlier
        // TopAdapter, before the new adapter is set.
        mList.setAdapter(null);
        if (mTop == null) { mList.setAdapter(mAdapter); return; }
        RecyclerView.Adapter<?> top = new TopAdapter(mTop);
        ConcatAdapter.Config cfg = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS).build();
        mList.setAdapter(new ConcatAdapter(cfg, top, mAdapter));
    }

    /** 顶部块适配器：单项，跨满全列。 */
    private static final class TopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final View mView;
        TopAdapter(View v) { mView = v; setHasStableIds(true); }
        @androidx.annotation.NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup p, int vt) {
            // A view can have only one parent, and this one may still sit in a holder from an
            // earlier attach, so it is detached before reuse.
            if (mView.getParent() instanceof ViewGroup)
                ((ViewGroup) mView.getParent()).removeView(mView);
            RecyclerView.LayoutParams lp;
            RecyclerView.LayoutManager lm = (p instanceof RecyclerView) ? ((RecyclerView) p).getLayoutManager() : null;
            // The staggered manager needs the full-span flag on the view itself; the two-column
            // grid gets full width from its span lookup instead.
            if (lm instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams slp =
                        new StaggeredGridLayoutManager.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
                slp.setFullSpan(true);
                lp = slp;
            } else {
                lp = new GridLayoutManager.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            mView.setLayoutParams(lp);
            // ViewHolder is abstract, hence the empty subclass.
            return new RecyclerView.ViewHolder(mView) {};
        }
        /**
         * The view arrives ready, so binding has nothing to do.
         */
        @Override public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder h, int i) {}
        @Override public int getItemCount() { return 1; }
        /**
         * A constant id is enough for a single item in isolated id mode.
         */
        @Override public long getItemId(int position) { return 0L; }
    }

    /** 打开图片方式：pager=翻页；否则走 openReelStay。 */
    public void setOpenPager(boolean pager) { mOpenPager = pager; }

    /** 列表底部填充：让末行不被底栏盖住。 */
    public void setFootPad(int px) {
        // 0 falls back to the 16dp default bottom pad in applyListPad.
        mFootPad = px;
        applyListPad();
    }

    /** 顶部/底部填充应用：选择模式吃选择头/选择栏实高，避免压住网格。 */
    private void applyListPad() {
        // In select mode the top becomes the larger of the head pad and the select header height,
        // and the bottom becomes the bar height; heights still 0 before layout are ignored.
        // Example: head pad 120, header 150, bar 180 → padding 150 top, 180 bottom.
        int top = mHeadPad;
        int bot = mFootPad > 0 ? mFootPad : Ui.dp(getContext(), 16);
        if (mSel.on()) {
            if (mSelHead.getHeight() > 0) top = Math.max(top, mSelHead.getHeight());
            if (mSelBar.getHeight() > 0) bot = mSelBar.getHeight();
        }
        // A list still at its top keeps the top when the pad changes, not its old offset.
        if (top != mList.getPaddingTop() && !mList.canScrollVertically(-1)) mList.scrollToPosition(0);
        mList.setPadding(0, top, 0, bot);
        // Keeps the refresh spinner 12dp below the top pad rather than under the overlaid header.
        mRefresh.setProgressViewOffset(false, 0, top + Ui.dp(getContext(), 12));
        // Width is 0 before the list is laid out.
        if (mAdapter != null) mAdapter.setViewport(mList.getWidth());
    }

    public Feed feed() { return mFeed; }

    /** 数据已变：整表刷新。 */
    public void refreshVisible() {
        // Assumes mFeed and mHost are set once an adapter exists, which bind ensures.
        if (mAdapter == null) return;
        mAdapter.notifyDataSetChanged();
        // A feed emptied under shown rows gets the empty hint; a hint already up (loading, an
        // error) stays as it is.
        if (mFeed.isEmpty() && mHint.getVisibility() != VISIBLE) {
            mHint.setVisibility(VISIBLE);
            mHint.setText(mHost.emptyText());
        }
    }

    // ---- 加载 ----

    public void reload() {
        // Leaving select mode first clears its header and bar before the rows disappear.
        exitSelect();
        // A new layout manager, so the new rows start at the top pad, not on the old rows' places.
        applyLayout(true);
        // reset and notify run before loadMore, so the list is empty while the first page loads;
        // the spinner is stopped in the load callback.
        mFeed.reset();
        mAdapter.notifyDataSetChanged();
        mHint.setVisibility(VISIBLE);
        mHint.setText("正在拿照片…");
        loadMore();
    }

    /** 有库存直接显示，没有才加载。 */
    public void showOrLoad() {
        // An empty feed goes through a full reload; otherwise the host is told at once that
        // loading finished.
        if (mFeed.isEmpty()) { reload(); return; }
        mHint.setVisibility(GONE);
        mHost.onLoaded("");
    }

    public void loadMore() {
        // Drops calls while a page is in flight or when the feed reports no more pages, so the
        // scroll listener may call this on every scroll step.
        if (mFeed.isLoading() || !mFeed.hasMore()) return;
        // 还没挂上窗口就等挂上再取，否则先回来的一页会被下面当作已离开而丢掉
        if (!isAttachedToWindow()) { post(this::loadMore); return; }
        // Used for the inserted range: 48 rows before and 72 after give
        // notifyItemRangeInserted(48, 24), positions that ConcatAdapter shifts past the top view.
        int before = mFeed.rows.size();
        mFeed.loadMore(new Feed.Cb() {
            @Override public void done(int count, String err) {
                // Once detached, the result is ignored and the spinner is left as is.
                if (!isAttachedToWindow()) return;
                mRefresh.setRefreshing(false);
                // A negative count means failure. The hint shows only when nothing is loaded; rows
                // already shown stay, with the hint hidden.
                if (count < 0) {
                    mHint.setVisibility(mFeed.isEmpty() ? VISIBLE : GONE);
                    mHint.setText(err + "\n下拉可以再试一次。");
                    mHost.onLoaded(err);
                    return;
                }
                int now = mFeed.rows.size();
                if (now > before) mAdapter.notifyItemRangeInserted(before, now - before);
                // 空了显示兜底说明，否则摘掉加载文案。
                if (mFeed.isEmpty()) {
                    mHint.setVisibility(VISIBLE);
                    mHint.setText(mHost.emptyText());
                } else {
                    mHint.setVisibility(GONE);
                }
                mHost.onLoaded("");
            }
        });
    }

    // ---- PhotoGridAdapter.OnPhoto ----

    @Override public void onOpen(int index) {
        // Hands the feed to PhotoActivity through a static field; the index is passed through as
        // received.
        Feed.shared = mFeed;
        if (mOpenPager) PhotoActivity.open(getContext(), index);
        else PhotoActivity.openReelStay(getContext(), index);
    }

    /** 列表滚动状态存取。 */
    @Nullable
    public Parcelable saveListState() {
        // Both save and restore act on whatever layout manager is current at the time; applyLayout
        // replaces it.
        RecyclerView.LayoutManager lm = mList.getLayoutManager();
        return lm == null ? null : lm.onSaveInstanceState();
    }

    public void restoreListState(@Nullable Parcelable s) {
        RecyclerView.LayoutManager lm = mList.getLayoutManager();
        if (lm != null && s != null) lm.onRestoreInstanceState(s);
    }

    /** 整屏 reel，从首个可见照片起。 */
    public void openReel() {
        // Starts at the photo nearest the top of the visible area rather than the first photo.
        if (mFeed == null || mFeed.isEmpty()) return;
        Feed.shared = mFeed;
        PhotoActivity.openReel(getContext(), firstVisiblePhotoIndex());
    }

    /** 当前可见第一个照片索引；跳过标题头。 */
    private int firstVisiblePhotoIndex() {
        // Staggered: the smallest non-negative first position over all columns; GridLayoutManager
        // is a LinearLayoutManager and takes the second branch. Nothing visible returns 0.
        RecyclerView.LayoutManager lm = mList.getLayoutManager();
        int pos = Integer.MAX_VALUE;
        if (lm instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sm = (StaggeredGridLayoutManager) lm;
            int n = sm.getSpanCount();
            int[] a = new int[n]; sm.findFirstVisibleItemPositions(a);
            for (int v : a) if (v >= 0) pos = Math.min(pos, v);
        } else if (lm instanceof LinearLayoutManager) {
            pos = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
        if (pos == Integer.MAX_VALUE || pos < 0) return 0;
        // 从首个可见行前向，跳过标题头，第一个照片即起点。
        int row = Math.max(0, pos - topCount());
        for (int i = row; i < mFeed.rows.size(); i++) {
            Feed.Row r = mFeed.rows.get(i);
            if (r != null && !r.isHeader()) return Math.max(0, r.index);
        }
        return 0;
    }

    @Override public void onLongPress(int index) {
        // Enters select mode if needed, then adds the pressed photo. An unresolved index changes
        // nothing.
        PhotoItem p = mAdapter.photoAtRow(index);
        if (p == null) return;
        if (!mSel.on()) {
            mSel.enter();
            setSelectUi(true);
        }
        mSel.add(p.id);
        mAdapter.notifyDataSetChanged();
        onSelectionChanged();
    }

    @Override public void onSelectionChanged() {
        // 0 shows the prompt text, otherwise the selected count.
        mSelCount.setText(mSel.size() == 0 ? "选择照片" : "已选 " + mSel.size() + " 张");
    }

    /** 单张设为私密/取消私密。 */
    @Override public void onPrivAct(PhotoItem p, boolean toPriv) {
        // Ignored in select mode or while a request for this photo is pending. The busy flag is
        // set before the call and cleared by the second callback only if the view is still
        // attached.
        if (p == null || mSel.on() || mAdapter.busy(p.id)) return;
        mAdapter.setBusy(p.id, true);
        java.util.List<PhotoItem> one =
                java.util.Collections.singletonList(p);
        Batch.privSet(getContext(), one, toPriv, s -> dropPriv(p, toPriv),
                () -> { if (isAttachedToWindow() && mAdapter != null) mAdapter.setBusy(p.id, false); });
    }

    /** 私密动作成功：本页拿掉，交给 feed 收尾，再刷新/报空。 */
    private void dropPriv(PhotoItem p, boolean toPriv) {
        // Removes the photo from the feed, lets the feed update after the privacy change, then
        // refreshes the list and hint.
        if (!isAttachedToWindow() || mFeed == null || p == null) return;
        mFeed.removeId(p.id);
        mFeed.afterPrivAct(toPriv);
        afterDrop();
    }

    @Override public void onTrashAct(PhotoItem p, boolean direct) {
        // Same guards as onPrivAct. direct moves the photo without asking; otherwise a
        // confirmation sheet runs the purge.
        if (p == null || mSel.on() || mAdapter.busy(p.id)) return;
        if (direct) {
            // 直接移入：不再确认。
            doTrash(p, true);
        } else {
            // 彻底删除：二次确认。
            Sheet.of(getContext())
                    .title(getContext().getString(R.string.trash_purge_one))
                    .danger(getContext().getString(R.string.trash_purge), R.drawable.ic_trash,
                            () -> doTrash(p, false))
                    .cancel().show();
        }
    }

    private void doTrash(PhotoItem p, boolean direct) {
        // Also reached from the confirm sheet, so the adapter is checked again; busy follows the
        // same set/clear pattern as onPrivAct.
        if (p == null || mAdapter == null) return;
        mAdapter.setBusy(p.id, true);
        java.util.List<PhotoItem> one =
                java.util.Collections.singletonList(p);
        Batch.trashOp(getContext(), one, direct, s -> dropTrash(p),
                () -> { if (isAttachedToWindow() && mAdapter != null) mAdapter.setBusy(p.id, false); });
    }

    private void dropTrash(PhotoItem p) {
        // Nothing is removed if the view was detached while the request ran.
        if (!isAttachedToWindow() || mFeed == null || p == null) return;
        mFeed.removeId(p.id);
        afterDrop();
    }

    /** 列表/状态刷新 + 空兜底。 */
    private void afterDrop() {
        // Refreshes the whole list, then shows the empty text or hides the hint, and reports
        // success to the host.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        if (mFeed.isEmpty()) {
            mHint.setVisibility(VISIBLE);
            mHint.setText(mHost.emptyText());
        } else {
            mHint.setVisibility(GONE);
        }
        mHost.onLoaded("");
    }

    /** 按 feed 现有数据刷新列表与空提示。 */
    public void refreshFromFeed() {
        // Returns quietly before bind, when these are still null.
        if (mFeed == null || mAdapter == null || mHost == null) return;
        afterDrop();
    }

    // ---- 多选 ----

    /** DragSelect 查询是否处于选择态。 */
    @Override public boolean selecting() { return mSel.on(); }

    /** 划过某行加选（DragSelect 划过回调）。 */
    @Override public void onSweep(int row) {
        // DragSelect reports adapter positions, so topCount() is subtracted. Already selected
        // photos are skipped, so sweeping back over cells causes no redraw; sweeping only adds.
        PhotoItem p = mAdapter.photoAtRow(row - topCount());
        if (p == null || mSel.has(p.id)) return;
        mSel.add(p.id);
        mAdapter.notifyItemChanged(row - topCount());
        onSelectionChanged();
    }

    /** 切换选择态 UI。 */
    private void setSelectUi(boolean on) {
        // The host hears of the mode change before the list is padded again.
        mSelHead.setVisibility(on ? View.VISIBLE : View.GONE);
        mSelBar.setVisibility(on ? View.VISIBLE : View.GONE);
        mHost.onSelectMode(on);
        // 头/栏布局到下一帧才有实高：等排完再据实高重排列表，别量到 0。
        mSelHead.post(this::applyListPad);
    }

    /** 外部进选择态。 */
    public void beginSelect() {
        // No photo is preselected; the count shows the prompt until one is picked.
        if (mFeed == null || mSel.on()) return;
        mSel.enter();
        setSelectUi(true);
        onSelectionChanged();
    }

    /** 返回键先退选择。 */
    public boolean onBack() { if (mSel.on()) { exitSelect(); return true; } return false; }

    private void exitSelect() {
        // Repeat calls are no-ops, so reload can call this every time.
        if (!mSel.on()) return;
        mSel.exit();
        setSelectUi(false);
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void selectAllLoaded() {
        // Only photos already loaded in the feed; later pages are not included.
        for (PhotoItem p : mFeed.photos) mSel.add(p.id);
        mAdapter.notifyDataSetChanged();
        onSelectionChanged();
    }

    // ---- 选择流程动作 ----

    private void shareSelected() {
        List<PhotoItem> ps = mSel.items(mFeed);
        if (ps.isEmpty()) { toast("先选几张"); return; }
        Share.many(getContext(), ps);
    }

    private void starSelected() {
        List<PhotoItem> ps = mSel.items(mFeed);
        if (ps.isEmpty()) { toast("先选几张"); return; }
        // The number already featured is shown in the sheet title so the user can pick star or
        // unstar.
        int fnum = mSel.featuredCount(mFeed);
        Sheet.of(getContext())
                .title("已选 " + ps.size() + " 张，其中 " + fnum + " 张已经是精选")
                .item(getContext().getString(R.string.star), R.drawable.ic_star, () -> applyStar(ps, true))
                .item(getContext().getString(R.string.unstar), R.drawable.ic_star_border, () -> applyStar(ps, false))
                .cancel().show();
    }

    /** 精选：逐张打 star（已经是目标态的跳过），全部回来后退出选择模式。 */
    private void applyStar(List<PhotoItem> ps, boolean want) {
        // A one-element array so the callbacks can increment it. It counts skipped photos and
        // finished calls alike, and whichever step brings it to ps.size() ends the flow. Example:
        // 3 photos, 1 already in state → 1 after the loop, and the second callback reaches 3 and
        // exits. A failed call still counts but leaves featured unchanged.
        final int[] acc = {0};
        for (PhotoItem p : ps) {
            if (p.featured == want) { acc[0]++; continue; }
            Bg.run(() -> Session.call("star", Api.form("pid", String.valueOf(p.id))),
                    r -> {
                        acc[0]++;
                        if (r != null && r.ok()) p.featured = want;
                        if (acc[0] >= ps.size() && isAttachedToWindow()) {
                            mAdapter.notifyDataSetChanged();
                            toast(want ? "已加入精选" : "已取消精选");
                            exitSelect();
                        }
                    });
        }
        // When every photo was already in the wanted state no call is made, so the flow exits here
        // without a toast.
        if (acc[0] >= ps.size()) exitSelect(); // 全在目标态
    }

    /** 批量更多菜单：私密格走私密菜单，普通格走通用菜单；完成后重载。 */
    private void moreSelected() {
        List<PhotoItem> ps = mSel.items(mFeed);
        if (ps.isEmpty()) { toast("先选几张"); return; }
        // Whatever the menu does, the wall reloads, which also leaves select mode.
        Batch.Done reload = (r) -> reload();
        if (mFeed.isPrivacy()) Batch.privMenu(getContext(), ps, mFeed.privSub(), reload);
        else Batch.menu(getContext(), ps, reload);
    }

    private void albumSelected() {
        List<PhotoItem> ps = mSel.items(mFeed);
        if (ps.isEmpty()) { toast("先选几张"); return; }
        // The album picker's result text is shown before leaving select mode.
        AlbumPick.open(getContext(), ps, (r) -> { toast(r); exitSelect(); });
    }

    private void removeSelected() {
        // Without an action set by setRemove or setTrash the click does nothing.
        if (mOnRemove == null) return;
        List<PhotoItem> ps = mSel.items(mFeed);
        if (ps.isEmpty()) { toast("先选几张"); return; }
        mOnRemove.run(ps);
    }

    private void toast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }
}
