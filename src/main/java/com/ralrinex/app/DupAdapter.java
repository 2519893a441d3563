/*
 * Holds the list of similar-photo groups and a selection-mode flag, and binds each group as two
 * thumbnails, each with a date and star line. Taps go to the Host. In selection mode a tap on
 * either thumbnail, the tick or the whole row calls onTick. Outside it, a thumbnail tap calls
 * onOpen and the three buttons call onDrop. The picked state lives on the DupPair objects
 * themselves, so the counts come from scanning mItems. Every change to data or mode calls
 * notifyDataSetChanged.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 相似图列表的适配器。
 */
public class DupAdapter extends RecyclerView.Adapter<DupAdapter.VH> {

    // 列表上的点击、长按与处理交给宿主。
    public interface Host {
        /**
         * leftSide is true for side a and false for side b.
         */
        void onOpen(DupPair p, boolean leftSide);
        void onDrop(DupPair p, int pid, String side); // side: left/right/worse
        /**
         * The host flips p.picked itself and then redraws this adapter.
         */
        void onTick(DupPair p);
        void onLong(DupPair p);
    }

    /**
     * The group order comes from replace; each item's picked flag is the selection state.
     */
    private final List<DupPair> mItems = new ArrayList<>();
    private final Context mCtx;
    private final Host mHost;

    private boolean mSelecting;

    DupAdapter(Context ctx, Host host) {
        mCtx = ctx;
        mHost = host;
    }

    // ---------- 勾选态 ----------

    void setSelecting(boolean on) {
        // A call that does not change the mode returns early, so no redraw happens and no ticks
        // are lost.
        if (mSelecting == on) return;
        mSelecting = on;
        if (!on) for (int i = 0; i < mItems.size(); i++) mItems.get(i).picked = false;
        notifyDataSetChanged();
    }

    boolean selecting() {
        return mSelecting;
    }

    // ---------- 数据 ----------

    void replace(DupPair[] v) {
        mItems.clear();
        // A null array leaves the list empty.
        if (v != null) for (int i = 0; i < v.length; i++) mItems.add(v[i]);
        notifyDataSetChanged();
    }

