/*
 * Feeds a RecyclerView with CardItem rows, picking one of three item layouts from a style string
 * fixed at construction. "round" rows show a face photo, and all other styles show a Collage
 * cover. Callers fill the adapter through setCards or addCards. Changing the cell width or grid
 * inset rebinds everything, but only when the value really changes. On each bind, size() first
 * recomputes the item and cover dimensions, then the text, imagery and click handlers are applied;
 * when a holder is recycled, its Collage is released and any Glide face request is cleared.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一段里的卡片,按 style 分发版式:round 用头像,wide 用宽封面,其余用网格封面。
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.VH> {

    /**
     * Row callbacks: onCard fires on a plain tap, and onLongCard fires on a long press or, when
     * long press is skipped, on a tap of the title.
     */
    public interface OnCard {
        void onCard(CardItem it);
        void onLongCard(CardItem it);
    }

    /**
     * Maps a card's icon key to a drawable; a match makes onBindViewHolder draw that icon instead
     * of loading covers.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();
    static {
        ICONS.put("lock", R.drawable.ic_lock);
        ICONS.put("trash", R.drawable.ic_trash);
        ICONS.put("idcard", R.drawable.ic_idcard);
    }

    /**
     * Height-to-width factor for wide covers: a 320px cell gives round(320 × 0.5625) = 180px.
     */
    private static final float WIDE_RATIO = 9f / 16f;

    private final Context mCtx;
    private final OnCard mOnCard;
    private final String mStyle;
    private final List<CardItem> mCards = new ArrayList<>();
    /**
     * Item width in px; zero or less makes size() leave all layout params untouched.
     */
    private int mCellWidth = 0;
    /**
     * Margin in px added to all four sides of each item; 0 turns it off.
     */
    private int mGridInset = 0;

    /** 为 true 时不响应长按,改由点标题触发 onLongCard。 */
    private boolean mSkipLong;

    // 用 key 的 hash 做稳定 id。
    public CardAdapter(Context ctx, String style, int cellWidth, OnCard cb) {
        mCtx = ctx;
        // A null or empty style falls back to "card", so the switch in layoutOf never receives
        // null and picks the grid layout.
        mStyle = style == null || style.isEmpty() ? "card" : style;
        mCellWidth = cellWidth;
        mOnCard = cb;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged by getItemId rather
        // than by position.
        setHasStableIds(true);
    }

    /**
     * The caller's list is copied into mCards, so later edits to it do not reach the adapter; null
     * simply clears all rows.
     */
    public void setCards(List<CardItem> cards) {
        mCards.clear();
        if (cards != null) mCards.addAll(cards);
        notifyDataSetChanged();
    }

    /** 只追加新卡,不重建已有行。 */
    public void addCards(List<CardItem> cards) {
        if (cards == null || cards.isEmpty()) return;
        // The old size is the first new position: with 5 cards and 3 added, rows 5 to 7 are
        // announced.
        final int from = mCards.size();
        mCards.addAll(cards);
        notifyItemRangeInserted(from, cards.size());
    }

    /**
     * 卡片宽度,变了才重排。
     */
    public void setCellWidth(int w) {
        // Zero or negative widths are ignored and the previous width stays.
        if (w > 0 && w != mCellWidth) {
            mCellWidth = w;
            notifyDataSetChanged();
        }
    }

    /**
     * 开启后长按不生效,点标题走 onLongCard。
     */
    public void setSkipLongClick(boolean skip) { mSkipLong = skip; }

    /**
     * 按位取卡,越界返回 null。
     */
    public CardItem cardAt(int pos) {
        return pos >= 0 && pos < mCards.size() ? mCards.get(pos) : null;
    }

    /**
     * 格间距(px):每张卡四边加 margin、宽铺满。0 关掉。负数按 0。变了才重排。
     */
    public void setGridInset(int dp) {
        // The value is applied as pixels without conversion; -4 becomes 0, and an unchanged value
        // triggers no rebind.
        final int px = Math.max(0, dp);
        if (px != mGridInset) { mGridInset = px; notifyDataSetChanged(); }
    }

    @Override
    public long getItemId(int position) {
        // Cards with equal keys get equal ids, since the id is only the key's hash.
        return mCards.get(position).key.hashCode();
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout from mStyle; viewType is not consulted.
        final View v = LayoutInflater.from(mCtx).inflate(layoutOf(mStyle), parent, false);
        return new VH(v, mStyle);
    }

    private static int layoutOf(String style) {
        switch (style) {
            case "round": return R.layout.item_card_round;
            case "wide": return R.layout.item_card_wide;
            default: return R.layout.item_card_grid;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final VH h, int position) {
        final CardItem it = mCards.get(position);
        // Sizing runs on every bind because the width or inset may have changed since this holder
        // was last bound.
        size(h);
        h.title.setText(it.label());
        h.sub.setText(it.sub);
        // An empty subtitle is GONE so it takes no space in the row.
        h.sub.setVisibility(it.sub.isEmpty() ? View.GONE : View.VISIBLE);
        // Round holders have a face and no cover, and others the reverse, so only one branch runs
        // for a given holder.
        if (h.face != null) {
            paintFace(h, it);
        } else if (h.cover != null) {
            // 回收站卡一律用 trash 图标。
            final String showIcon = it.isTrash() ? "trash" : it.icon;
            final Integer res = ICONS.get(showIcon);
            // Order of precedence: the add placeholder first, then a mapped icon, then cover
            // photos; a trash card with covers still shows the trash icon.
            if (it.isAdd()) h.cover.showAdd();
            else if (res != null) h.cover.showIcon(res);
            else {
                // mosaic/wide 拼全部封面,其它风格只取第一张。
                boolean wide = "mosaic".equals(mStyle) || "wide".equals(mStyle);
                h.cover.load(wide ? it.covers : firstOf(it.covers));
            }
        }
        // Listeners are set afresh on each bind because holders are reused, and each closure
        // captures the card at this position.
        h.itemView.setOnClickListener(v -> mOnCard.onCard(it));
        // Each branch clears the listener of the other mode, so a recycled holder never keeps a
        // stale handler.
        if (mSkipLong) {
            // 不响应长按,改由点标题触发 onLongCard。
            h.itemView.setOnLongClickListener(null);
            h.title.setOnClickListener(v -> mOnCard.onLongCard(it));
        } else {
            h.title.setOnClickListener(null);
            h.itemView.setOnLongClickListener(v -> {
                mOnCard.onLongCard(it);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
        }
    }

    private void paintFace(@NonNull VH h, @NonNull CardItem it) {
        h.me.setVisibility(it.isMe ? View.VISIBLE : View.GONE);
        // With no face id, the pending Glide request and the image are cleared, so a reused view
        // does not keep showing someone else's photo.
        if (it.face <= 0) {
            Glide.with(mCtx).clear(h.face);
            h.face.setImageDrawable(null);
            return;
        }
        // DATA caches the fetched source bytes on disk; the placeholder also stands in when
        // loading fails.
        Glide.with(mCtx)
                .load(Session.faceUrl(it.face))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .placeholder(R.drawable.photo_holder)
                .error(R.drawable.photo_holder)
                .into(h.face);
    }

    /**
     * 按格宽定尺寸:封面高 wide 按 16:9,其余取方;round 的头像盒取正方。
     */
    private void size(@NonNull VH h) {
        final ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        // No params yet, or no cell width set: keep whatever the layout defines.
        if (lp == null || mCellWidth <= 0) return;
        int cell = mCellWidth;
        // The inset only applies when the params can hold margins.
        if (mGridInset > 0 && lp instanceof ViewGroup.MarginLayoutParams) {
            // 格间距:宽 match_parent、四边 margin,内容宽扣掉两侧 margin。
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mlp.setMargins(mGridInset, mGridInset, mGridInset, mGridInset);
            h.inset = true;
            // The content loses both side margins: cell 300 with inset 8 gives 284, and it is
            // never below 1.
            cell = Math.max(mCellWidth - mGridInset * 2, 1);
        } else {
            lp.width = mCellWidth;
            // h.inset remembers margins from an earlier bind, so they are zeroed only on holders
            // that had them.
            if (h.inset && lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
            }
            h.inset = false;
        }
        h.itemView.setLayoutParams(lp);
        int h0 = cell;      // grid 等高
        // Wide covers are 16:9: a 284 content width gives round(284 × 0.5625) = 160; other styles
        // stay square.
        if ("wide".equals(mStyle)) h0 = Math.round(cell * WIDE_RATIO);   // 16:9
        if (h.cover != null) {
            ViewGroup.LayoutParams cp = h.cover.getLayoutParams();
            cp.height = h0;
            h.cover.setLayoutParams(cp);
            // 封面圆角:wide 14dp,其余 10dp。
            h.cover.setRadiusDp("wide".equals(mStyle) ? 14f : 10f);
        }
        if (h.faceBox != null) {                                                        // round:头像盒取正方
            final ViewGroup.LayoutParams fp = h.faceBox.getLayoutParams();
            // The face box is square, sized to the cell minus the item's horizontal padding: 200
            // with 12 + 12 padding gives 176.
            fp.width = fp.height = Math.max(cell - (h.itemView.getPaddingStart() + h.itemView.getPaddingEnd()), 1);
            h.faceBox.setLayoutParams(fp);
            Ui.circle(h.face);                                                          // 头像裁成圆
        }
    }

    private static int[] firstOf(int[] covers) {
        // Returns a new array holding only the first cover, or an empty one for null or empty
        // input.
        return covers == null || covers.length == 0 ? new int[0] : new int[] {covers[0]};
    }

    @Override
    public void onViewRecycled(@NonNull VH h) {
        super.onViewRecycled(h);
        // Releases the Collage's loaded content and stops the face's Glide request, so a reused
        // holder starts clean.
        if (h.cover != null) h.cover.recycle();
        if (h.face != null) Glide.with(mCtx).clear(h.face);
    }

    /**
     * Views are looked up once per holder based on the style; fields for the other style stay
     * null, and the bind code tests for that.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView sub;
        final Collage cover;       // 非 round 风格的封面
        final ImageView face;      // round 风格的头像
        final View faceBox;        // round 风格:头像外框
        final TextView me;         // round 风格:「我」的标记
        boolean inset;             // 上次绑定时是否加了格间距 margin
        VH(@NonNull View v, @NonNull String style) {
            super(v);
            title = v.findViewById(R.id.title);
            sub = v.findViewById(R.id.sub);
            if ("round".equals(style)) {
                cover = null;
                face = v.findViewById(R.id.face);
                faceBox = v.findViewById(R.id.face_box);
                me = v.findViewById(R.id.me);
            } else {
                cover = v.findViewById(R.id.cover);
                face = null;
                faceBox = null;
                me = null;
            }
        }
    }
}
