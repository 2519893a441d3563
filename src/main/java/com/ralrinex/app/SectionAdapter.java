package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Styled section feed adapter.
 *
 *  Each section is a row holding an inner RecyclerView: a horizontal list with
 *  bounded cell widths, or (for the "small" style) a non-scrolling wrapping grid.
 *  Horizontal scroll offsets are remembered per section key across binds. */
public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.VH> {

    /** Callbacks for the outer (mixed sections).
     *  - onCard(section, card)   = card tap.
     *  - onLongCard(s, card)     = card long-press.
     *  - onMore(section)         = the section's "more" trigger. */
    public interface OnSection {
        void onCard(Cards.Section s, CardItem card);
        void onLongCard(Cards.Section s, CardItem card);
        void onMore(Cards.Section s);
    }

    private final Context mCtx;
    private final OnSection mOn;
    private final List<Cards.Section> mSections = new ArrayList<Cards.Section>();

    public SectionAdapter(Context ctx, OnSection on) {
        mCtx = ctx; mOn = on; setHasStableIds(true);  // stable ids from section keys
    }

    public void setSections(List<Cards.Section> sections) {
        mSections.clear();
        if (sections != null) mSections.addAll(sections);
        notifyDataSetChanged();
    }

    /** Usable width of the feed; when it changes, cells are resized. */
    private int mViewport = 0;
    public void setViewport(int w) {
        // Zero, negative and unchanged widths are ignored, so no full rebind happens when nothing
        // changed.
        if (w > 0 && w != mViewport) { mViewport = w; notifyDataSetChanged(); }
    }

    /**
     * Ids come from the key's hash, so a section must keep its key across setSections calls to
     * keep its id.
     */
    @Override public long getItemId(int position) {
        // stable id from the section key
        return mSections.get(position).key.hashCode();
    }

    @Override public int getItemCount() { return mSections.size(); }

    // style → view type (parallel by index)
    private final java.util.List<String> mStyles = new ArrayList<String>();

    @Override public int getItemViewType(int position) {
        String st = mSections.get(position).style;
        int t = mStyles.indexOf(st);
        // View types are indexes into mStyles, assigned on first sight and never removed, so
        // onCreateViewHolder can map a type back to its style.
        if (t < 0) { mStyles.add(st); t = mStyles.size() - 1; }
        return t;
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
        String style = mStyles.get(vt);
        View row = LayoutInflater.from(mCtx).inflate(R.layout.item_section, parent, false);
        final VH vh = new VH(row);
        vh.cards = new CardAdapter(mCtx, style, cellWidth(style), new CardAdapter.OnCard() {
            @Override public void onCard(CardItem it) {
                // section is null after recycling, so a tap arriving on a recycled row is dropped.
                if (vh.section != null) mOn.onCard(vh.section, it);
            }
            @Override public void onLongCard(CardItem it) {
                if (vh.section != null) mOn.onLongCard(vh.section, it);
            }
        });
        if ("small".equals(style)) {
            // wrapping grid: the outer feed scrolls vertically only; the grid's height is
            // derived from measured child heights + column count (see WrapGridLayoutManager).
            vh.lm = new WrapGridLayoutManager(mCtx, smallSpan());
            vh.list.setNestedScrollingEnabled(false);
            vh.list.setOverScrollMode(View.OVER_SCROLL_NEVER);
            vh.cards.setGridInset(Ui.dp(mCtx, 5.0F));
        } else {
            vh.lm = new LinearLayoutManager(mCtx, LinearLayoutManager.HORIZONTAL, false);
        }
        vh.list.setLayoutManager(vh.lm);
        vh.list.setAdapter(vh.cards);
        return vh;
    }

    @Override public void onBindViewHolder(final VH vh, int position) {
        final Cards.Section sec = mSections.get(position);
        // Must run before key is replaced, so the previous section's scroll position is stored
        // under its own key, not the new one.
        saveOffset(vh);                        // persist before rebinding replaces `section`
        vh.section = sec;
        vh.key = sec.key;
        vh.title.setText(sec.title);

        // hidden when empty and for a lone “+ Add” section
        boolean onlyAdd = sec.cards.size() == 1 && sec.cards.get(0).isAdd();
        // sec.more must be non-null. The trigger shows only when it is non-empty and the row is
        // not a lone add card.
        vh.more.setVisibility((!sec.more.isEmpty() && !onlyAdd) ? View.VISIBLE : View.GONE);
        vh.more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mOn.onMore(sec); }
        });

        // every horizontal row gets a bounded cell width; small uses a dynamic
        // column count → column width derived from the span.
        if ("small".equals(sec.style) && vh.lm instanceof GridLayoutManager) {
            GridLayoutManager g = (GridLayoutManager) vh.lm;
            int span = smallSpan();
            // The span changes only when the viewport does. Setting it only on change avoids a
            // needless relayout.
            if (g.getSpanCount() != span) g.setSpanCount(span);
            vh.cards.setCellWidth(smallColWidth(span));
        } else {
            vh.cards.setCellWidth(cellWidth(sec.style));
        }
        vh.cards.setCards(sec.cards);

        // The orientation test is what keeps the small grid out of this restore.
        if (vh.lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) vh.lm).getOrientation() == LinearLayoutManager.HORIZONTAL) {
            // restore the remembered position; rows without one start at 0
            int[] off = mOffsets.get(sec.key);
            ((LinearLayoutManager) vh.lm).scrollToPositionWithOffset(
                    off == null ? 0 : off[0], off == null ? 0 : off[1]);
        }
    }

    @Override public void onViewRecycled(VH vh) {
        super.onViewRecycled(vh);
        saveOffset(vh);
        vh.section = null;
        vh.key = null;
    }

    private void saveOffset(VH vh) {
        if (vh.key == null || !(vh.lm instanceof LinearLayoutManager)) return;
        LinearLayoutManager lm = (LinearLayoutManager) vh.lm;
        // The wrapping grid also extends LinearLayoutManager but is vertical, so this check keeps
        // it out of the offset table.
        if (lm.getOrientation() != LinearLayoutManager.HORIZONTAL) return;
        int first = lm.findFirstVisibleItemPosition();
        // Nothing is visible (empty row or not yet laid out), so any earlier entry for this key is
        // kept.
        if (first < 0) return;
        View v = lm.findViewByPosition(first);
        // Measured from the padding edge because scrollToPositionWithOffset takes the offset from
        // there, so restoring puts the first card back at the same pixel.
        int left = (v == null) ? 0 : (v.getLeft() - vh.list.getPaddingLeft());
        mOffsets.put(vh.key, new int[] { first, left });
    }

    // keyed by stable section key, not position
    private final java.util.Map<String, int[]> mOffsets = new java.util.HashMap<String, int[]>();

    /** Dense grid sizing: a minimum cell width decides the column count
     *  for the available width. */
    private int smallSpan() {
        // For example, inner width 340 with cellMin 98 gives 3 columns of 113 each.
        int cellMin = Ui.dp(mCtx, 88.0F) + Ui.dp(mCtx, 10.0F);  // card + column gap
        return Math.max(1, smallInner() / cellMin);
    }
    private int smallColWidth(int span) { return smallInner() / Math.max(1, span); }
    private int smallInner() {
        int w = (mViewport > 0) ? mViewport : mCtx.getResources().getDisplayMetrics().widthPixels;
        // The floor of 1 keeps the span and column math positive on very narrow widths.
        return Math.max(1, w - Ui.dp(mCtx, 20.0F));
    }

    /** Cell width for a style; unknown styles get the default width. */
    private int cellWidth(String style) {
        if ("wide".equals(style)) {
            int w = (mViewport > 0) ? mViewport
                    : mCtx.getResources().getDisplayMetrics().widthPixels;
            // Wide cards take 74% of the width, for example 1080 becomes 799.
            return Math.round(w * 0.74f);
        } else if ("round".equals(style)) {
            return Ui.dp(mCtx, 74.0F);
        } else if ("small".equals(style)) {
            // This is only the width at creation; onBindViewHolder resets it whenever the span
            // changes.
            return smallColWidth(smallSpan());   // onBind recomputes from the current span
        } else {
            return Ui.dp(mCtx, 112.0F);  // normal + any unknown style
        }
    }

    /** GridLayoutManager for the dense small grid: width fills the measure spec,
     *  and the height is derived from measured children (rows × tallest cell).
     *  Scroll is disabled both ways. */
    static final class WrapGridLayoutManager extends GridLayoutManager {
        WrapGridLayoutManager(android.content.Context ctx, int span) { super(ctx, Math.max(1, span)); }

        @Override public boolean canScrollVertically() { return false; }
        @Override public boolean canScrollHorizontally() { return false; }

        @Override public void onMeasure(RecyclerView.Recycler rec, RecyclerView.State s, int wSpec, int hSpec) {
            int w = View.MeasureSpec.getSize(wSpec);
            int count = s.getItemCount();
            int span = Math.max(1, getSpanCount());
            // With no items or no known width there is nothing to sum, so the default measure is
            // used.
            if (count == 0 || w <= 0) { super.onMeasure(rec, s, wSpec, hSpec); return; }
            int usable = Math.max(1, w - getPaddingLeft() - getPaddingRight());
            int colW = Math.max(1, usable / span);
            // Ceiling division. For example, 7 cards over 3 columns gives 3 rows.
            int rows = (count + span - 1) / span;
            int h = getPaddingTop() + getPaddingBottom();
            for (int r = 0; r < rows; r++) {
                int rowMax = 0;
                for (int c = 0; c < span; c++) {
                    int pos = r * span + c;
                    if (pos >= count) break;
                    View child;
                    try {
                        // If any child can't be obtained, the whole row sum is dropped in favour
                        // of the default measure.
                        child = rec.getViewForPosition(pos);
                    } catch (RuntimeException scrapFault) {
                        // the view could not be obtained; fall back to the default measure
                        super.onMeasure(rec, s, wSpec, hSpec);
                        return;
                    }
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    if (lp == null) { lp = generateDefaultLayoutParams(); child.setLayoutParams(lp); }
                    int ws = View.MeasureSpec.makeMeasureSpec(colW, View.MeasureSpec.EXACTLY);
                    // A width of 0 is treated as MATCH_PARENT, so the cell fills its column
                    // exactly. WRAP_CONTENT is capped at the column width.
                    ws = ViewGroup.getChildMeasureSpec(ws, 0, lp.width == 0 ? -1 : lp.width);
                    // With an unspecified parent height the child reports its natural height. A
                    // fixed height stays exact.
                    int hs = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, lp.height);
                    child.measure(ws, hs);
                    int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                    if (ch > rowMax) rowMax = ch;
                    // Returns the measured view to the pool so layout can reuse it.
                    rec.recycleView(child);
                }
                h += rowMax;
            }
            int hMode = View.MeasureSpec.getMode(hSpec);
            // An exact parent height wins over the sum, and an AT_MOST limit caps it.
            if (hMode == View.MeasureSpec.EXACTLY) h = View.MeasureSpec.getSize(hSpec);
            else if (hMode == View.MeasureSpec.AT_MOST) h = Math.min(h, View.MeasureSpec.getSize(hSpec));
            setMeasuredDimension(w, Math.max(h, 0));
        }
    }

    /** Holder owns per-bind section state.
     *  lm is a horizontal LinearLayoutManager or the wrapping grid. */
    static final class VH extends RecyclerView.ViewHolder {
        final TextView title, more;
        final RecyclerView list;
        RecyclerView.LayoutManager lm;
        CardAdapter cards;
        Cards.Section section;   // current binding — card click handlers read this
        String key;
        VH(View v) {
            super(v);
            title = v.findViewById(R.id.sec_title);
            more = v.findViewById(R.id.sec_more);
            list = v.findViewById(R.id.sec_list);
        }
    }
}
