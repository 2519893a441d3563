/*
 * Shows the inbox letters in a RecyclerView. mItems holds the letters, and mRows is rebuilt from
 * it on every replace or append, mixing header strings with items. The view type and binding are
 * chosen by the row's class. Selection lives in each item's picked flag, and every click is passed
 * to Host, which decides what to do.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 消息列表：信按给进来的顺序排（newer→older），有今天的信时分「今天 / 更早」两段。
 */
public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onOpen fires on a tap in normal mode, onTick on the tick icon or on a tap in select mode,
     * and onLong on a long press.
     */
    public interface Host {
        void onOpen(InboxItem it);
        void onTick(InboxItem it);
        void onLong(InboxItem it);
    }

    private static final int T_HEAD = 0;
    private static final int T_ITEM = 1;

    private final Context mCtx;
    private final Host mHost;
    private final List<InboxItem> mItems = new ArrayList<InboxItem>();
    /** 显示用：String = 段头，InboxItem = 信 */
    private final List<Object> mRows = new ArrayList<Object>();
    /**
     * Stored as given by the caller on replace or append; the adapter only reports it.
     */
    private boolean mMore;
    private boolean mSelecting;

    public InboxAdapter(Context ctx, Host host) {
        mCtx = ctx;
        mHost = host;
    }

    public boolean hasMore() { return mMore; }

    /** 只数信，不数段头 */
    public int size() { return mItems.size(); }

    public boolean selecting() { return mSelecting; }

    public void setSelecting(boolean on) {
        mSelecting = on;
        // 退出选择态时勾都清掉
        if (!on) for (InboxItem it : mItems) it.picked = false;
        notifyDataSetChanged();
    }

    public void pickAll(boolean on) {
        for (InboxItem it : mItems) it.picked = on;
        notifyDataSetChanged();
    }

    public boolean allPicked() {
        // An empty list never counts as all picked.
        if (mItems.isEmpty()) return false;
        for (InboxItem it : mItems) if (!it.picked) return false;
        return true;
    }

    /**
     * Builds a fresh list on every call.
     */
    public int pickedCount() { return picked().size(); }

    public List<InboxItem> picked() {
        List<InboxItem> out = new ArrayList<InboxItem>();
        for (InboxItem it : mItems) if (it.picked) out.add(it);
        return out;
    }

    public int unreadCount() {
        int n = 0;
        for (InboxItem it : mItems) if (it.unread) n++;
        return n;
    }

    /** 主机上的信里最小的 id，翻页用；没有时为 0 */
    public int lastHostId() {
        int min = 0;
        for (InboxItem it : mItems) {
            // Local letters and non-positive ids are skipped. With ids 30 and 25 plus a local
            // letter, the result is 25.
            if (it.local() || it.id <= 0) continue;
            if (min == 0 || it.id < min) min = it.id;
        }
        return min;
    }

    public void replace(List<InboxItem> items, boolean more) {
        mItems.clear();
        // The items are copied into the adapter's own list, so the caller's list is not kept.
        mItems.addAll(items);
        mMore = more;
        rebuild();
    }

    public void append(List<InboxItem> items, boolean more) {
        mItems.addAll(items);
        mMore = more;
        rebuild();
    }

    private void rebuild() {
        mRows.clear();
        // Local midnight in seconds, the same unit as InboxItem.time.
        int today = (int) (dayStart() / 1000);
        boolean split = false;
        // Headers are added only if at least one letter is from today; otherwise rows are the
        // letters alone.
        for (InboxItem it : mItems) if (it.time >= today) { split = true; break; }
        int group = -1;
        for (InboxItem it : mItems) {
            int g = it.time >= today ? 0 : 1;
            // A header is added at each switch between today and earlier, so two come out only
            // when the input is newer to older.
            if (split && g != group) {
                mRows.add(mCtx.getString(g == 0 ? R.string.inbox_today : R.string.inbox_earlier));
                group = g;
            }
            mRows.add(it);
        }
        notifyDataSetChanged();
    }

    /**
     * Midnight of the current day in the device's default time zone, in milliseconds.
     */
    private static long dayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 今天的只写钟点，今年的写月日，更早的带年 */
    private static String when(int sec) {
        // A missing or non-positive time shows as blank.
        if (sec <= 0) return "";
        // The long multiply keeps seconds-to-milliseconds from overflowing int.
        long ms = sec * 1000L;
        Calendar now = Calendar.getInstance();
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(ms);
        // A time from earlier today shows as HH:mm, one from earlier this year as month and day,
        // and anything older also gets the year.
        String f = ms >= dayStart() ? "HH:mm"
                : t.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "M月d日" : "yyyy年M月d日";
        return new SimpleDateFormat(f, Locale.CHINA).format(new Date(ms));
    }

    @Override
    public int getItemViewType(int pos) {
        return mRows.get(pos) instanceof String ? T_HEAD : T_ITEM;
    }

    @Override
    public int getItemCount() { return mRows.size(); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
        LayoutInflater li = LayoutInflater.from(mCtx);
        if (type == T_HEAD) {
            // The header holder is anonymous, and onBindViewHolder casts its itemView to TextView,
            // so the header layout's root must be a TextView.
            return new RecyclerView.ViewHolder(li.inflate(R.layout.item_inbox_head, p, false)) {};
        }
        return new ItemHolder(li.inflate(R.layout.item_inbox, p, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        Object row = mRows.get(pos);
        if (row instanceof String) {
            ((TextView) h.itemView).setText((String) row);
            return;
        }
        final InboxItem it = (InboxItem) row;
        ItemHolder ih = (ItemHolder) h;
        ih.title.setText(it.title);
        ih.title.setTypeface(null, it.unread ? Typeface.BOLD : Typeface.NORMAL);
        ih.text.setText(it.text);
        ih.text.setVisibility(it.text.isEmpty() ? View.GONE : View.VISIBLE);
        ih.time.setText(when(it.time));
        ih.dot.setVisibility(it.unread ? View.VISIBLE : View.INVISIBLE);
        ih.tick.setVisibility(mSelecting ? View.VISIBLE : View.GONE);
        ih.tick.setImageResource(it.picked ? R.drawable.tick_on : R.drawable.tick_off);
        // Listeners are set again on every bind so they point at the item currently in this
        // holder.
        ih.tick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mHost.onTick(it); }
        });
        // 选择态里点一下是勾 / 取消，平时是打开
        ih.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mSelecting) mHost.onTick(it); else mHost.onOpen(it);
            }
        });
        ih.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so the click listener does not also fire.
            @Override public boolean onLongClick(View v) { mHost.onLong(it); return true; }
        });
    }

    static final class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView tick;
        final View dot;
        final TextView title;
        final TextView text;
        final TextView time;

        ItemHolder(View v) {
            super(v);
            tick = v.findViewById(R.id.tick);
            dot = v.findViewById(R.id.dot);
            title = v.findViewById(R.id.title);
            text = v.findViewById(R.id.text);
            time = v.findViewById(R.id.time);
        }
    }
}
