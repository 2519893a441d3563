/*
 * Draws one chat screen in either AI or keyword mode, chosen once from the fragment arguments. A
 * send from the input or from a sample chip adds the question bubble, plus a waiting bubble in AI
 * mode, then runs the request through Bg.run. Its done callback checks the round counter, fills a
 * reply Msg from the response, and adds that Msg to the adapter or refreshes it there. send, its
 * callback and newTopic share mRound, mAsking and mChatId, and newTopic bumps mRound so late
 * answers from an old topic are dropped. Reply bubbles show up to SHOW photos in a three-column
 * grid, followed by a "see all" line or a hint that depends on total, hasMore and scope.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个聊天界面。
 *
 * 两个模式，同一份代码画出来：
 *  · AI（会聊）：带 chatid 续着问，回答先给一个等待气泡，回来后填上。
 *  · 关键词：按词搜，搜过的词记下来当示例；结果里可能带 {@code scope}，
 *    有了它，「看全部」跳 {@link StreamActivity}。
 */
public class SearchFragment extends Fragment {

    /**
     * Argument key read in onCreate; only MODE_KW moves the fragment away from the AI default.
     */
    private static final String ARG_MODE = "mode";

    /** 气泡默认折叠的行数。 */
    private static final int FOLD_LINES = 6;

    /** 气泡里最多显示的照片数。 */
    private static final int SHOW = 9;

    public static final String MODE_AI = "ai";
    public static final String MODE_KW = "kw";

    private RecyclerView mList;
    private View mEmpty;
    private TextView mEmptyTitle;
    private FlowRow mSamples;
    private View mFoot;
    private EditText mInput;
    private TextView mSend;

    /**
     * The adapter outlives the view: onViewCreated creates it only when it is null, so messages
     * survive the view being destroyed and rebuilt while this fragment instance lives.
     */
    private Adapter mAdapter;
    private LinearLayoutManager mLm;

    /** @see SearchFragment#MODE_AI */
    private String mMode = MODE_AI;

    /** 后台会话 id。0 从头开一段。 */
    private int mChatId = 0;
    /** 这一句还在问。 */
    private boolean mAsking = false;
    /** 每开一个新话题加一，旧回调据此作废。 */
    private int mRound = 0;

    /**
     * Stores the mode in the arguments so onCreate can read it back, including after recreation.
     */
    public static SearchFragment of(String mode) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    /** @return 当前是 AI 模式。 */
    private boolean ai() {
        return MODE_AI.equals(mMode);
    }

    /** @return true 列表里已有消息。 */
    public boolean asked() {
        // Counts every message, the user's own questions included, so it turns true as soon as
        // send adds the first question.
        return mAdapter != null && mAdapter.getItemCount() > 0;
    }

    /** 开新话题：清掉对话，会话从头开。 */
    public void newTopic() {
        // Bumping the round first invalidates any request still in flight, because its callback
        // compares the round it captured and returns early.
        mRound++;
        mChatId = 0;
        // Reset here because the dropped callback returns before it would clear this flag.
        mAsking = false;
        if (mAdapter != null) {
            mAdapter.clear();
        }
        // Painting touches views, so it is skipped when there is no view yet; onViewCreated paints
        // later.
        if (getView() != null) {
            paintSend();
            paintEmpty();
        }
    }

    // ── 生命周期 ────────────────────────────────────────

