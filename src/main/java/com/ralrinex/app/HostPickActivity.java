/*
 * Lets the user choose which album host to connect to and hands the choice back to the caller as
 * "base" and "hid" extras. A caller either passes a known host list through pick, which arrives as
 * two parallel string arrays, or starts the activity with no extras, and then onCreate runs a
 * Discovery scan instead. Each repaint first lets ensureCurrent and addRememberedCloud adjust
 * mHosts, then redraws it with cloud hosts first and a local section that shows hosts, scan
 * progress or a not-found message. Tapping a different host may first show a confirmation sheet,
 * and result() decodes the returned intent.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 换相册主机：把能找到的相册主机列出来（云端排在最上面），
 * 点哪台就连哪台。
 */
public class HostPickActivity extends AppCompatActivity {

    /**
     * Extra keys for the parallel base and hid arrays; onCreate scans instead if either is missing
     * or their lengths differ.
     */
    private static final String EX_BASES = "bases";
    private static final String EX_HIDS = "hids";

    /**
     * Working list that paint draws; filled from the extras or scan results, then edited in place
     * by ensureCurrent and addRememberedCloud on every repaint.
     */
    private final List<Api.Host> mHosts = new ArrayList<>();
    private boolean mScanning;
    /**
     * Label of the progress row, set only while a scan runs with no local hosts; paint resets it,
     * so progress steps are not drawn when that row is absent.
     */
    private TextView mScanLabel;
    /**
     * Last progress text, reused when paint rebuilds the progress row.
     */
    private String mScanText = "";

    /** 已经知道有哪几台了——直接列出来，不重新找一遍。 */
    public static void pick(Activity a, List<Api.Host> hosts, int code) {
        // Copies each host into two arrays at the same index, so onCreate can pair them back up by
        // position.
        String[] b = new String[hosts.size()];
        String[] h = new String[hosts.size()];
        for (int i = 0; i < hosts.size(); i++) {
            b[i] = hosts.get(i).base;
            h[i] = hosts.get(i).hid;
        }
        Intent it = new Intent(a, HostPickActivity.class);
        it.putExtra(EX_BASES, b);
        it.putExtra(EX_HIDS, h);
        a.startActivityForResult(it, code);
    }

    /** 没拿到过列表——自己去找。 */
    public static void scanAndPick(Fragment f, int code) {
        // Sends no extras, so onCreate takes the scan path; the result goes back to the fragment.
        Intent it = new Intent(f.requireContext(), HostPickActivity.class);
        f.startActivityForResult(it, code);
    }

    /**
     * Returns null when there is no intent or no base, which is the case when the user left via
     * back or tapped the current host.
     */
    public static Api.Host result(Intent data) {
        if (data == null) return null;
        String b = data.getStringExtra("base");
        if (b == null || b.isEmpty()) return null;
        return new Api.Host(b, data.getStringExtra("hid"));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Loaded before paint, because ensureCurrent, isCurrent and currentLabel all read Session.
        Session.load(this);
        setContentView(R.layout.activity_hub_list);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText("相册主机");
        findViewById(R.id.back).setOnClickListener(v -> finish());
        paintBuy();

        String[] b = getIntent().getStringArrayExtra(EX_BASES);
        String[] h = getIntent().getStringArrayExtra(EX_HIDS);
        if (b == null || h == null || b.length != h.length) {
            scan();
            return;
        }
        for (int i = 0; i < b.length; i++) {
            mHosts.add(new Api.Host(b[i], h[i]));
        }
        paint();
    }

    private void scan() {
        mScanning = true;
        mScanText = "正在找家里的相册主机…（0/254）";
        paint();

        // Discovery.findAll runs through Bg.run; each progress step is posted with Bg.onMain and
        // dropped once the activity is finishing or destroyed.
        Bg.run(() -> Discovery.findAll(this, step -> Bg.onMain(() -> {
            if (Hub.dead(this)) return;
            // 进度文字要记住，不然下一次重画时又回到 0。
            mScanText = step;
            if (mScanLabel != null) mScanLabel.setText(step);
        })), new Bg.Done<List<Api.Host>>() {
            @Override
            public void run(List<Api.Host> result) {
                // Scan results replace the whole list; null entries and cloud bases are skipped,
                // so the only cloud entries come from ensureCurrent and addRememberedCloud.
                if (Hub.dead(HostPickActivity.this)) return;
                mScanning = false;
                mHosts.clear();
                if (result != null) {
                    for (Api.Host h : result) {
                        if (h != null && !Discovery.isCloudBase(h.base)) mHosts.add(h);
                    }
                }
                paint();
            }
        });
    }

