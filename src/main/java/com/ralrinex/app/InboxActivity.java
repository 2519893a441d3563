/*
 * Shows an inbox that merges messages from the album host with messages stored on the device,
 * newest first, and opens the matching screen when one is tapped. Fetching goes through load,
 * which calls Inbox.list inside Bg.run and handles the result in a Bg.Done callback. The first
 * page is merged with InboxLocal messages, and later pages are appended using the adapter's last
 * host id as the cursor. A selection mode swaps the normal header for a selection header and
 * bottom bar, through which picked messages are marked read or deleted before the list reloads.
 * The mLoading and mBusy flags keep fetches and actions from overlapping, and any response flagged
 * reset sends the user back to login.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息盒子：列出相册主机上的信和本机信（newer→older），
 * 点开进对应的页面；可进入选择态，把选中的信标已读或删除。
 */
public class InboxActivity extends AppCompatActivity implements InboxAdapter.Host {

    private RecyclerView mList;
    private SwipeRefreshLayout mRefresh;
    /**
     * Normal header; in selection mode it is hidden and mSelHead and mSelBar are shown instead,
     * and padList reads whichever is visible.
     */
    private View mHead;
    private View mSelHead;
    private View mSelBar;
    private TextView mSelCount;
    private TextView mSelAll;
    private TextView mReadAll;
    private TextView mHint;
    private View mSelectBtn;
    private View mBarRead;
    private View mBarDel;

    private InboxAdapter mAdapter;
    /**
     * True while a list fetch is pending; it blocks a second load and stops the scroll listener
     * from asking for more.
     */
    private boolean mLoading;
    /**
     * Guards readAll and actPicked so only one read-or-delete request is pending at a time;
     * markOne does not check it.
     */
    private boolean mBusy;

