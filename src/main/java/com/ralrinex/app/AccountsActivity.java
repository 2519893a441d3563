/*
 * Shows the login accounts, one main and any number of sub-accounts, and lets the user add, edit,
 * share or delete them through bottom sheets. The list is fetched as "accounts" on every resume,
 * and each add, edit or delete response carries a fresh list that goes back through paint. The
 * paint overloads redraw the lead text, the storage bar and the rows together. mSpace is the only
 * state they share: it keeps the last usable storage figures, because the add, edit and delete
 * responses repaint without any.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/** 账号列表：主账号和子账号，可添加、修改、分享、删除。 */
public class AccountsActivity extends AppCompatActivity {

    /** 上次拿到的有效容量信息（total > 0），后续刷新没带容量时沿用它。 */
    private JSONObject mSpace;

    /**
     * Static launcher, so callers need no Intent of their own.
     */
    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, AccountsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, which comes before onResume, so the session is loaded before load()
        // makes its first Hub request.
        Session.load(this);

        setContentView(R.layout.activity_hub_list);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        TextView title = findViewById(R.id.title);
        title.setText(R.string.accounts_title);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        ImageView add = findViewById(R.id.action);
        add.setVisibility(View.VISIBLE);
        add.setImageResource(R.drawable.ic_add);
        // A null account puts askForm into add mode.
        add.setOnClickListener(v -> askForm(null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again on every resume, so changes made on a screen opened from here,
        // such as AccountShare, show up on return.
        load();
    }

    private void load() {
        Hub.get(this, "accounts", new Hub.Ok() {
            @Override
            public void run(JSONObject data, String msg) {
                // The space object may be absent; paint then keeps the figures it already holds in
                // mSpace.
                paint(Hub.arr(data, "list"), data.optJSONObject("space"));
            }
        });
    }

    /**
     * Used by the add, edit and delete responses. Passing null space keeps mSpace as it is, so the
     * storage bar does not vanish after an edit.
     */
    private void paint(JSONArray list) {
        paint(list, null);
    }

    // 只保存 total > 0 的 space；否则沿用上一次的。
    private void paint(JSONArray list, JSONObject space) {
        // For example, total 0 or a missing space leaves the old mSpace in place. mSpace is only
        // ever set to a total above 0, so once it is set the storage box stays visible for the
        // rest of this activity.
        if (space != null && space.optLong("total", 0) > 0) mSpace = space;
        paintLead(list);
        paintSpace(mSpace);

        LinearLayout box = findViewById(R.id.list);
        TextView empty = findViewById(R.id.empty);
        // Old rows are removed first so that repeated paints don't stack duplicates.
        box.removeAllViews();

        // The lead text and storage box have already been painted above, so they still show when
        // the list is empty.
        if (list.length() == 0) {
            findViewById(R.id.scroller).setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            empty.setText(R.string.accounts_empty);
            return;
        }
        findViewById(R.id.scroller).setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        box.setVisibility(View.VISIBLE);

        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no row.
            if (a == null) continue;

            View row = inf.inflate(R.layout.item_hub, box, false);

            String acc  = a.optString("account", "");
            String name = a.optString("name", "");
            // Only the value 1 means main; a missing or other value is treated as a sub-account.
            boolean main = a.optInt("main", 0) == 1;
            int n = a.optInt("photos", 0);

            ((TextView) row.findViewById(R.id.label)).setText(
                name.isEmpty() ? acc : name + "  ·  " + acc);
            ((TextView) row.findViewById(R.id.note)).setText(
                (main ? "主账号" : "子账号") + "  ·  " + n + " 张照片");

            // The row's own JSONObject is captured, so the sheet opens for the account that was
            // tapped.
            row.setOnClickListener(v -> openOne(a));
            box.addView(row);
        }
    }

    /** 顶部说明：有子账号时再补一句分享说明。 */
    private void paintLead(JSONArray list) {
        String line = getString(R.string.accounts_lead);
        // The share hint is added only when at least one sub-account exists.
        if (hasSub(list)) line += "\n" + getString(R.string.accounts_lead_share);
        Ui.setLine(((TextView) findViewById(R.id.host_now)), line);
    }

    /** 容量区：满了用危险色，接近上限用警告色，否则用品牌色；没有容量信息就隐藏。 */
    private void paintSpace(JSONObject s) {
        View box = findViewById(R.id.space_box);
        // The list layout is shared with other screens, so the method returns quietly when
        // space_box is not in it.
        if (box == null) return;
        if (s == null || s.optLong("total", 0) <= 0) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);

        long total = s.optLong("total", 0);
        long used  = s.optLong("used", 0);
        boolean full = s.optInt("full", 0) == 1;
        // Full takes priority over warn: with full=1 and warn=1 the danger colour is used, not the
        // warning colour.
        boolean low  = !full && s.optInt("warn", 0) == 1;

        int color = ContextCompat.getColor(this,
            full ? R.color.danger : low ? R.color.space_warn : R.color.brand);

        // Only mode "cloud" selects the cloud text; any other value, or none, selects the local
        // text.
        boolean cloud = "cloud".equals(s.optString("mode", ""));

        TextView note = findViewById(R.id.space_note);
        note.setText(getString(cloud ? R.string.accounts_space_cloud : R.string.accounts_space_local,
            Session.bytes(total), Session.bytes(used)));
        note.setTextColor(color);

