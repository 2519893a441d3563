/*
 * Shows one photo frame, chosen by the id passed to open, and lets the user change it through
 * server calls. Each call hands its reply JSON to paint, which stores it in mRow and redraws the
 * whole screen from it. A reply with waiting equal to 1 shows only the code box; any other reply
 * shows the tab bar and one of three panels chosen by mTab. Each settings choice goes through
 * save, which posts "frameset" with the id and the one changed key. onResume reloads the frame
 * every time the screen returns, as long as the id is positive.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相框详情：闲置态只显示码，在线态给照片 / 设置 / 设备 三页签。
 */
public class FrameActivity extends AppCompatActivity {

    /**
     * Frame id read from the launching intent. It is 0 when the extra is missing, and onResume
     * then never loads.
     */
    private int mId;
    /**
     * Last reply painted, read later by openMore, pickDarkRange and the add-photos button. It
     * starts as an empty object, so those reads fall back to their defaults before the first load
     * finishes.
     */
    private JSONObject mRow = new JSONObject();
    /**
     * Ids drawn in the photo grid: either the reply's photos, or its covers when photos is empty.
     */
    private JSONArray mPhotos = new JSONArray();
    /**
     * Selected tab: 0 is photos, 1 is settings, 2 is device info. It is kept across paints, so a
     * reload leaves the user on the same tab.
     */
    private int mTab;
    // 开关程序化回填时不触发保存
    private boolean mPaintLock;

    /**
     * Launch helper. The id travels as an int extra under EXTRA_ID, and onCreate reads it back
     * under the same key.
     */
    public static void open(Context from, int id) {
        Intent intent = new Intent(from, FrameActivity.class);
        intent.putExtra(EXTRA_ID, id);
        from.startActivity(intent);
    }

    private static final String EXTRA_ID = "id";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Session state is loaded before the layout is built and before any request is posted from
        // this screen.
        Session.load(this);

        setContentView(R.layout.activity_frame);
        Ui.edgeToEdge(this, true);
        Ui.padTopAndBottom(findViewById(R.id.root));

        // A missing extra yields 0, which onResume treats as no frame to load.
        mId = getIntent().getIntExtra(EXTRA_ID, 0);