    public static void open(Context c) {
        c.startActivity(new Intent(c, InboxActivity.class));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The session is loaded before the load(true) call at the end of onCreate sends the first
        // request.
        Session.load(this);
        setContentView(R.layout.activity_inbox);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        mList = findViewById(R.id.list);
        mRefresh = findViewById(R.id.refresh);
        mHint = findViewById(R.id.hint);
        mHead = findViewById(R.id.head);
        mSelHead = findViewById(R.id.sel_head);
        mSelBar = findViewById(R.id.sel_bar);
        mSelCount = findViewById(R.id.sel_count);
        mSelAll = findViewById(R.id.sel_all);
        mReadAll = findViewById(R.id.read_all);
        mSelectBtn = findViewById(R.id.select);
        mBarRead = findViewById(R.id.bar_read);
        mBarDel = findViewById(R.id.bar_del);
        Ui.padBottom(mSelBar);

        mAdapter = new InboxAdapter(this, this);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Paging is considered only on downward scrolls, when no fetch is pending and the
                // adapter reports more pages.
                if (dy <= 0 || mLoading || !mAdapter.hasMore()) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // Prefetch threshold: with 60 rows, the next page is requested once the last
                // visible index reaches 56.
                if (lm.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 4) loadMore();
            }
        });
        // Header heights are zero until layout has run, so padding is applied in a posted
        // runnable.
        mHead.post(new Runnable() { @Override public void run() { padList(); } });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        mReadAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { readAll(); }
        });
        mSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Selection mode cannot be entered on an empty list.
                if (mAdapter.size() == 0) return;
                setSelecting(true);
            }
        });
        findViewById(R.id.sel_done).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setSelecting(false); }
        });
        mSelAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Acts as a toggle: when every row is already picked this clears them all,
                // otherwise it picks them all.
                mAdapter.pickAll(!mAdapter.allPicked());
                paintSel();
            }
        });
        mBarRead.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { actPicked(false); }
        });
        mBarDel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { actPicked(true); }
        });
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { load(true); }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // The first back press only leaves selection mode.
                if (mAdapter.selecting()) { setSelecting(false); return; }
                // Disabling this callback before dispatching again lets the default back handling
                // run; otherwise onBackPressed would land back in this callback.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        load(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 收件箱被标脏时重新拉取，否则只刷新视图。
        if (Dirty.takeInbox()) load(true);
        else if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void padList() {
        // Top padding equals the height of whichever header is showing, so the first row is not
        // hidden under it; the bottom leaves room for the selection bar plus 8dp, or 20dp
        // otherwise.
        int top = mAdapter.selecting() ? mSelHead.getHeight() : mHead.getHeight();
        int bot = mAdapter.selecting()
                ? (mSelBar.getHeight() + Ui.dp(this, 8))
                : Ui.dp(this, 20);
        mList.setPadding(mList.getPaddingLeft(), top, mList.getPaddingRight(), bot);
        // Keeps the pull-to-refresh spinner 12dp below the visible header.
        mRefresh.setProgressViewOffset(false, 0, top + Ui.dp(this, 12));
    }

    private void setSelecting(boolean on) {
        // The adapter mode is set first because paintSel and padList both read
        // mAdapter.selecting().
        mAdapter.setSelecting(on);
        mHead.setVisibility(on ? View.GONE : View.VISIBLE);
        mSelHead.setVisibility(on ? View.VISIBLE : View.GONE);
        mSelBar.setVisibility(on ? View.VISIBLE : View.GONE);
        mRefresh.setEnabled(!on);               // 勾选时别下拉刷新
        paintSel();
        // Posted so the newly shown header has been measured before padList reads its height.
        mSelHead.post(new Runnable() { @Override public void run() { padList(); } });
    }

    private void paintSel() {
        int n = mAdapter.pickedCount();
        mSelCount.setText(getString(R.string.inbox_picked, n));
        // 「全选」是开关：已全勾时显示「取消全选」。
        mSelAll.setText(mAdapter.allPicked() ? "取消全选" : getString(R.string.select_all));
        // With nothing picked, both bar actions are dimmed to 0.4 alpha and disabled; one pick
        // restores full alpha.
        float a = (n == 0) ? 0.4f : 1f;
        mBarRead.setAlpha(a);
        mBarDel.setAlpha(a);
        mBarRead.setEnabled(n > 0);
        mBarDel.setEnabled(n > 0);
    }

    private void paintHead() {
        boolean any = mAdapter.size() > 0;
        mSelectBtn.setVisibility(any ? View.VISIBLE : View.GONE);
        // The read-all action is hidden while selecting or when the adapter counts no unread
        // messages.
        mReadAll.setVisibility(mAdapter.selecting() || mAdapter.unreadCount() <= 0
                ? View.GONE : View.VISIBLE);
        if (!any) {
            // An empty list forces selection mode off, which also repaints the selection bar and
            // re-pads the list.
            setSelecting(false);
            mHint.setVisibility(View.VISIBLE);
            mHint.setText(R.string.inbox_empty);
        } else {
            mHint.setVisibility(View.GONE);
        }
    }

    // ====================================================================
    // 加载 / 翻页
    // ====================================================================

    private void load(final boolean reset) {
        // A call made while a fetch is pending is dropped, including a pull-to-refresh.
        if (mLoading) return;
        mLoading = true;
        if (reset && mAdapter.size() == 0) {
            mHint.setVisibility(View.VISIBLE);
            mHint.setText("正在读取…");
        }
        // Cursor for the request: 0 asks for the first page, otherwise the id of the last host
        // message already shown.
        final int before = reset ? 0 : mAdapter.lastHostId();
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Inbox.list(before); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                // The flag and spinner are cleared before the isFinishing check, so a finished
                // activity is not left marked as loading.
                mLoading = false;
                mRefresh.setRefreshing(false);
                if (isFinishing()) return;
                if (r != null && r.reset()) { Session.kickToLogin(InboxActivity.this, r.msg); return; }
                List<InboxItem> got = new ArrayList<InboxItem>();
                // Three outcomes: success takes the host list and unread count; a failed next page
                // only shows a toast; a failed first page falls back to local messages.
                if (r != null && r.ok()) {
                    got = Inbox.of(r.info.optJSONArray("list"));
                    Inbox.takeCount(InboxActivity.this, r.info);
                } else if (!reset) {
                    // 翻页失败：保留已有的信和翻页，提示原因。
                    Toast.makeText(InboxActivity.this, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // 请求失败：先摆出本机信，没有时再提示原因。
                    List<InboxItem> mine = InboxLocal.list(InboxActivity.this);
                    if (!mine.isEmpty()) {
                        // Local-only fallback is passed false for more pages, so the scroll
                        // listener will not page from it.
                        mAdapter.replace(mine, false);
                        paintHead();
                    } else if (mAdapter.size() == 0) {
                        mHint.setVisibility(View.VISIBLE);
                        mHint.setText(r == null ? "连不上相册主机" : r.msg);
                    }
                    return;
                }
                // A full page of 50 means another page may exist; 49 or fewer ends paging.
                boolean more = got.size() >= 50;
                if (reset) {
                    // 首页并入本机信。
                    mAdapter.replace(mergeFirst(got), more);
                } else {
                    mAdapter.append(got, more);
                }
                paintHead();
                // The selection count is repainted because the rows have just changed.
                if (mAdapter.selecting()) paintSel();
                mHead.post(new Runnable() { @Override public void run() { padList(); } });
            }
        });
    }

    /** 并入本机信：合库上后按 time newer→older。 */
    private List<InboxItem> mergeFirst(List<InboxItem> got) {
        // Only the first page is merged with local messages; later pages are host messages only.
        List<InboxItem> mine = InboxLocal.list(this);
        if (mine.isEmpty()) return got;
        List<InboxItem> all = new ArrayList<InboxItem>(got);
        all.addAll(mine);
        // Sorts by time in descending order: a.time 100 and b.time 200 give 100, so b comes first;
        // Collections.sort is stable, so equal times keep host messages ahead of local ones.
        Collections.sort(all, new Comparator<InboxItem>() {
            @Override public int compare(InboxItem a, InboxItem b) { return b.time - a.time; }
        });
        return all;
    }

    private void loadMore() {
        // A cursor of 0 or less means no host message is shown, for example after the local-only
        // fallback, so no next page is requested.
        if (mAdapter.lastHostId() <= 0) return;   // 没有主机上的信就不翻页。
        load(false);
    }

    // ====================================================================
    // 动作
    // ====================================================================

    /** 全部标已读：ids 空 = 全标；本机信先拍快照，回来后单独标读。 */
    private void readAll() {
        if (mBusy) return;
        mBusy = true;
        // Local messages are captured before the request, so only those present at the time of the
        // click are marked read.
        final List<InboxItem> mine = InboxLocal.list(this);
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Inbox.read(""); }   // ids 空 = 全标
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                mBusy = false;
                if (isFinishing()) return;
                if (r != null && r.reset()) { Session.kickToLogin(InboxActivity.this, r.msg); return; }
                // Local messages are marked read whenever the response is not a reset, even if the
                // host request failed.
                for (int i = 0; i < mine.size(); i++) InboxLocal.markRead(InboxActivity.this, mine.get(i));
                if (r != null && r.ok()) Inbox.setUnread(InboxActivity.this, r.info.optInt("unread", 0));
                else Toast.makeText(InboxActivity.this, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                // Reloads in every non-reset case so the list shows the new read state.
                load(true);
            }
        });
    }

    /** 把选中的信标已读或删除。 */
    private void actPicked(final boolean del) {
        if (mBusy) return;
        // The picked items are captured now, so the callback acts on this selection even if the
        // rows change meanwhile.
        final List<InboxItem> picked = mAdapter.picked();
        if (picked.isEmpty()) return;
        mBusy = true;
        final String ids = Inbox.joinHostIds(picked);
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // An empty id string means every picked message is local, so no host request is
                // made.
                if (ids.isEmpty()) {
                    // 全是本机信：不走主机，直接当成功。
                    return new Api.Res(1, "ok", new JSONObject());
                }
                return del ? Inbox.del(ids) : Inbox.read(ids);
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                mBusy = false;
                if (isFinishing()) return;
                if (r != null && r.reset()) { Session.kickToLogin(InboxActivity.this, r.msg); return; }
                if (r != null && r.ok()) {
                    // Host messages were handled by the request; only local ones are updated here,
                    // and only after success.
                    for (int i = 0; i < picked.size(); i++) {
                        InboxItem it = picked.get(i);
                        if (!it.local()) continue;
                        if (del) InboxLocal.delete(InboxActivity.this, it);
                        else InboxLocal.markRead(InboxActivity.this, it);
                    }
                    Inbox.takeCount(InboxActivity.this, r.info);
                    // On failure the selection is kept, so the user can retry.
                    setSelecting(false);
                    load(true);
                } else {
                    Toast.makeText(InboxActivity.this, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ====================================================================
    // Host
    // ====================================================================

    @Override
    public void onOpen(final InboxItem it) {
        // 未读的先标已读，再进对应页。
        if (it.unread) markOne(it);
        // Navigation does not wait for the mark-read request to finish.
        go(it);
    }

    @Override
    public void onTick(InboxItem it) {
        // Each tap toggles the pick, and the whole list is redrawn.
        it.picked = !it.picked;
        mAdapter.notifyDataSetChanged();
        paintSel();
    }

    @Override
    public void onLong(InboxItem it) {
        // A long press always picks the row instead of toggling it, and enters selection mode
        // first if needed.
        if (!mAdapter.selecting()) setSelecting(true);
        it.picked = true;
        mAdapter.notifyDataSetChanged();
        paintSel();
    }

    /** 标一封已读：本机信直接本地标，主机上的信发请求。 */
    private void markOne(final InboxItem it) {
        if (it.local()) {
            // Local messages are marked read at once, with no request.
            InboxLocal.markRead(this, it);
            it.unread = false;
            mAdapter.notifyDataSetChanged();
            paintHead();
            return;
        }
        // A host message without a positive id is left unread and no request is sent.
        if (it.id <= 0) return;
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Inbox.read(String.valueOf(it.id)); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (isFinishing()) return;
                // The row is shown as read even if the request failed; the unread count is only
                // taken from a successful response.
                it.unread = false;
                if (r != null && r.ok()) Inbox.takeCount(InboxActivity.this, r.info);
                mAdapter.notifyDataSetChanged();
                paintHead();
            }
        });
    }

    private void go(InboxItem it) {
        // Dispatches on the kind string; a kind not listed opens nothing, though onOpen may
        // already have marked it read.
        String k = it.kind;
        if ("comment".equals(k)) {
            openComment(it);
        } else if ("share".equals(k)) {
            MainActivity.openShare(this);
        } else if ("usb_ask".equals(k) || "usb_done".equals(k)) {
            UsbActivity.open(this);
        } else if ("invite".equals(k)) {
            PhonesActivity.open(this);
        } else if ("daily".equals(k)) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("scope", "daily");
            // The sid is sent only when positive, so the stream opens without it otherwise.
            if (it.sid > 0) params.put("sid", String.valueOf(it.sid));
            params.put("title", getString(R.string.inbox_daily));
            StreamActivity.open(this, params, getString(R.string.inbox_daily));
        } else if ("update".equals(k)) {
            Updater.Offer off = Updater.peekOffer();
            // With no stored update offer there is nothing to show, so only a toast appears.
            if (off == null) {
                Toast.makeText(this, R.string.inbox_gone, Toast.LENGTH_SHORT).show();
                return;
            }
            UpdateActivity.open(this, off.ver, off.notes);
        }
    }

    /** 进评论页：先向主机取这张照片的评论，成功才打开评论面板。 */
    private void openComment(final InboxItem it) {
        if (it.photo <= 0) {
            // 信里没有照片 id：直接提示。
            Toast.makeText(this, R.string.inbox_gone, Toast.LENGTH_SHORT).show();
            return;
        }
        final InboxActivity act = this;
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // The reply is only used to confirm that the photo can still be loaded; its
                // comment data is not read here.
                return Session.call("comments", Api.form("pid", String.valueOf(it.photo)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (isFinishing()) return;
                if (r == null || !r.ok()) {
                    Toast.makeText(act, R.string.inbox_gone, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 只带 id 和 type 的 PhotoItem。
                JSONObject fake = new JSONObject();
                // Minimal photo record holding just the id and the type.
                try { fake.put("id", it.photo); fake.put("type", "photo"); } catch (JSONException ignore) {}
                // The empty host callbacks mean changes made in the sheet are not reflected in the
                // inbox.
                CommentSheet.open(act, PhotoItem.from(fake), new CommentSheet.Host() {
                    @Override public void onCountChanged(int count) {}
                    @Override public void onCaptionChanged(String caption) {}
                    @Override public void onClosed() {}
                });
            }
        });
    }
}
