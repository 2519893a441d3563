/*
 * Shows a titled list of log entries fetched from the hub. open packs an action name and a title
 * into the Intent. onCreate loads the session, sets up the screen and back button, and calls load.
 * load passes the action to Hub.get, whose callback hands the returned JSON to paint, which draws
 * its "list" array and optional "note" with Hub.paintLogList.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LogsActivity extends AppCompatActivity {
    /**
     * Intent extra keys; callers set them through open rather than directly.
     */
    private static final String EXTRA_ACT = "act";
    private static final String EXTRA_TITLE = "title";

    public static void open(Context context, String act, String title) {
        Intent intent = new Intent(context, LogsActivity.class);
        intent.putExtra(EXTRA_ACT, act);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is loaded before Hub.get is called in load.
        Session.load(this);
        setContentView(R.layout.activity_hub_list);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        load();
    }

    private void load() {
        Hub.get(this, getIntent().getStringExtra(EXTRA_ACT), new Hub.Ok() {
            @Override
            public void run(JSONObject data, String msg) {
                paint(data);
            }
        });
    }

    /**
     * The note defaults to an empty string when the response has no "note" field.
     */
    private void paint(JSONObject data) {
        Hub.paintLogList(
                this,
                (LinearLayout) findViewById(R.id.list),
                (TextView) findViewById(R.id.empty),
                Hub.arr(data, "list"),
                data.optString("note", "")
        );
    }
}
