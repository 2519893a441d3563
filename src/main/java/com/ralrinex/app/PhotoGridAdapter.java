package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for the photo grid.
 *
 * The feed is a list of Rows. Each Row is either a section header (spanning
 * the full grid width) or a photo, so we render by view type:
 * {@link #T_HEADER} or {@link #T_PHOTO}.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnPhoto {
        void onOpen(int index);
        void onSelectionChanged();
        /** A suspect decision: confirm or undo. */
        void onPrivAct(PhotoItem p, boolean confirm);
        /** A long-press landed on the photo at this feed row. */
        void onLongPress(int row);
        /** A trash decision: restore or purge. */
        void onTrashAct(PhotoItem p, boolean restore);
    }

    private static final int T_HEADER = 0;
    private static final int T_PHOTO = 1;

    private final Context mCtx;
    private final Feed mFeed;
    private final Selection mSel;
    /** Grid column count; a cell's width is the viewport over this. */
    private final int mSpan;
    private final OnPhoto mOnPhoto;
    /** Suspect mode: render the suspect card. */
    private final boolean mPrivCard;
    /** Photo ids with an action in flight; their buttons stay disabled. */
    private final Set<Integer> mBusy = new HashSet<>();
    /** The RecyclerView's width, set by the host; 0 until known. */
    private int mViewport = 0;
    /** Dark theme flag, set by the host. */
    private boolean mDark = false;

    public PhotoGridAdapter(Context ctx, Feed feed, Selection sel, int span,
                            OnPhoto onPhoto) {
        this(ctx, feed, sel, span, onPhoto, false);
    }

    /**
     * The suspect-mode card carries its yes / no text buttons inside the
     * cell, so it needs the adapter told.
     */
    public PhotoGridAdapter(Context ctx, Feed feed, Selection sel, int span,
                            OnPhoto onPhoto, boolean privCard) {
        mCtx = ctx;
        mFeed = feed;
        mSel = sel;
        mSpan = span;
        mOnPhoto = onPhoto;
        mPrivCard = privCard;
        // Stable ids let RecyclerView match cells across full rebinds; getItemId must return the
        // same id for a row every time.
        setHasStableIds(true);
    }

    /** Cells size themselves to the grid's width, which the host reports here. */
    public void setViewport(int px) {
        // Zero or negative widths are ignored, and an unchanged width skips the full rebind.
        if (px <= 0 || px == mViewport) {
            return;
        }
        mViewport = px;
        // Every cell's height derives from the viewport, so all rows must rebind, not just some.
        notifyDataSetChanged();
    }

    /** Day headers repaint in the theme's text colour. */
    public void setDark(boolean dark) {
        if (mDark == dark) {
            return;
        }
        mDark = dark;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        Feed.Row r = mFeed.rows.get(position);
        // Photo id is unique within a feed; a header offsets into the negatives.
        return r.isHeader() ? -(position + 1L) : r.photo.id;
    }

    @Override
    public int getItemViewType(int position) {
        return mFeed.rows.get(position).isHeader() ? T_HEADER : T_PHOTO;
    }

    @Override
    public int getItemCount() {
        return mFeed.rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inf = LayoutInflater.from(mCtx);
        if (type == T_HEADER) {
            return new HeaderVH(inf.inflate(R.layout.item_day, parent, false));
        }
        // Both layouts share the T_PHOTO view type. mPrivCard is fixed for the adapter's life, so
        // every photo holder of one adapter uses the same layout.
        return mPrivCard
                ? new PhotoVH(inf.inflate(R.layout.item_suspect, parent, false), true)
                : new PhotoVH(inf.inflate(R.layout.item_photo, parent, false), false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Feed.Row row = mFeed.rows.get(position);

        if (holder instanceof HeaderVH) {
            HeaderVH h = (HeaderVH) holder;
            h.label.setText(row.label);
            // The header text colour follows the theme.
            h.label.setTextColor(mDark ? 0xFFFFFFFF : 0xFF222222);
            // Span every column so the next section's photos wrap.
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            // Only StaggeredGridLayoutManager has a full-span flag; under any other manager the
            // header keeps its params.
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
            return;
        }

        final PhotoVH vh = (PhotoVH) holder;
        final PhotoItem p = row.photo;
        // Captured at bind: a tap opens row.index, while a long press reports the adapter position
        // at press time.
        final int row0 = row.index;

        // Size first so the image load below targets the final cell height.
        sizeCell(vh, p);

        // Overlays, painted from item state. Suspect cards lack some of these
        // children, so each is null-checked.
        if (vh.star != null) {
            vh.star.setVisibility(p.featured ? View.VISIBLE : View.GONE);
        }
        if (vh.play != null) {
            vh.play.setVisibility(p.isVideo() ? View.VISIBLE : View.GONE);
        }
        // Every overlay is repainted on each bind, because a recycled holder still shows the
        // previous photo's state.
        paintPick(vh, p);

        paintTick(vh, p);

        paintSuspect(vh, p);

        if (p.holder) {
            // Placeholder item: clear any pending Glide load first so a
            // recycled cell doesn't repaint its old photo.
            Glide.with(mCtx).clear(vh.image);
            vh.image.setImageResource(R.drawable.photo_holder);
        } else {
            // The signature is part of Glide's cache key, so a different PhotoVer.sig for this id
            // forces a fresh load. DATA caches the fetched bytes, not the cropped result.
            Glide.with(mCtx).load(Session.photoUrl(p.id, "thumb"))
                .signature(PhotoVer.sig(p.id))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .centerCrop()
                .placeholder(R.drawable.photo_holder)
                .error(R.drawable.photo_broken)
                .into(vh.image);
        }

        // Listeners are rebound on every bind since p and row0 change with recycling.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In selection mode a tap toggles the photo and repaints only its tick in place,
                // without notifying the adapter.
                if (mSel.on()) {
                    mSel.toggle(p.id);
                    paintTick(vh, p);
                    mOnPhoto.onSelectionChanged();
                } else {
                    mOnPhoto.onOpen(row0);
                }
            }
        });
        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // This may be RecyclerView.NO_POSITION (-1) if the row is pending an update;
                // isHeaderAt and photoAtRow accept that.
                mOnPhoto.onLongPress(vh.getBindingAdapterPosition());
                // Returning true consumes the press, so no click fires after it.
                return true;
            }
        });
    }

    /**
     * Size a cell's image to the grid's column width. Falls back to a fixed
     * height until the viewport is known.
     */
    private void sizeCell(PhotoVH vh, PhotoItem p) {
        ViewGroup.LayoutParams lp = vh.itemView.getLayoutParams();
        // Before the holder has layout params there is nothing to size; the cell keeps its
        // inflated size.
        if (lp == null) {
            return;
        }
        // The cell wraps its image, so the image height set below decides the row height.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vh.itemView.setLayoutParams(lp);

        ViewGroup.LayoutParams ilp = vh.image.getLayoutParams();
        // Until setViewport reports a width, use a fixed height: 150dp for suspect cards, 110dp
        // for photos.
        if (mViewport <= 0) {
            ilp.height = Ui.dp(mCtx, mPrivCard ? 150f : 110f);
            vh.image.setLayoutParams(ilp);
            return;
        }

        // Requires mSpan > 0, since the column width divides by it.
        if (mPrivCard) {
            // Suspect cards get a square frame, less a 10dp gap.
            int side = mViewport / mSpan - Ui.dp(mCtx, 10f);
            // Example: a 1080px viewport with 3 columns and 10dp as 30px gives 360 - 30 = 330. The
            // max keeps at least 1px when the gap exceeds the column.
            ilp.height = Math.max(side, 1);
            vh.image.setLayoutParams(ilp);
            return;
        }

        // Photos keep their own aspect ratio, less a 3dp gap.
        int cell = mViewport / mSpan - Ui.dp(mCtx, 3f);
        // Height is column width times ratio(). Example: cell 357 with ratio 1.5 gives 535.5,
        // rounded to 536.
        ilp.height = Math.round(cell * p.ratio());
        vh.image.setLayoutParams(ilp);
    }

    /**
     * The corner badge: the photo's pick score, shown only in scored feeds.
     */
    private void paintPick(PhotoVH vh, PhotoItem p) {
        if (vh.pick == null || mPrivCard) {
            // Suspect mode shows no pick badge.
            if (vh.pick != null) {
                vh.pick.setVisibility(View.GONE);
            }
            return;
        }
        // A zero or negative score, or an unscored feed, hides the badge.
        if (p.pick <= 0 || !mFeed.isScored()) {
            vh.pick.setVisibility(View.GONE);
            return;
        }
        // Star-scored feeds use the formatted badge; otherwise the plain number.
        vh.pick.setText(mFeed.isScoredStars()
                ? mCtx.getString(R.string.pick_badge_star, p.pick)
                : String.valueOf(p.pick));
        vh.pick.setVisibility(View.VISIBLE);
    }

    boolean busy(int id) {
        return mBusy.contains(id);
    }

    /**
     * Only the photo's own row rebinds. An id not in the feed still updates the set, with no
     * repaint.
     */
    void setBusy(int id, boolean on) {
        if (on) {
            mBusy.add(id);
        } else {
            mBusy.remove(id);
        }
        int row = rowOf(id);
        if (row >= 0) {
            notifyItemChanged(row);
        }
    }

    /** Whether the row at this position is a section header. */
    boolean isHeaderAt(int position) {
        // Out-of-range positions, including -1, give false instead of throwing.
        return position >= 0 && position < mFeed.rows.size()
                && mFeed.rows.get(position).isHeader();
    }

    private int rowOf(int id) {
        for (int i = 0; i < mFeed.rows.size(); i++) {
            PhotoItem q = mFeed.rows.get(i).photo;
            // Rows with no photo are skipped; the first matching row wins.
            if (q != null && q.id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The card's decision buttons: restore / purge in the trash view, confirm /
     * undo otherwise. Hidden while selecting; a busy photo locks both.
     */
    private void paintSuspect(PhotoVH vh, final PhotoItem p) {
        // Only layouts with both buttons get decision controls.
        if (vh.yes == null || vh.no == null) {
            return;
        }
        // These read state at bind time for painting. The click handlers check again, since
        // selection or busy may change without a rebind.
        final boolean selecting = mSel.on();
        final boolean busy = mBusy.contains(p.id);

        if (mFeed.isTrash()) {
            vh.yes.setVisibility(selecting ? View.GONE : View.VISIBLE);
            vh.no.setVisibility(selecting ? View.GONE : View.VISIBLE);
            vh.yes.setText(R.string.trash_restore);
            vh.no.setText(R.string.trash_purge);
            vh.yes.setEnabled(!busy);
            vh.no.setEnabled(!busy);
            vh.yes.setAlpha(busy ? 0.4f : 1f);
            vh.no.setAlpha(busy ? 0.4f : 1f);
            vh.yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!mSel.on() && !mBusy.contains(p.id)) {
                        mOnPhoto.onTrashAct(p, true);
                    }
                }
            });
            vh.no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!mSel.on() && !mBusy.contains(p.id)) {
                        mOnPhoto.onTrashAct(p, false);
                    }
                }
            });
            return;
        }

        final boolean wasSus = mFeed.isSuspect();

        // Confirm only exists in the suspect feed.
        vh.yes.setVisibility(selecting || !wasSus ? View.GONE : View.VISIBLE);
        vh.no.setVisibility(selecting ? View.GONE : View.VISIBLE);
        vh.yes.setText(R.string.priv_confirm);
        // The undo label depends on whether this is the suspect feed or another one.
        vh.no.setText(wasSus ? R.string.priv_unsuspect : R.string.priv_unprivate);

        vh.yes.setEnabled(!busy);
        vh.no.setEnabled(!busy);
        vh.yes.setAlpha(busy ? 0.4f : 1f);
        vh.no.setAlpha(busy ? 0.4f : 1f);

        vh.yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mSel.on() && !mBusy.contains(p.id)) {
                    mOnPhoto.onPrivAct(p, true);
                }
            }
        });
        vh.no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mSel.on() && !mBusy.contains(p.id)) {
                    mOnPhoto.onPrivAct(p, false);
                }
            }
        });
    }

    private void paintTick(PhotoVH vh, PhotoItem p) {
        if (vh.tick == null || vh.veil == null) {
            return;
        }
        // Outside selection mode both the tick and the veil are hidden.
        if (!mSel.on()) {
            vh.tick.setVisibility(View.GONE);
            vh.veil.setVisibility(View.GONE);
            return;
        }
        boolean on = mSel.has(p.id);
        vh.tick.setVisibility(View.VISIBLE);
        vh.tick.setImageResource(on ? R.drawable.tick_on : R.drawable.tick_off);
        // The veil darkens selected photos only.
        vh.veil.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof PhotoVH) {
            // Cancels any load still in flight, so it cannot land on the cell after it is reused.
            Glide.with(mCtx).clear(((PhotoVH) holder).image);
        }
    }

    /**
     * The photo a feed row carries, or null for a day header or a row out of
     * range.
     */
    public PhotoItem photoAtRow(int row) {
        if (row < 0 || row >= mFeed.rows.size()) {
            return null;
        }
        Feed.Row r = mFeed.rows.get(row);
        return r.isHeader() ? null : r.photo;
    }

    static final class PhotoVH extends RecyclerView.ViewHolder {
        final ImageView image;
        final View star;
        final View play;
        final TextView pick;
        final ImageView tick;
        final View veil;
        final TextView yes;
        final TextView no;

        PhotoVH(View v, boolean privCard) {
            super(v);
            if (privCard) {
                // Clip the card's children to its outline.
                v.setClipToOutline(true);
            }
            // findViewById gives null for ids a layout lacks, which is why the overlays are
            // null-checked. image is used unchecked, so every photo layout needs it.
            image = v.findViewById(R.id.image);
            star = v.findViewById(R.id.star);
            play = v.findViewById(R.id.play);
            pick = v.findViewById(R.id.pick);
            tick = v.findViewById(R.id.tick);
            veil = v.findViewById(R.id.veil);
            yes = v.findViewById(R.id.yes);
            no = v.findViewById(R.id.no);
        }
    }

    static final class HeaderVH extends RecyclerView.ViewHolder {
        final TextView label;

        HeaderVH(View v) {
            super(v);
            label = v.findViewById(R.id.label);
        }
    }
}
