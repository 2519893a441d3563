/*
 * Lists the devices signed in to the account. The list comes from the hub's "phones" call and is
 * reloaded on every onResume. Tapping a row opens an action sheet: rename for any device, kick or
 * delete for other devices, and log out for this one. Each action posts to the hub and, in its
 * Hub.Ok callback, shows the message and reloads the list. Kicking this device, known from the
 * row's mine flag or the reply's self flag, sends the user to the login screen instead.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已登录的设备列表：改名、踢下线、从列表里删掉，本机则是退出登录。
 */
public class PhonesActivity extends AppCompatActivity {

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, PhonesActivity.class));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Session.load(this);
        setContentView(R.layout.activity_hub_list);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(R.string.phones_title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here instead of in onCreate refreshes the list each time the screen comes back
        // into view.
        load();
    }

    private void load() {
        Hub.get(this, "phones", new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) {
                paint(Hub.arr(d, "list"));
            }
        });
    }

    private void paint(JSONArray list) {
        LinearLayout box = findViewById(R.id.list);
        // The list is shown and the empty view hidden even when the array has no entries.
        box.removeAllViews();
        box.setVisibility(View.VISIBLE);
        findViewById(R.id.empty).setVisibility(View.GONE);
        // The count is list.length(), so entries skipped below for not being objects still count.
        // For example, 3 entries give "3 台".
        Ui.setLine((TextView) findViewById(R.id.sub), list.length() + " 台");

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < list.length(); i++) {
            final JSONObject row = list.optJSONObject(i);
            if (row == null) continue;
            View view = inflater.inflate(R.layout.item_hub, box, false);
            String name = row.optString("name", "未命名");
            // mine == 1 marks this device in the row label, and openOne uses the same flag to
            // choose its actions.
            if (row.optInt("mine", 0) == 1) name += "  ·  这台";
            ((TextView) view.findViewById(R.id.label)).setText(name);

            // 有机型就放在状态前面一行。
            String model = row.optString("model", "");
            String note = row.optString("statustext", "");
            ((TextView) view.findViewById(R.id.note)).setText(model.isEmpty() ? note : model + "\n" + note);
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openOne(row);
                }
            });
            box.addView(view);
        }
    }

    private void openOne(final JSONObject row) {
        // A row without an id posts id 0.
        final int id = row.optInt("id", 0);
        final boolean mine = row.optInt("mine", 0) == 1;

        Sheet sheet = Sheet.of(this).title(row.optString("name", "这台手机"));
        sheet.item("改名字", R.drawable.ic_edit, new Runnable() {
            @Override public void run() {
                Sheet.ask(PhonesActivity.this, "这台手机叫什么", "比如爸爸的、客厅那台", row.optString("name", ""), new Sheet.Ask() {
                    @Override public void run(String text) {
                        // Empty text is ignored and no rename request is sent.
                        if (text.isEmpty()) return;
                        rename(id, text, mine);
                    }
                });
            }
        });
        // Other devices can be kicked or deleted, while this device only gets logging out.
        if (!mine) {
            sheet.item("踢下线", 0, new Runnable() {
                @Override public void run() {
                    act("phonekick", id, false);
                }
            });
            sheet.divider();
            sheet.danger("从列表里删掉", R.drawable.ic_trash, new Runnable() {
                @Override public void run() {
                    act("phonedel", id, false);
                }
            });
        } else {
            // 本机只给退出登录。
            sheet.item("退出登录", 0, new Runnable() {
                @Override public void run() {
                    // self is true here, so the callback goes to login whatever the reply says.
                    act("phonekick", id, true);
                }
            });
        }
        sheet.cancel().show();
    }

    private void rename(final int id, final String name, final boolean mine) {
        Hub.post(this, "phonerename", Api.form("id", String.valueOf(id), "name", name), new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) {
                // 改的是本机，就同步本地保存的设备名。
                if (d.optInt("mine", 0) == 1 || mine) Session.setDeviceName(PhonesActivity.this, name);
                Toast.makeText(PhonesActivity.this, msg, Toast.LENGTH_SHORT).show();
                load();
            }
        });
    }

    /**
     * con is the hub endpoint name, so kick and delete share this path and differ only in the call
     * they post.
     */
    private void act(String con, int id, final boolean self) {
        Hub.post(this, con, Api.form("id", String.valueOf(id)), new Hub.Ok() {
            @Override public void run(JSONObject d, String msg) {
                // 踢的是本机，就回登录页。
                if (self || d.optInt("self", 0) == 1) {
                    Session.kickToLogin(PhonesActivity.this, msg);
                    return;
                }
                Toast.makeText(PhonesActivity.this, msg, Toast.LENGTH_SHORT).show();
                load();
            }
        });
    }
}