    private void paint() {
        LinearLayout box = findViewById(R.id.list);
        TextView empty = findViewById(R.id.empty);
        box.removeAllViews();
        // Cleared so that only a freshly added progress row receives later scan steps.
        mScanLabel = null;

        ensureCurrent();
        addRememberedCloud();

        // 云端放在最前面，局域网相册主机跟着后面。
        List<Api.Host> cloudHosts = new ArrayList<>();
        List<Api.Host> localHosts = new ArrayList<>();
        for (Api.Host h : mHosts) {
            if (h == null) continue;
            if (Discovery.isCloudBase(h.base)) cloudHosts.add(h);
            else localHosts.add(h);
        }
        // For example, scanning with no local hosts gives searchingLocal and a progress row; a
        // finished scan with none gives missLocal and a not-found row; any local host gives
        // neither.
        boolean searchingLocal = mScanning && localHosts.isEmpty();
        boolean missLocal = !mScanning && localHosts.isEmpty();
        // The bare empty view is used only when nothing at all can be listed and no scan is still
        // showing progress.
        if (cloudHosts.isEmpty() && localHosts.isEmpty() && !searchingLocal) {
            box.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            empty.setText(missLocal());
            paintNow();
            return;
        }
        box.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        paintNow();

        LayoutInflater inf = LayoutInflater.from(this);
        String pinned = Prefs.pinnedHid(this);

        if (!cloudHosts.isEmpty()) {
            addSection(box, getString(R.string.host_kind_cloud));
            for (Api.Host h : cloudHosts) addHostRow(inf, box, h, pinned);
        }

        // The local header is always drawn, even with no local hosts, so the progress or not-found
        // row sits under it.
        addSection(box, getString(R.string.host_kind_local));
        if (localHosts.isEmpty()) {
            if (searchingLocal) mScanLabel = addStatusRow(inf, box, mScanText, "");
            else if (missLocal) addStatusRow(inf, box, missLocal(), "");
        } else {
            for (Api.Host h : localHosts) addHostRow(inf, box, h, pinned);
        }
    }

    private void paintNow() {
        // Hidden when no session base exists; the hint about tapping another host appears only
        // when more than one host is listed.
        String cur = currentLabel();
        TextView now = findViewById(R.id.host_now);
        if (cur.isEmpty()) {
            now.setVisibility(View.GONE);
        } else {
            now.setVisibility(View.VISIBLE);
            now.setText(mHosts.size() > 1
                    ? "当前是 " + cur + "。点另一台可以换。"
                    : "当前是 " + cur + "。");
        }
    }

    private void paintBuy() {
        Ui.bindHostBuy((TextView) findViewById(R.id.host_buy));
    }

