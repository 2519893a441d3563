/*
 * Shows the user's frames as a list fetched from the server's frames call, rebuilt on every
 * resume. Each row shows the name, a status line built by listNote and a strip of cover
 * thumbnails, and tapping a row opens that frame's page. The add button in the title bar asks for
 * a name in a sheet and posts it to frameadd, opening the new frame on success. A reply whose ok
 * is 0 hides the list and the add button and shows the server's note instead.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/** Frame list: one row per frame, plus an add button in the title bar. */
public class FramesActivity extends AppCompatActivity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, FramesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        setContentView(R.layout.activity_frames);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(R.string.frame_title);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ImageView add = findViewById(R.id.action);
        add.setVisibility(View.VISIBLE);
        add.setImageResource(R.drawable.ic_add);
        add.setOnClickListener(v -> addOne());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than only in onCreate refreshes the list after returning from a
        // frame page or an add.
        load();
    }

    private void load() {
        Hub.get(this, "frames", (data, note) -> paint(data));
    }

    private void paint(JSONObject data) {
        JSONArray rows = Hub.arr(data, "list");
        LinearLayout list = findViewById(R.id.list);
        TextView empty = findViewById(R.id.empty);
        // Clearing first keeps rows from piling up, since paint runs again on every resume and
        // after a failed add.
        list.removeAllViews();
        // ok falls back to 1, so only an explicit 0 is an error; the server's note then replaces
        // the empty text, or the frame_empty string if the note is missing.
        if (data.optInt("ok", 1) == 0) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            empty.setText(data.optString("note", getString(R.string.frame_empty)));
            findViewById(R.id.action).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.action).setVisibility(View.VISIBLE);
        // The count uses every array entry, including any that the loop below skips; for example,
        // 3 entries give "3 台", and none gives a blank subtitle.
        Ui.setLine(findViewById(R.id.sub), rows.length() > 0 ? rows.length() + " 台" : "");
        if (rows.length() == 0) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            empty.setText(R.string.frame_empty);
            return;
        }
        list.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Entries that are not JSON objects are skipped instead of failing the whole list.
            if (row == null) continue;
            View item = inflater.inflate(R.layout.item_hub, list, false);
            ((TextView) item.findViewById(R.id.label)).setText(row.optString("name", "相框"));
            ((TextView) item.findViewById(R.id.note)).setText(listNote(row));
            fillThumbs((LinearLayout) item.findViewById(R.id.thumbs), Hub.arr(row, "covers"));
            // Tapping a frame opens its page.
            item.setOnClickListener(v -> FrameActivity.open(this, row.optInt("id", 0)));
            list.addView(item);
        }
    }

    /** Row detail: the waiting prompt, else the status, the code and the batch text. */
    private static String listNote(JSONObject row) {
        String playing = row.optString("statustext", "");
        String code = row.optString("codetext", "");
        // A waiting frame shows its status text, or, when that is empty, a prompt built around the
        // code.
        if (row.optInt("waiting", 0) == 1)
            return playing.isEmpty() ? "把 " + code + " 输到相框上" : playing;
        // Without a code only the status is left, which may itself be empty.
        if (code.isEmpty()) return playing;
        String batch = row.optString("batchtext", "");
        // The status already names the code, so don't append it twice.
        if (playing.contains(code))
            return batch.isEmpty() ? playing : playing + " · " + batch;
        // For example, status "播放中" with code "A1" gives "播放中 · 编码 A1"; an empty status gives "编码
        // A1"; a non-empty batch is then appended after " · ".
        String detail = playing.isEmpty() ? "编码 " + code : playing + " · 编码 " + code;
        return batch.isEmpty() ? detail : detail + " · " + batch;
    }

    /** Thumbnails of the frame's covers; hidden when empty. */
    private void fillThumbs(LinearLayout row, JSONArray covers) {
        if (covers.length() == 0) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        row.removeAllViews();
        // Each thumbnail is a 56dp square with a 6dp end margin, laid out in cover order.
        int size = Ui.dp(this, 56);
        int gap = Ui.dp(this, 6);
        for (int i = 0; i < covers.length(); i++) {
            int photo = covers.optInt(i, 0);
            // Cover ids of 0 or below, including non-numeric entries that optInt turns into 0, get
            // no thumbnail.
            if (photo <= 0) continue;
            ImageView thumb = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(gap);
            thumb.setLayoutParams(params);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(getResources().getColor(R.color.cell));
            // The signature from PhotoVer.sig joins the URL in Glide's cache key, so a photo with
            // a new signature is fetched again instead of served from the cache.
            Glide.with(this).load(Session.photoUrl(photo, "thumb"))
                    .signature(PhotoVer.sig(photo)).centerCrop().into(thumb);
            row.addView(thumb);
        }
    }

    /** + Add Frame — name it, save, land on the new frame's page. */
    private void addOne() {
        Sheet.ask(this, getString(R.string.frame_add), getString(R.string.frame_add_hint), "",
                name -> Hub.post(this, "frameadd", Api.form("name", name), (data, note) -> {
                    int id = data.optInt("id", 0);
                    // Unlike the add screen, this list stays under the new page, and onResume
                    // reloads it on return; a failure shows the note as a toast and reloads at
                    // once.
                    if (id > 0) FrameActivity.open(this, id);
                    else { Toast.makeText(this, note, Toast.LENGTH_SHORT).show(); load(); }
                }));
    }
}