    // 把含有其中任一张的组摘掉。
    void removeByPhotos(int[] pids) {
        if (pids == null || pids.length == 0) return;
        // The loop runs backwards, so removing index i does not shift items that have not been
        // visited yet. break stops checking a group once it is removed. With pids [9] and groups
        // (7,9), (3,4), (9,12), the third group is removed first, then the first.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            DupPair p = mItems.get(i);
            for (int j = 0; j < pids.length; j++) {
                if (p.has(pids[j])) { mItems.remove(i); break; }
            }
        }
        notifyDataSetChanged();
    }

    int size() {
        return mItems.size();
    }

    // ---------- 勾选 ----------

    int pickedCount() {
        int n = 0;
        // Counted with a full scan on every call, because the flags are on the items.
        for (int i = 0; i < mItems.size(); i++) if (mItems.get(i).picked) n++;
        return n;
    }

    boolean allPicked() {
        // This is false for an empty list, so the select-all label shows there.
        return size() > 0 && pickedCount() >= size();
    }

    void pickAll(boolean on) {
        for (int i = 0; i < mItems.size(); i++) mItems.get(i).picked = on;
        notifyDataSetChanged();
    }

    List<DupPair> picked() {
        // Returns a new list, so later changes to mItems do not alter what the caller holds.
        ArrayList<DupPair> out = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).picked) out.add(mItems.get(i));
        }
        return out;
    }

    // ---------- RecyclerView ----------

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.item_dup, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        // p is captured by the listeners below; they are rebuilt on every bind because a recycled
        // row may now show a different group.
        final DupPair p = mItems.get(pos);

        bindSide(h.imgA, h.metaA, p.a, p);
        bindSide(h.imgB, h.metaB, p.b, p);

        // 勾选态显示勾，隐藏处理按钮。
        boolean sel = mSelecting;
        h.actions.setVisibility(sel ? View.GONE : View.VISIBLE);
        h.tick.setVisibility(sel ? View.VISIBLE : View.GONE);
        h.tick.setImageResource(p.picked ? R.drawable.tick_on : R.drawable.tick_off);

        h.imgA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSelecting) mHost.onTick(p);
                else mHost.onOpen(p, true);
            }
        });
        h.imgB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSelecting) mHost.onTick(p);
                else mHost.onOpen(p, false);
            }
        });

        // 长按行或缩略图：交给宿主进入勾选态并勾上这组。
        View.OnLongClickListener lc = new View.OnLongClickListener() {
            public boolean onLongClick(View v) { mHost.onLong(p); return true; }
        };
        // The same long-press listener goes on the row and both thumbnails, so a long press
        // anywhere calls onLong.
        h.itemView.setOnLongClickListener(lc);
        h.imgA.setOnLongClickListener(lc);
        h.imgB.setOnLongClickListener(lc);

        // 勾选态下点整行也翻勾。
        if (mSelecting) {
            h.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { mHost.onTick(p); }
            });
        } else {
            // setClickable(false) is needed because setOnClickListener turns clickability on even
            // for a null listener. A row reused from selection mode would otherwise still react to
            // taps.
            h.itemView.setOnClickListener(null);
            h.itemView.setClickable(false);
        }
        h.tick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { mHost.onTick(p); }
        });

        // 三个处理按钮交给 mHost。
        h.dropLeft.setOnClickListener(new View.OnClickListener() {
            // Each button passes the photo id for its side: a.id, b.id, or the group's worse id.
            public void onClick(View v) { mHost.onDrop(p, p.a.id, "left"); }
        });
        h.dropRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { mHost.onDrop(p, p.b.id, "right"); }
        });
        h.dropWorse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { mHost.onDrop(p, p.worse, "worse"); }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    // 回收时取消缩略图的加载。
    @Override
    public void onViewRecycled(VH h) {
        // Pending loads are cancelled, so a late thumbnail does not land in a row now bound to
        // another group.
        Glide.with(mCtx).clear(h.imgA);
        Glide.with(mCtx).clear(h.imgB);
    }

    private void bindSide(ImageView iv, TextView meta, DupPair.Side s, DupPair p) {
        // The thumbnail is center-cropped into the cell, with the cell colour shown until it
        // loads.
        Glide.with(mCtx)
                .load(Session.photoUrl(s.id, "thumb"))
                .signature(PhotoVer.sig(s.id))
                .placeholder(R.color.cell)
                .centerCrop()
                .into(iv);

        // The side chosen by worseOf is drawn in the danger colour and tagged "较差".
        boolean loser = s.worseOf(p);
        meta.setText(sideText(s, loser));
        meta.setTextColor(ContextCompat.getColor(mCtx, loser ? R.color.danger : R.color.text));
    }

    private String sideText(DupPair.Side s, boolean loser) {
        StringBuilder sb = new StringBuilder();
        String d = dayOf(s.time);
        // The date part and its spacing are left out when dayOf returns an empty string.
        if (!d.isEmpty()) sb.append(d).append("  ");
        sb.append(stars(s.stars));
        if (loser) sb.append("  较差");
        return sb.toString();
    }

    private static String stars(int n) {
        // Clamped to 1..5, so 0 shows one filled star and 7 shows five. For example, 3 gives
        // "★★★☆☆".
        if (n < 1) n = 1;
        if (n > 5) n = 5;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) sb.append(i < n ? "★" : "☆");
        return sb.toString();
    }

    private static String dayOf(int unix) {
        // Times of 0 or less show no date.
        if (unix <= 0) return "";
        Calendar now = Calendar.getInstance();
        Calendar t = Calendar.getInstance();
        // Seconds are multiplied by 1000L as a long, so large timestamps do not overflow int.
        t.setTimeInMillis(unix * 1000L);
        // The year is dropped when it matches the current year in the device time zone; otherwise
        // the full date is shown, e.g. "2019年3月5日".
        String pat = (t.get(Calendar.YEAR) == now.get(Calendar.YEAR))
                ? "M月d日" : "yyyy年M月d日";
        return new SimpleDateFormat(pat, Locale.CHINA).format(new Date(unix * 1000L));
    }

    // ---------- 视图 ----------

    static class VH extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        final ImageView imgA, imgB;
        final TextView metaA, metaB;
        final View actions;
        final TextView dropLeft, dropRight, dropWorse;
        final ImageView tick;

        VH(View v) {
            super(v);
            imgA = v.findViewById(R.id.img_a);
            imgB = v.findViewById(R.id.img_b);
            metaA = v.findViewById(R.id.meta_a);
            metaB = v.findViewById(R.id.meta_b);
            actions = v.findViewById(R.id.row_actions);
            dropLeft = v.findViewById(R.id.drop_left);
            dropRight = v.findViewById(R.id.drop_right);
            dropWorse = v.findViewById(R.id.drop_worse);
            tick = v.findViewById(R.id.tick);
        }
    }
}