        ((TextView) findViewById(R.id.title)).setText(R.string.frame_title);
        findViewById(R.id.back).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                finish();
            }
        });

        ImageView action = findViewById(R.id.action);
        action.setVisibility(android.view.View.VISIBLE);
        action.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                openMore();
            }
        });

        // 推到这一台
        findViewById(R.id.push_btn).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The reply is painted straight away, so the screen reflects the push without
                // waiting for the next resume.
                Hub.post(FrameActivity.this, "framepush", Api.form("id", String.valueOf(mId)), new Hub.Ok() {
                    public void run(JSONObject d, String msg) {
                        Toast.makeText(FrameActivity.this, msg, Toast.LENGTH_LONG).show();
                        paint(d);
                    }
                });
            }
        });

        // 设置菜单
        findViewById(R.id.row_stay).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickStay();
            }
        });
        findViewById(R.id.row_effect).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickMap("effect", getString(R.string.frame_effect), effects());
            }
        });
        findViewById(R.id.row_orient).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickMap("orient", getString(R.string.frame_orient), orients());
            }
        });
        findViewById(R.id.row_preset).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickMap("preset", getString(R.string.frame_preset), presets());
            }
        });
        findViewById(R.id.row_count).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickCount();
            }
        });
        findViewById(R.id.row_autoday).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickAutoday();
            }
        });
        findViewById(R.id.row_dark).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                pickDark();
            }
        });

        // 信息开关：拨动即存
        ((SwitchCompat) findViewById(R.id.sw_info)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton view, boolean on) {
                // paint calls setChecked, and that call also fires this listener. The lock stops a
                // programmatic refill from posting a save of the value it just received.
                if (mPaintLock) return;
                save(Api.form("id", String.valueOf(mId), "showinfo", on ? "1" : "0"));
            }
        });

        // 加照片：交给选图页
        findViewById(R.id.add_photos).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Before the first reply arrives, mRow has no name, so the generic frame title is
                // passed instead.
                PickActivity.openFrame(FrameActivity.this, mId,
                        mRow.optString("name", getString(R.string.frame_title)));
            }
        });

        findViewById(R.id.tab_photos).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showTab(0);
            }
        });
        findViewById(R.id.tab_set).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showTab(1);
            }
        });
        findViewById(R.id.tab_info).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showTab(2);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume means changes made elsewhere, such as photos added in
        // PickActivity, appear when the user comes back.
        if (mId <= 0) return;
        load();
    }

    private void load() {
        // Fetches the current state of this frame and paints it. The same reply shape comes back
        // from every other call on this screen.
        Hub.post(this, "frameone", Api.form("id", String.valueOf(mId)), new Hub.Ok() {
            public void run(JSONObject d, String msg) {
                paint(d);
            }
        });
    }

    private void paint(JSONObject d) {
        // The reply replaces mRow as a whole, so later menus read the fresh name, status and
        // setting values.
        mRow = d;
        ((TextView) findViewById(R.id.title))
                .setText(d.optString("name", getString(R.string.frame_title)));
        Ui.setLine((TextView) findViewById(R.id.sub), d.optString("statustext", ""));

        // A waiting frame only has a code to show. The tabs and all three panels are hidden, and
        // the method returns before touching the settings or photos.
        boolean waiting = d.optInt("waiting", 0) == 1;
        findViewById(R.id.wait_box).setVisibility(waiting ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.tab_bar).setVisibility(waiting ? android.view.View.GONE : android.view.View.VISIBLE);
        if (waiting) {
            ((TextView) findViewById(R.id.code)).setText(d.optString("codetext", ""));
            findViewById(R.id.photos_panel).setVisibility(android.view.View.GONE);
            findViewById(R.id.set_scroll).setVisibility(android.view.View.GONE);
            findViewById(R.id.detail_scroll).setVisibility(android.view.View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.batch_note)).setText(d.optString("batchtext", ""));

        // A reply without a setting object is treated as empty, so showinfo defaults to on (1).
        JSONObject s = d.optJSONObject("setting");
        if (s == null) s = new JSONObject();
        ((TextView) findViewById(R.id.stay_note)).setText(d.optString("staytext", ""));
        ((TextView) findViewById(R.id.effect_note)).setText(d.optString("effecttext", ""));
        ((TextView) findViewById(R.id.orient_note)).setText(d.optString("orienttext", ""));
        ((TextView) findViewById(R.id.preset_note)).setText(d.optString("presettext", ""));
        ((TextView) findViewById(R.id.count_note)).setText(d.optString("counttext", ""));
        ((TextView) findViewById(R.id.autoday_note)).setText(d.optString("autodaytext", ""));
        ((TextView) findViewById(R.id.dark_note)).setText(d.optString("darktext", getString(R.string.frame_dark_off)));
        // The lock is set around setChecked so that the listener ignores this change.
        mPaintLock = true;
        ((SwitchCompat) findViewById(R.id.sw_info)).setChecked(s.optInt("showinfo", 1) == 1);
        mPaintLock = false;

        // 没有照片就退到封面
        JSONArray photos = Hub.arr(d, "photos");
        // For example, a reply with photos [] and covers [5, 9] fills the grid with ids 5 and 9.
        mPhotos = photos.length() == 0 ? Hub.arr(d, "covers") : photos;

        paintDetail(Hub.arr(d, "info"));
        // Reapplying the stored tab restores panel visibility, which the waiting branch may have
        // hidden, and rebuilds the grid on tab 0.
        showTab(mTab);
    }

    private void showTab(int tab) {
        // Store the tab before painting, because paintTabs and the delayed retry in fillPhotos
        // both read mTab.
        mTab = tab;
        findViewById(R.id.photos_panel).setVisibility(tab == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.set_scroll).setVisibility(tab == 1 ? android.view.View.VISIBLE : android.view.View.GONE);
        findViewById(R.id.detail_scroll).setVisibility(tab == 2 ? android.view.View.VISIBLE : android.view.View.GONE);
        paintTabs();
        // The grid is rebuilt only when the photos tab is shown. The other tabs leave its old
        // views in place.
        if (tab == 0) fillPhotos(mPhotos);
    }

    private void paintTabs() {
        styleTab((TextView) findViewById(R.id.tab_photos), findViewById(R.id.tab_photos_line), mTab == 0);
        styleTab((TextView) findViewById(R.id.tab_set), findViewById(R.id.tab_set_line), mTab == 1);
        styleTab((TextView) findViewById(R.id.tab_info), findViewById(R.id.tab_info_line), mTab == 2);
    }

    private void styleTab(TextView tab, android.view.View line, boolean on) {
        // The active tab gets the brand colour and bold text; the others get the weak text colour
        // and normal weight.
        tab.setTextColor(getResources().getColor(on ? R.color.brand : R.color.text_weak));
        tab.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the underline's space reserved, so the tab labels do
        // not shift when the selection changes.
        line.setVisibility(on ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }

    private void paintDetail(JSONArray info) {
        // An empty info array shows a placeholder line instead of blank text.
        if (info.length() == 0) {
            ((TextView) findViewById(R.id.detail_lines)).setText("还没有设备信息。");
            return;
        }
        StringBuilder text = new StringBuilder();
        // Each entry becomes one line "k：v". Entries that are not objects are skipped, and a
        // missing k or v prints as empty. For example, [{k:"型号",v:"A1"},{k:"电量",v:"80%"}] gives
        // two lines.
        for (int i = 0; i < info.length(); i++) {
            JSONObject it = info.optJSONObject(i);
            if (it == null) continue;
            // The newline goes in before every line except the first, so the text has no trailing
            // break.
            if (text.length() > 0) text.append('\n');
            text.append(it.optString("k", "")).append("：").append(it.optString("v", ""));
        }
        ((TextView) findViewById(R.id.detail_lines)).setText(text.toString());
    }

    private void fillPhotos(final JSONArray photos) {
        LinearLayout wrap = findViewById(R.id.photos);
        TextView empty = findViewById(R.id.photos_empty);
        TextView hint = findViewById(R.id.photos_hint);
        // Old cells are cleared first, so repeated calls to showTab(0) do not stack duplicate
        // grids.
        wrap.removeAllViews();

        if (photos == null || photos.length() == 0) {
            empty.setVisibility(android.view.View.VISIBLE);
            hint.setVisibility(android.view.View.GONE);
            return;
        }
        empty.setVisibility(android.view.View.GONE);
        hint.setVisibility(android.view.View.VISIBLE);

        // Before the first layout pass the width is 0, so cell sizes cannot be worked out yet.
        int full = wrap.getWidth() - wrap.getPaddingStart() - wrap.getPaddingEnd();
        if (full <= 0) {
            // Retry once the view has been laid out. The retry is skipped if the activity is
            // finishing or the user has left the photos tab in the meantime.
            wrap.post(new Runnable() {
                public void run() {
                    if (!isFinishing() && mTab == 0) fillPhotos(photos);
                }
            });
            return;
        }
        final int gap = Ui.dp(this, 3f);
        // Three cells share the row with two gaps. For example, a 600px inner width with a 9px gap
        // gives (600 − 18) / 3 = 194px squares.
        final int side = (full - gap * 2) / 3;
        if (side <= 0) return;

        LinearLayout row = null;
        int col = 0;
        for (int i = 0; i < photos.length(); i++) {
            final int pid = photos.optInt(i, 0);
            // Ids that are zero, negative or unreadable are skipped without using up a column, so
            // they leave no holes in the grid.
            if (pid <= 0) continue;
            if (col == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top margin, so the grid starts flush with its
                // container.
                if (wrap.getChildCount() > 0) rp.topMargin = gap;
                wrap.addView(row, rp);
            }
            ImageView cell = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
            // Only the second and third cells get a start margin, which gives exactly two gaps per
            // row.
            if (col > 0) lp.setMarginStart(gap);
            cell.setLayoutParams(lp);
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.setBackgroundColor(getResources().getColor(R.color.cell));
            Glide.with(this).load(Session.photoUrl(pid, "thumb"))
                    .signature(PhotoVer.sig(pid)).centerCrop().into(cell);
            cell.setOnLongClickListener(new android.view.View.OnLongClickListener() {
                public boolean onLongClick(android.view.View v) {
                    // A long press asks whether to remove this one photo, and returning true
                    // consumes the press.
                    confirmRemove(pid);
                    return true;
                }
            });
            row.addView(cell);
            col++;
            // Wrap to a new row after the third cell.
            if (col >= 3) col = 0;
        }
    }

    /** 从当前这一批里拿掉一张。 */
    private void confirmRemove(final int pid) {
        // After the user confirms, posts the single pid to "frameremovephotos" and paints the
        // reply, so the grid shows the photos that remain.
        Sheet.of(this).title("从这一批里拿掉这张？相框上马上换成剩下的。")
                .danger("拿掉", R.drawable.ic_trash, new Runnable() {
                    public void run() {
                        Hub.post(FrameActivity.this, "frameremovephotos",
                                Api.form("id", String.valueOf(mId), "pids", String.valueOf(pid)),
                                new Hub.Ok() {
                                    public void run(JSONObject d, String msg) {
                                        Toast.makeText(FrameActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        paint(d);
                                    }
                                });

                    }
                })
                .cancel().show();
    }

    // --------------------- 设置菜单 ---------------------

    private void pickStay() {
        // Values are seconds and pair with names by index. For example, 180 is shown as "3 分钟".
        final int[] vals = {30, 60, 180, 300, 600, 1800};
        String[] names = {"30 秒", "1 分钟", "3 分钟", "5 分钟", "10 分钟", "半小时"};
        Sheet sheet = Sheet.of(this).title(getString(R.string.frame_stay));
        for (int i = 0; i < vals.length; i++) {
            final int v = vals[i];
            sheet.item(names[i], 0, new Runnable() {
                public void run() {
                    save(Api.form("id", String.valueOf(mId), "stay", String.valueOf(v)));

                }
            });
        }
        sheet.cancel().show();
    }

    private void pickCount() {
        // The label is built from the number itself, so 40 is shown as "40 张" and sent as "40".
        final int[] vals = {20, 40, 60, 80, 100, 150, 200};
        Sheet sheet = Sheet.of(this).title(getString(R.string.frame_count));
        for (final int v : vals) {
            sheet.item(v + " 张", 0, new Runnable() {
                public void run() {
                    save(Api.form("id", String.valueOf(mId), "count", String.valueOf(v)));

                }
            });
        }
        sheet.cancel().show();
    }

    private void pickAutoday() {
        // Values pair with names by index. 0 is the entry labelled as off (manual only), and any
        // other value is sent as a day count.
        final int[] vals = {0, 1, 2, 3, 7, 15, 30};
        String[] names = {"已关闭，只手动添加", "每天", "每 2 天", "每 3 天", "每 7 天", "每 15 天", "每 30 天"};
        Sheet sheet = Sheet.of(this).title(getString(R.string.frame_autoday));
        for (int i = 0; i < vals.length; i++) {
            final int v = vals[i];
            sheet.item(names[i], 0, new Runnable() {
                public void run() {
                    save(Api.form("id", String.valueOf(mId), "autoday", String.valueOf(v)));
                }
            });
        }
        sheet.cancel().show();
    }

    private void pickDark() {
        Sheet.of(this).title(getString(R.string.frame_dark))
                .item(getString(R.string.frame_dark_off), 0, new Runnable() {
                    public void run() {
                        // Turning the dark period off sends an empty dark value.
                        save(Api.form("id", String.valueOf(mId), "dark", ""));
                    }
                })
                .item("23:00-07:00", 0, new Runnable() {
                    public void run() {
                        save(Api.form("id", String.valueOf(mId), "dark", "23:00-07:00"));
                    }
                })
                .item("00:00-07:00", 0, new Runnable() {
                    public void run() {
                        save(Api.form("id", String.valueOf(mId), "dark", "00:00-07:00"));
                    }
                })
                .item(getString(R.string.frame_dark_pick), 0, new Runnable() {
                    public void run() {
                        pickDarkRange();
                    }
                })
                .cancel().show();
    }

    /**
     * 自己选一段息屏时间：先选开始，再选结束，已有的设置用来预填。
     */
    private void pickDarkRange() {
        // The pickers start at 23:00 and 07:00 unless the stored dark value parses, in which case
        // they start from its times.
        JSONObject s = mRow.optJSONObject("setting");
        String raw = s != null ? s.optString("dark", "") : "";
        Calendar start = Calendar.getInstance();
        Calendar stop = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 0);
        stop.set(Calendar.HOUR_OF_DAY, 7);
        stop.set(Calendar.MINUTE, 0);
        // For example, a stored "0:30-6:45" gives {0, 30, 6, 45}, and the pickers open at 00:30
        // and 06:45.
        int[] cur = parseDark(raw);
        if (cur != null) {
            start.set(Calendar.HOUR_OF_DAY, cur[0]);
            start.set(Calendar.MINUTE, cur[1]);
            stop.set(Calendar.HOUR_OF_DAY, cur[2]);
            stop.set(Calendar.MINUTE, cur[3]);
        }
        // The stop picker opens only after a start time is chosen. The saved value joins the two
        // time strings returned by the pickers, for example "22:00-06:30".
        Pickers.clock(this, start, new Pickers.ClockPicked() {
            public void run(int h, int m, final String from) {
                Pickers.clock(FrameActivity.this, stop, new Pickers.ClockPicked() {
                    public void run(int h2, int m2, String to) {
                        save(Api.form("id", String.valueOf(mId), "dark", from + "-" + to));
                    }
                });
            }
        });
    }

    /** 拆开 H:mm-H:mm，格式不对返回 null。 */
    private static int[] parseDark(String raw) {
        // The text must split on "-" into exactly two parts, and each part must split on ":" into
        // at least two pieces. There is no range check, so "25:99-1:2" returns {25, 99, 1, 2},
        // while "off" or "" returns null.
        if (raw == null) return null;
        String[] parts = raw.split("-");
        if (parts.length != 2) return null;
        String[] a = parts[0].trim().split(":");
        String[] b = parts[1].trim().split(":");
        if (a.length < 2 || b.length < 2) return null;
        try {
            return new int[]{
                    Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()),
                    Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()),
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Each entry's value is the label shown in the sheet, and its key is what gets sent under the
     * given setting key. The map's iteration order sets the order of the menu.
     */
    private void pickMap(final String key, String title, final Map<String, String> data) {
        Sheet sheet = Sheet.of(this).title(title);
        for (final Map.Entry<String, String> e : data.entrySet()) {
            sheet.item(e.getValue(), 0, new Runnable() {
                public void run() {
                    save(Api.form("id", String.valueOf(mId), key, e.getKey()));
                }
            });
        }
        sheet.cancel().show();
    }

    /**
     * Every settings change goes through here. The toast shows the server message, and the reply
     * repaints the screen, which also refreshes the notes.
     */
    private void save(Map<String, String> form) {
        Hub.post(this, "frameset", form, new Hub.Ok() {
            public void run(JSONObject d, String msg) {
                Toast.makeText(FrameActivity.this, msg, Toast.LENGTH_SHORT).show();
                paint(d);
            }
        });
    }

    /** 更多操作菜单。 */
    private void openMore() {
        // The sheet title falls back to "相框" when no name has been loaded yet.
        Sheet sheet = Sheet.of(this).title(mRow.optString("name", "相框"));
        sheet.item("改名字", R.drawable.ic_edit, new Runnable() {
            public void run() {
                Sheet.ask(FrameActivity.this, "相框叫什么",
                        "比如客厅、卧室",
                        mRow.optString("name", ""), new Sheet.Ask() {
                    public void run(String text) {
                        // An empty answer is ignored, so no rename request is posted.
                        if (text.isEmpty()) return;
                        Hub.post(FrameActivity.this, "framerename",
                                Api.form("id", String.valueOf(mId), "name", text), new Hub.Ok() {
                                    public void run(JSONObject d, String msg) {
                                        paint(d);
                                    }
                                });

                    }
                });
            }
        });
        sheet.item("重新生成编码", 0, new Runnable() {
            public void run() {
                Hub.post(FrameActivity.this, "framerecode", Api.form("id", String.valueOf(mId)), new Hub.Ok() {
                    public void run(JSONObject d, String msg) {
                        Toast.makeText(FrameActivity.this, msg, Toast.LENGTH_LONG).show();
                        paint(d);
                    }
                });
            }
        });
        // A status of 2 is treated as disabled. The same item then re-enables the frame by sending
        // off=0; otherwise it disables it with off=1.
        final boolean off = mRow.optInt("status", 0) == 2;
        sheet.item(off ? "重新启用" : "停用", 0, new Runnable() {
            public void run() {
                Hub.post(FrameActivity.this, "framedisable",
                        Api.form("id", String.valueOf(mId), "off", off ? "0" : "1"), new Hub.Ok() {
                            public void run(JSONObject d, String msg) {
                                Toast.makeText(FrameActivity.this, msg, Toast.LENGTH_LONG).show();
                                paint(d);
                            }
                        });

            }
        });
        sheet.divider();
        sheet.danger("删除这台相框", R.drawable.ic_trash, new Runnable() {
            public void run() {
                // Deleting does not repaint. The activity finishes once the server replies,
                // because there is no frame left to show.
                Hub.post(FrameActivity.this, "framedel", Api.form("id", String.valueOf(mId)), new Hub.Ok() {
                    public void run(JSONObject d, String msg) {
                        Toast.makeText(FrameActivity.this, msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

            }
        });
        sheet.cancel().show();
    }

    private static Map<String, String> effects() {
        // LinkedHashMap keeps insertion order, so the sheet lists the options in the order they
        // are put here.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("random", "随机穿插");
        data.put("fade", "淡入淡出");
        data.put("slide", "横向推移");
        data.put("updown", "纵向推移");
        data.put("zoomin", "放大浮现");
        data.put("zoomout", "缩小落定");
        return data;
    }

    private static Map<String, String> orients() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("auto", "跟着相框");
        data.put("landscape", "横着挂");
        data.put("portrait", "竖着挂");
        return data;
    }

    private static Map<String, String> presets() {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("1", "家里人为主");
        data.put("2", "婚纱照为主");
        data.put("3", "风景为主");
        return data;
    }
}
