/*
 * Robolectric tests of the photo walls shown by StreamActivity, using helpers imported from
 * AlbumsTest to open a stream for a scope, reach its RecyclerView and Feed, and tap sheets and
 * labels. up starts a Host, logs in and keeps the main account, so tests add photos straight into
 * the host's data with add. Assertions check the Feed's photos and rows, the intents the app
 * starts, and the host-side photo fields that the app's requests change.
 */
package com.ralrinex.app;

import static com.ralrinex.app.AlbumsTest.answer;
import static com.ralrinex.app.AlbumsTest.awaitToast;
import static com.ralrinex.app.AlbumsTest.feed;
import static com.ralrinex.app.AlbumsTest.find;
import static com.ralrinex.app.AlbumsTest.scope;
import static com.ralrinex.app.AlbumsTest.sheet;
import static com.ralrinex.app.AlbumsTest.stream;
import static com.ralrinex.app.AlbumsTest.tap;
import static com.ralrinex.app.AlbumsTest.wall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import albumhost.Account;
import albumhost.Host;
import albumhost.Photo;

/** Photo walls and streams: days and paging, open, select by long press and by dragging, private tabs, daily video, batch acts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WallTest {
    /**
     * DAY2 is exactly 86 400 000 ms, one day, after DAY1.
     */
    private static final long DAY1 = 1_700_000_000_000L, DAY2 = DAY1 + 86_400_000L;
    private Host host;
    private Account me;

    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
        me = host.account(Stand.ACCOUNT);
    }

    @After public void down() { host.stop(); }

    private Photo add(String name, long taken) {
        return host.addPhoto(me, name, Stand.jpeg(30, 20, 0x336699), taken);
    }

    /**
     * Sends a down on from, a move to the centre of each view in over, and an up, all at from's
     * vertical centre, so the gesture is purely sideways; event times step 50 ms from one base
     * time.
     */
    private static void drag(RecyclerView rv, View from, View... over) {
        long t = SystemClock.uptimeMillis();
        float y = from.getTop() + from.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getLeft() + 5, y, 0));
        for (View v : over)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getLeft() + v.getWidth() / 2f, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
    }

    /** A two-day stream: day headers, the next page on scrolling, a tap opens the viewer, long press and a sideways drag select. */
    @Test public void wallPagesOpensAndSelects() {
        // 35 photos on DAY1 and 35 on DAY2, each a minute after the one before; p40, for example,
        // is at DAY2 + 40 minutes.
        for (int i = 0; i < 70; i++) add("p" + i + ".jpg", (i < 35 ? DAY1 : DAY2) + i * 60_000L);
        StreamActivity s = stream(scope("scope", "span", "tmin", "0", "tmax", "1800000000"), "两天");
        RecyclerView rv = wall(s);
        Feed f = feed(s);
        // The first page holds 60 photos, leaving 10 for the next.
        assertEquals(60, f.photos.size());
        assertEquals(new SimpleDateFormat("yyyy年M月d日 EEE", java.util.Locale.CHINA).format(new Date(DAY2)), f.rows.get(0).label);
        // 62 rows are 60 photos plus 2 day headers: the newest 60 are DAY2's 35 and 25 of DAY1.
        assertEquals(62, f.rows.size());

        // Position 0 is the DAY2 header, so position 2 is the second photo under it.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = Stand.started();
        assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());
        // The viewer is expected to use this same Feed object through Feed.shared, hence the
        // identity check.
        assertTrue(Feed.shared == f);

        // The long press starts selection with position 1; the drag across positions 2 and 3 adds
        // them, giving 3.
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Stand.idle(50);
        TextView count = s.findViewById(R.id.sel_count);
        assertEquals("已选 1 张", count.getText().toString());
        drag(rv, rv.findViewHolderForAdapterPosition(1).itemView,
                rv.findViewHolderForAdapterPosition(2).itemView, rv.findViewHolderForAdapterPosition(3).itemView);
        assertEquals("已选 3 张", count.getText().toString());
        s.findViewById(R.id.sel_done).performClick();

        // Scrolling far past the end loads the next page: 70 photos and 72 rows, still two
        // headers.
        rv.scrollBy(0, 20_000);
        Stand.await(() -> f.photos.size() == 70, "second page");
        assertEquals(72, f.rows.size());
    }

    /** The private stream's two tabs with counts; confirming a suspect moves it over. */
    @Test public void privateAndSuspectTabs() {
        // One photo at priv 1 and two at 2 give the tab counts awaited below, 私密 1 and 待确认 2.
        add("a.jpg", DAY1).priv = 1;
        add("b.jpg", DAY1 + 1000).priv = 2;
        Photo c = add("c.jpg", DAY1 + 2000);
        c.priv = 2;
        StreamActivity s = stream(scope("scope", "privacy", "sub", "suspect"), "私密");
        wall(s);
        View top = s.findViewById(R.id.wall);
        Stand.await(() -> find(top, "待确认 2") != null && find(top, "私密 1") != null, "tab counts");
        assertEquals(2, feed(s).photos.size());

        // Confirming moves one photo from the suspect count to the private count; the test expects
        // it to be c.
        tap(top, "确认私密");
        Stand.await(() -> find(top, "待确认 1") != null && find(top, "私密 2") != null, "counts moved");
        assertEquals(1, c.priv);
        tap(top, "私密 2");
        // Switching tabs reloads the Feed with the 2 private photos, out of suspect mode.
        Stand.await(() -> feed(s).photos.size() == 2 && !feed(s).isSuspect(), "private tab");
    }

    /** A daily stream with a video: the header plays it full screen. */
    @Test public void dailyVideoHeader() {
        add("a.jpg", DAY1);
        host.addPhoto(me, "v.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, DAY1 + 5000);
        // The daily stream's id is the day as a yyyyMMdd number, formatted in the default time
        // zone.
        int day = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(DAY1)));
        StreamActivity s = stream(scope("scope", "daily", "sid", String.valueOf(day)), "每日");
        Stand.await(() -> s.findViewById(R.id.daily_start).isShown(), "play button");
        // The count of 2 includes the video.
        assertEquals("2 张照片", ((TextView) s.findViewById(R.id.daily_count)).getText().toString());
        s.findViewById(R.id.daily_video_row).performClick();
        Intent play = Stand.started();
        assertEquals(DailyVideoActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the same day number as its id extra.
        assertEquals(day, play.getIntExtra("id", 0));
        DailyVideoActivity v = org.robolectric.Robolectric.buildActivity(DailyVideoActivity.class, play).setup().get();
        v.findViewById(R.id.back).performClick();
        assertTrue(v.isFinishing());
    }

    /** A person's stream holds only their photos, under their name. */
    @Test public void personStream() {
        // Only a.jpg is tagged with the person; b.jpg belongs to the same owner but is untagged,
        // so the stream must show 1 photo.
        albumhost.PeopleActs.Person p = albumhost.PeopleActs.of(host).person(me.id, "小明");
        p.tags.add(add("a.jpg", DAY1).id);
        add("b.jpg", DAY1 + 1000);
        StreamActivity.openPerson(AlbumsTest.caller(), scope("scope", "person", "sid", "" + p.id), "小明", p.id, "小明", "", false, 0);
        StreamActivity s = Stand.follow(StreamActivity.class);
        Stand.await(() -> feed(s).photos.size() == 1 && find(s.findViewById(R.id.wall), "小明") != null, "person's photos");
    }

    /** The batch menu on a selection: shift the time by a day, add tags, set the place found by search. */
    @Test public void batchTimeTagsPlace() {
        Photo a = add("a.jpg", DAY1), b = add("b.jpg", DAY1 + 60_000);
        // c's place is what the place search near the end is expected to find.
        add("c.jpg", DAY2).place = "杭州西湖";
        // Read as seconds, tmax is 50 000 after DAY1, so the range holds a and b but not c, a day
        // later.
        StreamActivity s = stream(scope("scope", "span", "tmin", "0", "tmax", "1700050000"), "一天");
        RecyclerView rv = wall(s);
        // Long press selects position 1, a tap adds position 2, then the more button opens the
        // batch menu.
        Runnable pickBoth = () -> {
            rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
            Stand.idle(50);
            rv.findViewHolderForAdapterPosition(2).itemView.performClick();
            Stand.click(s, R.id.sel_more);
        };

        pickBoth.run();
        tap(sheet(), "修改拍摄时间");
        View time = sheet();
        Stand.await(() -> ((TextView) time.findViewById(R.id.now)).getText().toString().startsWith("已选 2 张 · 现在"), "time range");
        ((TextView) time.findViewById(R.id.days)).setText("1");
        time.findViewById(R.id.ok).performClick();
        awaitToast("改好了 2 张的拍摄时间");
        assertEquals(DAY1 + 86_400_000L, a.taken);
        Stand.await(() -> feed(s).isEmpty(), "both left the day");

        s.finish();
        StreamActivity all = stream(scope("scope", "span", "tmin", "0", "tmax", "1800000000"), "全部");
        RecyclerView rv2 = wall(all);
        // After the shift all three are on one day; b, the newest, is at position 1 under the
        // header.
        rv2.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Stand.idle(50);
        rv2.findViewHolderForAdapterPosition(3).itemView.performClick();
        Stand.click(all, R.id.sel_more);
        tap(sheet(), "加标签");
        // Tags are typed separated by a space and stored as two tags.
        answer("海边 日落");
        awaitToast("标签加好了");
        assertEquals(java.util.List.of("海边", "日落"), b.tags);

        // Waits for the wall to rebuild after the tag change before selecting again.
        Stand.await(() -> rv2.findViewHolderForAdapterPosition(1) != null, "reloaded");
        rv2.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Stand.click(all, R.id.sel_more);
        tap(sheet(), "修改地点");
        ((TextView) sheet().findViewById(R.id.q)).setText("西湖");
        tap(sheet(), "杭州西湖");
        awaitToast("地点改成了「杭州西湖」");
        assertEquals("杭州西湖", b.place);
    }
}
