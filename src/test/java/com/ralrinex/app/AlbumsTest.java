/*
 * Robolectric tests of the albums tab, album and activity pages, and selection actions, run
 * against a local host with one login and two uploaded photos. The static helpers find shown views
 * by exact text, tap the nearest clickable ancestor, answer the latest sheet, wait for toasts, and
 * follow or build launched screens. Reloads are driven by the Dirty flag and by pausing and
 * resuming an ActivityController kept from next. Host state is checked directly through
 * Session.call.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.LinkedHashMap;
import java.util.Map;

import albumhost.Host;

/** The albums tab, albums and activities: collections, cards, create/rename/delete, adding and removing photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumsTest {
    private Host host;
    /**
     * Photo ids returned by Stand.upload; only a is given a place, which makes a place card.
     */
    private int a, b;

    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
        // Both times fall inside the 0 to 1800000000 span that selectionIntoNewAndExistingAlbum
        // streams.
        a = Stand.upload(host, "a.jpg", Stand.jpeg(40, 30, 0xCC3322), 1_700_000_000L);
        b = Stand.upload(host, "b.jpg", Stand.jpeg(30, 40, 0x2233CC), 1_700_100_000L);
        host.photo(a).place = "杭州西湖";
    }

    @After public void down() { host.stop(); }

    // ---- helpers, also used by WallTest ----

    /** The view under root showing exactly this text, or null. */
    static View find(View root, String text) {
        // Depth-first, in child order, so the first shown TextView whose text matches exactly
        // wins; hidden matches are skipped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Waits for the text under root, then taps it (or the row around it that listens). */
    static void tap(View root, String text) {
        Stand.await(() -> find(root, text) != null, text);
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Stand.idle(50);
    }

    /** The latest sheet or dialog, once it shows. */
    static View sheet() {
        // Returns the dialog's decor view, so find and findViewById can search its whole content.
        Stand.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "a sheet");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types into the open Sheet.ask and confirms. */
    static void answer(String text) {
        View s = sheet();
        ((TextView) s.findViewById(R.id.ask_input)).setText(text);
        s.findViewById(R.id.ask_ok).performClick();
        Stand.idle(50);
    }

    static void awaitToast(String text) {
        Stand.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), "toast " + text);
    }

    /** The photo wall's list of a screen, laid out. */
    static RecyclerView wall(Activity act) {
        RecyclerView rv = act.findViewById(R.id.wall).findViewById(R.id.list);
        Stand.await(() -> rv.getChildCount() > 0, "wall cells");
        return rv;
    }

    /** Like Stand.follow, but keeps the controller for lifecycle steps. */
    static <T extends Activity> ActivityController<T> next(Class<T> cls) {
        // The one-slot array lets the lambda keep the latest matching intent; intents for other
        // screens are ignored. The activity is built from that intent and set up, and the
        // controller is returned.
        Intent[] got = new Intent[1];
        Stand.await(() -> {
            Intent i = Stand.started();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) got[0] = i;
            return got[0] != null;
        }, cls.getSimpleName());
        return Robolectric.buildActivity(cls, got[0]).setup();
    }

    /** A screen to open others from, as the app's own screens do. */
    static Activity caller() {
        // A plain set-up Activity used as the launch context.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static StreamActivity stream(Map<String, String> scope, String title) {
        StreamActivity.open(caller(), scope, title);
        return Stand.follow(StreamActivity.class);
    }

    /**
     * Cast fails unless the wall view is a PhotoWall.
     */
    static Feed feed(Activity act) {
        return ((PhotoWall) act.findViewById(R.id.wall)).feed();
    }

    static Map<String, String> scope(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // Pairs keys with values in order; an odd trailing key is dropped, e.g. scope("a","1","b")
        // gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // ---- jobs ----

    /** Tab 1: sections from collections; a place card opens its stream, "more" the album page, the add card a new album. */
    @Test public void collectionsCardsOpenTheirPages() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Stand.click(c.get(), R.id.tab_albums);
        Stand.idle(100);
        // The albums tab is the fragment tagged "tab1"; its list holds the sections and cards.
        View list = c.get().getSupportFragmentManager().findFragmentByTag("tab1").requireView().findViewById(R.id.list);

        tap(list, "杭州西湖");
        StreamActivity place = Stand.follow(StreamActivity.class);
        // The place stream holds only photo a, the one given a place.
        Stand.await(() -> feed(place).photos.size() == 1, "place stream");
        assertEquals(a, feed(place).photos.get(0).id);

        tap(list, "新建相册");
        answer("家");
        StreamActivity set = Stand.follow(StreamActivity.class);
        assertEquals("家", ((TextView) set.findViewById(R.id.title)).getText().toString());
        Stand.await(() -> find(set.findViewById(R.id.wall), "这个相册里还没有照片。\n点右上角可以加照片。") != null, "empty set");

        c.pause().resume();                      // Dirty from the create: the tab reloads
        Stand.await(() -> find(list, "家") != null, "new album card");
        // The section header's parent row holds that section's more button.
        View row = (View) find(list, "相册").getParent();
        row.findViewById(R.id.sec_more).performClick();
        CardsActivity page = Stand.follow(CardsActivity.class);
        Stand.await(() -> find(page.findViewById(R.id.list), "家") != null, "album on its page");
    }

    /** A selection goes into a new album from AlbumPick (the tab is marked stale), then into an existing one. */
    @Test public void selectionIntoNewAndExistingAlbum() {
        StreamActivity s = stream(scope("scope", "span", "tmin", "0", "tmax", "1800000000"), "全部");
        RecyclerView rv = wall(s);
        // Taking the flag clears it, so the later assertTrue proves the album action set it again.
        Dirty.takeCollections();
        // A long press on adapter position 1 starts the selection.
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Stand.click(s, R.id.sel_album);
        tap(sheet(), "新建相册");
        answer("旅行");
        awaitToast("已建好「旅行」，加进 1 张");
        assertTrue(Dirty.takeCollections());

        Stand.idle(50);
        rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        Stand.idle(50);
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        Stand.click(s, R.id.sel_album);
        tap(sheet(), "旅行");
        awaitToast("加进 1 张");
        assertTrue(Dirty.takeCollections());
    }

    /** Inside an album: pick photos in, its recommendation, remove one, rename, delete. */
    @Test public void albumMenuPicksRenamesRemovesDeletes() {
        // The album is made directly on the host, and next keeps the controller for the reload
        // step.
        int sid = Session.call("gallerynew", Api.form("name", "西湖")).info.optInt("id");
        StreamActivity.openSet(caller(), new NamedSet("gallery", sid, "西湖", "", 0));
        ActivityController<StreamActivity> c = next(StreamActivity.class);
        StreamActivity s = c.get();

        Stand.click(s, R.id.action);
        tap(sheet(), "AI 帮我挑照片");
        PickActivity rec = Stand.follow(PickActivity.class);
        // Only photo a has a place, and that place contains the album's name.
        Stand.await(() -> "按「西湖」找到 1 张，都已勾上".equals(((TextView) rec.findViewById(R.id.count)).getText().toString()), "recommendation");
        rec.findViewById(R.id.back).performClick();

        Stand.click(s, R.id.action);
        tap(sheet(), "加照片");
        PickActivity pick = Stand.follow(PickActivity.class);
        RecyclerView grid = pick.findViewById(R.id.list);
        // Both uploads are offered; picking both adds 2, and the pick screen finishes.
        Stand.await(() -> grid.getChildCount() == 2, "two to pick");
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        Stand.click(pick, R.id.go);
        awaitToast("加进 2 张");
        assertTrue(pick.isFinishing());
        c.pause().resume();                       // notifyPhotosAdded: the set reloads
        Stand.await(() -> feed(s).photos.size() == 2, "two in the album");

        // After the reload, removing the cell at position 2 leaves one photo, and the count line
        // shows it.
        wall(s).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        Stand.click(s, R.id.sel_remove);
        awaitToast("拿掉 1 张");
        Stand.await(() -> feed(s).photos.size() == 1, "one left");
        Stand.await(() -> find(s.findViewById(R.id.wall), "1 张") != null, "count line");

        Stand.click(s, R.id.action);
        tap(sheet(), "改名字");
        answer("湖边");
        Stand.await(() -> "湖边".equals(((TextView) s.findViewById(R.id.title)).getText().toString()), "renamed");

        Stand.click(s, R.id.action);
        // Delete is asked twice, as menu item then confirm; the page finishes, and the host lists
        // no galleries.
        tap(sheet(), "删除相册");
        tap(sheet(), "删除相册");
        Stand.await(s::isFinishing, "closed after delete");
        assertEquals(0, Session.call("galleries", null).info.optJSONArray("list").length());
    }

    /** The host refuses a rename of an album another phone deleted: its word reaches the user. */
    @Test public void refusalIsShown() {
        int sid = Session.call("activitynew", Api.form("name", "爬山")).info.optInt("id");
        StreamActivity.openSet(caller(), new NamedSet("activity", sid, "爬山", "", 0));
        StreamActivity s = Stand.follow(StreamActivity.class);
        // The activity is deleted on the host behind the open screen, so the rename below is
        // refused.
        assertTrue(Session.call("activitydel", Api.form("sid", String.valueOf(sid))).ok());
        Stand.click(s, R.id.action);
        tap(sheet(), "改名字");
        answer("登山");
        awaitToast("没有这个活动");
        // The refused rename leaves the title unchanged and the screen open.
        assertEquals("爬山", ((TextView) s.findViewById(R.id.title)).getText().toString());
        assertFalse(s.isFinishing());
    }
}
