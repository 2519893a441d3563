/*
 * Shows all anniversaries as a list with a + action that opens the editor in add mode, while each
 * row opens the editor for its own id. The list is fetched in onResume rather than onCreate, so
 * coming back from the editor after a save or delete refetches and repaints. paint clears the
 * host, then shows either the empty message or one inflated row per item, with dividers between
 * rows.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 纪念日总览 —— 列表 + 右上角 +。
 * 每行点开进编辑页。
 */
public class DatesActivity extends AppCompatActivity {

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, DatesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        // A shared list layout; this screen sets its own title and action icon.
        setContentView(R.layout.activity_hub_list);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        ((TextView) findViewById(R.id.title)).setText(R.string.wx_dates);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        ImageView add = findViewById(R.id.action);
        add.setVisibility(View.VISIBLE);
        add.setImageResource(R.drawable.ic_add);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { DateEditActivity.open(DatesActivity.this, 0); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the page becomes visible, so edits made in the editor appear.
        load();
    }

    /** 拉取纪念日列表 */
    private void load() {
        Hub.get(this, "dates", new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                paint(Hub.arr(data, "list"));
            }
        });
    }

    private void paint(JSONArray list) {
        LinearLayout host = findViewById(R.id.list);
        TextView empty = findViewById(R.id.empty);
        // Old rows are cleared first so that repeated loads do not stack duplicates.
        host.removeAllViews();
        if (list.length() == 0) {
            findViewById(R.id.scroller).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            empty.setText(R.string.date_empty);
            // The count subtitle is cleared when there are no entries.
            Ui.setLine((TextView) findViewById(R.id.sub), "");
            return;
        }
        findViewById(R.id.scroller).setVisibility(View.VISIBLE);
        host.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        // The count comes from the raw array length, e.g. "3 个" for three entries.
        Ui.setLine((TextView) findViewById(R.id.sub), list.length() + " 个");

        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < list.length(); i++) {
            // Declared final so that the click listener can capture it.
            final JSONObject o = list.optJSONObject(i);
            if (o == null) continue;
            View row = inf.inflate(R.layout.item_hub, host, false);
            ((TextView) row.findViewById(R.id.label)).setText(o.optString("name", ""));
            // 副文案：距离天数 + 日期
            String note = o.optString("left", "") + " · " + o.optString("when", "");
            ((TextView) row.findViewById(R.id.note)).setText(note);
            row.setOnClickListener(new View.OnClickListener() {
                // A missing id reads as 0, which opens the editor in add mode.
                public void onClick(View v) { DateEditActivity.open(DatesActivity.this, o.optInt("id", 0)); }
            });
            host.addView(row);
            // Adds dividers only between rows, so three rows get two lines.
            if (i < list.length() - 1) {
                View line = new View(this);
                // -1 is MATCH_PARENT, giving a full-width line one pixel high.
                line.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
                line.setBackgroundColor(getResources().getColor(R.color.divider));
                host.addView(line);
            }
        }
    }
}
