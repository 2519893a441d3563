/*
 * Runs the push-binding screen. Each resume fetches wxhub, and paint shows either the binding box
 * or, once bound, the status and three tab panes. Binding goes startQr, then poll: poll posts
 * wxpoll and, while the host reports waiting, posts itself again every 400 ms on mMain. A needcode
 * reply stops the loop until submitCode sends the typed code through the same poll. mPollSeq lets
 * only the newest round act, and onDestroy bumps it and clears mMain.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信推送工作台。扫码轮询随页面走，关掉即停。
 * 轮询结果：needcode（要输验证码）/ done（连上了）/ expired（该再生成了）/ waiting（继续等）。
 */
public class WxActivity extends AppCompatActivity {

    private int mPollSeq;                            // 只认最新一轮轮询
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mTab;                                // 当前分页：0 连接 1 对话 2 推送

    public static void open(Context c) { c.startActivity(new Intent(c, WxActivity.class)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_wx);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        ((TextView) findViewById(R.id.title)).setText(R.string.wx_title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.qr_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startQr(); }
        });
        findViewById(R.id.code_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitCode(); }
        });
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            // Sends an empty form and shows whatever message the host returns.
            @Override public void onClick(View v) { Hub.post(WxActivity.this, "wxsend", Api.form(), new Hub.Ok() {
                @Override public void run(JSONObject d, String m) { Toast.makeText(WxActivity.this, m, Toast.LENGTH_LONG).show(); } }); }
        });
        findViewById(R.id.unbind_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmUnbind(); }
        });
        findViewById(R.id.tab_conn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showTab(0); }
        });
        findViewById(R.id.tab_chat).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showTab(1); }
        });
        findViewById(R.id.tab_push).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showTab(2); }
        });
        findViewById(R.id.tile_set).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { WxPushActivity.open(WxActivity.this); }
        });
        findViewById(R.id.tile_queue).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { LogsActivity.open(WxActivity.this, "pushqueue", getString(R.string.wx_queue)); }
        });
        findViewById(R.id.tile_logs).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { LogsActivity.open(WxActivity.this, "pushlogs", getString(R.string.wx_push_logs)); }
        });
    }

    /**
     * Reloading on each resume also refreshes the screen after coming back from the settings or
     * log screens the tiles open.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    /**
     * The increment makes any reply still in flight fail its seq check, and removing callbacks
     * drops a pending 400 ms retry.
     */
    @Override protected void onDestroy() { mPollSeq++; mMain.removeCallbacksAndMessages(null); super.onDestroy(); }

    private void load() {
        Hub.get(this, "wxhub", new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) { paint(d); }
        });
    }

    private void paint(JSONObject d) {
        // bound must be exactly 1; a missing field reads as 0 and shows the unbound layout.
        boolean on = d.optInt("bound", 0) == 1;
        findViewById(R.id.bind_box).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.tab_bar).setVisibility(on ? View.VISIBLE : View.GONE);
        findViewById(R.id.action).setVisibility(View.GONE);   // 顶栏按钮不用
        Ui.setLine((TextView) findViewById(R.id.sub), "");
        if (!on) {
            ((TextView) findViewById(R.id.bind_title)).setText(d.optString("title", ""));
            ((TextView) findViewById(R.id.bind_note)).setText(d.optString("note", ""));
            // Panes are hidden directly and showTab is skipped, so mTab keeps its value for the
            // next bound repaint.
            findViewById(R.id.pane_conn).setVisibility(View.GONE);
            findViewById(R.id.pane_chat).setVisibility(View.GONE);
            findViewById(R.id.pane_push).setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.status_title)).setText(d.optString("title", ""));
        ((TextView) findViewById(R.id.status_note)).setText(d.optString("note", ""));
        findViewById(R.id.send_btn).setVisibility(d.optInt("fresh", 0) == 1 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.status_next)).setVisibility(View.GONE);
        String err = d.optString("error", "");
        TextView et = findViewById(R.id.error);
        if (err.isEmpty()) et.setVisibility(View.GONE);
        else { et.setVisibility(View.VISIBLE); et.setText(err); }
        // Fills the chat pane from the wxhub data first. If the chat tab is current, showTab then
        // fetches it again through loadChat.
        paintChat(d);                             // 对话分页数据
        showTab(mTab);                            // 渲染当前分页
    }

    /** 切分页：连接 / 对话 / 推送。 */
    private void showTab(int t) {
        mTab = t;
        findViewById(R.id.pane_conn).setVisibility(t == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.pane_chat).setVisibility(t == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.pane_push).setVisibility(t == 2 ? View.VISIBLE : View.GONE);
        styleTab((TextView) findViewById(R.id.tab_conn), findViewById(R.id.tab_conn_line), t == 0);
        styleTab((TextView) findViewById(R.id.tab_chat), findViewById(R.id.tab_chat_line), t == 1);
        styleTab((TextView) findViewById(R.id.tab_push), findViewById(R.id.tab_push_line), t == 2);
        // Every visit to the chat tab fetches wxlogs again, including one triggered by a repaint.
        if (t == 1) loadChat();                   // 进对话分页才拉全量
    }

    /** Tab 样式：选中品牌色加粗+底线，未选中弱灰。 */
    private void styleTab(TextView tv, View line, boolean on) {
        tv.setTextColor(getResources().getColor(on ? R.color.brand : R.color.text_weak));
        tv.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        line.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    /** 对话全量：点「对话」Tab 才拉。 */
    private void loadChat() {
        Hub.get(this, "wxlogs", new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) { paintChat(d); }
        });
    }

    /**
     * 对话分页：优先取 list，为空再取 logs；列表不显示时连滚动区一起收起。
     */
    private void paintChat(JSONObject d) {
        JSONArray arr = Hub.arr(d, "list");
        // An empty list array falls back to logs; the note is passed along for the empty state.
        if (arr.length() == 0) arr = Hub.arr(d, "logs");
        LinearLayout list = findViewById(R.id.chat_list);
        Hub.paintLogList(this, list, (TextView) findViewById(R.id.chat_empty),
                arr, d.optString("note", ""));
        // Follows the visibility paintLogList gave the list, so a hidden list hides the scroll
        // area too.
        findViewById(R.id.chat_scroll).setVisibility(list.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    private void startQr() {
        final View btn = findViewById(R.id.qr_btn);
        // Re-enabled in both callbacks passed to Hub.post, so repeated taps cannot start several
        // requests at once.
        btn.setEnabled(false);
        Hub.post(this, "wxqr", Api.form(), 10000, new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) {
                btn.setEnabled(true);
                String url = d.optString("url", "");
                if (url.isEmpty()) { Toast.makeText(WxActivity.this, "没拿到二维码内容", Toast.LENGTH_SHORT).show(); return; }
                try {
                    // The code is drawn 220 dp square. If drawing fails, the method returns before
                    // poll and no polling starts.
                    int px = Ui.dp(WxActivity.this, 220f);
                    ((ImageView) findViewById(R.id.qr)).setImageBitmap(Qr.bitmap(url, px));
                } catch (Exception e) { Toast.makeText(WxActivity.this, "二维码画不出来", Toast.LENGTH_SHORT).show(); return; }
                ((TextView) findViewById(R.id.qr_hint)).setText(R.string.wx_qr_wait);
                // An empty code starts the automatic waiting loop.
                poll("");
            }
        }, new Runnable() {
            @Override public void run() { btn.setEnabled(true); }
        });
    }

    private void submitCode() {
        final String code = ((EditText) findViewById(R.id.code_input)).getText().toString().trim();
        if (code.isEmpty()) { Toast.makeText(this, R.string.wx_code_hint, Toast.LENGTH_SHORT).show(); return; }
        // Uses the same poll as the QR loop, but a waiting reply then does not retry, since
        // retries only happen for an empty code.
        poll(code);
    }

    private void poll(final String code) {
        // Each call takes a new number, which also voids any earlier round and its pending retry.
        final int seq = ++mPollSeq;
        Hub.post(this, "wxpoll", Api.form("code", code), 15000, new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) {
                if (seq != mPollSeq) return;          // 已不是最新一轮，丢掉
                // Checks run in the order done, expired, needcode, so a reply with several flags
                // is handled by the first one that is 1.
                if (d.optInt("done", 0) == 1) {
                    Toast.makeText(WxActivity.this, "连上了", Toast.LENGTH_SHORT).show();
                    mTab = 0;                           // 连上了落到连接分页
                    load(); return;
                }
                if (d.optInt("expired", 0) == 1) {
                    ((TextView) findViewById(R.id.qr_hint)).setText(d.optString("msg", "二维码过期了，再生成一次"));
                    return;                             // 不再自动轮询，等用户重新生成
                }
                if (d.optInt("needcode", 0) == 1) {
                    findViewById(R.id.code_row).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.qr_hint)).setText(d.optString("msg", ""));
                    return;                             // 不自动重试，等用户填码
                }
                String m = d.optString("msg", "");
                if (!m.isEmpty()) ((TextView) findViewById(R.id.qr_hint)).setText(m);
                // Example: a waiting=1 reply in the QR loop schedules poll("") after 400 ms. The
                // runnable checks seq again, so a newer round or onDestroy in the meantime cancels
                // it.
                if (d.optInt("waiting", 0) == 1 && code.isEmpty()) {
                    mMain.postDelayed(new Runnable() { @Override public void run() { if (seq == mPollSeq) poll(""); } }, 400);
                }
            }
        });
    }

    private void confirmUnbind() {
        Sheet.of(this).title(getString(R.string.wx_unbind_ask))
                .danger(getString(R.string.wx_unbind), R.drawable.ic_close, new Runnable() {
                    @Override public void run() {
                        Hub.post(WxActivity.this, "wxunbind", Api.form(), new Hub.Ok() {
                            @Override public void run(JSONObject d, String msg) {
                                Toast.makeText(WxActivity.this, msg, Toast.LENGTH_SHORT).show();
                                mTab = 0;               // 解绑后落回连接分页
                                // Repaints from the unbind reply itself rather than fetching wxhub
                                // again.
                                paint(d);
                            }
                        });
                    }
                }).cancel().show();
    }
}
