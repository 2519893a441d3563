package com.ralrinex.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import albumhost.Host;

/**
 * "Start the app": starts the host stand-in on 127.0.0.1, launches SplashActivity under Robolectric,
 * then follows each activity the app starts (at most 6), running the main looper for -Dapp.runMillis
 * (default 6000) ms on each, printing its view tree and writing target/screenshots/NN-Name.png.
 * -Dapp.loggedIn=true logs in to the stand-in first (Splash then goes to MainActivity).
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Not matched by surefire's default includes, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = Stand.host();
        System.out.println("host stand-in at " + host.base());
        if (Boolean.getBoolean("app.loggedIn")) Stand.login(host);
        Intent next = new Intent(Stand.ctx(), SplashActivity.class);
        for (int n = 1; next != null && n <= 6; n++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("activity " + n + ": " + cls.getSimpleName());
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            next = null;
            long end = System.currentTimeMillis() + Long.getLong("app.runMillis", 6000L);
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(16);
                Intent i = Stand.started();
                if (i != null && i.getComponent() != null) next = i;
            }
            View decor = a.getWindow().getDecorView();
            dump(decor, "");
            File f = Shots.save(Shots.render(decor), String.format("%02d-%s.png", n, cls.getSimpleName()));
            System.out.println("screenshot: " + f.getAbsolutePath());
        }
        host.stop();
    }

    private static void dump(View v, String indent) {
        String id = v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f
                ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup && indent.length() < 24) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
