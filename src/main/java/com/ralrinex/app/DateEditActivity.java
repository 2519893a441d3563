/*
 * Lets the user add or edit one anniversary by choosing a name from preset chips, where the last
 * chip means a typed-in name, and a date, then posts it to the server or deletes it. open() passes
 * the record id in the intent, and 0 means a new entry. A positive id makes onCreate show a delete
 * action and call loadOne, which fetches the whole "dates" list and fills the form from the
 * matching item. mPick, the name field and mYear/mMonth/mDay are shared state: pick and fill
 * change it, and paintPresets, paintWhen and save read it.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 纪念日编辑：在常用名称里点一条（末条为自定义，称呼自填进输入框），再选一个日期。
 * 保存名称 + 年 + 月 + 日。
 */
public class DateEditActivity extends AppCompatActivity {

    /**
     * Intent extra key for the record id; onCreate reads it with a default of 0.
     */
    private static final String EXTRA_ID = "id";

    /** 0 = 新增 */
    private int mId;

    /** 常用纪念日正文 */
    private String[] mPresets;

    /** 选中第几条；presets.length - 1 是「自定义」 */
    private int mPick = -1;

    /**
     * The date is kept with a 1-based month (1 to 12), unlike Calendar's 0-based month; it comes
     * from today, the picker or a loaded record.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    public static void open(Context ctx, int id) {
        Intent i = new Intent(ctx, DateEditActivity.class);
        i.putExtra(EXTRA_ID, id);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        setContentView(R.layout.activity_date_edit);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        // A missing extra yields 0, so the page opens in add mode.
        mId = getIntent().getIntExtra(EXTRA_ID, 0);
        ((TextView) findViewById(R.id.title)).setText(mId > 0 ? R.string.date_edit : R.string.date_add);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        mPresets = getResources().getStringArray(R.array.date_name_presets);
        paintPresets();

        // 默认日期：今天
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so adding 1 stores March as 3.
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);
        paintWhen();

        findViewById(R.id.row_when).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar d = Calendar.getInstance();
                // Turns the month back into Calendar's 0-based form for the picker's start date; a
                // year below 1900 falls back to the current year.
                d.set(mYear >= 1900 ? mYear : d.get(Calendar.YEAR), mMonth - 1, mDay);
                Pickers.date(DateEditActivity.this, d, new Pickers.DatePicked() {
                    public void run(int y, int m, int day, String text) {
                        mYear = y;
                        // The callback's month is shifted by one so that mMonth stays 1-based,
                        // e.g. m = 11 is stored as 12.
                        mMonth = m + 1;
                        mDay = day;
                        paintWhen();
                    }
                });
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });

        // Only existing records get a delete button, and it asks for confirmation in a sheet
        // before del() runs.
        if (mId > 0) {
            ImageView del = findViewById(R.id.action);
            del.setVisibility(View.VISIBLE);
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Sheet.of(DateEditActivity.this)
                            .danger(getString(R.string.set_delete), R.drawable.ic_trash, new Runnable() {
                                public void run() { del(); }
                            })
                            .cancel()
                            .show();
                }
            });
            // loadOne is asynchronous, so until its callback runs the form shows today's date and
            // no selected chip.
            loadOne();
        }
    }

    /** 画常用 + 自定义 chip；新增页不预选，点一条才选中 */
    private void paintPresets() {
        // Rebuilds every chip on each call so that the on/off style follows mPick; pick and fill
        // call it after changing the selection.
        FlowRow flow = findViewById(R.id.name_presets);
        flow.removeAllViews();
        int ph = Ui.dp(this, 12f);
        int pv = Ui.dp(this, 8f);
        int onText = ContextCompat.getColor(this, R.color.white);
        int offText = ContextCompat.getColor(this, R.color.text);
        for (int i = 0; i < mPresets.length; i++) {
            final int idx = i;
            TextView t = new TextView(this);
            t.setText(mPresets[i]);
            t.setTextSize(13);
            t.setPadding(ph, pv, ph, pv);
            // While mPick is -1 no index matches, so a new entry starts with nothing highlighted.
            boolean on = mPick == i;
            t.setBackgroundResource(on ? R.drawable.chip_on : R.drawable.chip_off);
            t.setTextColor(on ? onText : offText);
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { pick(idx); }
            });
            flow.addView(t);
        }
    }

    /**
     * True only when the last preset is selected; false while mPick is -1 or when the preset array
     * is empty.
     */
    private boolean isOther() {
        return mPresets != null && mPresets.length > 0 && mPick == mPresets.length - 1;
    }

    /** 选一条：预设 → 正文填进隐藏的输入框；自定义 → 清空并显示输入框等你打 */
    private void pick(int idx) {
        // The earlier state is kept so that tapping the custom chip again does not wipe text the
        // user has already typed.
        boolean wasOther = isOther();
        mPick = idx;
        EditText name = findViewById(R.id.name);
        if (isOther()) {
            if (!wasOther) name.setText("");
            name.setVisibility(View.VISIBLE);
            name.requestFocus();
        } else {
            name.setVisibility(View.GONE);
            // For a preset the hidden field just mirrors the preset text; save reads mPresets
            // directly in that case.
            name.setText(mPresets[idx]);
        }
        paintPresets();
    }

    /** 改已有：把指定 id 的项灌进表单并定位到常用里 */
    private void loadOne() {
        // The full list is fetched and scanned for mId; if no item matches, the form keeps its
        // defaults.
        Hub.get(this, "dates", new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                JSONArray list = Hub.arr(data, "list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o == null || o.optInt("id", 0) != mId) continue;
                    fill(o);
                    return;
                }
            }
        });
    }

    private void fill(JSONObject o) {
        String name = o.optString("name", "").trim();
        // A name equal to none of the presets before the last one, e.g. a typed name, selects the
        // custom chip and shows the text for editing.
        mPick = mPresets.length - 1; // 默认掉进「自定义」
        for (int i = 0; i < mPresets.length - 1; i++) {
            if (mPresets[i].equals(name)) { mPick = i; break; }
        }
        EditText edit = findViewById(R.id.name);
        if (isOther()) {
            edit.setText(name);
            edit.setVisibility(View.VISIBLE);
        } else {
            edit.setText(mPresets[mPick]);
            edit.setVisibility(View.GONE);
        }
        paintPresets();
        mYear = o.optInt("year", 0);
        // A stored year below 1900, including a missing one read as 0, becomes the current year.
        if (mYear < 1900) mYear = Calendar.getInstance().get(Calendar.YEAR);
        // A missing month or day keeps the current value, which is today's from onCreate.
        mMonth = o.optInt("month", mMonth);
        mDay = o.optInt("day", mDay);
        paintWhen();
    }

    private void paintWhen() {
        // 不展示具体年份，只显示月和日。
        ((TextView) findViewById(R.id.when_note)).setText(
                mMonth + "月" + mDay + "日");
    }

    private void save() {
        // No chip has been chosen yet.
        if (mPick < 0) {
            Toast.makeText(this, R.string.date_name_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // 有名字就行：预设取正文，自定义取输入框。
        String nm = isOther()
                ? ((EditText) findViewById(R.id.name)).getText().toString().trim()
                : mPresets[mPick];
        // Catches a custom name left blank or only spaces, which trims to empty.
        if (nm.isEmpty()) {
            Toast.makeText(this, R.string.date_name_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // 年份无效（< 1900）时存当前年。
        int y = mYear < 1900 ? Calendar.getInstance().get(Calendar.YEAR) : mYear;
        // New and edited entries go to the same endpoint, told apart by id 0 or the real id; the
        // callback shows the server's message and closes, and the list page refetches in its
        // onResume.
        Hub.post(this, "datesave", Api.form(
                "id", String.valueOf(mId), "name", nm,
                "year", String.valueOf(y), "month", String.valueOf(mMonth), "day", String.valueOf(mDay)
        ), new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                Toast.makeText(DateEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void del() {
        // Removes the record by its id, then shows the message and closes like save.
        Hub.post(this, "datedel", Api.form("id", String.valueOf(mId)), new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                Toast.makeText(DateEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
