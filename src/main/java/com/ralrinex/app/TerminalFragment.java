/*
 * The interconnect tab. Its rows open web management, WeChat, the frame list, frame adding and the
 * admin page. Each time the tab becomes visible (on resume when not hidden, or when shown again),
 * `load` asks `Hub.get` for the "terminal" data. `paint` fills the notes and rebuilds the frame
 * rows from that data. `mWebUrl` holds the last web address received, for the web row's click.
 */
package com.ralrinex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

/** 「互联」页（第 3 个页签）：网页管理、微信、相框；数据来自 act terminal。 */
public class TerminalFragment extends Fragment {

    /**
     * Stays "" until the first `paint`, so a tap before loading opens the web page with an empty
     * address.
     */
    private String mWebUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup box, Bundle state) {
        return inflater.inflate(R.layout.fragment_terminal, box, false);
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        Ui.padTop(v);
        v.findViewById(R.id.row_web).setOnClickListener(x -> WebHubActivity.open(requireContext(), mWebUrl));
        v.findViewById(R.id.row_wx).setOnClickListener(x -> WxActivity.open(requireContext()));
        v.findViewById(R.id.row_frame).setOnClickListener(x -> FramesActivity.open(requireContext()));
        v.findViewById(R.id.frame_empty).setOnClickListener(x -> FrameAddActivity.open(requireContext()));
        v.findViewById(R.id.action).setOnClickListener(x -> AdminActivity.open(requireContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips loading here; `onHiddenChanged` loads it once it is shown.
        if (!isHidden()) load();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 切页签只显隐，不走 onResume。
        if (!hidden) load();
    }

    private void load() {
        Hub.get(requireActivity(), "terminal", (d, msg) -> {
            // The reply can arrive after the fragment is detached or its view is destroyed; both
            // checks keep `paint` away from a view that is gone.
            if (isAdded() && getView() != null) paint(getView(), d);
        });
    }

    private void paint(View v, JSONObject d) {
        mWebUrl = d.optString("web_url", "");
        Ui.setLine(v.findViewById(R.id.wx_note), d.optString("wx_note", ""));
        Ui.setLine(v.findViewById(R.id.frame_note), d.optString("frame_note", ""));
        LinearLayout list = v.findViewById(R.id.frame_list);
        // The list is rebuilt on every paint, so repeated loads never stack duplicate rows.
        list.removeAllViews();
        JSONArray frames = Hub.arr(d, "frames");
        LayoutInflater inf = LayoutInflater.from(v.getContext());
        for (int i = 0; i < frames.length(); i++) {
            JSONObject f = frames.optJSONObject(i);
            // Entries that are not JSON objects are skipped, not drawn as blank rows.
            if (f == null) continue;
            View row = inf.inflate(R.layout.item_hub, list, false);
            ((TextView) row.findViewById(R.id.label)).setText(f.optString("name", "相框"));
            ((TextView) row.findViewById(R.id.note)).setText(f.optString("statustext", ""));
            // Each row keeps its own frame id; a missing id opens frame 0.
            int id = f.optInt("id", 0);
            row.setOnClickListener(x -> FrameActivity.open(requireContext(), id));
            list.addView(row);
        }
        // With no rows, the list is hidden and `frame_empty` shows instead; tapping it opens frame
        // adding.
        list.setVisibility(list.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.frame_empty).setVisibility(list.getChildCount() > 0 ? View.GONE : View.VISIBLE);
    }
}
