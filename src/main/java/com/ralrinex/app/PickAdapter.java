/*
 * Shows photo items as a grid of thumbnails in which a single tap toggles selection by photo id.
 * Items arrive through append and are held in mItems, while mPicked keeps the selected ids in tap
 * order. Both binding and tapping read mPicked through paintTick to draw the tick and the veil.
 * Every selection change, from a tap or from pickAll, ends by calling the OnPick listener so the
 * caller can read counts back from picked() or pickedIds().
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * 挑片宫格：点按即选（无需长按），右上角勾选图标，选中时显示遮罩。
 */
public class PickAdapter extends RecyclerView.Adapter<PickAdapter.VH> {

    /**
     * Called after every selection change; it carries no data, so the listener reads the state
     * back from the adapter.
     */
    public interface OnPick { void onPicked(); }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView tick;
        final View veil;
        final View star;   // 恒隐
        final View play;   // 视频角标
        VH(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            tick  = v.findViewById(R.id.tick);
            veil  = v.findViewById(R.id.veil);
            star  = v.findViewById(R.id.star);
            play  = v.findViewById(R.id.play);
        }
    }

    private final Context mCtx;
    private final OnPick mOn;
    private final List<PhotoItem> mItems = new ArrayList<>();
    /**
     * Selected photo ids in the order they were tapped; pickedIds emits them in this same order.
     */
    private final List<Integer> mPicked = new ArrayList<>();
    /**
     * Cell edge in pixels; 0 means not set yet, and binding then falls back to 110dp.
     */
    private int mCell = 0;

    public PickAdapter(Context ctx, OnPick on) {
        mCtx = ctx;
        mOn = on;
        // Stable ids come from PhotoItem.id in getItemId, so each id is expected to appear only
        // once in the list.
        setHasStableIds(true);
    }

    /** 格子边长像素；变化时整表重绘。 */
    public void setCell(int cell) {
        // Ignores zero, negative and unchanged sizes, so repeated layout passes with the same
        // width cause no full rebind.
        if (cell > 0 && cell != mCell) { mCell = cell; notifyDataSetChanged(); }
    }

    public void append(List<PhotoItem> more) {
        if (more == null || more.isEmpty()) return;
        // The old size is the first inserted position; with 10 items and 5 more, positions 10 to
        // 14 are reported.
        int at = mItems.size();
        mItems.addAll(more);
        notifyItemRangeInserted(at, more.size());
    }

    public void clear() {
        mItems.clear();
        // The selection is dropped along with the items; unlike pickAll, the OnPick listener is
        // not called here.
        mPicked.clear();
        notifyDataSetChanged();
    }

    /** 全选 / 清空。 */
    public void pickAll(boolean on) {
        mPicked.clear();
        // With on false the list stays empty, which is how clearing all is done.
        if (on) for (PhotoItem it : mItems) mPicked.add(it.id);
        notifyDataSetChanged();
        mOn.onPicked();
    }

    public int picked() { return mPicked.size(); }
    public int size() { return mItems.size(); }

    /** 已选 id，逗号分隔。 */
    public String pickedIds() {
        StringBuilder sb = new StringBuilder();
        // Example: picked ids 7, 3, 12 give "7,3,12"; nothing picked gives an empty string.
        for (Integer id : mPicked) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    @Override
    public long getItemId(int position) { return mItems.get(position).id; }

    @Override
    public int getItemCount() { return mItems.size(); }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.item_photo, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        final PhotoItem p = mItems.get(position);
        ViewGroup.LayoutParams lp = h.image.getLayoutParams();
        // Only the height is set; the width is left to the grid layout.
        int edge = mCell > 0 ? mCell : Ui.dp(mCtx, 110.0F);
        lp.height = edge;
        h.image.setLayoutParams(lp);
        h.play.setVisibility(p.isVideo() ? View.VISIBLE : View.GONE);
        h.star.setVisibility(View.GONE);
        paintTick(h, p);

        // Placeholder items skip loading; clearing first cancels any Glide request left on a
        // recycled view.
        if (p.holder) {
            Glide.with(mCtx).clear(h.image);
            h.image.setImageResource(R.drawable.photo_holder);
        } else {
            // PhotoVer.sig keys the cache entry, so a new version of the same id misses the cache;
            // DATA caches only the downloaded bytes.
            Glide.with(mCtx)
                    .load(Session.photoUrl(p.id, "thumb"))
                    .signature(PhotoVer.sig(p.id))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .placeholder(R.drawable.photo_holder)
                    .error(R.drawable.photo_broken)
                    .into(h.image);
        }

        // 点按切换选中状态
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer id = p.id;
                // id is boxed as Integer, so remove(Object) deletes the value rather than the
                // element at that index.
                if (mPicked.contains(id)) mPicked.remove(id);
                else mPicked.add(id);
                // Only this holder is repainted, not the whole list.
                paintTick(h, p);
                mOn.onPicked();
            }
        });
    }

    /** 勾选图标；选中时显示遮罩。 */
    private void paintTick(VH h, PhotoItem p) {
        boolean on = mPicked.contains(p.id);
        h.tick.setVisibility(View.VISIBLE);
        h.tick.setImageResource(on ? R.drawable.tick_on : R.drawable.tick_off);
        h.veil.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewRecycled(@NonNull VH h) {
        super.onViewRecycled(h);
        // Cancels the pending load so a recycled view does not receive an old image.
        Glide.with(mCtx).clear(h.image);
    }
}
