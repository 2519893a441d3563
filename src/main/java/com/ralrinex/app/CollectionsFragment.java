/*
 * Shows the album page as a list of card sections with pull-to-refresh. Data comes from the
 * "collections" call and is fetched off the main thread through Bg. The path is load → Bg callback
 * → mSections → showSections. showSections hands the list to SectionAdapter, sets the hint text,
 * and tints the header from the first positive cover id. A reload happens on pull, after a person
 * or set edit triggered by a long press, and on resume or unhide when Dirty.takeCollections() says
 * so. mSections lives on the fragment instance, so a recreated view reuses it instead of fetching
 * again.
 */
package com.ralrinex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.Callable;

/*
 * 相册页：分段卡片列表，下拉刷新。
 * 顶栏底色由 HeadTint 从第一张有效封面提取。
 */

public class CollectionsFragment extends Fragment implements SectionAdapter.OnSection {

    private RecyclerView mList;
    private SwipeRefreshLayout mRefresh;
    private TextView mHint;
    /**
     * Header view that HeadTint tints.
     */
    private View mHead;          // 顶栏，由 HeadTint 上色
    private HeadTint mTint;
    private SectionAdapter mAdapter;
    /**
     * Null until the first successful load. While null, load shows the loading and error hints,
     * and onViewCreated fetches.
     */
    private List<Cards.Section> mSections;


    @Override
    public View onCreateView(LayoutInflater i, ViewGroup p, Bundle s) {
        return i.inflate(R.layout.fragment_collections, p, false);
    }


    @Override
    public void onViewCreated(View v, Bundle s) {
        mList = v.findViewById(R.id.list);
        mRefresh = v.findViewById(R.id.refresh);
        mHint = v.findViewById(R.id.hint);
        mHead = v.findViewById(R.id.head);
        mTint = new HeadTint(mHead);
        Ui.padTop(mHead);

        mAdapter = new SectionAdapter(requireContext(), this);
        mList.setLayoutManager(new LinearLayoutManager(requireContext()));
        mList.setAdapter(mAdapter);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { load(); }
        });

        // Posted so the header height and list width are measured. The isAdded check covers the
        // runnable running after the fragment is detached.
        mHead.post(new Runnable() { @Override public void run() {
            if (!isAdded()) return;
            // Pads the list content by the header's height and places the refresh spinner 12dp
            // below the header.
            mList.setPadding(0, mHead.getHeight(), 0, Ui.dp(requireContext(), 20));
            mRefresh.setProgressViewOffset(false, 0,
                    mHead.getHeight() + Ui.dp(requireContext(), 12));
            // The list width is only known after layout, which is why this happens here and not
            // right after setAdapter.
            mAdapter.setViewport(mList.getWidth());
        }});

        // 已有数据就直接用，不重拉
        if (mSections == null) load(); else showSections();
    }


    @Override
    public void onHiddenChanged(boolean h) {
        super.onHiddenChanged(h);
        // Called with false when the fragment is shown again through show/hide. onResume covers
        // returning while already visible.
        if (!h) maybeReload();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) maybeReload();
    }


    private void maybeReload() {
        // Reloads only when Dirty.takeCollections() returns true. A hidden fragment does not reach
        // this from onResume.
        if (Dirty.takeCollections()) load();
    }


    private void load() {
        // The loading text appears only on the first load. A refresh keeps the current list on
        // screen.
        if (mSections == null) { mHint.setVisibility(View.VISIBLE); mHint.setText("正在整理…"); }
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Session.call("collections", null); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res res) {
                // The result may arrive after the fragment is detached. Views and requireContext()
                // are unusable then.
                if (!isAdded()) return;
                // Stops the spinner on both success and failure.
                mRefresh.setRefreshing(false);
                if (res != null && res.ok()) {
                    mSections = Cards.sectionsOf(res.info);
                    // has_me of 1 means true. A missing or other value means false.
                    Session.setHasMe(res.info.optInt("has_me", 0) == 1);
                    showSections();
                } else {
                    // On failure an existing list stays as it is. The error hint replaces the
                    // content only when nothing was loaded yet.
                    if (mSections == null) { mHint.setVisibility(View.VISIBLE);
                        mHint.setText((res == null ? "连不上相册主机" : res.msg) + "\n下拉可以再试一次。"); }
                    // When res.reset() is true, the user is sent to login and the host activity is
                    // finished.
                    if (res != null && res.reset()) {
                        Session.kickToLogin(requireContext(), res.msg);
                        requireActivity().finish();
                    }
                }
            }
        });
    }


    /** Lists mSections; none gives the empty hint, some tint the header. */
    private void showSections() {
        mAdapter.setSections(mSections);
        if (mSections.isEmpty()) {
            mHint.setVisibility(View.VISIBLE);
            mHint.setText("相册里还没有照片。\n先在电脑上打开相册网页传一些进去，分析跑完之后这里就会有人物、地点和相册。");
        } else {
            mHint.setVisibility(View.GONE);
            tint();
        }
    }

    /**
     * Scans sections and cards in order and uses the first cover whose first id is above 0. If
     * none matches, the header keeps whatever tint it had.
     */
    private void tint() {
        for (Cards.Section sec : mSections)
            for (CardItem c : sec.cards)
                if (c.covers.length > 0 && c.covers[0] > 0) { mTint.from(c.covers[0]); return; }
    }


    @Override public void onCard(Cards.Section sec, CardItem c) {
        Go.card(requireContext(), c);
    }

    @Override public void onMore(Cards.Section sec) {
        Go.more(requireContext(), sec);
    }


    /*
    * 长按：人物段打开人物编辑，其它能转成集合的打开集合编辑
    */
    @Override public void onLongCard(Cards.Section sec, CardItem c) {
        // sec may be null. Only a section whose more value is "persons" opens the person editor.
        if (sec != null && "persons".equals(sec.more)) {
            // Both callbacks just reload the page to pick up the edit.
            PersonEdit.open(requireContext(), c.sid, c.name, c.relation, c.isMe, c.count,
                    new PersonEdit.Done() { @Override public void run(CardItem p) { load(); } },
                    new Runnable() { @Override public void run() { load(); } });
            return;
        }
        NamedSet set = NamedSet.of(c);
        // Cards that NamedSet.of cannot turn into a set ignore the long press.
        if (set == null) return;
        SetEdit.open(requireContext(), set, new SetEdit.Done() {
            @Override public void run(NamedSet s, boolean hidden) { load(); }
        });
    }

}
