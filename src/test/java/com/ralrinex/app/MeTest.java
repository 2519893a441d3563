/*
 * Drives the main screen's me tab under Robolectric against a Host that up() obtains and down()
 * stops. The tests check each row's note and the page it opens, the password dialog, inbox paging
 * and deletes, the to-do list and its chip, the host switch, the phone key, the cache size, logout
 * and a token reset. The static helpers are shared by the tests: me logs in and lands on the tab,
 * find and tap locate text inside the latest dialog, press walks up to something tappable, and
 * startedClass names the last started screen. Results on the host side are read from Host fields,
 * or through Session.call with the phone's own login.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import albumhost.AccountActs;
import albumhost.Host;
import device.AndroidKeyStoreStandIn;

/** The me tab: its rows, the inbox, the to-do list, host switch, phone key, cache, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MeTest {
    /**
     * Set in up and stopped in down; tests seed accounts, letters and devices on it directly
     * before opening any screen.
     */
    private Host host;

    @Before public void up() { host = Stand.host(); }

    @After public void down() { host.stop(); }

    /** Logged in, the main screen on its me tab. */
    static MainActivity me(Host h) {
        // Login comes before the activity is built so that setup runs with a session; the idle
        // afterwards lets the tab's first load settle before callers look at it.
        Stand.login(h);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.click(m, R.id.tab_me);
        Stand.idle(100);
        return m;
    }

    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A view missing from the layout counts as not shown, and isShown also needs every
        // ancestor visible, so a row inside a hidden box reads false.
        return v != null && v.isShown();
    }

    /** The last view under v whose text is t (a sheet's button after its title), or null. */
    static View find(View v, String t) {
        // Children are walked from last to first, and a match inside a later child wins over the
        // view itself, so where a sheet's title and its button read the same text the button, laid
        // out after the title, is returned. A view that is not a ViewGroup starts i at -1 and
        // skips the loop.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View got = find(((ViewGroup) v).getChildAt(i), t);
            if (got != null) return got;
        }
        // Only TextViews, Buttons included since they extend TextView, compare their text; any
        // other view gives null.
        return v instanceof TextView && ((TextView) v).getText().toString().equals(t) ? v : null;
    }

    /** Taps what reads t in the latest sheet or dialog. */
    static void tap(String t) {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog yet, null goes to press, whose assert then fails with "nothing to tap"
        // rather than a NullPointerException.
        press(d == null ? null : find(d.getWindow().getDecorView(), t));
    }

    /** Taps v, or its row when v itself takes no tap. */
    static void press(View v) {
        // Rows often hold the click listener while the text inside them does not, so the tap goes
        // to the nearest ancestor that has one.
        assertTrue("nothing to tap", v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // The idle lets work posted by the click run before the caller checks its result.
        Stand.idle(50);
    }

    static String startedClass() {
        Intent i = Stand.started();
        // Gives an empty string when nothing was started or the intent has no component, so an
        // assertEquals against a class name fails with both names shown instead of throwing.
        return i == null || i.getComponent() == null ? "" : i.getComponent().getClassName();
    }

    @Test public void rowsShowCountsFromTheHostAndOpenTheirPages() {
        // One extra account and one share letter for account 1 set up what the notes below expect,
        // such as an inbox note of 1.
        host.addAccount("kid", "kid12345", "小宝");
        AccountActs.letter(host, 1, "share", "小宝分享了照片", "", 0, 0);
        MainActivity m = me(host);
        // The rows are checked only once the accounts box appears, the label tying that box to the
        // main account.
        Stand.await(() -> shown(m, R.id.box_accounts), "accounts row of the main account");
        assertEquals("1.222", Stand.text(m, R.id.version_note));
        assertEquals("1", Stand.text(m, R.id.inbox_note));
        assertEquals("127.0.0.1:" + host.port(), Stand.text(m, R.id.host_note));
        int[] rows = {R.id.row_inbox, R.id.row_todo, R.id.row_accounts, R.id.row_stats, R.id.row_import,
                R.id.row_dup, R.id.row_host};
        Class<?>[] pages = {InboxActivity.class, TodoActivity.class, AccountsActivity.class, StatsActivity.class,
                ImportActivity.class, DupActivity.class, HostPickActivity.class};
        while (Stand.started() != null) Stand.idle(10);
        // Stand.started is first called until it returns null, so intents left over from loading
        // the tab are used up. rows and pages are parallel arrays: a click on rows[i] must start
        // pages[i]; for example i = 6 taps row_host and expects HostPickActivity.
        for (int i = 0; i < rows.length; i++) {
            Stand.click(m, rows[i]);
            assertEquals(pages[i].getName(), startedClass());
        }
    }

    @Test public void passwordChangeRefusesAWrongPassword() {
        MainActivity m = me(host);
        // The wrong old password goes first, then the real one; both rounds type the same new
        // password twice, and each round waits for a toast starting with its own expected text.
        for (String old : new String[] {"wrong", Stand.PASSWORD}) {
            Stand.click(m, R.id.row_passwd);
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.old_pwd)).setText(old);
            ((TextView) d.findViewById(R.id.new_pwd)).setText("newPass99");
            ((TextView) d.findViewById(R.id.new_pwd2)).setText("newPass99");
            d.findViewById(R.id.ok).performClick();
            Stand.await(() -> Stand.toast().startsWith(old.equals("wrong") ? "现在的密码不对" : "密码改好了"), "reply to " + old);
        }
        // Only the round with the real password may have changed what the host stores.
        assertEquals("newPass99", host.account(Stand.ACCOUNT).password);
    }

    /** 55 letters: two pages; opening one goes to its screen; read all; pick all loaded and delete. */
    @Test public void inboxPagesOpensReadsAndDeletes() {
        // Fifty-five letters are more than one page; only letter 55 is an invite, the rest are
        // shares.
        for (int i = 1; i <= 55; i++) AccountActs.letter(host, 1, i == 55 ? "invite" : "share", "信 " + i, "", 0, 0);
        MainActivity m = me(host);
        TextView badge = m.findViewById(R.id.tab_me).findViewById(R.id.nav_badge);
        Stand.await(() -> badge.getText().toString().equals("55"), "unread count on the tab");
        Stand.click(m, R.id.row_inbox);
        InboxActivity in = Stand.follow(InboxActivity.class);
        RecyclerView list = in.findViewById(R.id.list);
        // 51 items are the first 50 letters plus one day header, and the first child must be the
        // today header; after the second page the count is 56, that is 55 letters and the header.
        Stand.await(() -> list.getAdapter().getItemCount() == 51, "first page under its day");
        assertEquals(in.getString(R.string.inbox_today), ((TextView) list.getChildAt(0)).getText().toString());
        // Scrolling far past the end makes the list fetch its next page.
        list.scrollBy(0, 100_000);
        Stand.await(() -> list.getAdapter().getItemCount() == 56, "second page");
        list.scrollToPosition(0);
        Stand.idle(50);
        // Position 1 is the first letter under the header. Its tap must start PhonesActivity and
        // mark it read on the host, taking unread from 55 to 54.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(PhonesActivity.class.getName(), startedClass());
        Stand.await(() -> unread() == 54, "letter marked read on the host");
        Stand.click(in, R.id.read_all);
        // read_all hides once nothing is unread.
        Stand.await(() -> unread() == 0 && !in.findViewById(R.id.read_all).isShown(), "all read");
        Stand.click(in, R.id.select);
        Stand.click(in, R.id.sel_all);
        Stand.click(in, R.id.bar_del);
        // all loaded: the first page's 50 go, the 5 older ones stay
        Stand.await(() -> list.getAdapter().getItemCount() == 6, "the rest reloaded");
        // The host itself must now list five letters, asked through Session with the phone's
        // login.
        assertEquals(5, Session.call("inbox", Api.form()).info.optJSONArray("list").length());
    }

    /** What the host counts as unread for this phone's account. */
    static int unread() { return Session.call("inboxunread", Api.form()).info.optInt("unread", -1); }

    @Test public void todoListGoesClosesAndShowsItsChip() throws Exception {
        // a new app process: the chip was not shown within the hour
        java.lang.reflect.Field at = TodoBook.class.getDeclaredField("sChipAt");
        at.setAccessible(true);
        // sChipAt is static and outlives a single test; setting it to 0 by reflection, with null
        // as the target of a static field, lets the chip show again.
        at.setLong(null, 0);
        Stand.login(host);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.await(() -> shown(m, R.id.todo_chip), "chip on the home tab");
        assertEquals(m.getString(R.string.todo_import), Stand.text(m, R.id.todo_chip_text));
        Stand.click(m, R.id.tab_me);
        Stand.await(() -> shown(m, R.id.box_todo), "to-do row");
        // the host's list is held until the last one is painted, so it can't repaint over a change
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Every request the host records runs this hook, which blocks on the latch until the
        // countDown below releases it.
        host.stats.add((r, j) -> { try { hold.await(); } catch (InterruptedException e) { throw new RuntimeException(e); } });
        Stand.click(m, R.id.row_todo);
        TodoActivity t = Stand.follow(TodoActivity.class);
        // The family row as first painted, before the host's list comes in; the await below waits
        // until the row is a different view object, meaning the list was repainted from the host.
        View last = item(t, R.string.todo_family);
        hold.countDown();
        Stand.await(() -> item(t, R.string.todo_family) != last, "the host's to-do list");
        item(t, R.string.todo_family).findViewById(R.id.todo_go).performClick();
        assertEquals(AccountsActivity.class.getName(), startedClass());
        // The auto row's tag opens a sheet; choosing the 10 option must toast the delayed text and
        // relabel the tag with the snooze text.
        item(t, R.string.todo_auto).findViewById(R.id.todo_tag).performClick();
        tap(t.getString(R.string.todo_delay, 10));
        assertEquals(t.getString(R.string.todo_delayed), Stand.toast());
        TextView tag = item(t, R.string.todo_auto).findViewById(R.id.todo_tag);
        assertEquals(t.getString(R.string.todo_snooze_tag), tag.getText().toString());
        // After two more taps on the tag, the latest sheet has its delay row gone, and choosing
        // forever must relabel the tag as closed.
        tag.performClick();
        item(t, R.string.todo_auto).findViewById(R.id.todo_tag).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.delay).getVisibility());
        tap(t.getString(R.string.todo_forever));
        assertEquals(t.getString(R.string.todo_closed), ((TextView) item(t, R.string.todo_auto).findViewById(R.id.todo_tag)).getText().toString());
    }

    /** The to-do row titled title, or null. */
    static View item(TodoActivity t, int title) {
        // Goes exactly two parents up from the title text, so this depends on the row layout
        // nesting its title two levels deep.
        View name = find(t.findViewById(R.id.list), t.getString(title));
        return name == null ? null : (View) name.getParent().getParent();
    }

    /** The remembered cloud host holds no login of this phone: picking it asks for its cloud login. */
    @Test public void hostSwitchToAHostWithoutLoginAsksForIt() {
        // Remembering home1 as the cloud host before the tab opens makes the picker list it.
        Prefs.setCloudHost(Stand.ctx(), "home1");
        MainActivity m = me(host);
        Stand.click(m, R.id.row_host);
        Intent pick = Stand.started();
        // Robolectric does not start activities from intents, so the picker is built from the
        // intent MainActivity started, and its result is handed back with receiveResult, as the
        // system would.
        HostPickActivity p = Robolectric.buildActivity(HostPickActivity.class, pick).setup().get();
        Stand.await(() -> find(p.findViewById(R.id.list), "home1.album-cloud.example") != null, "remembered cloud host");
        press(find(p.findViewById(R.id.list), "home1.album-cloud.example"));
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        Stand.idle(100);
        assertEquals(CloudLoginActivity.class.getName(), startedClass());
        // The pick turns cloud mode on and drops the session, which is why the cloud login screen
        // is started.
        assertTrue(Prefs.cloud(m));
        assertFalse(Session.loggedIn());
    }

    @Test public void phoneKeyBindsAfterThePromptAndUnbinds() {
        // Installed before the activity is built so the key work done during setup uses it, and
        // removed in finally even when an assert fails, so later tests run without it.
        AndroidKeyStoreStandIn.install();
        try {
            // With a secure device the tab binds the key at start without a prompt, as the first
            // await expects.
            shadowOf(Stand.ctx().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            MainActivity m = me(host);
            Stand.await(() -> Stand.text(m, R.id.ble_note).equals("已开启（本机）"), "bound without a prompt at start");
            Stand.click(m, R.id.row_ble);
            tap("解绑");
            Stand.await(() -> Stand.text(m, R.id.ble_note).equals("未开启"), "unbound");
            Stand.click(m, R.id.row_ble);
            // Binding again after the unbind goes through a biometric prompt, which the shadow
            // then reports as passed.
            Stand.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, "the prompt");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            Stand.await(() -> Stand.text(m, R.id.ble_note).equals("已开启（本机）"), "bound after the prompt");
        } finally {
            AndroidKeyStoreStandIn.remove();
        }
    }

    @Test public void cacheClearsAndLogoutLeaves() throws Exception {
        // 3 << 20 is 3,145,728 bytes written to the image cache directory, which the note must
        // show as 3 MB and as 0 KB once cleared.
        File dir = new File(Stand.ctx().getCacheDir(), "image_manager_disk_cache");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "x.0").toPath(), new byte[3 << 20]);
        MainActivity m = me(host);
        Stand.await(() -> Stand.text(m, R.id.cache_note).equals("3 MB"), "cache size");
        Stand.click(m, R.id.row_cache);
        tap(m.getString(R.string.me_clear_cache));
        Stand.await(() -> Stand.text(m, R.id.cache_note).equals("0 KB"), "cache cleared");
        Stand.click(m, R.id.logout);
        tap(m.getString(R.string.logout));
        assertEquals(ModeActivity.class.getName(), startedClass());
        assertFalse(Session.loggedIn());
        // After the logout the host clears the first device's token.
        Stand.await(() -> host.devices.get(0).token.isEmpty(), "host told");
    }

    @Test public void aResetFromTheHostSendsToLogin() {
        Stand.login(host);
        // Emptying the device token on the host after login makes MainActivity's setup send the
        // phone to LoginActivity, with the message passed in the intent's msg extra.
        host.devices.get(0).token = "";
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity l = Stand.follow(LoginActivity.class);
        assertEquals("登录已失效，请重新登录", l.getIntent().getStringExtra("msg"));
    }
}