    @Override
    public void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);
        Bundle args = getArguments();
        // Any value but MODE_KW, including missing arguments, keeps the AI default.
        if (args != null && MODE_KW.equals(args.getString(ARG_MODE))) {
            mMode = MODE_KW;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                             @Nullable Bundle saved) {
        return inflater.inflate(R.layout.fragment_search, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        mList = view.findViewById(R.id.list);
        mEmpty = view.findViewById(R.id.empty);
        mEmptyTitle = view.findViewById(R.id.empty_title);
        mSamples = view.findViewById(R.id.samples);
        mFoot = view.findViewById(R.id.foot);
        mInput = view.findViewById(R.id.input);
        mSend = view.findViewById(R.id.send);

        mInput.setHint(ai() ? R.string.search_ai_hint : R.string.search_kw_hint);
        Ui.padForKeyboard(mFoot);

        if (mAdapter == null) {
            mAdapter = new Adapter();
        }
        mLm = new LinearLayoutManager(requireContext());
        mList.setLayoutManager(mLm);
        mList.setAdapter(mAdapter);

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Both the search and the send IME actions submit; any other action returns false
                // so the keyboard handles it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    send();
                    return true;
                }
                return false;
            }
        });

        // Paints only after the adapter is attached, because paintEmpty reads its item count.
        paintSend();
        paintEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台时刷新列表。
        if (mAdapter != null) {
            // Rebinds every row, which redraws thumbnails and bubble state.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void paintSend() {
        // Disables sending while a request is out; send also checks mAsking on its own.
        mSend.setEnabled(!mAsking);
        mSend.setAlpha(mAsking ? 0.4f : 1f);
    }

    private void paintEmpty() {
        // When any message is present, the empty panel is hidden and its chips are left untouched.
        boolean empty = mAdapter.getItemCount() == 0;
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) {
            return;
        }
        mEmptyTitle.setText(ai() ? R.string.search_ai_empty : R.string.search_kw_empty);
        // The chips are rebuilt each time the empty panel shows, so the recent-search list
        // includes searches made since the last time.
        mSamples.removeAllViews();
        Context context = requireContext();
        int pad = Ui.dp(context, 14f);
        int vpad = Ui.dp(context, 7f);
        for (final String word : samples()) {
            TextView chip = new TextView(context);
            chip.setText(word);
            chip.setTextSize(14);
            chip.setTextColor(context.getColor(R.color.text));
            chip.setBackgroundResource(R.drawable.chip_off);
            chip.setPadding(pad, vpad, pad, vpad);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A chip acts like typing its word and pressing send, and send clears the
                    // input again.
                    mInput.setText(word);
                    send();
                }
            });
            mSamples.addView(chip);
        }
    }

    private List<String> samples() {
        // 关键词模式先给最近搜过的词；没有就给预设的几条。
        if (!ai()) {
            List<String> recent = Prefs.recentSearches(requireContext());
            if (!recent.isEmpty()) {
                return recent;
            }
        }
        String[] array = getResources().getStringArray(
                ai() ? R.array.search_ai_samples : R.array.search_kw_samples);
        return Arrays.asList(array);
    }

    // ── 发 ──────────────────────────────────────────────

    private void send() {
        // Allows one request at a time, so a second tap while asking is ignored.
        if (mAsking) {
            return;
        }
        final String query = mInput.getText().toString().trim();
        if (query.isEmpty()) {
            Toast.makeText(requireContext(), R.string.search_say, Toast.LENGTH_SHORT).show();
            return;
        }
        // Captures the mode and round now because the callback runs later, and by then newTopic
        // may have bumped mRound.
        final boolean ai = ai();
        final int round = mRound;

        mAsking = true;
        paintSend();
        mInput.setText("");
        Ui.hideKeyboard(mInput);

        if (!ai) {
            // Only keyword queries are stored as recent searches, which samples() later offers as
            // chips.
            Prefs.addRecentSearch(requireContext(), query);
        }

        final Msg question = new Msg(true, query);
        mAdapter.add(question);
        // AI 模式先放一个等待气泡；关键词模式不放。
        final Msg wait = ai ? new Msg(false, getString(R.string.search_waiting)) : null;
        if (ai) {
            wait.pending = true;
            mAdapter.add(wait);
        }
        paintEmpty();
        // Scrolls the question to the top so the answer below it comes into view.
        scrollTo(question);

        if (getActivity() instanceof Host) {
            ((Host) getActivity()).onAsked();
        }

        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return ai
                        // 带上 chatid 续接会话。
                        ? Session.call("ask",
                        Api.form("q", query, "chatid", String.valueOf(mChatId)), 120000)
                        : Session.call("search", Api.form("q", query));
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                if (round != mRound) {
                    // 已开新话题，丢掉旧结果。
                    return;
                }
                // Cleared before the isAdded check, so a detached fragment does not stay stuck in
                // the asking state.
                mAsking = false;
                if (!isAdded()) {
                    return;
                }
                paintSend();
                // Keyword mode has no waiting bubble, so a new reply Msg is created and appended.
                // AI mode fills the waiting bubble in place and refreshes only its row.
                Msg bubble = wait != null ? wait : new Msg(false, "");
                bubble.pending = false;
                fill(bubble, res, ai);
                if (wait == null) {
                    mAdapter.add(bubble);
                } else {
                    mAdapter.changed(bubble);
                }
                scrollTo(question);

                // fill has already turned a null result into the failure text.
                if (res == null) {
                    return;
                }
                if (res.reset()) {
                    // 会话失效，回登录页。
                    Session.kickToLogin(requireContext(), res.msg);
                }
            }
        });
    }

    /**
     * Null input gives the mode's failure text, and a result that is not ok shows the server
     * message, or the failure text when that message is empty. On success the AI chat id comes
     * from info, keeping the old id when info has none, and the answer, photos, count, has_more
     * flag and scope are copied into the bubble.
     */
    private void fill(Msg bubble, Api.Res res, boolean ai) {
        if (res == null) {
            bubble.text = getString(ai ? R.string.search_ai_fail : R.string.search_kw_fail);
            return;
        }
        if (!res.ok()) {
            bubble.text = res.msg != null && !res.msg.isEmpty()
                    ? res.msg
                    : getString(ai ? R.string.search_ai_fail : R.string.search_kw_fail);
            return;
        }

        if (ai) {
            mChatId = res.info.optInt("chatid", mChatId);
        }
        bubble.text = res.str("answer");
        // An empty answer gets the fixed found text in both modes, so a reply with only photos
        // still has a caption.
        if (bubble.text.isEmpty()) {
            bubble.text = getString(R.string.search_ai_found);
        }
        bubble.photos = photosOf(res.info.optJSONArray("photos"));
        // 总数以接口给的 count 为准，没给就用列表长度。
        bubble.total = res.info.optInt("count", bubble.photos.size());
        // Only the integer 1 counts as more; a missing key or any other value gives false.
        bubble.hasMore = res.info.optInt("has_more", 0) == 1;
        bubble.scope = scopeOf(res.info.optJSONObject("scope"));
    }

    private void scrollTo(Msg msg) {
        // Finds the message by identity, since Msg does not override equals. If the message is not
        // in the list or there is no layout manager, nothing scrolls.
        int pos = mAdapter.indexOf(msg);
        if (pos >= 0 && mLm != null) {
            mLm.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Skips entries that PhotoItem.from returns as null and any with an id of 0 or below; a
     * missing array gives an empty list, never null.
     */
    private static List<PhotoItem> photosOf(JSONArray array) {
        List<PhotoItem> out = new ArrayList<>();
        if (array == null) {
            return out;
        }
        for (int i = 0; i < array.length(); i++) {
            PhotoItem item = PhotoItem.from(array.optJSONObject(i));
            if (item != null && item.id > 0) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * 把 scope 整块收成有序的键值表，「看全部」带给 {@link StreamActivity}。没给返 null。
     */
    private static Map<String, String> scopeOf(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        // LinkedHashMap keeps the keys in the order the JSON object yields them, and optString
        // turns every value into a string, defaulting to empty.
        Map<String, String> out = new LinkedHashMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, obj.optString(key, ""));
        }
        return out;
    }

    // ── 数据 ─────────────────────────────────────────────

    private static final class Msg {
        /**
         * True for the user's own question, which selects the MeH layout through getItemViewType.
         */
        final boolean mine;
        String text;
        List<PhotoItem> photos;
        /** 接口给的照片总数。 */
        int total;
        /** 接口说还有更多。 */
        boolean hasMore;
        /** 已展开，不再按 {@link #FOLD_LINES} 折着。 */
        boolean expanded;
        /** 还在等回答。 */
        boolean pending;
        /**
         * 关键词结果的范围，「看全部」带着它跳 {@link StreamActivity}。
         * null = 没给，「看全部」直接用这批照片开 {@link PhotoActivity}。
         */
        Map<String, String> scope;

        /**
         * Null text becomes empty, so fill and the binders can call string methods on it.
         */
        Msg(boolean mine, String text) {
            this.mine = mine;
            this.text = text == null ? "" : text;
        }
    }

    // ── 列表 ─────────────────────────────────────────────

    private static final class MeH extends RecyclerView.ViewHolder {
        final TextView text;

        MeH(View view) {
            super(view);
            text = view.findViewById(R.id.text);
        }
    }

    /**
     * Holder for reply rows: avatar, a bubble with spinner and text, the photo grid and the line
     * beneath it.
     */
    private static final class BotH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final LinearLayout bubble;
        final ProgressBar spin;
        final TextView text;
        final GridLayout photos;
        final TextView more;

        BotH(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            bubble = view.findViewById(R.id.bubble);
            spin = view.findViewById(R.id.spin);
            text = view.findViewById(R.id.text);
            photos = view.findViewById(R.id.photos);
            more = view.findViewById(R.id.more);
        }
    }

    /**
     * An inner class because binding reads the fragment's mode and string resources.
     */
    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<Msg> mItems = new ArrayList<>();

        /**
         * Appends the message and notifies only the new last position.
         */
        void add(Msg msg) {
            mItems.add(msg);
            notifyItemInserted(mItems.size() - 1);
        }

        /**
         * Refreshes one row; a message no longer in the list, for example after clear, is ignored.
         */
        void changed(Msg msg) {
            int pos = mItems.indexOf(msg);
            if (pos >= 0) {
                notifyItemChanged(pos);
            }
        }

        int indexOf(Msg msg) {
            return mItems.indexOf(msg);
        }

        void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the user's own message and 0 is a reply; onCreateViewHolder maps these
            // types to MeH and BotH.
            return mItems.get(position).mine ? 1 : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (type == 1) {
                return new MeH(inflater.inflate(R.layout.item_chat_me, parent, false));
            }
            return new BotH(inflater.inflate(R.layout.item_chat_bot, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final Msg m = mItems.get(position);
            if (holder instanceof MeH) {
                ((MeH) holder).text.setText(m.text);
                return;
            }
            final BotH bh = (BotH) holder;
            // The avatar follows the fragment's mode, not anything stored in the message.
            bh.avatar.setImageResource(ai() ? R.drawable.ic_robot : R.drawable.ic_tab_search);
            bh.spin.setVisibility(m.pending ? View.VISIBLE : View.GONE);
            bh.text.setText(m.text);
            // Collapsed rows are capped at FOLD_LINES lines, and expanded rows have no limit.
            bh.text.setMaxLines(m.expanded ? Integer.MAX_VALUE : FOLD_LINES);
            // A pending bubble gets no click listener, so a waiting bubble cannot be expanded.
            bh.bubble.setOnClickListener(m.pending ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 只有真被截断了才展开。
                    if (!m.expanded && bh.text.getLayout() != null
                            && bh.text.getLayout().getEllipsisCount(
                            bh.text.getLineCount() - 1) > 0) {
                        // The ellipsis count of the last visible line is above zero only when the
                        // text was cut. Expanding then rebinds this row with no line limit.
                        m.expanded = true;
                        changed(m);
                    }
                }
            });
            paintPhotos(bh.photos, bh.more, m);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Rebuilds the grid on every bind because rows are recycled; with no photos, both the grid
         * and the line below are hidden.
         */
        private void paintPhotos(GridLayout grid, TextView more, final Msg m) {
            grid.removeAllViews();
            if (m.photos == null || m.photos.isEmpty()) {
                grid.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                return;
            }

            Context context = grid.getContext();
            grid.setVisibility(View.VISIBLE);
            // 三列网格，格宽按屏宽减去气泡两侧留白和头像算。
            int gap = context.getResources().getDimensionPixelSize(R.dimen.chat_grid_gap);
            int indent = context.getResources().getDimensionPixelSize(R.dimen.chat_bot_start)
                    + context.getResources().getDimensionPixelSize(R.dimen.chat_bot_end)
                    + context.getResources().getDimensionPixelSize(R.dimen.chat_avatar)
                    + context.getResources().getDimensionPixelSize(R.dimen.chat_avatar_gap);
            int width = context.getResources().getDisplayMetrics().widthPixels - indent - gap * 2;
            // For a 1080 px screen with a 200 px indent and a 4 px gap, width is 1080 - 200 - 8 =
            // 872 and each cell is 290 px; a cell is never smaller than 40 px.
            int cell = Math.max(40, width / 3);

            // 打开大图时的标题：关键词有 scope 的 title 就用它。
            final String title = ai() ? getString(R.string.search_ai_title)
                    : (m.scope != null && m.scope.get("title") != null
                    ? m.scope.get("title") : getString(R.string.search_ai_title));
            // At most SHOW tiles are drawn; for example, 14 photos show 9.
            int shown = Math.min(SHOW, m.photos.size());
            for (int i = 0; i < shown; i++) {
                final int index = i;
                final PhotoItem item = m.photos.get(i);
                FrameLayout tile = new FrameLayout(context);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = cell;
                params.height = cell;
                // The third column gets no right margin: i = 0 and 1 get the gap, i = 2 gets 0,
                // and i = 3 starts the next row.
                params.setMargins(0, 0, (i % 3 == 2) ? 0 : gap, gap);
                tile.setLayoutParams(params);

                ImageView thumb = new ImageView(context);
                thumb.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setBackgroundColor(context.getColor(R.color.cell));
                // Placeholder items show the static holder drawable and start no load.
                if (item.holder) {
                    thumb.setImageResource(R.drawable.photo_holder);
                } else {
                    // Glide adds the signature to its cache key, so a different PhotoVer signature
                    // for this id skips the cached copy. DiskCacheStrategy.DATA keeps the fetched
                    // source data on disk.
                    Glide.with(thumb)
                            .load(Session.photoUrl(item.id, "thumb"))
                            .signature(PhotoVer.sig(item.id))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .centerCrop()
                            .placeholder(R.drawable.photo_holder)
                            .error(R.drawable.photo_broken)
                            .into(thumb);
                }
                tile.addView(thumb);

                if (item.isVideo()) {
                    ImageView badge = new ImageView(context);
                    int size = Ui.dp(context, 18f);
                    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                            size, size, Gravity.BOTTOM | Gravity.END);
                    bp.setMargins(0, 0, Ui.dp(context, 4f), Ui.dp(context, 4f));
                    badge.setLayoutParams(bp);
                    badge.setImageResource(R.drawable.ic_kind_video);
                    badge.setColorFilter(0xFFFFFFFF);
                    tile.addView(badge);
                }

                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole photo list, not just the tiles shown, to PhotoActivity
                        // through Feed.shared, opening at this tile's index.
                        Feed.shared = Feed.photos(m.photos, title);
                        PhotoActivity.open(v.getContext(), index);
                    }
                });
                grid.addView(tile);
            }

            // 总数比显示的多，底下给一行「看全部」。
            int total = Math.max(m.total, m.photos.size());
            if (total > shown) {
                more.setVisibility(View.VISIBLE);
                more.setText(getString(R.string.search_all, total));
                more.setTextColor(context.getColor(R.color.brand));
                final String moreTitle = title;
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m.scope != null) {
                            // 有 scope：按范围开照片流。
                            StreamActivity.open(v.getContext(), m.scope, moreTitle);
                            return;
                        }
                        // 没有 scope：用这批照片开大图。
                        Feed.shared = Feed.photos(m.photos, moreTitle);
                        PhotoActivity.open(v.getContext(), 0);
                    }
                });
            } else if (m.hasMore) {
                // 还有更多但没给，只给一行提示，不可点。
                more.setVisibility(View.VISIBLE);
                // Reached when every listed photo is shown but the server flagged more, for
                // example 6 photos, count 6 and has_more 1.
                more.setText(R.string.search_ai_more);
                more.setTextColor(context.getColor(R.color.text_weak));
                // Clears the listener and clickability because a recycled row may still carry the
                // "see all" handler.
                more.setOnClickListener(null);
                more.setClickable(false);
            } else {
                more.setVisibility(View.GONE);
            }
        }
    }

    /** 宿主页面接收提问通知。 */
    public interface Host {
        /** 刚发出一次提问。 */
        void onAsked();
    }
}
