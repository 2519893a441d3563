/*
 * Robolectric tests of the app's start screens on a 360 by 640 dp screen. Each test gets a fresh
 * Host with the main account from Stand.host and stops it afterwards. Activities are built
 * directly or awaited with Stand.follow, which waits for the next activity the app starts, and
 * login errors are read from the latest showing dialog.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import albumhost.Host;

/** The start flow: splash, mode choice, login against the stand-in, the four tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private Host host;

    @Before public void up() { host = Stand.host(); }

    @After public void down() { host.stop(); }

    /** Text of the latest alert (Ui.alert), or "". */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so the text of an earlier alert cannot end a wait.
        if (d == null || !d.isShowing()) return "";
        TextView t = d.findViewById(R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    @Test public void splashOnFreshInstallAsksForTheMode() {
        // No mode has been stored in this test, so the splash is expected to route to the mode
        // picker.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(Stand.follow(ModeActivity.class));
    }

    @Test public void splashWhenLoggedInOpensMain() {
        // Stand.login stores local mode and a logged-in Session before the splash is built.
        Stand.login(host);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(Stand.follow(MainActivity.class));
    }

    @Test public void localModeOpensLogin() {
        ModeActivity m = Robolectric.buildActivity(ModeActivity.class).setup().get();
        Stand.click(m, R.id.mode_local);
        assertNotNull(Stand.follow(LoginActivity.class));
        assertEquals(Prefs.MODE_LOCAL, Prefs.mode(m));
    }

    /** Nothing is found on the (absent) LAN, so the host is typed; then a wrong and a right password. */
    @Test public void typedHostLogin() {
        Prefs.setMode(Stand.ctx(), Prefs.MODE_LOCAL);
        Prefs.setModePromptVer(Stand.ctx(), 222);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stand.await(() -> a.findViewById(R.id.host_box).isShown(), "manual host box");
        Stand.type(a, R.id.host, "127.0.0.1:" + host.port());
        Stand.click(a, R.id.retry);
        // Ends either when the login button is enabled with Session pointing at this host, or when
        // an alert names the address; && binds tighter than ||, so the alert alone is enough to
        // stop waiting.
        Stand.await(() -> a.findViewById(R.id.login).isEnabled() && host.base().equals(Session.base()) || alert().contains("127.0.0.1"), "host in use");
        Stand.type(a, R.id.account, Stand.ACCOUNT);
        Stand.type(a, R.id.password, "wrong");
        Stand.click(a, R.id.login);
        Stand.await(() -> alert().contains("账号或密码不对"), "wrong-password alert");
        assertFalse(Session.loggedIn());
        Stand.type(a, R.id.password, Stand.PASSWORD);
        Stand.click(a, R.id.login);
        assertNotNull(Stand.follow(MainActivity.class));
        assertTrue(Session.loggedIn());
    }

    @Test public void fourTabsSwitch() {
        Stand.login(host);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] cells = {R.id.tab_albums, R.id.tab_search, R.id.tab_me, R.id.tab_photos};
        Class<?>[] tabs = {CollectionsFragment.class, TerminalFragment.class, MeFragment.class, HomeFragment.class};
        for (int i = 0; i < cells.length; i++) {
            Stand.click(m, cells[i]);
            Stand.idle(100);
            // Keeps the last listed fragment that is not hidden; if an earlier tab's fragment
            // stayed visible and came later in the list, it would be picked and the class check
            // would fail.
            androidx.fragment.app.Fragment shown = null;
            for (androidx.fragment.app.Fragment f : m.getSupportFragmentManager().getFragments())
                if (!f.isHidden()) shown = f;
            assertNotNull(shown);
            assertEquals(tabs[i], shown.getClass());
            assertTrue(m.findViewById(cells[i]).isSelected());
        }
    }
}
