/*
 * Robolectric tests on a fixed 360x640dp xhdpi screen that run the places map, the anniversary
 * list and editor, the statistics screen and the similar-photo screen against an albumhost Host.
 * Each test gets a fresh Host from Stand.host(), logged in before it runs and stopped after it.
 * Photos are seeded through Stand.upload or host.addPhoto. The tests then drive activities by
 * clicks and touch events and check views, the latest toast, started intents and the photo records
 * held by the Host.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import albumhost.Host;
import albumhost.Photo;
import mediastub.PhoneMedia;

/** The places map, anniversaries, statistics and similar photos, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlacesDatesTest {
    /**
     * Gives each test its own files, such as the EXIF-tagged JPEG and the folder PhoneMedia
     * installs into, and JUnit removes them after the test.
     */
    @Rule public TemporaryFolder roll = new TemporaryFolder();
    private Host host;

    /**
     * Login has to happen before any activity is built, so each screen starts from a logged-in
     * account.
     */
    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
    }

    /**
     * Stopping the Host after every test keeps one test's server and data from reaching the next.
     */
    @After public void down() { host.stop(); }

    /**
     * Uploads an 8x8 JPEG of one solid colour with the fixed timestamp 1_700_000_000L and returns
     * the id that Stand.upload gives back.
     */
    private int photo(String name, int rgb) {
        return Stand.upload(host, name, Stand.jpeg(8, 8, rgb), 1_700_000_000L);
    }

    /** Taps the row of the open Sheet whose label is text. */
    private static void sheetTap(String text) {
        // Only the most recently shown dialog is searched, so the sheet must be the last dialog
        // opened.
        Dialog d = ShadowDialog.getLatestDialog();
        View v = Stand.find(d.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test public void aPhotosExifGpsPutsItOnTheMapAndItsPinOpensItsStream() throws Exception {
        File f = roll.newFile("gps.jpg");
        Files.write(f.toPath(), Stand.jpeg(8, 8, 0xff0000));
        ExifInterface exif = new ExifInterface(f.getPath());
        // setLatLong writes the coordinates into the EXIF data, and saveAttributes rewrites the
        // file so the bytes read on the next lines carry the GPS tags.
        exif.setLatLong(-33.86, 151.21);
        exif.saveAttributes();
        PhoneMedia.install(Stand.ctx(), roll.newFolder());      // on the phone, in through the app's import
        PhoneMedia.add(Stand.ctx(), "IMG_1.jpg", Files.readAllBytes(f.toPath()), 1_700_000_000_000L);
        UploadTest.homeWifi();
        UploadTest.grant();
        UploadTest.importAll();
        // Index 0 is the imported photo, because b.jpg is only uploaded further down.
        Photo p = host.photos.get(0);
        // The 1e-4 tolerance allows for the rounding of coordinates stored as EXIF rationals.
        assertEquals(-33.86, p.lat, 1e-4);
        assertEquals(151.21, p.lng, 1e-4);
        photo("b.jpg", 0x00ff00);                // no GPS: no pin
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapView map = a.findViewById(R.id.map);
        // The hint view disappearing is what shows that the pins have loaded.
        Stand.await(() -> a.findViewById(R.id.hint).getVisibility() == View.GONE, "pins");
        Shots.render(map);                      // a drawn frame is what taps reach
        long t = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // i % 2 alternates action 0 (ACTION_DOWN) and 1 (ACTION_UP), giving down/up/down/up at t,
        // t+40, t+80 and t+120 ms on the same point, which is a double tap.
        for (int i = 0; i < 4; i++)             // a double tap on the pin zooms and opens nothing
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, i % 2, x, y, 0));
        Stand.idle(500);
        // After the double tap no activity may have been started.
        assertNull(Stand.started());
        t = SystemClock.uptimeMillis();
        // A single down/up pair 50 ms apart is a plain tap on the pin, which should open the
        // stream.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        StreamActivity s = Stand.follow(StreamActivity.class);
        assertEquals("这一带", Stand.text(s, R.id.title));
        Stand.await(() -> AlbumsTest.feed(s).photos.size() == 1, "the pin's photo");
        // The stream holds only the GPS photo, so the photo without GPS never became a pin.
        assertEquals(p.id, AlbumsTest.feed(s).photos.get(0).id);
        // The list switch on the map screen starts an intent whose "act" extra is "places".
        Stand.click(a, R.id.switch_list);
        assertEquals("places", Stand.started().getStringExtra("act"));
    }

    @Test public void mapWithoutPlacesSaysHowToAddThem() {
        // This photo has no GPS, so the map has no pins and shows its empty hint.
        photo("a.jpg", 0xff0000);
        MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        Stand.await(() -> Stand.text(a, R.id.hint).startsWith("还没有照片带着地点"), "empty hint");
    }

    @Test public void anniversaryIsAddedListedAndDeleted() {
        ActivityController<DatesActivity> c = Robolectric.buildActivity(DatesActivity.class).setup();
        DatesActivity list = c.get();
        // The empty text has to be showing before the add action is tapped, so the list has
        // finished its first load.
        Stand.await(() -> Stand.text(list, R.id.empty).equals(list.getString(R.string.date_empty)), "empty list");
        Stand.click(list, R.id.action);
        DateEditActivity add = Stand.follow(DateEditActivity.class);
        ((ViewGroup) add.findViewById(R.id.name_presets)).getChildAt(0).performClick();     // 生日
        Stand.click(add, R.id.save);
        Stand.await(add::isFinishing, "saved");
        assertEquals("存好了", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the list activity makes it show the anniversary saved in the
        // editor.
        c.pause().resume();
        Stand.await(() -> ((ViewGroup) list.findViewById(R.id.list)).getChildCount() == 1, "one row");
        View row = ((ViewGroup) list.findViewById(R.id.list)).getChildAt(0);
        // The expected note is built from today's month and day, with no year, so the test passes
        // on any date.
        java.time.LocalDate d = java.time.LocalDate.now();
        assertEquals("就是今天 · " + d.getMonthValue() + "月" + d.getDayOfMonth() + "日",
                ((TextView) row.findViewById(R.id.note)).getText().toString());
        assertEquals("生日", ((TextView) row.findViewById(R.id.label)).getText().toString());
        row.performClick();
        DateEditActivity edit = Stand.follow(DateEditActivity.class);
        // The delete action only becomes visible once the editor has loaded an existing
        // anniversary.
        Stand.await(() -> edit.findViewById(R.id.action).getVisibility() == View.VISIBLE, "edit");
        Stand.click(edit, R.id.action);
        sheetTap(edit.getString(R.string.set_delete));
        Stand.await(edit::isFinishing, "deleted");
        assertEquals("删掉了", ShadowToast.getTextOfLatestToast());
    }

    @Test public void savingWithoutANameOrAGoneDateIsRefused() {
        DateEditActivity a = Robolectric.buildActivity(DateEditActivity.class,
                new Intent(Stand.ctx(), DateEditActivity.class).putExtra("id", 9)).setup().get();
        Stand.click(a, R.id.save);
        // With no name chosen, save is refused at once with the name hint toast, before anything
        // waits on the Host.
        assertEquals(a.getString(R.string.date_name_hint), ShadowToast.getTextOfLatestToast());
        ((ViewGroup) a.findViewById(R.id.name_presets)).getChildAt(1).performClick();
        Stand.click(a, R.id.save);
        // Once a preset name is set, the save reaches the Host and is refused for the missing
        // anniversary, and the editor stays open.
        Stand.await(() -> "没有这个纪念日".equals(ShadowToast.getTextOfLatestToast()), "refusal");
        assertTrue(!a.isFinishing());
    }

    @Test public void statsCountTheLibraryAndAVideoRowOpensTheVideos() {
        // Three uploads: one starred photo, one plain photo and one .mp4 that is counted as a
        // video.
        host.photo(photo("a.jpg", 0xff0000)).star = true;
        photo("b.jpg", 0x00ff00);
        Stand.upload(host, "c.mp4", new byte[] {1, 2, 3}, 1_700_000_000L);
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        Stand.await(() -> Stand.text(a, R.id.num_photos).equals("2"), "stats");
        assertEquals("1", Stand.text(a, R.id.num_videos));
        assertEquals("1", Stand.text(a, R.id.num_star));
        assertEquals("3 张", Stand.text(a, R.id.note_ai_left));
        assertEquals(View.VISIBLE, a.findViewById(R.id.space_box).getVisibility());
        assertEquals("共 64 GB", Stand.text(a, R.id.space_total));
        // The video tile is reached only after switching to the photos tab.
        Stand.click(a, R.id.tab_photos);
        Stand.click(a, R.id.tile_videos);
        Intent i = Stand.started();
        assertEquals("视频", i.getStringExtra("title"));
        // The second element of the started intent's "vals" array is what filters the stream to
        // videos.
        assertEquals("video", i.getStringArrayExtra("vals")[1]);
    }

    /** Two photos of the same size and dimensions, and one other; the row's "drop worse" button. */
    private DupActivity pair(int[] ids) {
        // The first two uploads share the same bytes, so they match in size and dimensions. The
        // second is added straight through host.addPhoto with time 0. c.jpg has another colour and
        // stays out of the pair.
        byte[] jpeg = Stand.jpeg(8, 8, 0x0000ff);
        ids[0] = Stand.upload(host, "a.jpg", jpeg, 1_700_000_000L);
        ids[1] = host.addPhoto(host.account(Stand.ACCOUNT), "b.jpg", jpeg, 0).id;
        photo("c.jpg", 0xffffff);
        DupActivity a = Robolectric.buildActivity(DupActivity.class).setup().get();
        // The subtitle count and the single list row both have to appear before the row's button
        // can be tapped.
        Stand.await(() -> Stand.text(a, R.id.sub).equals("1 组相似照片"), "pairs");
        RecyclerView list = a.findViewById(R.id.list);
        Stand.await(() -> list.getChildCount() == 1, "row");
        return a;
    }

    private static void dropWorse(DupActivity a) {
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.drop_worse).performClick();
        sheetTap("丢掉");
    }

    @Test public void similarPairDropsTheLaterCopyToTheTrash() {
        int[] ids = new int[2];
        DupActivity a = pair(ids);
        dropWorse(a);
        Stand.await(() -> a.findViewById(R.id.hint).getVisibility() == View.VISIBLE, "dropped");
        assertEquals("移进回收站了 1 张", ShadowToast.getTextOfLatestToast());
        // The second photo of the pair (ids[1]) is now in the trash, and the first is left alone.
        assertNotEquals(0, host.photo(ids[1]).trash);
        assertEquals(0, host.photo(ids[0]).trash);
    }

    @Test public void droppingAPhotoThatIsGoneIsRefusedAndThePairStays() {
        int[] ids = new int[2];
        DupActivity a = pair(ids);
        // The photo is trashed on the Host after the list has loaded, so the row on screen is out
        // of date when the drop is tried.
        host.photo(ids[1]).trash = 1;
        dropWorse(a);
        Stand.await(() -> "有照片已经不在了，下拉刷新看看".equals(ShadowToast.getTextOfLatestToast()), "refusal");
        // The refusal leaves the adapter still holding its one pair.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
