/*
 * Shows the hub's web console address and copies it to the clipboard when it is tapped. The
 * address comes from the launching intent or, if none was passed, from the hub's terminal data.
 * mUrl holds the address for copyUrl and stays empty until one is known.
 */
package com.ralrinex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** 网页后台：展示 Hub 的 web_url，点地址复制。 */
public class WebHubActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";

    private String mUrl = "";

    public static void open(Context c, String url) {
        Intent i = new Intent(c, WebHubActivity.class);
        // Null becomes empty, so onCreate treats it as missing and fetches the address itself.
        i.putExtra(EXTRA_URL, url == null ? "" : url);
        c.startActivity(i);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_web_hub);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        ((TextView) findViewById(R.id.title)).setText(R.string.hub_web);
        // 云端或试用模式换一段说明
        if (Session.cloudMode() || Session.trialOn()) {
            TextView n = findViewById(R.id.web_note);
            if (n != null) n.setText(R.string.hub_web_note_cloud);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        mUrl = getIntent().getStringExtra(EXTRA_URL);
        if (mUrl == null) mUrl = "";
        findViewById(R.id.url).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { copyUrl(); }     // 点地址：复制
        });
        if (mUrl.isEmpty()) load();                     // 没带地址，现取
        else ((TextView) findViewById(R.id.url)).setText(mUrl);
    }

    private void load() {
        Hub.get(this, "terminal", new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) {
                // If web_url is absent, the view shows a placeholder while mUrl stays empty, so a
                // tap copies nothing.
                mUrl = d.optString("web_url", "");
                ((TextView) findViewById(R.id.url)).setText(mUrl.isEmpty() ? "还没拿到地址" : mUrl);
            }
        });
    }

    /** 复制网页地址。 */
    private void copyUrl() {
        // Does nothing when no address is known yet or the clipboard service is unavailable.
        if (mUrl == null || mUrl.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) return;
        // The clip label reuses the screen title string.
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.hub_web), mUrl));
        Toast.makeText(this, R.string.share_copied, Toast.LENGTH_SHORT).show();
    }
}
