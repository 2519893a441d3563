package com.ralrinex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import albumhost.Host;

/** Test helpers: the host stand-in on 127.0.0.1, a login through the app's own Session, waiting. */
final class Stand {
    static final String ACCOUNT = "owner", PASSWORD = "pass1234";

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** The stand-in on a free port with its main account; the app's static login state is reset. */
    static Host host() {
        Session.load(ctx());
        Host h = Host.start(0);
        h.addAccount(ACCOUNT, PASSWORD, "主人");
        return h;
    }

    /** Local mode chosen and logged in through Session.login, as LoginActivity does. */
    static void login(Host h) {
        Prefs.setMode(ctx(), Prefs.MODE_LOCAL);
        Prefs.setModePromptVer(ctx(), 222);
        Api.Res r = Session.login(ctx(), h.base(), ACCOUNT, PASSWORD);
        assertTrue(r.msg, r.ok());
        idle(50);
    }

    /** A small real JPEG of one colour, made on the JVM. */
    static byte[] jpeg(int w, int h, int rgb) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Puts a photo on the host through its own uploadfull act, as the logged-in phone; returns its id. */
    static int upload(Host h, String name, byte[] data, long takenSec) {
        try {
            java.io.File f = java.io.File.createTempFile("upload", name);
            java.nio.file.Files.write(f.toPath(), data);
            Api.Res r = Api.upload(h.base(), "uploadfull", Api.form("taken_time", String.valueOf(takenSec)),
                    Session.token(), f, name, 10_000, null);
            f.delete();
            assertTrue(r.msg, r.ok());
            return r.info.optInt("id");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs the main looper (and lets background work finish) until cond holds, at most 10 s. */
    static void await(BooleanSupplier cond, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(20);
        }
    }

    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (System.currentTimeMillis() < end);
    }

    /** The next activity the app started, or null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of cls and builds it from that intent. */
    static <T extends Activity> T follow(Class<T> cls) {
        Intent[] got = new Intent[1];
        await(() -> {
            Intent i = started();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) got[0] = i;
            return got[0] != null;
        }, cls.getSimpleName());
        return Robolectric.buildActivity(cls, got[0]).setup().get();
    }

    /** The first view under v (depth first) that is a TextView reading text, or null. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View got = find(((ViewGroup) v).getChildAt(i), text);
            if (got != null) return got;
        }
        return null;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String toast() { return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }

    static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
    }

    private Stand() {}
}