        LinearProgressIndicator bar = findViewById(R.id.space_bar);
        bar.setIndicatorColor(color);
        // Percentage rounded, then clamped to 0..100. For example, used 750 with total 1000 gives
        // 75, and used above total gives 100. The total > 0 check above means this never divides
        // by zero.
        bar.setProgressCompat(Math.max(0, Math.min(100, (int) Math.round(used * 100.0 / total))), false);
    }

    /** 点一个账号——都能修改，子账号再多一个分享和一个删除 */
    private void openOne(JSONObject a) {
        // Main accounts get only the edit item; share and delete are offered for sub-accounts
        // alone.
        final boolean main = a.optInt("main", 0) == 1;

        Sheet s = Sheet.of(this)
            .title(a.optString("account", "这个账号"));
        s.item(          "修改",       R.drawable.ic_edit,  () -> askForm(a));

        if (!main) {
            // A null password opens the share page without a password to pass on.
            s.item(          getString(R.string.accounts_share), R.drawable.ic_share, () -> AccountShare.open(this, a.optInt("id", 0), null));
            s.danger(        "删除",       R.drawable.ic_trash, () -> confirmDel(a));
        }
        s.cancel().show();
    }

    /** 加 / 改 共用一个表单。改的时候密码留空 = 不改密码。 */
    private void askForm(JSONObject a) {
        // Null means adding a new sub-account; otherwise the given account is edited.
        final boolean add = a == null;

        Sheet s = Sheet.of(this).title(add ? "添加子账号" : "修改账号");
        View v = LayoutInflater.from(this).inflate(R.layout.sheet_account, null);
        s.content(v);

        EditText acc  = v.findViewById(R.id.account);
        EditText name = v.findViewById(R.id.name);
        EditText pwd  = v.findViewById(R.id.password);

        // In edit mode the fields are pre-filled and the password field stays empty.
        if (!add) {
            acc.setText(a.optString("account", ""));
            name.setText(a.optString("name", ""));
            pwd.setHint("不改密码就留空");
        }

        v.findViewById(R.id.ok).setOnClickListener(view -> {
            String ac = acc.getText().toString().trim();
            String nm = name.getText().toString().trim();
            // Unlike the account and the name, the password is not trimmed, so leading or trailing
            // spaces are kept.
            String pw = pwd.getText().toString();

            if (ac.isEmpty()) { Toast.makeText(this, "账号不能是空的", Toast.LENGTH_SHORT).show(); return; }
            // An empty password is rejected only when adding; when editing it means the password
            // stays unchanged.
            if (add && pw.isEmpty()) { Toast.makeText(this, "密码不能是空的", Toast.LENGTH_SHORT).show(); return; }
            // The sheet is dismissed only after validation passes, so a toast error leaves the
            // form open for correction.
            s.dismiss();

            if (add) {
                Hub.post(this, "accountadd",
                    Api.form("account", ac, "name", nm, "password", pw),
                    new Hub.Ok() {
                        @Override
                        public void run(JSONObject data, String msg) {
                            Toast.makeText(AccountsActivity.this, msg, Toast.LENGTH_SHORT).show();
                            JSONArray list = Hub.arr(data, "list");
                            paint(list);
                            // 新账号建好后直接打开分享页，带上密码。
                            int newId = idOf(list, ac);
                            if (newId > 0) AccountShare.open(AccountsActivity.this, newId, pw);
                        }
                    });
            } else {
                int id = a.optInt("id", 0);
                // Captured from the row as it was before the edit, for use in the response
                // callback.
                boolean wasMain = a.optInt("main", 0) == 1;
                Hub.post(this, "accountedit",
                    Api.form("id", String.valueOf(id), "account", ac, "name", nm, "password", pw),
                    new Hub.Ok() {
                        @Override
                        public void run(JSONObject data, String msg) {
                            Toast.makeText(AccountsActivity.this, msg, Toast.LENGTH_SHORT).show();
                            paint(Hub.arr(data, "list"));

                            // 子账号改了密码，询问是否把新密码发出去。
                            if (!wasMain && !pw.isEmpty()) {
                                offerShare(id, pw);
                            }
                        }
                    });
            }
        });

        s.show();
    }

    /** 名单里有没有子账号。 */
    private static boolean hasSub(JSONArray list) {
        // Stops at the first entry that is not main; a list with only main entries or none at all
        // gives false.
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            if (a != null && a.optInt("main", 0) != 1) return true;
        }
        return false;
    }

    /** 按登录名在名单里找 id，找不到返回 0。 */
    private static int idOf(JSONArray list, String account) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            // The first matching entry wins if an account name appears twice.
            if (a != null && account.equals(a.optString("account", ""))) {
                return a.optInt("id", 0);
            }
        }
        return 0;
    }

    /** 改密码之后询问是否分享新密码。 */
    private void offerShare(int id, String pwd) {
        // The only action given here opens AccountShare with the new password; the other slot is
        // null.
        Sheet.of(this)
            .title(getString(R.string.accounts_send_new))
            .pair(getString(R.string.cancel), getString(R.string.accounts_send_go),
                false, () -> AccountShare.open(this, id, pwd), null)
            .show();
    }

    private void confirmDel(JSONObject a) {
        // Nothing is posted until the danger item is tapped. The response's list is then
        // repainted, and its message is shown even when the server refuses the delete.
        Sheet.of(this)
            .title("删掉「" + a.optString("account", "") + "」？这个账号还有照片的话删不掉")
            .danger("删除", R.drawable.ic_trash, () ->
                Hub.post(this, "accountdel", Api.form("id", String.valueOf(a.optInt("id", 0))),
                    new Hub.Ok() {
                        @Override
                        public void run(JSONObject data, String msg) {
                            Toast.makeText(AccountsActivity.this, msg, Toast.LENGTH_SHORT).show();
                            paint(Hub.arr(data, "list"));
                        }
                    }))
            .cancel().show();
    }
}
