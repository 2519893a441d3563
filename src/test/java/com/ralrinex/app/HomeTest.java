/*
 * Drives MainActivity's home reel against a Host that holds uploaded photos. Each test resets
 * Feed, starts a logged-in Host, and builds the screen through reel(). It then plays touch
 * gestures, taps views and dialog rows, and waits with Stand.await for the host's state or the
 * views to change. Assertions read both sides: the Photo records and PhotoActs feedback on the
 * host, and the reel's current item, the header views, toasts and the activities started. The
 * static swipe, doubleTap, tap and toast helpers are package-visible.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import albumhost.Host;
import albumhost.Photo;
import albumhost.PhotoActs;

/** The home tab's reel against the stand-in: paging, star and family share, chips, not-recommend, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {
    private Host host;
    /**
     * Set by reel() and used by every test after it; aGroupPagesSidewaysAndOpensItsActivity
     * replaces it with a fresh activity.
     */
    private ActivityController<MainActivity> main;

    @Before public void up() {
        // Clears Feed before the host starts, so a feed kept by an earlier test is not bound to
        // this test's photos.
        Feed.resetAll();
        host = Stand.host();
        Stand.login(host);
    }

    @After public void down() { host.stop(); }

    /** Uploads photos taken at the given seconds, then opens the main screen on the reel. */
    private ReelHost reel(long... taken) {
        // For t = 1_000_000 this uploads p1000000.jpg, a 40x30 JPEG built with argument 1000000,
        // and gives it a taken time of 1000000 seconds.
        for (long t : taken) Stand.upload(host, "p" + t + ".jpg", Stand.jpeg(40, 30, (int) t), t);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ReelHost r = main.get().findViewById(R.id.reel);
        // With no photos, current() would stay null, so the wait is skipped;
        // emptyReelLeadsToImport depends on that.
        if (taken.length > 0) Stand.await(() -> r.current() != null, "reel bound");
        return r;
    }

    static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Sends DOWN at the start, five MOVE events 20 ms apart at fifths of the path, then UP at
        // 120 ms. From y 900 to 300 the moves land at 780, 660, 540, 420 and 300.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A double tap on v at (300, 500). */
    static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, i % 2 == 0 ? 0 : 1, 300, 500, 0));
    }

    /** Clicks the clickable view holding the text in root, or else in the newest open dialog that has it. */
    static void tap(View root, String text) {
        View v = root == null ? null : Stand.find(root, text);
        java.util.List<Dialog> ds = ShadowDialog.getShownDialogs();
        // Searches only while nothing is found yet, from the newest shown dialog back to the
        // oldest.
        for (int i = ds.size() - 1; v == null && i >= 0; i--)
            if (ds.get(i).isShowing()) v = Stand.find(ds.get(i).getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Stand.idle(50);
    }

    static String toast() {
        String t = ShadowToast.getTextOfLatestToast();
        // Returns "" before any toast, so the equals and contains checks inside await lambdas work
        // without a null check.
        return t == null ? "" : t;
    }

    @Test public void reelPagesNewestFirstAndReportsViews() {
        ReelHost r = reel(1_000_000, 2_000_000, 3_000_000);
        int newest = r.current().id;
        TextView when = main.get().findViewById(R.id.when);
        // Photos come newest first: the header shows the 3_000_000 time before the upward swipe
        // and the 2_000_000 time after it.
        assertEquals(PhotoActivity.headerTime(3_000_000), when.getText().toString());
        swipe(r, 300, 900, 300, 300);
        Stand.await(() -> r.current().id != newest, "next photo");
        assertEquals(PhotoActivity.headerTime(2_000_000), when.getText().toString());
        swipe(r, 300, 300, 300, 900);
        Stand.await(() -> r.current().id == newest, "back to the newest");
        // Pausing the screen makes the reel send its view reports. Three are expected, and the
        // first must be for the newest photo.
        main.pause();
        Stand.await(() -> PhotoActs.state(host).feedback.size() == 3, "view reports");
        assertEquals(newest, PhotoActs.state(host).feedback.get(0)[0]);
    }

    /** A photo zoomed by a double tap, zoomed back and swiped away is reported as zoomed. */
    @Test public void aZoomedPhotoSwipedAwayIsReportedZoomed() {
        ReelHost r = reel(1_000_000, 2_000_000);
        int first = r.current().id;
        Stand.idle(1000);                                      // the image load has settled
        ZoomImageView front = null;
        for (int i = 0; i < r.getChildCount(); i++)
            if (r.getChildAt(i) instanceof ZoomImageView && r.getChildAt(i).isShown()) front = (ZoomImageView) r.getChildAt(i);
        ZoomImageView img = front;
        doubleTap(img);
        Stand.await(img::isZoomed, "zoomed");
        doubleTap(img);
        Stand.await(() -> !img.isZoomed(), "back to base");
        swipe(r, 300, 900, 300, 300);
        Stand.await(() -> r.current().id != first, "next photo");
        main.pause();
        Stand.await(() -> PhotoActs.state(host).feedback.size() == 2, "view reports");
        assertEquals(first, PhotoActs.state(host).feedback.get(0)[0]);
        // The third field of a feedback entry is 1 for a photo that was zoomed, even though it was
        // zoomed back before the swipe.
        assertEquals(1, PhotoActs.state(host).feedback.get(0)[2]);
    }

    /** A new main screen over the kept recommend feed binds it again instead of saying it is empty. */
    @Test public void reelIsBoundAgainWhenTheScreenIsMadeAgain() {
        reel(1_000_000);
        main.recreate();
        ReelHost r = main.get().findViewById(R.id.reel);
        Stand.await(() -> r.current() != null, "reel bound again");
        // The empty view must stay GONE, which proves the kept feed was bound again rather than
        // reported as empty.
        assertEquals(View.GONE, main.get().findViewById(R.id.empty).getVisibility());
    }

    @Test public void emptyReelLeadsToImport() {
        reel();
        TextView empty = main.get().findViewById(R.id.empty);
        Stand.await(() -> empty.getText().toString().contains(Stand.ctx().getString(R.string.reel_empty_import_go)), "empty text");
        Spanned s = (Spanned) empty.getText();
        // Calls the first clickable span in the empty text directly; the next activity started
        // must be ImportActivity.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(empty);
        Intent i = Stand.started();
        assertEquals(ImportActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test public void starAndFamilyShareAndAFailedStar() {
        ReelHost r = reel(1_000_000);
        Photo p = host.photo(r.current().id);
        Stand.click(main.get(), R.id.star_btn);
        Stand.click(main.get(), R.id.family_btn);
        Stand.await(() -> p.star && p.family, "star and family share on the host");
        // Once the photo is in the trash, the host refuses the unstar sent by the second click.
        p.trash = System.currentTimeMillis();              // deleted from another phone meanwhile
        Stand.click(main.get(), R.id.star_btn);
        Stand.await(() -> toast().equals("这张照片已经不在了"), "host refusal toasted");
        // After the refusal nothing changes: the reel item is still featured and the host photo is
        // still starred.
        assertTrue(r.current().featured);
        assertTrue(p.star);
    }

    /** The place chip opens the place's stream, the time the day's reel at this photo, the person chip its people. */
    @Test public void placeDayAndPersonChipsOpenTheirPages() {
        Stand.upload(host, "a.jpg", Stand.jpeg(40, 30, 1), 1_000_000);
        // This is the first upload, so it is photo id 1. It gets a place here, and a named face
        // through faceadd.
        host.photos.get(0).place = "西湖";
        assertTrue(Session.call("faceadd", Api.form("pid", "1", "box", "[0.1,0.1,0.5,0.5]", "t", "0", "person", "0", "name", "妈妈")).ok());
        ReelHost r = reel(2_000_000);
        // The reel opens at the newer photo from reel(2_000_000), so one upward swipe reaches
        // photo 1 and shows its chips.
        swipe(r, 300, 900, 300, 300);
        Stand.await(() -> main.get().findViewById(R.id.where_row).getVisibility() == View.VISIBLE, "place chip");
        Stand.click(main.get(), R.id.where_row);
        assertEquals(StreamActivity.class.getName(), Stand.started().getComponent().getClassName());
        Stand.click(main.get(), R.id.person_btn);
        assertEquals(PhotoFacesActivity.class.getName(), Stand.started().getComponent().getClassName());
        Stand.click(main.get(), R.id.when);
        PhotoActivity day = Stand.follow(PhotoActivity.class);
        // The day's reel must open positioned at photo 1.
        assertEquals(1, ((ReelHost) day.findViewById(R.id.reel)).current().id);
    }

    /** Photos of one activity are one reel group: sideways through it, its mark opens the activity. */
    @Test public void aGroupPagesSidewaysAndOpensItsActivity() {
        reel(1_000_000, 2_000_000, 3_000_000);
        // Groups photos 2 and 3 into one activity. A fresh activity is then built after
        // Feed.resetAll, so the reel is loaded again with the group.
        assertTrue(Session.call("activitynew", Api.form("name", "海边", "pids", "2,3")).ok());
        main.recreate();
        Feed.resetAll();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ReelHost r = main.get().findViewById(R.id.reel);
        TextView pos = main.get().findViewById(R.id.group_pos);
        // Newest first, the reel opens on photo 3, which is 2/2 in the group.
        Stand.await(() -> "2/2".equals(pos.getText().toString()) && r.group().at(0) != null, "group of two loaded");
        // A rightward swipe pages inside the group to the earlier photo 2 (1/2). The upward swipe
        // below leaves the group for photo 1.
        swipe(r, 100, 600, 600, 610);
        Stand.await(() -> r.current().id == 2 && "1/2".equals(pos.getText().toString()), "earlier photo of the group");
        Stand.click(main.get(), R.id.kind_tap);
        assertEquals(StreamActivity.class.getName(), Stand.started().getComponent().getClassName());
        swipe(r, 300, 900, 300, 300);
        Stand.await(() -> r.current().id == 1, "next place in the reel");
    }

    @Test public void notRecommendedLeavesTheReel() {
        ReelHost r = reel(1_000_000, 2_000_000);
        Photo p = host.photo(r.current().id);
        info();
        // Taps not-recommend, picks the first reason, then taps not-recommend again in the newest
        // dialog to confirm.
        tap(null, Stand.ctx().getString(R.string.norec_btn));
        tap(null, Stand.ctx().getString(R.string.norec_r1));
        tap(null, Stand.ctx().getString(R.string.norec_btn));
        Stand.await(() -> "拍糊了".equals(p.norec), "not recommended on the host");
        Stand.await(() -> r.current().id != p.id, "dropped from the reel");
        // After the drop, the recall feed holds exactly the one dropped photo.
        assertEquals(1, Feed.recall.photos.size());
    }

    @Test public void tagsEditedInTheInfoSheetShowOnTheReel() {
        reel(1_000_000);
        info();
        tap(null, "标签");
        tap(null, Stand.ctx().getString(R.string.people_chip_add));
        // Answers the tag prompt with 海, which must then be the whole text of the reel's tag line.
        PhotoViewerTest.answer("海");
        TextView tags = main.get().findViewById(R.id.tags);
        Stand.await(() -> tags.getVisibility() == View.VISIBLE && tags.getText().toString().equals("海"), "tag line");
    }

    @Test public void deleteToTheTrash() {
        ReelHost r = reel(1_000_000, 2_000_000);
        Photo p = host.photo(r.current().id);
        info();
        tap(null, Stand.ctx().getString(R.string.photo_delete));
        // The second tap confirms the delete. The host photo must get a trash time, the reel must
        // move on, and the toast must mention the 30-day restore.
        tap(null, Stand.ctx().getString(R.string.batch_del));
        Stand.await(() -> p.trash > 0 && r.current().id != p.id, "moved to the trash");
        assertTrue(toast().contains("30 天内可以还原"));
    }

    /** Opens the info sheet and waits for the detail. */
    private void info() {
        Stand.click(main.get(), R.id.info_btn);
        // The detail counts as loaded once the newest dialog shows the text 场景.
        Stand.await(() -> Stand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "场景") != null, "detail");
    }
}
