/*
 * Offers three ways to pick a time: an in-sheet hour and minute list limited to 06:00–21:00, the
 * system date and time dialogs, and a chained date-then-time pick that yields epoch seconds. In
 * dayClock, a two-slot array holds the chosen hour and minute and is shared by every row listener,
 * the hour-change hook and the confirm button. Changing the hour rebuilds the minute column,
 * because 21 offers only minute 0. dateTime reuses date and clock, opening the time dialog only
 * after a date is set.
 */
package com.ralrinex.app;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期 / 时钟 / 当日时分选择。
 */
public final class Pickers {

    private Pickers() {}

    /** 回调给数字和展示串 */
    public interface DatePicked {
        /**
         * month is zero-based as in Calendar; ymd carries month + 1.
         */
        void run(int year, int month, int day, String ymd);
    }

    public interface ClockPicked {
        void run(int hour, int minute, String hm);
    }

    /**
     * 当日时分选择：左列小时 6–21，右列分钟 0–59（21 点只有 :00）；点「确定」才回调。
     */
    public static void dayClock(final Context ctx, int hour, int minute, final ClockPicked done) {
        if (hour < 6) hour = 6;
        if (hour > 21) hour = 21;
        if (minute < 0) minute = 0;
        // Example: hour 21 with minute 30 gives {21, 0}; hour 3 with minute 75 gives {6, 59}.
        final int[] pick = {hour, hour == 21 ? 0 : (minute > 59 ? 59 : minute)};

        final Sheet sheet = Sheet.of(ctx).title(ctx.getString(R.string.wx_next));
        android.view.LayoutInflater inf = android.view.LayoutInflater.from(ctx);
        View body = inf.inflate(R.layout.sheet_clock, null);
        final LinearLayout hours = body.findViewById(R.id.hour_list);
        final LinearLayout minutes = body.findViewById(R.id.minute_list);
        final android.widget.ScrollView hScroll = body.findViewById(R.id.hour_scroll);
        final android.widget.ScrollView mScroll = body.findViewById(R.id.minute_scroll);
        // Wrapped as a Runnable so the hour listener can rebuild the minute column after the hour
        // changes.
        final Runnable paintMinutes = new Runnable() {
            @Override public void run() { fillMinutes(ctx, minutes, pick); }
        };
        fillHours(ctx, hours, pick, new Runnable() { @Override public void run() {
            paintMinutes.run();
            // Moving to 21 scrolls the minutes to the top, where the only row, :00, sits.
            scrollRow(mScroll, pick[0] == 21 ? 0 : pick[1]);
        }});
        paintMinutes.run();
        body.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sheet.dismiss();
                if (done != null) {
                    int h = pick[0];
                    int m = h == 21 ? 0 : pick[1];
                    // Example: 9 and 5 give "09:05"; Locale.US keeps the digits ASCII.
                    done.run(h, m, String.format(Locale.US, "%02d:%02d", h, m));
                }
            }
        });
        sheet.content(body).cancel().show();
        // 初始滚动到选中行
        scrollRow(hScroll, pick[0] - 6);
        scrollRow(mScroll, pick[0] == 21 ? 0 : pick[1]);
    }

    /** 小时列：6–21。 */
    private static void fillHours(final Context ctx, final LinearLayout col, final int[] pick,
            final Runnable onHour) {
        col.removeAllViews();
        for (int h = 6; h <= 21; h++) {
            final TextView row = clockRow(ctx, ctx.getString(R.string.clock_hour_n, h), h == pick[0]);
            final int hour = h;
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pick[0] = hour;
                    // Forcing minute 0 here keeps the pair valid even before the minute column is
                    // rebuilt.
                    if (pick[0] == 21) pick[1] = 0; // 21:00 只有分针 00——换到 21 即钳
                    // Only the tapped column is repainted, and its row index is hour - 6.
                    markColumn(ctx, (LinearLayout) v.getParent(), hour - 6);
                    onHour.run();
                }
            });
            col.addView(row);
        }
    }

    /** 分钟列：0–59；21 点只有 :00。 */
    private static void fillMinutes(final Context ctx, final LinearLayout col, final int[] pick) {
        col.removeAllViews();
        // At 21 the column has a single row, 00; otherwise it has 60 rows, and each row's index
        // equals its minute, which markColumn relies on.
        int top = pick[0] == 21 ? 0 : 59;
        for (int m = 0; m <= top; m++) {
            final TextView row = clockRow(ctx, String.format(Locale.US, "%02d", m), m == pick[1]);
            final int minute = m;
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pick[1] = minute;
                    markColumn(ctx, (LinearLayout) v.getParent(), minute);
                }
            });
            col.addView(row);
        }
    }

    private static TextView clockRow(Context ctx, String text, boolean on) {
        TextView row = new TextView(ctx);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(18);
        // 44dp matches the row height that scrollRow assumes when computing offsets.
        row.setMinHeight(Ui.dp(ctx, 44.0F));
        paintClockRow(ctx, row, on);
        return row;
    }

    private static void markColumn(Context ctx, LinearLayout col, int on) {
        for (int i = 0; i < col.getChildCount(); i++) {
            View c = col.getChildAt(i);
            // Children that are not TextViews still count toward the index but are not painted.
            if (c instanceof TextView) paintClockRow(ctx, (TextView) c, i == on);
        }
    }

    private static void paintClockRow(Context ctx, TextView row, boolean on) {
        row.setTextColor(ContextCompat.getColor(ctx, on ? R.color.brand : R.color.text_on_glass_weak));
        row.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }

    /** 把第 index 行滚到视口内，上方留一行。 */
    private static void scrollRow(final android.widget.ScrollView sv, final int index) {
        // Posted so that the scroll runs after layout, once the ScrollView has measured content to
        // scroll.
        sv.post(new Runnable() {
            @Override public void run() {
                int row = Ui.dp(sv.getContext(), 44.0F);
                // Example: index 3 with 44-pixel rows scrolls to 88, leaving one row above; index
                // 0 gives -44, which is clamped to 0.
                int to = row * index - row; // 上方留一行
                sv.scrollTo(0, to < 0 ? 0 : to);
            }
        });
    }

    public interface WhenPicked {
        void run(int ts, String ymd, String hm);
    }

    /**
     * 日期+时分连选，出 epoch 秒；未给时间时默认当天 12:00。
     */
    public static void dateTime(final Context ctx, int currentTs, final WhenPicked done) {
        final Calendar c = Calendar.getInstance();
        // currentTs is in seconds; it is multiplied as a long so the millisecond value does not
        // overflow int.
        if (currentTs > 0) c.setTimeInMillis(currentTs * 1000L);
        else {
            // Only the time fields change, so the default keeps today's date at 12:00:00.
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
        }
        // The same Calendar presets both dialogs; the time dialog opens only once a date is set.
        date(ctx, c, new DatePicked() {
            @Override public void run(int y, int m, int d, String ymd) {
                clock(ctx, c, new ClockPicked() {
                    @Override public void run(int h, int min, String hm) {
                        // Built from the picked fields in the default time zone, with seconds and
                        // milliseconds zeroed, so the result falls on a whole minute.
                        Calendar out = Calendar.getInstance();
                        out.set(y, m, d, h, min, 0);
                        out.set(Calendar.MILLISECOND, 0);
                        long ts = out.getTimeInMillis();
                        // Milliseconds are divided down to seconds and narrowed to int to match
                        // WhenPicked.
                        if (done != null) done.run((int) (ts / 1000), ymd, hm);
                    }
                });
            }
        });
    }

    /** 系统 DatePickerDialog，选中后回调 (y, m0, d, "YYYY-MM-DD") */
    public static void date(Context ctx, Calendar pre, final DatePicked done) {
        final Calendar c = pre != null ? pre : Calendar.getInstance();
        new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker v, int y, int m, int d) {
                // Example: month index 0 and day 5 format as "-01-05" after the four-digit year.
                if (done != null) done.run(y, m, d, String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
          .show();
    }

    /** 系统 TimePickerDialog，24 小时制 */
    public static void clock(Context ctx, Calendar pre, final ClockPicked done) {
        final Calendar c = pre != null ? pre : Calendar.getInstance();
        new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(TimePicker v, int h, int m) {
                if (done != null) done.run(h, m, String.format(Locale.US, "%02d:%02d", h, m));
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }
}
