/*
 * Lists groups of similar photo pairs fetched with the "phashlist" call and lets the user move one
 * photo per group to the trash with the "phashdrop" call. A drop can target one row or, in
 * selection mode, every ticked group. DupAdapter holds the groups and their picked flags; this
 * activity switches the mode, swaps the normal header for the selection header and bar, and
 * re-pads the list once those views have a height. After a successful drop the matching groups are
 * removed locally, with no reload.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相似图复核：列出服务器给的相似照片组，逐组或勾选后批量把其中一张移入回收站。
 */
public class DupActivity extends AppCompatActivity implements DupAdapter.Host {

    /**
     * Uses a plain intent with no extras, because onCreate fetches the list itself.
     */
    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, DupActivity.class));
    }

    private RecyclerView mList;
    private SwipeRefreshLayout mRefresh;
    /**
     * mHead is shown only outside selection mode; mSelHead and mSelBar are shown only inside it
     * (see setSelecting).
     */
    private TextView mHint, mSub, mSelCount, mSelAll;
    private View mHead, mSelHead, mSelBar, mSelectBtn;

    private DupAdapter mAdapter;
    /**
     * True while a phashlist request is running. load returns early until the result arrives, so a
     * pull-to-refresh during the first load does not send a second request.
     */
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Session is loaded before the load() call at the end of onCreate issues Session.call.
        Session.load(this);
        setContentView(R.layout.activity_dup);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        mList = findViewById(R.id.list);
        mRefresh = findViewById(R.id.refresh);
        mHint = findViewById(R.id.hint);
        mSub = findViewById(R.id.sub);
        mHead = findViewById(R.id.head);
        mSelHead = findViewById(R.id.sel_head);
        mSelBar = findViewById(R.id.sel_bar);
        mSelCount = findViewById(R.id.sel_count);
        mSelAll = findViewById(R.id.sel_all);
        mSelectBtn = findViewById(R.id.select);

        // The selection bar gets bottom insets so its buttons stay clear of the system bar.
        Ui.padBottom(mSelBar);

        mAdapter = new DupAdapter(this, this);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.setAdapter(mAdapter);

        // Posted because the header has no height until it is laid out, and padList reads that
        // height.
        mHead.post(new Runnable() { public void run() { padList(); } });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        mSelectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Selection mode is refused on an empty list, since there would be nothing to
                // tick.
                if (mAdapter.size() == 0) {
                    Toast.makeText(DupActivity.this, "现在没有待确认的相似图", Toast.LENGTH_SHORT).show();
                    return;
                }
                setSelecting(true);
            }
        });
        findViewById(R.id.sel_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setSelecting(false); }
        });
        mSelAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles between all and none. With 3 groups and 2 ticked, allPicked is false, so
                // all 3 get ticked.
                mAdapter.pickAll(!mAdapter.allPicked());
                paintSel();
            }
        });
        // The three bar buttons act on the ticked groups, not on a single row.
        findViewById(R.id.bar_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dropPicked("left"); }
        });
        findViewById(R.id.bar_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dropPicked("right"); }
        });
        findViewById(R.id.bar_worse).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dropPicked("worse"); }
        });

        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() { load(); }
        });
        // 选择态下返回键只退出选择态。
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mAdapter.selecting()) { setSelecting(false); return; }
                // 禁用本回调再派发，让系统默认的返回接着走。
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        load();
    }

    // 回到本页时重绘一遍列表。
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * The list is padded at the top by the height of whichever header is visible, so the first row
     * starts below it. At the bottom it gets the bar height plus 8dp in selection mode, or 20dp
     * otherwise. The refresh spinner rests 12dp below the header, e.g. a 120px header puts it at
     * 120px + dp(12).
     */
    private void padList() {
        int head = (mAdapter.selecting() ? mSelHead : mHead).getHeight();
        int bottom = mAdapter.selecting()
                ? mSelBar.getHeight() + Ui.dp(this, 8)
                : Ui.dp(this, 20);
        mList.setPadding(mList.getPaddingLeft(), head, mList.getPaddingRight(), bottom);
        mRefresh.setProgressViewOffset(false, 0, head + Ui.dp(this, 12));
    }

    private void setSelecting(boolean on) {
        // When selection mode is switched off, the adapter clears every picked flag, so entering
        // it again starts with nothing ticked.
        mAdapter.setSelecting(on);
        mHead.setVisibility(on ? View.GONE : View.VISIBLE);
        mSelHead.setVisibility(on ? View.VISIBLE : View.GONE);
        mSelBar.setVisibility(on ? View.VISIBLE : View.GONE);
        mRefresh.setEnabled(!on);  // 选择态下禁用下拉刷新。
        paintSel();
        // Posted on mSelHead because a header that was just made visible is not measured yet.
        mSelHead.post(new Runnable() { public void run() { padList(); } });
    }

    private void paintSel() {
        int n = mAdapter.pickedCount();
        mSelCount.setText("已选 " + n + " 组");
        // The button reads "取消全选" only when every group is ticked; otherwise it offers select-all.
        mSelAll.setText(mAdapter.allPicked() ? "取消全选" : getString(R.string.select_all));
    }

    // ---------- 加载 ----------

    private void load() {
        if (mLoading) return;
        mLoading = true;

        // The loading hint appears only when the list is empty, so a refresh keeps the current
        // rows visible.
        if (mAdapter.size() == 0) {
            mHint.setVisibility(View.VISIBLE);
            mHint.setText("正在读取…");
        }

        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() { return Session.call("phashlist", Api.form()); }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                // Both flags are reset before the isFinishing check, so the loading guard and the
                // spinner never stay stuck.
                mLoading = false;
                mRefresh.setRefreshing(false);
                if (isFinishing()) return;
                if (res == null) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText("连不上相册主机");
                    return;
                }
                // A reset response sends the user to the login screen instead of showing an error.
                if (res.reset()) { Session.kickToLogin(DupActivity.this, res.msg); return; }
                if (!res.ok()) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(res.msg);
                    return;
                }

                JSONArray list = res.info.optJSONArray("list");
                // All groups are replaced in one step; rows are not merged with the previous list.
                mAdapter.replace(DupPair.of(list));

                int n = mAdapter.size();
                Ui.setLine(mSub, n > 0 ? n + " 组相似照片" : "");
                mSelectBtn.setVisibility(n > 0 ? View.VISIBLE : View.GONE);

                // An empty result also leaves selection mode, which hides the selection bar and
                // header.
                if (n == 0) {
                    setSelecting(false);
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText("现在没有待确认的相似图。\n新照片算出感知哈希之后才会出现。");
                } else {
                    mHint.setVisibility(View.GONE);
                }

                // The counter is repainted because replace swapped in new group objects.
                if (mAdapter.selecting()) paintSel();
                // The header line may have changed height, so the padding is measured again after
                // layout.
                mHead.post(new Runnable() { public void run() { padList(); } });
            }
        });
    }

    // ---------- 点开 ----------

    @Override
    public void onOpen(DupPair p, boolean left) {
        // 把这组的两张做成一个小列表再开大图，left 决定先看哪张。
        ArrayList<PhotoItem> miniRoll = new ArrayList<>();
        // Index 0 is side a (left) and index 1 is side b (right); the index passed to
        // PhotoActivity below picks between them.
        miniRoll.add(sideItem(p.a));
        miniRoll.add(sideItem(p.b));
        // Feed.shared must be set before PhotoActivity.open, so the viewer gets this two-photo
        // list.
        Feed.shared = Feed.photos(miniRoll, "相似的两张");

        PhotoActivity.open(this, left ? 0 : 1);
    }

    /**
     * Builds only the id, time and type fields that PhotoItem.from receives here. The catch
     * satisfies the checked exception declared by JSONObject.put.
     */
    private static PhotoItem sideItem(DupPair.Side s) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", s.id);
            o.put("time", s.time);
            o.put("type", s.type);
        } catch (JSONException ignore) {}
        return PhotoItem.from(o);
    }

    // ---------- 处理 ----------

    // 单组处理：包成只含这一组的列表，走同一个确认流程。
    @Override
    public void onDrop(DupPair p, int pid, String side) {
        // The group is wrapped in a one-item list so the side is resolved to an id by the same
        // idsOf path as a batch drop.
        ArrayList<DupPair> one = new ArrayList<>();
        one.add(p);
        confirmDrop(one, side);
    }

    // 长按：进入选择态并勾上这组。
    @Override
    public void onLong(DupPair p) {
        if (!mAdapter.selecting()) setSelecting(true);
        // This group is ticked even if selection mode was already on; other ticks are kept.
        p.picked = true;
        mAdapter.notifyDataSetChanged();
        paintSel();
    }

    @Override
    public void onTick(DupPair p) {
        // Flips this group's tick; the whole list is redrawn and the counter updated.
        p.picked = !p.picked;
        mAdapter.notifyDataSetChanged();
        paintSel();
    }

    private void dropPicked(String side) {
        // picked() returns the ticked groups in list order.
        List<DupPair> sel = mAdapter.picked();
        if (sel.isEmpty()) {
            Toast.makeText(this, "先勾选要处理的组", Toast.LENGTH_SHORT).show();
            return;
        }
        confirmDrop(sel, side);
    }

    private void confirmDrop(List<DupPair> groups, String side) {
        final int[] pids = idsOf(groups, side);
        // If no group yields an id greater than 0, nothing is asked and nothing is sent.
        if (pids.length == 0) return;

        // 丢之前先弹确认。
        Sheet.of(this).title(dropAsk(groups.size(), side))
                .danger("丢掉", R.drawable.ic_trash, new Runnable() { public void run() { sendDrop(pids); } })
                .cancel().show();
    }

    /**
     * Any side other than "left" or "right" gets the worse-photo wording, which matches the
     * fallback in idsOf. For example, n=3 with "right" gives "把选中 3 组的右边移入回收站？".
     */
    private static String dropAsk(int n, String side) {
        if ("left".equals(side)) {
            return n == 1 ? "把左边这张移入回收站？"
                    : "把选中 " + n + " 组的左边移入回收站？";
        }
        if ("right".equals(side)) {
            return n == 1 ? "把右边这张移入回收站？"
                    : "把选中 " + n + " 组的右边移入回收站？";
        }
        return n == 1 ? "把较差的一张移入回收站？"
                : "把选中 " + n + " 组里较差的一张移入回收站？星级低、技术分低、文件小的先丢。";
    }

    // left/right 丢该侧(a 即左、b 即右)；"worse" 或其它 → 丢较差的一张(p.worse)。
    // 返回去重后、大于 0 的 id 数组。
    private static int[] idsOf(List<DupPair> groups, String side) {
        // LinkedHashSet keeps first-seen order and drops repeats. For groups (a=7, b=9) and (a=7,
        // b=12) with "left", the result is [7], so photo 7 is sent once.
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        for (int i = 0; i < groups.size(); i++) {
            DupPair p = groups.get(i);
            int id = p.worse;
            if ("left".equals(side)) id = p.a.id;
            else if ("right".equals(side)) id = p.b.id;
            // Ids of 0 or less are skipped.
            if (id > 0) out.add(id);
        }
        int[] ids = new int[out.size()];
        int j = 0;
        for (int v : out) ids[j++] = v;
        return ids;
    }

    private void sendDrop(final int[] pids) {
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                // The ids go to the server as one comma-joined "pids" form field.
                return Session.call("phashdrop", Api.form("pids", join(pids)));
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                if (isFinishing()) return;
                // The server message is shown as a toast on both success and failure.
                Toast.makeText(DupActivity.this,
                        res == null ? "连不上相册主机" : res.msg, Toast.LENGTH_SHORT).show();
                if (res == null || !res.ok()) {
                    // On failure the list is left unchanged; a reset response also sends the user
                    // to the login screen.
                    if (res != null && res.reset()) Session.kickToLogin(DupActivity.this, res.msg);
                    return;
                }
                // 把含有已丢照片的组摘掉；余下的照旧。
                mAdapter.removeByPhotos(pids);
                int n = mAdapter.size();
                Ui.setLine(mSub, n > 0 ? n + " 组相似照片" : "");
                mSelectBtn.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
                // The same empty-state handling as load, so removing the last group leaves
                // selection mode.
                if (n == 0) {
                    setSelecting(false);
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText("现在没有待确认的相似图。\n新照片算出感知哈希之后才会出现。");
                } else if (mAdapter.selecting()) {
                    paintSel();
                }
            }
        });
    }

    /**
     * Joins with commas and no trailing comma, e.g. [7, 12] gives "7,12" and an empty array gives
     * "".
     */
    private static String join(int[] ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(ids[i]);
        }
        return sb.toString();
    }
}
