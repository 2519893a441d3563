/*
 * Admin hub: after each resume it fetches "stats" and rebuilds one clickable row per admin screen,
 * using the notes the server returns as row subtitles. paint clears the list and calls addRow four
 * times, and addRow puts a divider before every row except the first.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 管理入口：列出各个管理页面，每行附带服务器给的说明。
 */
public class AdminActivity extends AppCompatActivity {

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, AdminActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);

        // Reuses the generic hub list layout; the empty view is hidden below because rows are
        // always added.
        setContentView(R.layout.activity_hub_list);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        TextView title = findViewById(R.id.title);
        title.setText(R.string.admin_title);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.empty).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stats are fetched again on each resume, so the notes refresh after returning from a
        // sub-screen.
        load();
    }

    private void load() {
        Hub.get(this, "stats", new Hub.Ok() {
            @Override
            public void run(JSONObject data, String msg) {
                paint(data);
            }
        });
    }

    private void paint(JSONObject s) {
        LinearLayout box = findViewById(R.id.list);
        box.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);

        // Both WeChat rows read the same "wx_note" field, so they show the same subtitle. A
        // missing note shows as empty text.
        addRow(inf, box, getString(R.string.wx_title),
            s.optString("wx_note", ""),   () -> WxActivity.open(this));
        addRow(inf, box, getString(R.string.wx_push_title),
            s.optString("wx_note", ""),   () -> WxPushActivity.open(this));
        addRow(inf, box, getString(R.string.frame_title),
            s.optString("frame_note", ""), () -> FramesActivity.open(this));
        addRow(inf, box, getString(R.string.phones_title),
            s.optString("phones_note", ""),() -> com.ralrinex.app.PhonesActivity.open(this));
    }

    private void addRow(LayoutInflater inf, LinearLayout box, String label, String note, final Runnable go) {
        // 行与行之间加一条分隔线
        if (box.getChildCount() > 0) {
            View d = new View(this);
            d.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // A 1px full-width line in the divider colour.
            d.setBackgroundColor(getResources().getColor(R.color.divider));
            box.addView(d);
        }
        View row = inf.inflate(R.layout.item_hub, box, false);
        ((TextView) row.findViewById(R.id.label)).setText(label);
        ((TextView) row.findViewById(R.id.note)).setText(note);
        row.setOnClickListener(v -> go.run());
        box.addView(row);
    }
}