    private void addSection(LinearLayout box, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(getResources().getColor(R.color.text_weak, getTheme()));
        t.setTextSize(13);
        float dp = getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * dp);
        t.setPadding(pad, Math.round(14 * dp), pad, Math.round(4 * dp));
        box.addView(t);
    }

    /**
     * Anonymous cloud hosts get the switch hint unless current; anonymous local hosts always get
     * the old-version warning. Named hosts get no note when current or pinned, otherwise the hint,
     * prefixed by a remembered account if there is one.
     */
    private String note(Api.Host h, String pinned) {
        if (h.anonymous()) {
            if (Discovery.isCloudBase(h.base)) return isCurrent(h) ? "" : "点这里可以换成这一台";
            String body = "这台的相册程序版本比较旧，认不出是哪一台。\n可以看照片，但先别往它上面导入。";
            return body;
        }
        if (isCurrent(h) || h.hid.equals(pinned)) return "";
        String account = Prefs.accountOf(this, h.hid);
        String body = "点这里可以换成这一台";
        if (!account.isEmpty()) body = "以前用账号 " + account + " 登录过。" + body;
        return body;
    }

    private void addHostRow(LayoutInflater inf, LinearLayout box, Api.Host h, String pinned) {
        View v = inf.inflate(R.layout.item_hub, box, false);
        ((TextView) v.findViewById(R.id.label)).setText(shortHost(h.base));
        TextView note = v.findViewById(R.id.note);
        String note0 = note(h, pinned);
        if (note0.isEmpty()) {
            note.setVisibility(View.GONE);
        } else {
            note.setText(note0);
            note.setVisibility(View.VISIBLE);
        }
        // Tapping the host already in use finishes with no result set, so result() gives the
        // caller null.
        v.setOnClickListener(vv -> {
            if (isCurrent(h)) {
                finish();
                return;
            }
            choose(h);
        });
        box.addView(v);
    }

    /**
     * Reuses the host row layout but is not clickable or focusable and uses the weak text colour;
     * the label is returned so scan progress can rewrite it.
     */
    private TextView addStatusRow(LayoutInflater inf, LinearLayout box, String text, String note) {
        View v = inf.inflate(R.layout.item_hub, box, false);
        v.setClickable(false);
        v.setFocusable(false);
        TextView l = v.findViewById(R.id.label);
        l.setText(text);
        l.setTextColor(getResources().getColor(R.color.text_weak, getTheme()));
        l.setTypeface(null, android.graphics.Typeface.NORMAL);
        TextView n = v.findViewById(R.id.note);
        if (note == null || note.isEmpty()) n.setVisibility(View.GONE);
        else { n.setText(note); n.setVisibility(View.VISIBLE); }
        box.addView(v);
        return l;
    }

    private String missLocal() {
        String area = Discovery.subnetLabel(this);
        // Matches the exact text that Discovery.subnetLabel returns when there is no Wi-Fi.
        if ("还没连上 Wi-Fi".equals(area)) {
            return "手机还没连上家里的 Wi-Fi，所以还找不到家里的相册主机。";
        }
        return "在 " + area + " 这一段里没找到相册主机。\n手机和主机要连同一个 Wi-Fi。";
    }

    /**
     * 把记住的云端地址补进列表，同一台只留一格。
     */
    private void addRememberedCloud() {
        // Nothing to add when the session is already on a cloud base that is listed.
        String cur = Session.base();
        if (Discovery.isCloudBase(cur) && containsBase(cur)) return;

        String remembered = "";
        String raw = Prefs.cloudHost(this);
        // Prefers the saved cloud host, expanded and normalised to https; falls back to the saved
        // base only if that base is a cloud one.
        if (!raw.isEmpty()) remembered = Discovery.normalizeHttps(this, Discovery.expandCloudHost(this, raw));
        if (remembered.isEmpty() && Discovery.isCloudBase(Prefs.base(this))) {
            remembered = Prefs.base(this);
        }
        // Compared by shortHost, so the same host under another scheme or path does not get a
        // second row.
        if (remembered.isEmpty() || containsBase(remembered)) return;

        String hid = Prefs.hidForBase(this, remembered);
        // Falls back to the session hid when the session is on the same cloud host under a
        // differently written base.
        if (hid.isEmpty() && Discovery.isCloudBase(cur) && sameHost(cur, remembered)) {
            hid = Session.hid();
        }
        mHosts.add(new Api.Host(remembered, hid != null ? hid : ""));
    }

    private boolean containsBase(String base) {
        for (Api.Host h : mHosts) {
            if (h != null && sameHost(h.base, base)) return true;
        }
        return false;
    }

    private static boolean sameHost(String a, String b) {
        return shortHost(a).equalsIgnoreCase(shortHost(b));
    }

    /** 当前已经连好的那台，就算扫描没找到，也得列出来让人看到。 */
    private void ensureCurrent() {
        // Moves the current host to index 0, or inserts it there when missing, so it is drawn
        // first within its section.
        String b = Session.base();
        if (b == null || b.isEmpty()) return;
        for (int i = 0; i < mHosts.size(); i++) {
            if (isCurrent(mHosts.get(i))) {
                if (i > 0) {
                    Api.Host h = mHosts.remove(i);
                    mHosts.add(0, h);
                }
                return;
            }
        }
        String hid = Session.hid();
        mHosts.add(0, new Api.Host(b, hid == null ? "" : hid));
    }

    /**
     * A host counts as current if its base equals the session base exactly, or if its hid equals a
     * non-empty session hid even when the bases differ.
     */
    private boolean isCurrent(Api.Host h) {
        if (h == null) return false;
        String b = Session.base(), hid = Session.hid();
        if (b != null && !b.isEmpty() && b.equals(h.base)) return true;
        return hid != null && !hid.isEmpty() && hid.equals(h.hid);
    }

    private String currentLabel() {
        String b = Session.base();
        if (b == null || b.isEmpty()) return "";
        return shortHost(b);
    }

    private void choose(Api.Host h) {
        // 另一台主机是另一个相册库，换之前先问一句。
        String pinned = Prefs.pinnedHid(this);
        // The sheet appears only when a pinned hid exists, differs from the target and the target
        // is not anonymous; otherwise the choice is returned at once.
        if (!pinned.isEmpty() && !pinned.equals(h.hid) && !h.anonymous()) {
            Sheet.of(this)
                    .title("换成 " + shortHost(h.base) + " 这台？"
                            + "另一台主机是另一个相册库：已经导进现在这台的照片"
                            + "不会跟着过去，要重新登录，全部导入得从头再跑一遍。"
                            + "手机上的照片一张都不会动。")
                    .item("换过去", 0, () -> done(h))
                    .cancel()
                    .show();
            return;
        }
        done(h);
    }

    private void done(Api.Host h) {
        Intent out = new Intent();
        // These extra names are the ones result() reads back.
        out.putExtra("base", h.base);
        out.putExtra("hid", h.hid);
        setResult(Activity.RESULT_OK, out);
        finish();
    }

    static String shortHost(String base) {
        String b = base == null ? "" : base;
        if (b.startsWith("https://")) b = b.substring(8);
        else if (b.startsWith("http://")) b = b.substring(7);
        int slash = b.indexOf('/');
        if (slash > 0) b = b.substring(0, slash);
        // The length > 12 check keeps a bare ".ralrinex.cn" from shrinking to an empty string.
        // For example, "abc.ralrinex.cn" becomes "abc".
        if (b.length() > 12 && b.regionMatches(true, b.length() - 12, ".ralrinex.cn", 0, 12)) {
            b = b.substring(0, b.length() - 12);
        }
        return b;
    }

    static void open(Context c) {
        // Started without asking for a result, so what done() sets does not reach this caller.
        c.startActivity(new Intent(c, HostPickActivity.class));
    }
}
