package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** 待办页：进度、每件事的状态、「去做」，可以暂缓或关掉；右上角的铃铛开关首页提醒。 */
public class TodoActivity extends AppCompatActivity {

    /**
     * Indexed by the state constants OPEN..OFF (0..4), so this order must match them.
     */
    private static final int[] DOTS = {R.drawable.todo_state_open, R.drawable.todo_state_doing,
            R.drawable.todo_state_wait, R.drawable.todo_state_done, R.drawable.todo_state_off};

    /** 上次刷新没连上主机。 */
    private boolean mOffline;

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, TodoActivity.class));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_todo);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.todo_bar));
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.todo_bell).setOnClickListener(v -> {
            // Flips the stored value. On a failed write the toast says so, and `paintBell` rereads
            // the preference, so the icon shows what was actually saved.
            boolean on = !TodoBook.bell(this);
            toast(TodoBook.setBell(this, on) ? (on ? R.string.todo_opened : R.string.todo_closed)
                    : R.string.todo_change_fail);
            paintBell();
        });
        paintBell();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved book is shown first, so the list appears without waiting for the network.
        paint(TodoBook.last(this));
        TodoBook.refresh(this, book -> {
            if (isFinishing()) return;
            // 连不上时仍列出上一次的。
            mOffline = book == null;
            paint(book != null ? book : TodoBook.last(this));
        });
    }

    private void paintBell() {
        boolean on = TodoBook.bell(this);
        ImageView bell = findViewById(R.id.todo_bell);
        bell.setImageResource(on ? R.drawable.ic_bell : R.drawable.ic_bell_off);
        bell.setContentDescription(getString(on ? R.string.todo_bell_close : R.string.todo_bell_open));
    }

    private void paint(TodoBook.Book book) {
        ((TextView) findViewById(R.id.todo_lead)).setText(mOffline ? R.string.todo_offline : R.string.todo_lead);
        TextView progress = findViewById(R.id.todo_progress);
        LinearLayout list = findViewById(R.id.list);
        list.removeAllViews();
        // No book (not logged in, or nothing saved yet) hides the progress line and leaves the
        // list empty.
        if (book == null) {
            progress.setVisibility(View.GONE);
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // For example, 3 done out of 5 counted shows the progress label then "3/5"; when done
        // reaches the total, the all-set text is shown instead.
        progress.setText(book.allDone() ? getString(R.string.todo_all_set)
                : getString(R.string.todo_progress) + " " + book.done() + "/" + book.total());
        LayoutInflater inf = LayoutInflater.from(this);
        for (TodoBook.Item it : book.items) {
            // A divider goes before every row except the first.
            if (list.getChildCount() > 0) list.addView(inf.inflate(R.layout.item_todo_line, list, false));
            list.addView(row(inf, list, it));
        }
    }

    private View row(LayoutInflater inf, LinearLayout list, TodoBook.Item it) {
        View row = inf.inflate(R.layout.item_todo, list, false);
        ((ImageView) row.findViewById(R.id.todo_icon)).setImageResource(it.icon);
        TextView name = row.findViewById(R.id.todo_name);
        name.setText(it.title);
        name.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, DOTS[it.state], 0);

        // 正在做或等主机时写明在等什么，其余写这件事的说明。
        TextView side = row.findViewById(R.id.todo_side);
        // Per the `Item` constructor, `side` is the waiting text while DOING or WAIT and the "go"
        // label otherwise; a 0 resource hides the line.
        int sub = it.state == TodoBook.DOING || it.state == TodoBook.WAIT ? it.side : it.note;
        side.setVisibility(sub == 0 ? View.GONE : View.VISIBLE);
        if (sub != 0) side.setText(sub);

        TextView go = row.findViewById(R.id.todo_go);
        // The button shows only for OPEN items, labelled with `side`, which for OPEN is the action
        // text.
        go.setVisibility(it.state == TodoBook.OPEN ? View.VISIBLE : View.GONE);
        go.setText(it.side);
        go.setOnClickListener(v -> TodoBook.go(this, it));

        // 标签：没做完的可以关，关掉或暂缓的点一下重新打开，做完的不给。
        TextView tag = row.findViewById(R.id.todo_tag);
        tag.setVisibility(it.state == TodoBook.DONE ? View.GONE : View.VISIBLE);
        if (it.state == TodoBook.OFF) {
            // A permanent close reads as closed; any other future time reads as snoozed.
            tag.setText(it.shut == Long.MAX_VALUE ? R.string.todo_closed : R.string.todo_snooze_tag);
            // Reopening stores 1, a moment already past, so `build` no longer marks the item OFF.
            // `shut` stays nonzero, so the next close is permanent.
            tag.setOnClickListener(v -> change(it, 1, R.string.todo_opened));
        } else {
            tag.setText(R.string.todo_close);
            // 暂缓只给一次：暂缓过或关过的，再关就是永久。
            tag.setOnClickListener(v -> TodoClose.ask(this, it, it.shut == 0, delay -> change(it,
                    delay ? TodoBook.delayUntil() : Long.MAX_VALUE,
                    delay ? R.string.todo_delayed : R.string.todo_closed)));
        }
        return row;
    }

    private void change(TodoBook.Item it, long until, int done) {
        toast(TodoBook.shut(this, it, until) ? done : R.string.todo_change_fail);
        // Repaints from the saved book, rebuilt with the new shut time; item states are not
        // fetched from the host again.
        paint(TodoBook.last(this));
    }

    private void toast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
